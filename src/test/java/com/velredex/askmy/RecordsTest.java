/*
 * Drives a bike's ACC switch and speed while the app is logged in, then counts the switch records
 * on the server and checks SwitchRecordActivity's list, its filters and its delete-all. records()
 * reads the server directly and returns -1 when there is no answer, and settled() waits half a
 * second more, so an upload started by the last status frame is counted too. The second test quits
 * and logs in again, which makes a new link behind the login screen, and checks that each switch
 * is still recorded once.
 */
package com.velredex.askmy;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velredex.askmy.activity.MainActivity;
import com.velredex.askmy.activity.SwitchRecordActivity;
import com.velredex.askmy.application.AskmyApplication;
import com.velredex.askmy.ble.SetBluetooth;
import com.velredex.askmy.server.Urlserver;
import com.velredex.askmy.stubs.BikeStub;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** ACC switch records uploaded while riding, listed, filtered and deleted. */
public class RecordsTest extends MainScreen {
	static final String OTHER = "13800000034";

	static int records() {
		String[][] r = Urlserver.getCarRecord(BIKE);
		// A null answer gives -1, which no wait for a count of zero or more can match.
		return r == null ? -1 : r.length;
	}

	/** Lets an upload that the last status frame might have started reach the server. */
	static int settled() throws Exception {
		Thread.sleep(500);
		return records();
	}

	static String row(LinearLayout list, int i, int id) {
		return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
	}

	@Test
	public void ridingUploadsSwitchRecordsThatAreListedFilteredAndDeleted() throws Exception {
		// Another rider's record, uploaded by the app on his phone before.
		register(PHONE, "secret12");
		new Urlserver().connectCar(PHONE, BIKE, "1:2:3:4:5:6", "Voiture", context());
		register(OTHER, "secret34");
		new Urlserver().enter(OTHER, "secret34", context());
		Urlserver.OpenCarRecord(OTHER, "", "1", BIKE, context());
		BikeStub bike = new BikeStub(BIKE, 1, 2, 3, 4, 5, 6);
		// Paired and in range, so the app can link to the bike after login.
		bike.paired = true;
		bike.inRange();
		MainActivity main = startMain();
		AskmyApplication app = (AskmyApplication) context();
		waitFor(bike::authenticated);

		// ACC on is recorded once the bike moves, ACC off once it stands.
		bike.acc(true);
		waitFor(() -> app.isOpenStart);
		// Still only the seeded record: turning ACC on without moving uploads nothing.
		assertEquals(1, settled());
		bike.speed(12);
		waitFor(() -> records() == 2);
		bike.acc(false);
		waitFor(() -> !app.isOpenStart);
		// Turning ACC off while still moving uploads nothing yet either.
		assertEquals(2, settled());
		bike.speed(0);
		waitFor(() -> records() == 3);
		assertEquals(3, settled());

		SwitchRecordActivity page = open(main, R.id.rl_switch, SwitchRecordActivity.class);
		LinearLayout list = page.findViewById(R.id.linearLayout), users = page.findViewById(R.id.lin_user_xiala);
		// Three rows, the seeded one plus ACC on and ACC off, and two users, this phone and OTHER.
		waitFor(() -> list.getChildCount() == 3 && users.getChildCount() == 2);
		assertEquals(PHONE, row(list, 1, R.id.textView2));
		assertEquals("开", row(list, 1, R.id.textView3));
		assertEquals("关", row(list, 2, R.id.textView3));

		// The on filter keeps the seeded record and the ACC on record; the off filter then keeps
		// only ACC off.
		click(page, R.id.TextView_open);
		assertEquals(2, list.getChildCount());
		click(page, R.id.textView_close);
		assertEquals(1, list.getChildCount());
		users.getChildAt(0).performClick();
		assertEquals(OTHER, row(list, 0, R.id.textView2));
		assertEquals(1, list.getChildCount());
		click(page, R.id.lin_time);
		click(page, R.id.tvOK); // today
		// All three rows again, so the date choice clears the earlier on, off and user filters.
		assertEquals(3, list.getChildCount());
		click(page, R.id.lin_time);
		NumberPicker year = page.findViewById(R.id.numberPicker_n);
		// One year before the preselected year, a date on which no record exists.
		year.setValue(year.getValue() - 1);
		click(page, R.id.tvOK);
		assertEquals(0, list.getChildCount());

		click(page, R.id.but_dle);
		ShadowDialog.getLatestDialog().findViewById(R.id.commit).performClick();
		waitForToast("删除记录成功");
		// Zero, not -1: the server still answers, with an empty list.
		assertEquals(0, records());
	}

	@Test
	public void afterAQuitAndANewLoginEachSwitchIsRecordedOnce() throws Exception {
		BikeStub bike = new BikeStub(BIKE, 1, 2, 3, 4, 5, 6);
		bike.paired = true;
		bike.inRange();
		MainActivity main = settings(startMain());
		AskmyApplication app = (AskmyApplication) context();
		waitFor(bike::authenticated);
		// The current link is kept so the wait below can see it replaced.
		SetBluetooth link = app.setbluetooth;
		click(main, R.id.btn_exit);
		ShadowDialog.getLatestDialog().findViewById(R.id.radioExit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.commit).performClick();
		waitForNextActivity(main); // the login screen the quit opens
		waitFor(() -> app.setbluetooth != link); // the scan pass under way links again behind the login screen

		startMain();
		waitFor(bike::authenticated);
		bike.speed(12).acc(true);
		waitFor(() -> records() > 0);
		bike.speed(0).acc(false);
		waitFor(() -> records() > 1);
		// Exactly two records, one for on and one for off, and none repeated by the extra link.
		assertEquals(2, settled());
	}
}

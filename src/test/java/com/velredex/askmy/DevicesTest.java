/*
 * Tests the device list and the factory reset reached from MainActivity's settings page. Before
 * each test a current version is published so no update prompt covers the page. MainActivity is
 * started through startMain and moved to settings, and the test waits until the application's
 * first background sync has filled AboutUs. myDevices adds a second bike through
 * BindingDeviceActivity and SearchActivity, renames and unbinds rows, and checks the server's
 * bound rows after each step. factoryReset fills server records and preferences, confirms the
 * reset dialog, and checks that both are cleared.
 */
package com.velredex.askmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velredex.askmy.activity.BindingDeviceActivity;
import com.velredex.askmy.activity.MainActivity;
import com.velredex.askmy.activity.SearchActivity;
import com.velredex.askmy.application.AskmyApplication;
import com.velredex.askmy.server.Urlserver;
import com.velredex.askmy.stubs.BikeStub;
import com.velredex.askmy.stubs.WebServiceStub;
import com.velredex.askmy.util.Contants;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** My devices and factory reset, both from the settings page of MainActivity. */
public class DevicesTest extends MainScreen {
	static final String BIKE2 = "AA:BB:CC:DD:EE:13", KEY = "1:2:3:4:5:6";
	MainActivity main;

	@Before
	public void ownerOnSettings() throws Exception {
		WebServiceStub.publishVersion(1, "1.0"); // no update dialog over the page's own
		main = settings(startMain());
		waitFor(() -> ((AskmyApplication) context()).AboutUs != null); // the app's first background sync is over
		assertEquals(BIKE, main.getIntent().getStringExtra("mDeviceAddress"));
	}

	/**
	 * Reads the name label of row i in the device list.
	 */
	static String name(LinearLayout rows, int i) {
		return ((TextView) rows.getChildAt(i).findViewById(R.id.tv_device_name)).getText().toString();
	}

	@Test
	public void myDevices() throws Exception {
		// Both bikes are in range but only the first is paired, so the search is expected to list
		// just the second.
		BikeStub first = new BikeStub(BIKE, 1, 2, 3, 4, 5, 6), second = new BikeStub(BIKE2, 7, 7, 7, 7, 7, 7).inRange();
		first.paired = true;
		first.inRange();
		// The first bike must be linked before "+", because the case tested is adding a bike while
		// it is near.
		waitFor(first::authenticated);
		BindingDeviceActivity devices = open(main, R.id.ly_binding_device, BindingDeviceActivity.class);
		click(devices, R.id.ivBtnAdd); // "+" while the first bike is near
		ActivityController<SearchActivity> search = Robolectric.buildActivity(SearchActivity.class,
				waitForNextActivity(devices)).setup();
		LinearLayout found = search.get().findViewById(R.id.LinearLayout);
		waitFor(() -> found.getChildCount() == 1);
		found.getChildAt(0).performClick();
		waitFor(search.get()::isFinishing);
		// Ends the search activity's lifecycle before the device list is reopened.
		search.destroy();
		// The added bike is the second server row, with its key in column 1.
		assertEquals("7:7:7:7:7:7", Urlserver.getMobileEquickment(PHONE, context())[1][1]);
		waitFor(second::authenticated); // the app links the bike it added

		devices = open(main, R.id.ly_binding_device, BindingDeviceActivity.class);
		LinearLayout rows = devices.findViewById(R.id.lin);
		assertEquals(2, rows.getChildCount());
		// The added bike shows the default name in the second row.
		assertEquals("我的电动车", name(rows, 1));

		rows.getChildAt(0).findViewById(R.id.tv_device_name).performClick();
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.ed_up_device_name)).setText("小红");
		rename.findViewById(R.id.commit).performClick();
		assertEquals("小红", name(rows, 0));
		// Waits for the rename dialog to close before reading the name back from the server.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("小红", Urlserver.getMobileEquickment(PHONE, context())[0][2]);

		// The second row's address must be the one left after the first row is unbound.
		String kept = Urlserver.getMobileEquickment(PHONE, context())[1][0];
		rows.getChildAt(0).findViewById(R.id.togglebtn).performClick(); // the first row's own switch
		// The switch opens a confirm dialog, which is now the latest dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.commit).performClick();
		waitForToast("取消绑定设备成功");
		assertEquals(1, rows.getChildCount());
		assertEquals("我的电动车", name(rows, 0));
		// After unbinding, the remaining bike moves up to row 0 on the server as well.
		assertEquals(kept, Urlserver.getMobileEquickment(PHONE, context())[0][0]);

		click(devices, R.id.btn_enter_control);
		// The result BindingDeviceActivity set is handed to MainActivity by hand, and it must
		// bring the pager back to the first page.
		shadowOf(main).receiveResult(devices.getIntent(), shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
		assertEquals(0, main.mPager.getCurrentItem());
	}

	@Test
	public void factoryReset() throws Exception {
		register("13800000013", "secret13");
		// A grant to a second registered phone gives the reset authorization rows to clear.
		assertEquals("授权写入成功", new Urlserver().AddAuthorize(PHONE, "13800000013", BIKE, KEY, context()));
		// One ride record for the bike, checked to exist before the reset.
		Urlserver.OpenCarRecord(PHONE, "2024/5/1 8:00:00", "1", BIKE, context());
		assertEquals(1, Urlserver.getCarRecord(BIKE).length);
		SharedPreferences share = context().getSharedPreferences(Contants.SHARE_FILL_NAME, 0);
		// Non-default values that the reset is expected to put back.
		share.edit().putBoolean("CBzdszgyjl", true).putInt("rssi_open_num", 5).putBoolean("isFirstExit", true).commit();

		click(main, R.id.ly_recovery);
		ShadowDialog.getLatestDialog().findViewById(R.id.recovery_commit).performClick();
		waitForToast("此软件恢复出厂设置成功！");
		// Records may still be clearing after the toast, so the test waits for them.
		waitFor(() -> Urlserver.getCarRecord(BIKE).length == 0);
		assertNull(Urlserver.getMobileEquickment(PHONE, context()));
		assertNull(Urlserver.getOtherGivemeEquickment("13800000013", context()));
		assertEquals("", share.getString("phone_number", "?"));
		assertEquals("", share.getString("mAddress", "?"));
		assertFalse(share.getBoolean("isFirst", true));
		assertFalse(share.getBoolean("CBzdszgyjl", true));
		assertFalse(share.getBoolean("isFirstExit", true));
		// The unlocking threshold goes back to the seekbar's maximum, not to zero.
		assertEquals(((SeekBar) main.findViewById(R.id.seekbar_unlocking)).getMax(), share.getInt("rssi_open_num", 0));
	}
}

/*
 * Tests the diagnosis page, MainActivity's second tab, which works from the bike's last status.
 * ride links the bound bike and waits until the application's isOpenStart matches the bike's ACC
 * flag, so the page sees the right state on its first check. With ACC on, the page shows six check
 * rows, a dialog for a failed row, a repeat that rereads the status, and a call button. With ACC
 * off, opening the tab shows a warning dialog instead.
 */
package com.velredex.askmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velredex.askmy.activity.MainActivity;
import com.velredex.askmy.application.AskmyApplication;
import com.velredex.askmy.stubs.BikeStub;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The diagnosis page (second tab) on the last status of the bike. */
public class DiagnosisTest extends MainScreen {

	/** Starts MainActivity with the bound bike in range, ACC as given, and waits for its status. */
	MainActivity ride(BikeStub bike) throws Exception {
		bike.paired = true;
		bike.inRange();
		MainActivity main = startMain();
		// Comparing isOpenStart with bike.acc covers both cases: true for a bike with ACC on,
		// false for one left off.
		waitFor(() -> bike.authenticated() && ((AskmyApplication) context()).isOpenStart == bike.acc);
		return main;
	}

	static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void accOnChecksSixRowsRetriesAndCalls() throws Exception {
		// The fault bit is the brake lever entry, which the page shows as its first row failing.
		BikeStub bike = new BikeStub(BIKE, 1, 2, 3, 4, 5, 6).acc(true).faults(1 << 3); // [16] brake lever
		MainActivity main = ride(bike);
		click(main, R.id.tab_2);
		waitFor(() -> text(main, R.id.two_title).equals("检测结果"));
		// Only row 1 fails; the other five pass.
		assertFalse(((CheckBox) main.findViewById(R.id.cb1)).isChecked());
		for (int id : new int[] { R.id.cb2, R.id.cb3, R.id.cb4, R.id.cb5, R.id.cb6 })
			assertTrue(((CheckBox) main.findViewById(id)).isChecked());
		click(main, R.id.ly1);
		Dialog fault = ShadowDialog.getLatestDialog();
		assertTrue(fault.isShowing());
		// Clicking the failed row opens a dialog that explains the fault.
		assertEquals("刹车把线路故障，请及时维修！", ((TextView) fault.findViewById(R.id.tvDiagnosis)).getText().toString());

		bike.faults(0);
		// The repeat rereads the status now that the fault is cleared, so row 1 passes.
		click(main, R.id.ivRepeat);
		waitFor(() -> ((CheckBox) main.findViewById(R.id.cb1)).isChecked());

		click(main, R.id.ivContect);
		// The intent is read at once without waiting, so the click itself must start the call.
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());
	}

	@Test
	public void accOffWarns() throws Exception {
		MainActivity main = ride(new BikeStub(BIKE, 1, 2, 3, 4, 5, 6));
		click(main, R.id.tab_2);
		Dialog warning = ShadowDialog.getLatestDialog();
		assertTrue(warning.isShowing());
		assertEquals("电门未打开，请先打开电门再检测！", ((TextView) warning.findViewById(R.id.tvWarm)).getText().toString());
	}
}

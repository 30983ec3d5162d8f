package com.velredex.askmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.velredex.askmy.activity.MainActivity;
import com.velredex.askmy.application.AskmyApplication;
import com.velredex.askmy.ble.SetBluetooth;

import org.junit.Test;

/** The first page's and the settings page's commands reach the bike; proximity mode. */
public class CommandsTest extends BikeScreen {

	static void stopTracking(SeekBar bar, int progress) {
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	@Test
	public void commandsReachTheBikeAndThePageFollowsIt() throws Exception {
		MainActivity main = ride();
		CheckBox lock = main.findViewById(R.id.cBroundLock), start = main.findViewById(R.id.cbStartdevice),
				horn = main.findViewById(R.id.checkBoxmute);
		click(main, R.id.togglebtn_out); // proximity mode off: the taps act
		click(main, R.id.cBroundLock);
		waitForCommand(1, 1);
		click(main, R.id.cbStartdevice);
		waitForCommand(4, 1);
		click(main, R.id.checkBoxmute);
		waitForCommand(3, 1);
		click(main, R.id.imageView8);
		waitForCommand(7, 0);
		((AskmyApplication) context()).Writblu("开后背箱"); // the trunk has no button of its own
		waitForCommand(2, 1);
		assertTrue(bike.unlocked && bike.acc && bike.horn && bike.trunk);
		bike.unlocked(false).acc(false); // turned off at the bike
		waitFor(() -> !lock.isChecked() && !start.isChecked() && horn.isChecked());

		SeekBar sensitivity = settings(main).findViewById(R.id.seekbar_sensitivity);
		stopTracking(sensitivity, 3);
		waitForCommand(5, 3);
		assertEquals(3, bike.sensitivity);
		sensitivity.setProgress(0);
		waitFor(() -> sensitivity.getProgress() == 3); // the next status puts the bar back
	}

	@Test
	public void atSpeedOnlyAHeldLockActsAsAntiRobbery() throws Exception {
		MainActivity main = ride();
		CheckBox lock = main.findViewById(R.id.cBroundLock);
		click(main, R.id.togglebtn_out);
		bike.speed(20);
		waitFor(() -> text(main, R.id.tvspeed).equals("20.0"));
		click(main, R.id.cBroundLock);
		click(main, R.id.cbStartdevice);
		lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		waitForCommand(9, 1); // after a two-second hold
		lock.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(1, bike.commands.size()); // the taps sent nothing
		assertTrue(bike.antiRob);
	}

	@Test
	public void proximityUnlocksNearAndLocksAwayByAveragedSignal() throws Exception {
		MainActivity main = ride();
		CheckBox lock = main.findViewById(R.id.cBroundLock);
		bike.rssi(-40); // nearer than the -45 threshold
		waitFor(() -> bike.unlocked && lock.isChecked());
		bike.rssi(-70);
		waitFor(() -> !bike.unlocked && !lock.isChecked());
		settings(main);
		stopTracking(main.findViewById(R.id.seekbar_unlocking), 30); // threshold -75
		assertEquals("-75", text(main, R.id.tv_rssi_c));
		waitFor(() -> bike.unlocked);
		bike.rssi(-80);
		waitFor(() -> !bike.unlocked);
		click(main, R.id.CBzdszgyjl); // takes the signal here as the threshold
		assertEquals("-80", text(main, R.id.tv_rssi_c));
		bike.rssi(-78);
		waitFor(() -> bike.unlocked);
		bike.rssi(-82);
		waitFor(() -> !bike.unlocked);

		// A new link keeps the saved threshold.
		AskmyApplication app = (AskmyApplication) main.getApplication();
		SetBluetooth old = app.setbluetooth;
		app.dleblu();
		waitFor(() -> app.setbluetooth != old && bike.authenticated());
		bike.rssi(-78);
		waitFor(() -> bike.unlocked);
		bike.rssi(-82);
		waitFor(() -> !bike.unlocked);

		// The average of the last ten samples; 0 while any sample is missing (0), so nothing acts.
		int[] samples = { -52, -52, -52, -52, -52, -52, -52, -52, -52, -55 };
		assertEquals(-52, app.setbluetooth.getrssi(samples));
		samples[4] = 0;
		assertEquals(0, app.setbluetooth.getrssi(samples));
	}
}

/*
 * Drives the bound bike's alarm and fault flags through BikeStub and checks what the app shows for
 * them. ride() from BikeScreen links MainActivity first. alarmShownBy then polls Robolectric's
 * shown dialogs for one built on a given context that holds the alarm text view. notification
 * reads the app's notification posted under id 100. The second test sends the app to the
 * background through the exit dialog and starts AutoService from the recorded intent, so the alarm
 * dialog must come from the service's context rather than the activity's.
 */
package com.velredex.askmy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.velredex.askmy.activity.MainActivity;
import com.velredex.askmy.server.AutoService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The bike's alarm flags bring a dialog and a notification; its fault flags the fault button and vibration. */
public class AlarmsTest extends BikeScreen {

	/** Waits for a shown alarm dialog built on the given context, and returns its text. */
	static String alarmShownBy(Context owner) throws Exception {
		// A one-element array, so the lambda passed to waitFor can hand back the dialog it finds.
		final Dialog[] shown = new Dialog[1];
		waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// A dialog's context wraps its owner, so the base context is compared by identity.
				// The view check skips dialogs without alarm text, such as the exit dialog. If
				// several match, the last one in the list wins.
				if (d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == owner
						&& d.findViewById(R.id.TextView02) != null) {
					shown[0] = d;
				}
			}
			return shown[0] != null;
		});
		return ((TextView) shown[0].findViewById(R.id.TextView02)).getText().toString();
	}

	static Notification notification(Context context) {
		// Only the notification with id 100 is read; Robolectric returns null if none is posted
		// under that id.
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
	}

	@Test
	public void alarmShowsDialogAndNotificationAndFaultShowsButtonWithVibration() throws Exception {
		MainActivity main = ride();
		bike.alarms(1); // vibration alarm
		assertEquals("震动报警", alarmShownBy(main));
		assertEquals("电动车有异常，点击跳转查看", shadowOf(notification(main)).getContentText());

		View faultButton = main.findViewById(R.id.button);
		// Alarms are cleared first so the fault shows on its own; bit 2 is the fault flag named in
		// the comment.
		bike.alarms(0).faults(1 << 2); // undervoltage
		waitFor(() -> faultButton.getVisibility() == View.VISIBLE);
		// Robolectric records the last vibration pattern: a 100 ms delay, then five on/off pairs
		// of 500 ms each.
		assertArrayEquals(new long[] { 100, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500 },
				shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		bike.faults(0);
		// Clearing the fault flags must hide the button again (GONE), not just leave it shown.
		waitFor(() -> faultButton.getVisibility() == View.GONE);
	}

	@Test
	public void inBackgroundAutoServiceShowsTheAlarm() throws Exception {
		MainActivity main = ride();
		// The back key opens the app's exit dialog, which is then read as the latest dialog.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog exit = ShadowDialog.getLatestDialog();
		exit.findViewById(R.id.radioHoutai).performClick(); // run in background
		exit.findViewById(R.id.commit).performClick();
		// get() fails the test with NoSuchElementException if AutoService was never started.
		Intent started = shadowOf(main).getAllStartedServices().stream()
				.filter(i -> i.getComponent().getClassName().equals(AutoService.class.getName())).findFirst().get();
		// Robolectric does not run started services by itself, so the service is built from the
		// same intent and taken through onCreate and onStartCommand by hand.
		AutoService service = Robolectric.buildService(AutoService.class, started).create().startCommand(0, 1).get();

		bike.alarms(2); // wheel turned
		assertEquals("转轮报警", alarmShownBy(service));
		// MainActivity, still alive behind the home screen, posts under the same id 100
		assertEquals("电动车有异常，点击跳转查看", shadowOf(notification(service)).getContentText());
	}
}

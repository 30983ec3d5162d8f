/*
 * Drives MainActivity's exit dialog, opened by the back key or by the settings exit button, and
 * checks each outcome. Moving to the background starts AutoService and sends a home intent, while
 * quitting stops the service, blanks the saved phone and password, starts LoginActivity and
 * finishes MainActivity. The helpers read Robolectric's queues of started and stopped services and
 * started activities, which empty as they are read, so each check sees only what happened since
 * the one before. A ticked don't-ask box makes later back presses act at once without showing a
 * dialog.
 */
package com.velredex.askmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.RadioButton;

import com.velredex.askmy.activity.LoginActivity;
import com.velredex.askmy.activity.MainActivity;
import com.velredex.askmy.server.AutoService;
import com.velredex.askmy.util.Contants;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** Leaving by the back key or the settings' exit button, to the background or out. */
public class ExitTest extends MainScreen {

	/** Whether AutoService was started (or stopped) since the last look; bound services are skipped. */
	static boolean autoService(boolean stopped) {
		// Robolectric records every service start and stop on the application shadow, so the
		// queues are read from there.
		ShadowApplication app = shadowOf((Application) context());
		boolean seen = false;
		// The loop empties the whole queue, so a second call returns false unless new starts or
		// stops happen in between.
		for (Intent i; (i = stopped ? app.getNextStoppedService() : app.getNextStartedService()) != null;)
			seen |= i.getComponent().getClassName().equals(AutoService.class.getName());
		return seen;
	}

	static void back(MainActivity main) {
		// Both the down and the up event are dispatched, as a real key press delivers them.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static SharedPreferences share() {
		// The same preferences file the app uses for its login state.
		return context().getSharedPreferences(Contants.SHARE_FILL_NAME, Context.MODE_PRIVATE);
	}

	/** Asserts the quit: service stopped when given, login cleared, LoginActivity next. */
	static void assertQuit(MainActivity main, boolean serviceStopped) {
		// Passing true reads and empties the stopped-service queue, so a quit in a session where
		// the service was never started expects false.
		assertEquals(serviceStopped, autoService(true));
		// The "?" default tells a key that was blanked to an empty string apart from a key that is
		// missing.
		assertEquals("", share().getString("phone_number", "?"));
		assertEquals("", share().getString("password", "?"));
		assertFalse(share().getBoolean("isFirst", true));
		// getNextStartedActivity pops the next queued intent, so this expects LoginActivity to be
		// the first activity started since the last read.
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void backKeyRunsInBackgroundThenQuitsAndRemembers() throws Exception {
		MainActivity main = startMain();
		back(main);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.commit).performClick(); // "run in background" is preset
		assertTrue(autoService(false));
		// Going to the background starts the home screen instead of finishing MainActivity.
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(dialog.isShowing());

		back(main);
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.radioExit).performClick();
		dialog.findViewById(R.id.cb_next_no).performClick();
		dialog.findViewById(R.id.commit).performClick();
		assertQuit(main, true);

		main = startMain(); // logs in again; the choice is remembered
		back(main);
		// Only one distinct dialog holding the don't-ask box was ever shown, so this session's
		// back key acted on the remembered choice without opening a new dialog.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.cb_next_no) != null).distinct().count());
		assertQuit(main, false);
	}

	@Test
	public void backKeyLeavesMainOpenBehindDialogAndInBackground() throws Exception {
		MainActivity main = startMain();
		back(main);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(main.isFinishing());
		dialog.findViewById(R.id.cb_next_no).performClick();
		dialog.findViewById(R.id.commit).performClick(); // run in background, don't ask again
		back(main);
		assertFalse(dialog.isShowing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void settingsExitButtonQuits() throws Exception {
		MainActivity main = settings(startMain());
		click(main, R.id.btn_exit);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.radioExit).performClick();
		dialog.findViewById(R.id.commit).performClick();
		assertQuit(main, false);

		main = settings(startMain()); // a new login: the dialog shows the choice that 确定 carries out
		click(main, R.id.btn_exit);
		dialog = ShadowDialog.getLatestDialog();
		// The remembered exit choice comes back preselected, so pressing commit alone quits.
		assertTrue(((RadioButton) dialog.findViewById(R.id.radioExit)).isChecked());
		dialog.findViewById(R.id.commit).performClick();
		assertQuit(main, false);
	}
}

/*
 * Shared setup and helpers for the app's Robolectric tests. Before each test it starts and resets
 * WebServiceStub, clears SMSSDK's event handlers and reports Bluetooth LE as present. After each
 * test it stops the bike link through the application. waitFor is the core helper: it alternates
 * idling the main looper with real sleeps, so both the app's worker threads and its main-thread
 * handlers move forward. The toast and next-activity helpers are built on it.
 */
package com.velredex.askmy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import com.velredex.askmy.application.AskmyApplication;
import com.velredex.askmy.server.Urlserver;
import com.velredex.askmy.stubs.WebServiceStub;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.smssdk.SMSSDK;

/** What the tests share: the web service stand-in, waiting for the app's threads, typing. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void startServer() {
		// start is called for every test; reset then clears whatever earlier tests left in the
		// service.
		WebServiceStub.start();
		WebServiceStub.reset();
		SMSSDK.unregisterAllEventHandler();
		// Declares BLE support on the shadow package manager, so the app's checks for
		// FEATURE_BLUETOOTH_LE pass.
		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
	}

	/** Stops the bike link's loops that MainActivity started, as the app's quit does. */
	@After
	public void stopBikeLink() {
		AskmyApplication app = (AskmyApplication) context();
		app.isdel = true;
		app.dleblu();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until the condition holds, while the app's worker threads run. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 500 rounds of about 40 ms each (20 ms of looper time plus 20 ms of real sleep).
		// That is roughly 20 seconds before the test fails with "timed out".
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// The condition is checked after the idle, so work the main looper just ran is
			// visible. An exception from the condition propagates and fails the test.
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	protected static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	protected static Intent waitForNextActivity(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getNextStartedActivity consumes the intent it returns, so each started activity
				// is seen once.
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	protected static void register(String phone, String password) {
		// Registers through the app's own Urlserver, repeating the password as its confirmation.
		new Urlserver().register(phone, password, password, true, true);
	}
}

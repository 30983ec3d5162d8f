package com.velredex.askmy;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.velredex.askmy.activity.LoginActivity;
import com.velredex.askmy.activity.MainActivity;
import com.velredex.askmy.server.Urlserver;

import org.robolectric.Robolectric;

/** For the screens reached from MainActivity: a user with a bound bike logs in, then opens screens. */
public abstract class MainScreen extends AppTest {
	static final String PHONE = "13800000012", BIKE = "AA:BB:CC:DD:EE:12";

	protected MainActivity startMain() throws Exception {
		register(PHONE, "secret12");
		new Urlserver().connectCar(PHONE, BIKE, "1:2:3:4:5:6", "Voiture", context());
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.login_username_et, PHONE);
		type(login, R.id.login_psw_et, "secret12");
		click(login, R.id.login_btn);
		return Robolectric.buildActivity(MainActivity.class, waitForNextActivity(login)).setup().get();
	}

	/** Opens the settings page, MainActivity's fourth tab. */
	protected static MainActivity settings(MainActivity main) throws Exception {
		click(main, R.id.tab_4);
		waitFor(() -> main.findViewById(R.id.ly_about) != null);
		return main;
	}

	/** Clicks the view and builds the activity it starts, which must be cls. */
	protected static <T extends Activity> T open(Activity from, int id, Class<T> cls) throws Exception {
		click(from, id);
		Intent next = waitForNextActivity(from);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}
}

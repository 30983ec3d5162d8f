/*
 * Exercises LoginActivity against registered accounts. A right pair leads to SearchActivity when
 * no bike is bound and to MainActivity, carrying the bike address, when one is, while a wrong
 * password, a short number and an unknown number are each refused with a toast. A saved phone
 * number together with the isFirst flag makes LoginActivity sign in at start with nothing typed.
 */
package com.velredex.askmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.velredex.askmy.activity.LoginActivity;
import com.velredex.askmy.activity.MainActivity;
import com.velredex.askmy.activity.SearchActivity;
import com.velredex.askmy.server.Urlserver;
import com.velredex.askmy.util.Contants;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Log in. */
public class LoginTest extends AppTest {

	/**
	 * Each call builds a fresh activity, so several logins in one test share no field state.
	 */
	private LoginActivity login(String phone, String password) {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		type(activity, R.id.login_username_et, phone);
		type(activity, R.id.login_psw_et, password);
		click(activity, R.id.login_btn);
		return activity;
	}

	@Test
	public void rightPairWithoutBikeOpensSearch() throws Exception {
		register("13800000001", "secret1");
		LoginActivity activity = login("13800000001", "secret1");
		waitForToast("请先绑定设备");
		assertEquals(SearchActivity.class.getName(), waitForNextActivity(activity).getComponent().getClassName());
	}

	@Test
	public void rightPairWithBikeOpensMainWithIt() throws Exception {
		register("13800000002", "secret2");
		// Binds the bike to the account on the server before logging in, so the login answer
		// includes its address.
		new Urlserver().connectCar("13800000002", "AA:BB:CC:DD:EE:01", "1:2:3:4:5:6", "Voiture", context());
		LoginActivity activity = login("13800000002", "secret2");
		waitForToast("登录成功");
		Intent next = waitForNextActivity(activity);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("AA:BB:CC:DD:EE:01", next.getStringExtra("mDeviceAddress"));
	}

	@Test
	public void wrongPasswordIsRefusedThoughTheBikeIsStoredHere() throws Exception {
		register("13800000005", "secret5");
		new Urlserver().connectCar("13800000005", "AA:BB:CC:DD:EE:05", "1:2:3:4:5:6", "Voiture", context());
		new Urlserver().enter("13800000005", "secret5", context()); // an earlier login kept the bike here
		// A bike stored locally by the earlier login must not let a wrong password through.
		LoginActivity activity = login("13800000005", "wrongpw");
		waitForToast("密码错误");
		// Null means no activity was started after the refusal.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void refusalsAreToasted() throws Exception {
		register("13800000003", "secret3");
		login("13800000003", "wrongpw");
		waitForToast("密码错误");
		// Ten digits instead of eleven.
		login("1380000000", "secret3");
		waitForToast("手机必须为11位");
		// A well-formed number that was never registered.
		login("13800000009", "secret3");
		waitForToast("该手机号未注册");
	}

	@Test
	public void remembersLoginAndSignsInAtStart() throws Exception {
		register("13800000004", "secret4");
		// commit() writes at once, so the preferences are in place before the activity is created
		// and reads them.
		context().getSharedPreferences(Contants.SHARE_FILL_NAME, Context.MODE_PRIVATE).edit()
				.putString("phone_number", "13800000004").putBoolean("isFirst", true).commit();
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		// The account has no bike, so the automatic sign-in lands on SearchActivity.
		assertTrue(waitForNextActivity(activity).getComponent().getClassName().endsWith("SearchActivity"));
	}
}

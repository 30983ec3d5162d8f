/*
 * Tests e-keys. The owner grants a phone access to the bike from MainActivity's third page, then
 * lists and cancels grants in EkeyRecordActivity, and a granted phone logs in and is refused
 * further grants. Before each test, friends publishes a current version and registers two friend
 * phones. thirdPage opens the tab and waits for both its phone field and the application's first
 * sync. grant types a phone, confirms the dialog and waits for the expected toast. Results are
 * checked through the app's AuthorList and Urlserver.getAuthorList, which returns null once no
 * grant is left.
 */
package com.velredex.askmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velredex.askmy.activity.EkeyRecordActivity;
import com.velredex.askmy.activity.LoginActivity;
import com.velredex.askmy.activity.MainActivity;
import com.velredex.askmy.application.AskmyApplication;
import com.velredex.askmy.db.DeviceDB;
import com.velredex.askmy.server.Urlserver;
import com.velredex.askmy.stubs.WebServiceStub;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** E-keys, granted from the third page of MainActivity, listed and cancelled in EkeyRecordActivity. */
public class EkeyTest extends MainScreen {
	static final String FRIEND1 = "13800000013", FRIEND2 = "13800000014";

	@Before
	public void friends() {
		WebServiceStub.publishVersion(1, "1.0"); // no update dialog over the page's own
		register(FRIEND1, "secret13");
		register(FRIEND2, "secret14");
	}

	static MainActivity thirdPage(MainActivity main) throws Exception {
		// Also checks that startMain opened the activity with the bound bike's address.
		assertEquals(BIKE, main.getIntent().getStringExtra("mDeviceAddress"));
		click(main, R.id.tab_3);
		waitFor(() -> main.findViewById(R.id.edPhone) != null
				&& ((AskmyApplication) context()).AboutUs != null); // the app's first background sync is over
		return main;
	}

	/**
	 * The expected toast is either success or the server's refusal; the caller names which one.
	 */
	static void grant(MainActivity main, String phone, String toast) throws Exception {
		type(main, R.id.edPhone, phone);
		click(main, R.id.btn_set_ekey);
		ShadowDialog.getLatestDialog().findViewById(R.id.commit).performClick();
		waitForToast(toast);
	}

	@Test
	public void grantListAndCancel() throws Exception {
		MainActivity main = thirdPage(startMain());
		assertEquals("我的电动车", ((TextView) main.findViewById(R.id.device_name)).getText().toString());
		AskmyApplication app = (AskmyApplication) context();
		grant(main, FRIEND1, "授权写入成功");
		// Waits for the list refresh that follows the first grant before the second grant starts.
		waitFor(() -> app.AuthorList != null); // the grant's own refresh of the list
		grant(main, FRIEND2, "授权写入成功");
		// Both grants must be listed before the record screen opens, since its adapter shows that
		// list.
		waitFor(() -> app.AuthorList != null && app.AuthorList.length == 2);
		EkeyRecordActivity record = open(main, R.id.tv_look_ekey, EkeyRecordActivity.class);
		ListView list = record.findViewById(R.id.listView);
		ListAdapter rows = list.getAdapter();
		assertEquals(2, rows.getCount());
		// getView with no recycled view builds a fresh row for position 0.
		TextView phone = (TextView) rows.getView(0, null, list).findViewById(R.id.textView1);
		assertEquals(FRIEND1, phone.getText().toString());
		((View) phone.getParent()).findViewById(R.id.togglebtn).performClick();
		waitForToast("取消授权成功");
		// The adapter drops the cancelled row, and the server keeps only the second friend.
		assertEquals(1, rows.getCount());
		assertEquals(FRIEND2, Urlserver.getAuthorList(PHONE, context())[0][0]);
	}

	@Test
	public void twoQuickCancelsEachActOnTheirOwnRow() throws Exception {
		register(PHONE, "secret12");
		// Bike and both grants are set up on the server directly, skipping the grant screens.
		new Urlserver().connectCar(PHONE, BIKE, "1:2:3:4:5:6", "Voiture", context());
		new Urlserver().AddAuthorize(PHONE, FRIEND1, BIKE, "1:2:3:4:5:6", context());
		new Urlserver().AddAuthorize(PHONE, FRIEND2, BIKE, "1:2:3:4:5:6", context());
		EkeyRecordActivity record = open(thirdPage(startMain()), R.id.tv_look_ekey, EkeyRecordActivity.class);
		ListView list = record.findViewById(R.id.listView);
		ListAdapter rows = list.getAdapter();
		rows.getView(0, null, list).findViewById(R.id.togglebtn).performClick();
		// Each of the two quick cancels must remove its own row, leaving none on screen or on the
		// server.
		rows.getView(1, null, list).findViewById(R.id.togglebtn).performClick(); // before the first reply
		waitFor(() -> rows.getCount() == 0);
		assertNull(Urlserver.getAuthorList(PHONE, context()));
	}

	@Test
	public void grantedPhoneLogsInAndSeesTheBike() throws Exception {
		register(PHONE, "secret12");
		new Urlserver().connectCar(PHONE, BIKE, "1:2:3:4:5:6", "Voiture", context());
		// The owner grants one friend directly; that friend then logs in.
		assertEquals("授权写入成功", new Urlserver().AddAuthorize(PHONE, FRIEND1, BIKE, "1:2:3:4:5:6", context()));
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		type(login, R.id.login_username_et, FRIEND1);
		type(login, R.id.login_psw_et, "secret13");
		click(login, R.id.login_btn);
		waitForToast("通过授权设备登录");
		Intent next = waitForNextActivity(login);
		// MainActivity is built from the intent the login started, so it carries the bike address
		// that thirdPage checks.
		MainActivity main = thirdPage(Robolectric.buildActivity(MainActivity.class, next).setup().get());
		assertEquals("我的电动车", ((TextView) main.findViewById(R.id.device_name)).getText().toString());
		type(main, R.id.edPhone, FRIEND2);
		click(main, R.id.btn_set_ekey);
		// A granted user is refused further grants with an alert holding the author_ed message.
		assertEquals(context().getString(R.string.author_ed),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void grantRefusedWhenTheBikeHasNoLocalRow() throws Exception {
		MainActivity main = startMain();
		waitFor(() -> ((AskmyApplication) context()).AboutUs != null); // the app's first background sync is over
		// Removed after the sync, so the grant runs with no local row for the bike.
		DeviceDB.delstu(context(), BIKE); // the bike's row is gone from the phone's device table
		thirdPage(main);
		type(main, R.id.edPhone, FRIEND1);
		click(main, R.id.btn_set_ekey);
		waitForToast("绑定失败");
	}

	@Test
	public void refusedGrants() throws Exception {
		MainActivity main = thirdPage(startMain());
		// With the phone field empty, the grant is refused before any dialog appears.
		click(main, R.id.btn_set_ekey);
		waitForToast("手机号码不能为空！");
		// A phone that is not registered is refused by the server.
		grant(main, "13800000099", "被授权的手机号未注册");
		// After the refusal the confirm dialog is closed and no grant is stored.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(Urlserver.getAuthorList(PHONE, context()));
	}
}

/*
 * Robolectric tests that drive the account screens by clicking buttons and typing into views, then
 * check the toasts shown, the next screen started and the server's login reply. Each test starts
 * from the login or person screen, registers or logs in PHONE as needed, and types the code
 * SMSSDK.lastCodeSentTo reports for the phone. Login replies double as probes of server state:
 * phone unregistered, wrong password, or registered with no device bound.
 */
package com.velredex.askmy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.velredex.askmy.activity.ForgetpswActivity;
import com.velredex.askmy.activity.LoginActivity;
import com.velredex.askmy.activity.OpinionActivity;
import com.velredex.askmy.activity.PersonActivity;
import com.velredex.askmy.activity.RegisterActivity;
import com.velredex.askmy.activity.ResetpswActivity;
import com.velredex.askmy.activity.SearchActivity;
import com.velredex.askmy.activity.UpdatePswActivity;
import com.velredex.askmy.activity.UserProActivity;
import com.velredex.askmy.server.Urlserver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import cn.smssdk.SMSSDK;

/** Register, forgot password, change password, feedback. */
public class AccountTest extends AppTest {
	/**
	 * registerWithSmsCode expects this number to be unregistered when it starts; the other tests
	 * register it themselves.
	 */
	static final String PHONE = "13800000011";

	/** Clicks the button and builds the screen it starts, as the system would. */
	private static <T extends Activity> T next(Activity from, int button, Class<T> cls) throws Exception {
		click(from, button);
		Intent intent = waitForNextActivity(from);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// Building from the captured intent hands its extras to the new screen, as a real launch
		// would, and setup() takes it through create, start and resume.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static RegisterActivity registerScreen() throws Exception {
		return next(Robolectric.setupActivity(LoginActivity.class), R.id.login_register, RegisterActivity.class);
	}

	private static String login(String password) {
		// Returns the server's reply text; the tests compare it with the unregistered,
		// wrong-password and no-device replies.
		return new Urlserver().enter(PHONE, password, context());
	}

	@Test
	public void registerWithSmsCode() throws Exception {
		RegisterActivity reg = registerScreen();
		// Opening the user agreement leaves the register screen as it was, so typing continues on
		// reg.
		next(reg, R.id.register_useragree_tv, UserProActivity.class);
		type(reg, R.id.register_phone_et, PHONE);
		click(reg, R.id.register_verify_btn);
		type(reg, R.id.register_verify_et, "0000");
		type(reg, R.id.register_psw_et1, "secret1");
		type(reg, R.id.register_psw_et2, "secret1");
		click(reg, R.id.register_cb);
		click(reg, R.id.register_user_btn);
		// A wrong code is refused before anything is registered, as the login that follows
		// confirms.
		waitForToast("验证码错误");
		assertEquals("该手机号未注册", login("secret1"));
		type(reg, R.id.register_verify_et, SMSSDK.lastCodeSentTo(PHONE));
		click(reg, R.id.register_user_btn);
		waitForToast("注册成功");
		assertEquals(LoginActivity.class.getName(), waitForNextActivity(reg).getComponent().getClassName());
		// After registration, login gets past the password check and stops at the missing device.
		assertEquals("请先绑定设备", login("secret1"));
	}

	@Test
	public void registerRefusesEachBadField() throws Exception {
		// Registering PHONE up front lets the later step reach the server's duplicate reply.
		register(PHONE, "secret1");
		RegisterActivity reg = registerScreen();
		// Each click fixes one field and exposes the next refusal: empty phone, missing repeat
		// password, mismatch, missing code, unchecked agreement, then phone length.
		click(reg, R.id.register_user_btn);
		waitForToast("请输入手机号码");
		// Ten digits, so this passes the empty check and fails only at the 11-digit rule.
		type(reg, R.id.register_phone_et, "1380000001");
		type(reg, R.id.register_psw_et1, "secret1");
		click(reg, R.id.register_user_btn);
		waitForToast("请再次输入密码");
		type(reg, R.id.register_psw_et2, "secret2");
		click(reg, R.id.register_user_btn);
		waitForToast("两次密码输入不正确，请重新输入");
		type(reg, R.id.register_psw_et2, "secret1");
		click(reg, R.id.register_user_btn);
		waitForToast("请输入验证码");
		type(reg, R.id.register_verify_et, "1234");
		click(reg, R.id.register_user_btn);
		waitForToast("请仔细阅读用户注册协议，并同意");
		click(reg, R.id.register_cb);
		click(reg, R.id.register_user_btn);
		waitForToast("手机必须为11位");
		type(reg, R.id.register_phone_et, PHONE);
		click(reg, R.id.register_verify_btn); // the server is asked once the code checks out
		type(reg, R.id.register_verify_et, SMSSDK.lastCodeSentTo(PHONE));
		click(reg, R.id.register_user_btn);
		waitForToast("该手机号已注册");
		// The phone is still registered, yet the length refusal appears, so the password length is
		// checked before the server is asked.
		type(reg, R.id.register_psw_et1, "short");
		type(reg, R.id.register_psw_et2, "short");
		click(reg, R.id.register_user_btn);
		waitForToast("密码必须大于或等于6位，小于23位");
	}

	@Test
	public void forgotPasswordResetsItOnTheServer() throws Exception {
		register(PHONE, "secret1");
		ForgetpswActivity forget = next(Robolectric.setupActivity(LoginActivity.class), R.id.login_forgetpsw,
				ForgetpswActivity.class);
		type(forget, R.id.forgetpsw_phone_et, PHONE);
		click(forget, R.id.forgetpsw_verify_btn);
		type(forget, R.id.forgetpsw_phone_et, "13800000012"); // edited after the code came: PHONE's is reset
		type(forget, R.id.forgetpsw_verify_et, "0000");
		click(forget, R.id.forgetpsw_next_btn);
		waitForToast("输入的验证码错误，请核对后再输入!");
		type(forget, R.id.forgetpsw_verify_et, SMSSDK.lastCodeSentTo(PHONE));
		ResetpswActivity reset = next(forget, R.id.forgetpsw_next_btn, ResetpswActivity.class);
		type(reset, R.id.resetpsw_psw_et, "newpass1");
		type(reset, R.id.resetpsw_psw_et1, "newpass1");
		click(reset, R.id.resetpsw_ok_btn);
		waitForToast("密码修改成功");
		assertTrue(reset.isFinishing());
		assertEquals(null, shadowOf(forget).getNextStartedActivity()); // once, though the wrong code came first
		// the login screen comes filled in with the new pair
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		click(login, R.id.login_btn);
		waitForToast("请先绑定设备");
		// A login that reaches the no-device reply moves on to the device search screen.
		assertEquals(SearchActivity.class.getName(), waitForNextActivity(login).getComponent().getClassName());
		// The old password is now refused, so the reset reached the server.
		assertEquals("密码错误", login("secret1"));
	}

	@Test
	public void changePasswordChecksTheOldOne() throws Exception {
		register(PHONE, "secret1");
		login("secret1");
		UpdatePswActivity update = next(Robolectric.setupActivity(PersonActivity.class), R.id.ly_update_psw,
				UpdatePswActivity.class);
		type(update, R.id.edOldPsw, "wrong11");
		type(update, R.id.edNewPsw, "newpass1");
		type(update, R.id.reEdPsw, "newpass1");
		click(update, R.id.commit);
		waitForToast("原密码错误");
		// Waits for the latest dialog to close after the refusal, then checks that the screen
		// stayed open for another try.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(update.isFinishing());
		// The refused attempt left the server's password unchanged.
		assertEquals("请先绑定设备", login("secret1"));
		// The new and repeat fields keep their text, so only the old password is retyped.
		type(update, R.id.edOldPsw, "secret1");
		click(update, R.id.commit);
		waitForToast("密码修改成功");
		assertEquals("密码错误", login("secret1"));
		assertEquals("请先绑定设备", login("newpass1"));
	}

	@Test
	public void feedbackIsSentAndEmptyTextRefused() throws Exception {
		register(PHONE, "secret1");
		login("secret1");
		OpinionActivity opinion = Robolectric.setupActivity(OpinionActivity.class);
		// Empty text is refused locally, and the screen stays open.
		click(opinion, R.id.btn_commit_opinion);
		waitForToast("内容不能为空");
		assertFalse(opinion.isFinishing());
		type(opinion, R.id.edFeedback, "车灯不亮");
		click(opinion, R.id.btn_commit_opinion);
		waitForToast("建议提交成功");
		// A successful submission closes the screen.
		assertTrue(opinion.isFinishing());
	}
}

/*
 * Verifies a phone number by SMS code before a password reset. The get-code button sends the
 * number with country code 86 through SMSSDK and starts a 60-second TimeCount that blocks
 * resending. Next submits the typed code on a worker thread, and the SMSSDK callback forwards the
 * event and result to handler on the main thread. When a submission completes, the number is saved
 * as phone_number and ResetpswActivity replaces this screen.
 */
package com.velredex.askmy.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.lormetec.askmy.view.Settitle;
import com.velredex.askmy.R;
import com.velredex.askmy.util.Contants;

/**
 * 忘记密码
 * */
public class ForgetpswActivity extends Activity {
	/** UI控件 **/
	private EditText verifyEt, phoneEt;
	private TextView verifyTv;
	/** 定时器 **/
	private TimeCount time;
	/** 实例类 **/
	SharedPreferences share;
	ImageButton forgetpsw_verify_btn;
	 /**
	  * Number captured when a code is requested; the submission uses it rather than the field's
	  * current text, so edits made after requesting are ignored.
	  */
	 String phString;

	/** 创建 **/
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		share = getSharedPreferences(Contants.SHARE_FILL_NAME, MODE_PRIVATE);
		setContentView(R.layout.forgetpassword);
		// One-minute countdown ticking each second; while it runs, the get-code button stays
		// unclickable.
		time = new TimeCount(60000, 1000);
		SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");
		init();
		Settitle.settitle(this);
	}

	/** 控件初始化 **/
	private void init() {
		phoneEt = (EditText) findViewById(R.id.forgetpsw_phone_et);
		verifyEt = (EditText) findViewById(R.id.forgetpsw_verify_et);
		verifyTv = (TextView) findViewById(R.id.forgetpsw_verify_tv);
		forgetpsw_verify_btn = (ImageButton) findViewById(R.id.forgetpsw_verify_btn);
	}

	/** 控件点击 **/
	public void forgetpswBtn(View v) {
		switch (v.getId()) {
		/** 返回 **/
		case R.id.forgetpsw_back_ib:
			ForgetpswActivity.this.finish();
			break;
		/** 获取验证码 **/
		case R.id.forgetpsw_verify_btn:
			// Blank or whitespace-only numbers are rejected before any request or countdown
			// starts.
			if (TextUtils.isEmpty(phoneEt.getText().toString().trim())) {// 判断电话号码
				Toast.makeText(ForgetpswActivity.this, "手机号码不能为空", Toast.LENGTH_LONG).show();
			} else {
				time.start();
				// The raw text goes to SMSSDK, while phString keeps the trimmed copy.
				SMSSDK.getVerificationCode("86", phoneEt.getText().toString());
				phString = phoneEt.getText().toString().trim();
			}
			break;
		/** 下一步发送信息 **/
		case R.id.forgetpsw_next_btn:
			if (TextUtils.isEmpty(phoneEt.getText().toString().trim())) {
				Toast.makeText(ForgetpswActivity.this, "请填写手机号码", Toast.LENGTH_LONG).show();
			} else if (TextUtils.isEmpty(verifyEt.getText().toString().trim())) {
				Toast.makeText(ForgetpswActivity.this, "请填入收到的验证码", Toast.LENGTH_LONG).show();
			} else {
				// Submission runs off the main thread; its result arrives later through handler.
				new Thread(codeRun).start();
			}
			break;
		}
	}

	Runnable codeRun = new Runnable() {
		@Override
		public void run() {
			/** 注册一个事件回调，用于处理发送验证码操作的结果 **/
			EventHandler eh = new EventHandler() {
				@Override
				public void afterEvent(int event, int result, Object data) {
					// 此处不可直接处理UI线程，处理后续操作需传到主线程中操作
					Message msg = new Message();
					// event, result and data travel to handler in arg1, arg2 and obj.
					msg.arg1 = event;
					msg.arg2 = result;
					msg.obj = data;
					handler.sendMessage(msg);
				}
			};
			// Dropping earlier handlers before registering keeps repeated Next taps from
			// delivering each result more than once.
			SMSSDK.unregisterAllEventHandler();
			SMSSDK.registerEventHandler(eh);
			SMSSDK.submitVerificationCode("86", phString,
					verifyEt.getText().toString());
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int event = msg.arg1;
			int result = msg.arg2;
			Object data = msg.obj;
			Log.e("event", "event=" + event + "result=" + result
					+ "   -1");
			// Only a complete result counts as success; any other result casts data to Throwable,
			// prints it and reports a wrong code.
			if (result == SMSSDK.RESULT_COMPLETE) {
				// 短信注册成功
				if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
					// 提交验证码成功
					share.edit().putString("phone_number",phString).commit();
					startActivity(ResetpswActivity.class);
					ForgetpswActivity.this.finish();
					Log.e("event", "-------------提交验证码成功------------");
				} else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
					Toast.makeText(getApplicationContext(), "验证码已经发送", Toast.LENGTH_SHORT)
							.show();
					Log.e("event", "-------------验证码已经发送------------");
				} else if (event == 1) {

					Toast.makeText(getApplicationContext(), "获取国家列表成功", Toast.LENGTH_SHORT)
							.show();
					Log.e("event", "-------------获取国家列表成功-----------");
				}
			} else {
				((Throwable) data).printStackTrace();
				Toast.makeText(getApplicationContext(), "输入的验证码错误，请核对后再输入!", Toast.LENGTH_SHORT)
						.show();
			}
		}

	};

	/** 计时器 **/
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		// 计时过程
		@Override
		public void onTick(long millisUntilFinished) {
			forgetpsw_verify_btn.setClickable(false);
			// Integer division shows whole seconds left; for example, 59400 ms shows 59.
			verifyTv.setText(millisUntilFinished / 1000 + "秒可重发");
		}

		// 计时完毕的方法
		@Override
		public void onFinish() {
			verifyTv.setText("重获验证码");
			// Resending is allowed again only once the minute has run out.
			forgetpsw_verify_btn.setClickable(true);
		}
	}

	/** 界面跳转 **/
	private void startActivity(Class<?> cls) {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), cls);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the handlers registered in codeRun so no SDK callback reaches this destroyed
		// screen.
		SMSSDK.unregisterAllEventHandler();
	}
}

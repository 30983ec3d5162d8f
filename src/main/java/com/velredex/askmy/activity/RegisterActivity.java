/*
 * Runs a registration screen. It checks the form locally and has an SMS verification code sent to
 * the phone number. On a worker thread it then submits that code, waits for the SMS SDK's verdict
 * and passes the verdict with the form to Urlserver.register. The server's reply string returns to
 * the main thread through hanreg, which closes the wait dialog, shows the reply and opens the
 * login screen on success. A separate picture flow takes a gallery pick or camera shot, crops it
 * to a square and shows the cropped file as the avatar.
 */
package com.velredex.askmy.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.lormetec.askmy.view.Settitle;
import com.velredex.askmy.R;
import com.velredex.askmy.db.Opendb;
import com.velredex.askmy.server.Urlserver;
import com.velredex.askmy.util.Contants;
import com.velredex.askmy.util.Tools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 注册类
 * 
 */
public class RegisterActivity extends Activity implements View.OnClickListener {

	/**
	 * Request codes told apart in onActivityResult: a gallery pick and a camera shot both lead to
	 * the crop, and the crop's result (code 3) loads the avatar.
	 */
	private static final int IMAGE_REQUEST_CODE = 1;
	private static final int CAMERA_REQUEST_CODE = 2;
	private static final int RESULT_REQUEST_CODE = 3;

	Dialog dialog, wait_dialog;
	SharedPreferences share;
	SharedPreferences.Editor edit;
	Thread thread;
	/**
	 * Created once in onCreate and started on each send-code tap; it keeps that button disabled
	 * until it finishes.
	 */
	private TimeCount time;

	boolean flags = true;
	boolean flag = true;

	private Bitmap bitmap;

	ImageButton register_verify_btn, ivPhoto;
	EditText register_phone_et, register_verify_et, register_psw_et1,
			register_psw_et2;
	TextView register_verify_tv;
	Urlserver url;
	CheckBox register_cb;

	/**
	 * Reply text written by the worker in runreg and read by hanreg on the main thread; only the
	 * exact value "注册成功" is treated as success.
	 */
	String isreg = "";
	public String phString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.register);
		Settitle.settitle(this);

		share = getSharedPreferences(Contants.SHARE_FILL_NAME, MODE_PRIVATE);
		edit = share.edit();

		init();

		// 60000 ms in total with 1000 ms ticks, so the button shows a per-second countdown for one
		// minute.
		time = new TimeCount(60000, 1000);
		// 初始化短信SDK
		SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");

		// Loops while flags is true: it sleeps 15 seconds, sets flag, then waits on its own
		// monitor. onDestroy clears flags and interrupts it; the interrupt ends either the sleep
		// or the wait, the exception is caught, and the loop test then fails, ending the thread.
		thread = new Thread(new Runnable() {
			@Override
			public void run() {

				while (flags) {
					try {
						Thread.sleep(15000);
						flag = true;
						// 使线程进入等待状态
						synchronized (thread) {
							thread.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		});

		thread.start();

	}

	public void init() {
		ivPhoto = (ImageButton) findViewById(R.id.register_usericon_ib);
		ivPhoto.setOnClickListener(this);
		findViewById(R.id.register_useragree_tv).setOnClickListener(this);
		findViewById(R.id.register_cancle_ib).setOnClickListener(this);
		findViewById(R.id.register_verify_re).setOnClickListener(this);
		findViewById(R.id.register_user_btn).setOnClickListener(this);
		register_verify_btn = (ImageButton) findViewById(R.id.register_verify_btn);
		register_verify_btn.setOnClickListener(this);

		register_phone_et = (EditText) findViewById(R.id.register_phone_et);
		register_verify_et = (EditText) findViewById(R.id.register_verify_et);
		register_psw_et1 = (EditText) findViewById(R.id.register_psw_et1);
		register_psw_et2 = (EditText) findViewById(R.id.register_psw_et2);
		register_verify_tv = (TextView) findViewById(R.id.register_verify_tv);
		register_cb = (CheckBox) findViewById(R.id.register_cb);

		url = new Urlserver();

	}

	@Override
	public void onClick(View v) {
		// Also handles the buttons of the picture dialog, since showGetPictureDialog registers
		// this activity as their listener.
		switch (v.getId()) {
		case R.id.register_cancle_ib:
			finish();
			break;
		case R.id.register_user_btn:
			// Because \d and \D together match any character, the pattern accepts any string of 6
			// to 23 characters.
			String regest_password = "^(\\d|\\w|\\D){6,23}$";
			String username = register_phone_et.getText()+"";
			String password = register_psw_et1.getText()+"";
			String repsw = register_psw_et2.getText()+"";
			String code = register_verify_et.getText()+"";
			// Each failed check ends the switch through break, so only one toast names one
			// problem. The order is phone, password, repeat, match, code, agreement box, then
			// length.
			if (username == null || "".equals(username)) {
				Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
				break;
			}
			if (password == null || "".equals(password)) {
				Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
				break;
			}
			if (repsw == null || "".equals(repsw)) {
				Toast.makeText(this, "请再次输入密码", Toast.LENGTH_SHORT).show();
				break;
			}
			if (!repsw.equals(password)) {
				Toast.makeText(this, "两次密码输入不正确，请重新输入",
						Toast.LENGTH_SHORT).show();
				break;
			}
			if (code == null || "".equals(code)) {
				Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
				break;
			}
			if (!register_cb.isChecked()) {
				Toast.makeText(this, "请仔细阅读用户注册协议，并同意", Toast.LENGTH_SHORT)
						.show();
				break;
			}
			if (!password.matches(regest_password)) {
				Toast.makeText(this, "密码必须大于或等于6位，小于23位", Toast.LENGTH_SHORT).show();
				break;
			}
			// Registration runs off the main thread because runreg blocks on the SMS verdict and a
			// network call; the wait dialog stays up until hanreg cancels it.
			new Thread(runreg).start();
			showWaitDialog();
			break;
		case R.id.register_verify_btn:
			if (!TextUtils
					.isEmpty(register_phone_et.getText().toString().trim())) {
				// The countdown starts before the request, so the button is disabled at once
				// whether or not the SMS later succeeds. The country code "86" is fixed.
				time.start();
				// 获取验证码
				SMSSDK.getVerificationCode("86", register_phone_et.getText()
						.toString());
				phString = register_phone_et.getText().toString().trim();
			} else {
				Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.register_useragree_tv:
			register_cb.setSelected(true);
			Intent pro = new Intent(RegisterActivity.this, UserProActivity.class);
			startActivity(pro);
			break;
		case R.id.register_usericon_ib:
			showGetPictureDialog();
			break;
		case R.id.dialog_cancle:
			dialog.cancel();
			break;
		case R.id.btn_check_local:
			Toast.makeText(this, "选择图片", 1000).show();
			dialog.dismiss();
			// ACTION_PICK on the external image store; the picked item's Uri comes back in
			// onActivityResult under IMAGE_REQUEST_CODE.
			Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
			intentFromGallery.setDataAndType(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"); // 开启Pictures画面Type设定为image
			startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE); // 取得相片后返回本画面
			break;
		case R.id.btn_check_take:
			Toast.makeText(this, "照相", 1000).show();
			if (Tools.hasSdcard()) {
				Log.e("Tools.hasSdcard()",
						Tools.hasSdcard() + "     Tools.hasSdcard()");
				// The camera writes its photo to DCIM/Camera/tar.jpg on external storage, the same
				// path onActivityResult reads back. Without an SD card nothing is launched.
				Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				i.putExtra(
						MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(Environment
								.getExternalStorageDirectory()
								+ "/DCIM/Camera", "/tar.jpg")));
				startActivityForResult(i, CAMERA_REQUEST_CODE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Worker body for registration: it learns whether the entered code is valid, then registers,
	 * and finally signals hanreg.
	 */
	@SuppressLint("HandlerLeak")
	Runnable runreg = new Runnable() {

		@Override
		public void run() {
			// Hands the submit result from the SDK callback to this worker thread; take() blocks
			// until one value arrives.
			final LinkedBlockingQueue<Integer> verdict = new LinkedBlockingQueue<Integer>();
			// Every event is forwarded to handler for logging and toasts; only the submit-code
			// event is also put on the queue.
			EventHandler eh = new EventHandler() {
				@Override
				public void afterEvent(int event, int result, Object data) {
					Message msg = new Message();
					msg.arg1 = event;
					msg.arg2 = result;
					msg.obj = data;
					handler.sendMessage(msg); // 发送消息
					if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
						verdict.offer(result);
					}
				}
			};
			// Clearing earlier handlers first stops handlers from previous taps, each tied to its
			// own old queue, from firing again and posting duplicate messages.
			SMSSDK.unregisterAllEventHandler();
			SMSSDK.registerEventHandler(eh); // 注册短信回调
			SMSSDK.submitVerificationCode("86", register_phone_et.getText()
					.toString().trim(), register_verify_et.getText().toString());

			boolean codeVerified = false;	
			try {
				// True only when the submit event reports RESULT_COMPLETE; any other result, or an
				// interrupt while waiting, leaves it false.
				codeVerified = verdict.take() == SMSSDK.RESULT_COMPLETE;
			} catch (InterruptedException e) {
			}


			// The fields are read again here instead of reusing the values checked in onClick, so
			// any edits made after the tap are what gets sent.
			isreg = url.register(register_phone_et.getText().toString(),
					register_psw_et1.getText().toString(), register_psw_et2
							.getText().toString(), codeVerified, register_cb.isChecked());

			// The empty message only signals completion; the result travels in isreg.
			hanreg.sendMessage(new Message());
		}
	};

	Handler hanreg = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			wait_dialog.cancel();
			Toast.makeText(RegisterActivity.this, isreg + "", Toast.LENGTH_LONG).show();
			// Only this exact reply opens LoginActivity and closes this screen; any other text is
			// shown and the form stays open.
			if (isreg.equals("注册成功")) {
				Intent i = new Intent(RegisterActivity.this,
						LoginActivity.class);
				startActivity(i);
				finish();
			}

		}
	};

	/**
	 * 显示等待对话框
	 */
	public void showWaitDialog() {
		// Built once and reused, so later calls only show it again.
		if (wait_dialog == null) {
			View layout = LayoutInflater.from(this).inflate(
					R.layout.wait_dialog, null);
			wait_dialog = new Dialog(this, R.style.WarmRemindDialog);
			wait_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			wait_dialog.setContentView(layout);
			// Pressing back while the dialog shows aborts the request held in url.request, if any.
			// Returning false lets the dialog still handle back itself.
			wait_dialog.setOnKeyListener(new Dialog.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
							&& wait_dialog.isShowing() && url.request != null) {
						url.request.abort();
					}
					return false;
				}
			});
			Window window = wait_dialog.getWindow();
			window.setGravity(Gravity.CENTER);
			WindowManager.LayoutParams lp = window.getAttributes();
			// Stretches the dialog to the full display width.
			lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
			window.setAttributes(lp);
		}
		wait_dialog.show();
	}

	/**
	 * 选择图片对话狂
	 */
	public void showGetPictureDialog() {
		// Built lazily like the wait dialog, then placed at the bottom of the window at full
		// width.
		if (dialog == null) {
			View layout = getLayoutInflater().inflate(
					R.layout.dialog_get_picture_layout, null);
			layout.findViewById(R.id.btn_check_local).setOnClickListener(this);
			layout.findViewById(R.id.btn_check_take).setOnClickListener(this);
			layout.findViewById(R.id.dialog_cancle).setOnClickListener(this);
			dialog = new Dialog(this, R.style.MyDialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(layout);
			Window window = dialog.getWindow();
			window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
			window.setAttributes(lp);
		}
		dialog.show();
	}

	/**
	 * Writes the bitmap as JPEG at quality 100, replacing any existing file at spath; any
	 * exception is printed and swallowed.
	 */
	public static void saveImage(Bitmap photo, String spath) {
		try {
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(spath, false));
			photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 启动系统裁剪，结果保存为头像文件
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// A 1:1 aspect with a 206 by 206 output gives a square avatar.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 206);
		intent.putExtra("outputY", 206);
		intent.putExtra("return-data", true);
		// The target folder is created first so the crop tool can write the file named after the
		// trimmed phone number.
		new File(Opendb.head_portrait).mkdirs();
		intent.putExtra(
				MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(Opendb.head_portrait
						+ register_phone_et.getText().toString().trim())));

		intent.putExtra("outputFormat", "JPEG");
		RegisterActivity.this.startActivityForResult(intent,
				RESULT_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results arrive here in two steps: a camera or gallery result starts the crop, and the
		// crop's result loads the avatar. A cancelled camera shot is ignored, and so is a gallery
		// result with no data.
		if (CAMERA_REQUEST_CODE == requestCode) {// 拍照
			if (resultCode != RESULT_CANCELED) {
				if (Tools.hasSdcard()) {
					File temp = new File(Environment
							.getExternalStorageDirectory()
							+ "/DCIM/Camera/tar.jpg");

					startPhotoZoom(Uri.fromFile(temp));
				} else {
					Toast.makeText(RegisterActivity.this, "未找到存储卡，无法存储照片！",
							3000).show();
				}
			}
		} else if (IMAGE_REQUEST_CODE == requestCode) {
			if (data != null) {
				startPhotoZoom(data.getData());
			}
		} else if (RESULT_REQUEST_CODE == requestCode) {
			// The file path is built the same way as in startPhotoZoom, so the phone field must
			// hold the same text as when the crop began. If decoding gives null, the default icon
			// is shown.
			if (data != null) {
				bitmap = BitmapFactory.decodeFile(Opendb.head_portrait
						+ register_phone_et.getText().toString().trim());
				if (bitmap != null) {
					ivPhoto.setImageBitmap(bitmap);
				} else {
					ivPhoto.setImageResource(R.drawable.defaulticon);
				}

			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 解除事件回调
		SMSSDK.unregisterAllEventHandler();
		// Clearing flags before interrupting makes the worker's loop exit after the interrupt
		// rather than sleep again.
		flags = false;
		thread.interrupt();
	}

	/**
	 * Runs on the main thread for each SDK event posted by runreg's callback; arg1 carries the
	 * event, arg2 the result and obj the data.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int event = msg.arg1;
			int result = msg.arg2;
			Object data = msg.obj;
			Log.e("event", "event=" + event + "result=" + result + "   -1");

			// On any result other than RESULT_COMPLETE, the data object is cast to Throwable and
			// its stack trace printed.
			if (result == SMSSDK.RESULT_COMPLETE) {
				if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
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
			}

			else {
				((Throwable) data).printStackTrace();
			}
		}
	};

	/**
	 * Countdown for the send-code button: each tick keeps it unclickable and shows the seconds
	 * left, and onFinish re-enables it with a resend label.
	 */
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			register_verify_tv.setText("重获验证码");
			register_verify_btn.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			register_verify_btn.setClickable(false);
			// Integer division, so 59400 ms left shows "59秒可重发".
			register_verify_tv.setText(millisUntilFinished / 1000 + "秒可重发");
		}
	}

}

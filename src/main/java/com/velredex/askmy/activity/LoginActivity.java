/*
 * Login screen that refills the saved phone number and password, turns on Bluetooth LE and signs
 * in through Urlserver on a worker thread. The run task does the network login and posts message 1
 * to the han handler. The handler then stores the credentials, the author flag and the device
 * address in shared preferences and opens MainActivity or SearchActivity. Bluetooth must be on
 * before run starts; if it is off, an enable request goes out first and onActivityResult with
 * request code 1 starts the login. After a successful login the "isFirst" preference is true, so
 * later launches run AuthoRun from onCreate and route without the form.
 */
package com.velredex.askmy.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.velredex.askmy.R;
import com.velredex.askmy.application.AskmyApplication;
import com.velredex.askmy.db.StudentDB;
import com.velredex.askmy.server.Urlserver;
import com.velredex.askmy.util.Contants;

public class LoginActivity extends Activity {

	private EditText userNameEt, pswEt;
	BluetoothAdapter mBluetoothAdapter;
	SharedPreferences share;
	Urlserver url;
	/**
	 * Result string from url.enter, written by run on the worker thread and read by han on the
	 * main thread.
	 */
	String isenter = "";
	Dialog wait_dialog;
	/**
	 * Device address taken from the local student row; an empty value sends the user to
	 * SearchActivity.
	 */
	String cus = "";
	String[][] isgetBind;
	String phone;
	String[][] isOtherAuthor;
	String psw;
	AskmyApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		share = getSharedPreferences(Contants.SHARE_FILL_NAME, Context.MODE_PRIVATE);
		app = (AskmyApplication) this.getApplication();
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){  
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);  
          } 
		init();
		url = new Urlserver();
		// "isFirst" is only set true by han after a successful login.
		if (share.getBoolean("isFirst", false)) {
			new Thread(AuthoRun).start();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the application flag records a login in this process and isExitRadio is 0, resuming
		// skips straight to MainActivity.
		if (app.isFirstlogin && app.isExitRadio == 0) {
			startActivity(MainActivity.class);
		}
	}

	Runnable AuthoRun = new Runnable() {

		@Override
		public void run() {

			// Both lookups use the stored phone number; a null result means that kind of device
			// list came back empty or failed.
			isOtherAuthor = Urlserver.getOtherGivemeEquickment(share.getString(
					"phone_number", ""), LoginActivity.this);
			isgetBind = Urlserver.getMobileEquickment(
					share.getString("phone_number", ""), LoginActivity.this);
			Log.e("tag", "被人授权给我的  " + isOtherAuthor + "  "
					+ share.getString("phone_number", "") + "  "
					+ share.getString("mAddress", "") + " isgetBind  "
					+ isgetBind);

			// With neither bound nor authorized devices, the user goes to SearchActivity with the
			// extra "add" set to "login".
			if (isgetBind == null && isOtherAuthor == null) {
				if (isOtherAuthor == null) {
					share.edit().putString("author", "").commit();
				} else {
					share.edit().putString("author", "通过授权设备登录")
							.commit();
				}
				Intent i = new Intent(LoginActivity.this, SearchActivity.class);
				i.putExtra("add", "login");
				startActivity(i);
				finish();

			} else {
				// "author" stays empty unless some device was authorized to this phone.
				if (isOtherAuthor == null) {
					share.edit().putString("author", "").commit();
				} else {
					share.edit().putString("author", "通过授权设备登录")
							.commit();
				}
				Intent i = new Intent(LoginActivity.this, MainActivity.class);
				// "mAddress" was saved by an earlier login, in run or han.
				i.putExtra("mDeviceAddress", share.getString("mAddress", ""));

				startActivity(i);
				finish();

			}

		}
	};

	@SuppressLint("NewApi")
	private void init() {
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		userNameEt = (EditText) findViewById(R.id.login_username_et);
		userNameEt.setText(share.getString("phone_number", ""));
		pswEt = (EditText) findViewById(R.id.login_psw_et);
		pswEt.setText(share.getString("password", ""));
		if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			// Any exception from enable() is swallowed, so startup continues with Bluetooth off.
			try {
				mBluetoothAdapter.enable();
			} catch (Exception e) {
			}
		} else {
			Toast.makeText(this, "该设备不支持蓝牙4.0", 1000).show();
		}
	}

	public void loginBtn(View v) {
		// Dispatches on the clicked view's id.
		switch (v.getId()) {
		case R.id.login_btn:
			openblu();
			break;
		case R.id.login_forgetpsw:
			startActivity(ForgetpswActivity.class);
			break;
		case R.id.login_register:
			startActivity(RegisterActivity.class);

			break;
		default:
			break;
		}
	}

	public void openblu() {
		// The enable request uses request code 1, which onActivityResult checks before starting
		// the login.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, 1);
		} else {
			// With "isFirst" already true, no login thread starts here, because AuthoRun from
			// onCreate handles the routing.
			if (share.getBoolean("isFirst", false)) {
				showWaitDialog();
			} else {
				new Thread(run).start();
				showWaitDialog();
			}
		}
	}

	Runnable run = new Runnable() {
		@Override
		public void run() {
			try {
				// Looks up the local row for the typed phone. Column 9 holds the device address
				// and column 0 the phone. A missing row throws inside the try, which leaves cus
				// and phone unchanged.
				Cursor cu = StudentDB.queryStudent(LoginActivity.this, userNameEt.getText()
						.toString());
				cu.moveToNext();
				cus = cu.getString(9);
				phone = cu.getString(0);
				share.edit().putString("mAddress", cus).commit();
				cu.close();
			} catch (Exception e) {

			}
			Log.e("aaa", "用户名" + cus);
			// Blocking network login; the returned message is passed to han through message 1.
			isenter = url.enter(userNameEt.getText().toString(), pswEt
					.getText().toString(), LoginActivity.this);
			Log.e("aaa", "isenter   " + isenter);
			han.sendEmptyMessage(1);
		}
	};
	Handler han = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Any non-empty result is shown as a toast, whether the login succeeded or not.
				if (!isenter.equals("")) {
					Toast.makeText(LoginActivity.this, isenter, Toast.LENGTH_LONG)
							.show();
				}

				// Either of the two accepted strings counts as success; the second also marks the
				// login as coming through an authorized device.
				if (isenter.equals("登录成功") || isenter.equals("通过授权设备登录")) {
					if (isenter.equals("通过授权设备登录")) {
						share.edit().putString("author", isenter).commit();
					} else {
						share.edit().putString("author", "").commit();
					}
					Editor ed = share.edit();
					ed.putString("phone_number", userNameEt.getText().toString());
					ed.putString("password", pswEt.getText().toString());
					ed.commit();
					app.isFirstlogin = true;
					share.edit().putBoolean("isFirst", true).commit();
					try {
						Cursor cu = StudentDB.queryStudent(LoginActivity.this, userNameEt
								.getText().toString());
						cu.moveToNext();
						Log.e("abc", "   cu    " + cu.getString(9));
						// Column 9 may hold several addresses joined by "@@", and only the first
						// is kept; for example "A@@B" gives "A".
						cus = cu.getString(9).split("@@")[0];
						share.edit().putString("mAddress", cus).commit();
						Log.e("abc", "cus   " + cus + "   cu    " + cu.getString(9));
						cu.close();
					} catch (Exception e) {
					}
					// An authorized-device login takes its address from column 10 instead,
					// overwriting the one just stored.
					if (isenter.equals("通过授权设备登录")) {
						share.edit().putString("author", isenter).commit();
						try {
							Cursor cu = StudentDB.queryStudent(LoginActivity.this,
									userNameEt.getText().toString());
							cu.moveToNext();
							cus = cu.getString(10).split("@@")[0];
							share.edit().putString("mAddress", cus).commit();
							cu.close();
						} catch (Exception e) {
						}
					} else {
						share.edit().putString("author", "").commit();
					}
					// An empty cus means no device address was found, so the user is sent to pick
					// one in SearchActivity.
					if (!cus.equals("")) {
						Intent i = new Intent(LoginActivity.this,
								MainActivity.class);
						i.putExtra("mDeviceAddress", cus);

						startActivity(i);
						finish();
					} else {
						Intent in = new Intent(LoginActivity.this,
								SearchActivity.class);
						in.putExtra("add", "login");
						startActivity(in);
						finish();

					}
				} else if (isenter.equals("请先绑定设备")) {
					Intent i = new Intent(LoginActivity.this,
							SearchActivity.class);
					i.putExtra("add", "login");
					startActivity(i);
					finish();
				}

				// Runs after every result, so the wait dialog never stays up after a login
				// attempt.
				wait_dialog.cancel();
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			// A refused Bluetooth request starts no login and leaves the user on the form.
			if (resultCode == RESULT_OK) {
				new Thread(run).start();
				showWaitDialog();
			}
		}
	}

	public void showWaitDialog() {
		// The dialog is built once and reused by later calls.
		if (wait_dialog == null) {
			View view = LayoutInflater.from(LoginActivity.this).inflate(R.layout.wait_dialog, null);
			wait_dialog = new Dialog(this,R.style.WarmRemindDialog);
			wait_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			wait_dialog.setContentView(view);
			wait_dialog.setOnKeyListener(new OnKeyListener(){

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Back while waiting aborts the pending url.request. Returning false keeps the
					// dialog's normal back handling, so it still closes.
					if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
						if(wait_dialog.isShowing()){
							url.request.abort();
						}
					}
					return false;
				}
			});
			Window window = wait_dialog.getWindow();

			window.setGravity(Gravity.CENTER);

			WindowManager.LayoutParams wl = window.getAttributes();

			Display d = window.getWindowManager().getDefaultDisplay();// 获取屏幕宽、高度  

			// Stretches the dialog to the full screen width.
			wl.width = d.getWidth(); //宽度设为全屏  
			window.setAttributes(wl); //设置生效

		}
		try {
			wait_dialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the given activity class without extras.
	 */
	private void startActivity(Class<?> clazz) {
		Intent intent = new Intent();
		intent.setClass(this, clazz);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The dialog may still be showing if the activity is finished while a login is pending.
		if (wait_dialog != null) {
			wait_dialog.dismiss();
		}
	}
}

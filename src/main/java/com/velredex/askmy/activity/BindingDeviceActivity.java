/*
 * Lists the devices bound to the signed-in phone number and lets the user rename or unbind each
 * one. setlin rebuilds the list from the local student and device tables, and setdevice adds one
 * row per device. A rename is written to the local table first and then sent through Urlserver on
 * a worker thread. An unbind is sent first, and the device is deleted locally only if the server
 * reports success. Each worker stores the server's reply in isenter and posts an empty Message to
 * a main-thread Handler, which closes the shared wait dialog and, for unbinds, updates the screen
 * and reloads the list. The fields togg and dialog are shared by all rows and dialogs, so each
 * callback acts on whichever one was assigned last.
 */
package com.velredex.askmy.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.velredex.askmy.R;
import com.velredex.askmy.application.AskmyApplication;
import com.velredex.askmy.db.DeviceDB;
import com.velredex.askmy.db.StudentDB;
import com.velredex.askmy.server.Urlserver;
import com.velredex.askmy.util.Contants;

/**
 * 绑定设备界面
 * */

public class BindingDeviceActivity extends Activity implements OnClickListener {
	/**
	 * Receives the signal from runsetname once the rename reply is in isenter, and closes the wait
	 * dialog.
	 */
	Handler hansetname = new Handler() {
		public void handleMessage(Message msg) {
			wait_dialog.cancel();
			if (isenter.equals("")) {

			}
		};
	};
	SharedPreferences share;
	/**
	 * Device codes parsed by setlin from column 9 of the student row, split on "@@".
	 */
	String[] device;
	LinearLayout lin;
	DeviceDB deviceDB;
	Button btn_enter_control;
	Urlserver url;
	LinearLayout addBind;
	/**
	 * Toggle of the row most recently built by setdevice, or of the row last clicked; the buttons
	 * of showWarmDialog act on it.
	 */
	ToggleButton togg;
	TextView tvContected;
	ScrollView scrollView1;
	ImageButton ivBtnAdd;
	/**
	 * Reply text from the last Urlserver call; a worker thread writes it, and a Handler reads it
	 * only after that worker has posted its message.
	 */
	String isenter;
	/**
	 * Shared by the unbind and rename dialogs; each new dialog replaces the reference, so its
	 * buttons dismiss the newest one.
	 */
	private Dialog dialog;
	private Dialog wait_dialog;
	AskmyApplication app;

	/**
	 * Builds the wait dialog on the first call and reuses it afterwards, showing it while a worker
	 * thread waits for the server.
	 */
	public void showWaitDialog() {

		if (wait_dialog == null) {
			View v = LayoutInflater.from(BindingDeviceActivity.this)
					.inflate(R.layout.wait_dialog, null);
			wait_dialog = new Dialog(BindingDeviceActivity.this,
					R.style.WarmRemindDialog);
			wait_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			wait_dialog.setContentView(v);
			wait_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {

					// Back while waiting aborts the pending request held by url and rebuilds the
					// list; returning false lets the dialog handle the key as usual.
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						if (wait_dialog.isShowing()) {
							url.request.abort();
						}
						setlin();
					}
					return false;
				}
			});

			Window window = wait_dialog.getWindow();
			window.setGravity(Gravity.CENTER);
			WindowManager.LayoutParams lp = window.getAttributes();
			// Stretches the dialog to the full screen width; the other two dialogs do the same.
			lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
			window.setAttributes(lp);
		}
		wait_dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_device);
		app = ((AskmyApplication) getApplication());
		share = getSharedPreferences(Contants.SHARE_FILL_NAME, MODE_PRIVATE);
		deviceDB = new DeviceDB(BindingDeviceActivity.this);
		// Views must be looked up before setlin fills them in.
		init();
		url = new Urlserver();
		setlin();
	}

	public void init() {
		scrollView1 = (ScrollView) findViewById(R.id.scrollView1);
		lin = (LinearLayout) findViewById(R.id.lin);
		btn_enter_control = (Button) findViewById(R.id.btn_enter_control);
		btn_enter_control.setOnClickListener(this);
		tvContected = (TextView) findViewById(R.id.tvContected);
		findViewById(R.id.ivBtnBack).setOnClickListener(this);
		ivBtnAdd = (ImageButton) findViewById(R.id.ivBtnAdd);
		ivBtnAdd.setOnClickListener(this);
		addBind = (LinearLayout) findViewById(R.id.btn_bind);
		addBind.setOnClickListener(this);
	}

	public void setlin() {
		try {
			lin.removeAllViews();
			Cursor cu = StudentDB.queryStudent(this,
					share.getString("phone_number", ""));
			// Only the first matching student row is read.
			cu.moveToNext();
			device = cu.getString(9).split("@@");
			cu.close();
			for (int i = 0; i < device.length; i++) {
				Log.e("tag", "device  " + i + "  " + device[i]);
				if (i >= 1) {
					if (!device[i].equals(device[i - 1])) {
						Cursor cu_device = deviceDB.queryStudent(this,
								device[i]);
						// Bound state: hide the bind prompt and show the list, the add button and
						// the enter-control button.
						if (cu_device != null) {
							tvContected.setText("设备已绑定");
							addBind.setVisibility(View.GONE);
							scrollView1.setVisibility(View.VISIBLE);
							ivBtnAdd.setVisibility(View.VISIBLE);
							btn_enter_control.setVisibility(View.VISIBLE);
							cu_device.moveToNext();
							setdevice(cu_device.getString(0),
									cu_device.getString(1));
							cu_device.close();
						} else {
							tvContected.setText("未绑定设备");
							addBind.setVisibility(View.VISIBLE);
							scrollView1.setVisibility(View.GONE);
							ivBtnAdd.setVisibility(View.GONE);
							btn_enter_control.setVisibility(View.GONE);
						}
						cu_device.close();
					}

				} else if (i == 0) {
					Cursor cu_device = deviceDB.queryStudent(this, device[i]);
					if (cu_device != null) {
						tvContected.setText("设备已绑定");
						addBind.setVisibility(View.GONE);
						scrollView1.setVisibility(View.VISIBLE);
						ivBtnAdd.setVisibility(View.VISIBLE);
						btn_enter_control.setVisibility(View.VISIBLE);
						cu_device.moveToNext();
						setdevice(cu_device.getString(0),
								cu_device.getString(1));
						cu_device.close();
					} else {
						tvContected.setText("未绑定设备");
						addBind.setVisibility(View.VISIBLE);
						scrollView1.setVisibility(View.GONE);
						ivBtnAdd.setVisibility(View.GONE);
						btn_enter_control.setVisibility(View.GONE);
					}
					cu_device.close();
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Inflates one device row, labels it with name and adds it to lin. Tapping the name opens the
	 * rename dialog and unchecking the toggle opens the unbind warning, both keyed by mac.
	 */
	public void setdevice(final String mac, final String name) {
		final RelativeLayout rel = (RelativeLayout) LayoutInflater.from(
				BindingDeviceActivity.this).inflate(
				R.layout.binding_device_layout_device, null);

		TextView text = (TextView) rel.findViewById(R.id.tv_device_name);
		text.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showUpDeviceNameDialog(mac, name);
			}
		});
		text.setText(name);
		// Reassigned for every row, so after setlin togg refers to the last row's toggle.
		togg = (ToggleButton) rel.findViewById(R.id.togglebtn);
		togg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Points togg at the clicked toggle so the warning dialog's buttons update this
				// row.
				togg = (ToggleButton) v;
				Log.e("aaa", "-----ToggleButton---setOnClickListener-------------" + togg.isChecked());
				// Checking again only restores the bound drawable; only unchecking asks for
				// confirmation.
				if (togg.isChecked()) {
					togg.setButtonDrawable(R.drawable.binding);
					togg.setChecked(true);
				} else if (!togg.isChecked()) {
					showWarmDialog(mac);
				}
			}
		});
		lin.addView(rel);
	}

	/** 取消绑定提醒 **/
	public void showWarmDialog(final String mac) {
		// Confirmation for unbinding mac. Confirm starts runclose on a worker thread with the
		// saved phone number, shows the wait dialog and leaves the toggle unchecked. Cancel
		// re-checks the toggle so the row stays bound.
		View v = LayoutInflater.from(BindingDeviceActivity.this)
				.inflate(R.layout.cancle_bind_dialog, null);
		View commit = v.findViewById(R.id.commit);
		commit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {// 取消绑定
				// The runclose object is built here on the main thread, so the Handler it creates
				// brings the reply back to the main thread.
				new Thread(new runclose(share.getString("phone_number", ""),
						mac)).start();

				showWaitDialog();
				togg.setBackgroundResource(R.drawable.unbinding);
				togg.setChecked(false);
				dialog.dismiss();
			}
		});
		v.findViewById(R.id.cancle).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				togg.setChecked(true);
				dialog.dismiss();
			}
		});

		// The listeners above are attached before dialog is assigned, but they run only after it
		// is shown, so dialog is set by then.
		dialog = new Dialog(BindingDeviceActivity.this,
				R.style.WarmRemindDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(v);

		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
		window.setAttributes(lp);
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回按钮
		case R.id.ivBtnBack:
			finish();
			break;
		// 添加设备按钮
		case R.id.ivBtnAdd:
			Intent addbind = new Intent();
			addbind.setClass(BindingDeviceActivity.this, SearchActivity.class);
			// Both add paths start SearchActivity with the same "add" extra.
			addbind.putExtra("add", "UnBind");
			startActivity(addbind);
			// Unlike the bind button below, the add button also closes this screen.
			finish();
			break;
		// 进入控制
		case R.id.btn_enter_control:
			Intent main = new Intent();
			// Returns result code 89 with an empty Intent to the activity that started this one
			// for a result.
			setResult(89, main);
			finish();
			break;
		// 绑定设备
		case R.id.btn_bind:
			Intent add = new Intent();
			add.setClass(BindingDeviceActivity.this, SearchActivity.class);
			add.putExtra("add", "UnBind");
			startActivity(add);
			break;
		default:
			break;
		}
	}

	@SuppressLint("InflateParams")
	public void showUpDeviceNameDialog(final String mac, final String name) {
		// Rename dialog prefilled with the current name. Commit saves the new name locally, closes
		// the dialog and rebuilds the list so the row shows the name at once. It then uploads the
		// name on a worker thread while the wait dialog is shown.
		dialog = new Dialog(BindingDeviceActivity.this, R.style.MyDialog);
		View views = getLayoutInflater().inflate(
				R.layout.update_device_name_dialoglayout, null);
		final EditText edit = (EditText) views
				.findViewById(R.id.ed_up_device_name);
		edit.setText(name);
		Button commit = (Button) views.findViewById(R.id.commit);
		commit.setOnClickListener(new OnClickListener() {
			@SuppressLint("CutPasteId")
			@Override
			public void onClick(View v) {// 点击commit，向数据传入设备直接名字
				// The local write comes first so that setlin below reads the new name.
				DeviceDB.edituser_name(BindingDeviceActivity.this, mac, edit
						.getText().toString());
				dialog.cancel();

				setlin();

				new Thread(new runsetname(share.getString("phone_number", ""),
						mac, edit.getText().toString())).start();
				showWaitDialog();

			}
		});

		Button cancle = (Button) views.findViewById(R.id.cancle);
		cancle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(views);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
		window.setAttributes(lp);
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Sends the new name for eq_code under mobile_num, then signals hansetname once the reply is
	 * in isenter.
	 */
	class runsetname implements Runnable {
		String mobile_num;
		String eq_code;
		String eq_name;

		public runsetname(String mobile_num, String eq_code, String eq_name) {
			this.mobile_num = mobile_num;
			this.eq_code = eq_code;
			this.eq_name = eq_name;
		}

		@Override
		public void run() {
			isenter = url.UpdateEqName(mobile_num, eq_code, eq_name);
			hansetname.sendMessage(new Message());

		}
	}

	/**
	 * Unbinds eq_code from mobile_num on a worker thread; its Handler is created when the object
	 * is built on the main thread, so the reply is handled there.
	 */
	class runclose implements Runnable {
		String mobile_num;
		String eq_code;
		Handler han = new Handler() {
			public void handleMessage(Message msg) {
				wait_dialog.cancel();
				// Any non-empty reply is shown to the user, whether it reports success or not.
				if (!isenter.equals("")) {
					Toast.makeText(BindingDeviceActivity.this, isenter, Toast.LENGTH_LONG).show();
				}
				// Local cleanup happens only when the server reports this exact success text and
				// the unbound device is the one the application holds in DeviceAddress. The
				// cleanup clears the stored mAddress, deletes the device row and calls
				// app.dleblu().
				if (app.DeviceAddress.equals(eq_code)
						&& (isenter.equals("取消绑定设备成功"))) {
					share.edit().putString("mAddress", "").commit();
					tvContected.setText("设备未绑定");
					addBind.setVisibility(View.VISIBLE);
					scrollView1.setVisibility(View.GONE);
					ivBtnAdd.setVisibility(View.GONE);
					btn_enter_control.setVisibility(View.GONE);
							DeviceDB.delstu(BindingDeviceActivity.this, eq_code);
							app.dleblu();
				}
				// The list is rebuilt in every case, so the toggles match the tables again.
				setlin();
			};
		};

		public runclose(String mobile_num, String eq_code) {
			this.mobile_num = mobile_num;
			this.eq_code = eq_code;
		}

		@Override
		public void run() {
			isenter = url.closeCarConnection(mobile_num, eq_code,
					BindingDeviceActivity.this);
			han.sendMessage(new Message());
		}

	}
}

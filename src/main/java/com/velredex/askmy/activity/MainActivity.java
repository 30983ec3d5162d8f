/*
 * Hosts the app's four-page main screen and routes device events between the system, the
 * application object and the page fragments. onCreate puts fragments one to four into a ViewPager,
 * hands this activity and three of the fragments to the application as listeners, and registers a
 * receiver for the "bug", "connect" and "disconnect" broadcasts. Fault text read from shared
 * preferences is shown in a reusable dialog and a status-bar notification. Status arrays passed to
 * transfermsg toggle a warning button and vibrate when the stored fault pattern changes. The back
 * key is intercepted, so an exit dialog, or the choice it remembers in app.isExitRadio, decides
 * between logging out and running AutoService in the background.
 */
package com.velredex.askmy.activity;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lormetec.askmy.adapter.MainPagerAdapter;
import com.lormetec.askmy.fragment.four;
import com.lormetec.askmy.fragment.one;
import com.lormetec.askmy.fragment.three;
import com.lormetec.askmy.fragment.two;
import com.lormetec.askmy.view.Settitle;
import com.velredex.askmy.R;
import com.velredex.askmy.application.AskmyApplication;
import com.velredex.askmy.ble.IBtn.IBtnCallListener;
import com.velredex.askmy.server.AutoService;
import com.velredex.askmy.server.UpdateManager;
import com.velredex.askmy.util.Contants;

public class MainActivity extends FragmentActivity implements IBtnCallListener {
	/**
	 * Bluetooth address from the launching intent; getStringExtra leaves it null when the extra is
	 * absent, and it is passed on to the application in onCreate.
	 */
	public String mDeviceAddress = "";
	/** pattern:数组中数字的含义,依次为[静止时长，振动时长，静止时长，振动时
	 *  长,静止时长，振动时长........]
	 *   第一个参数为等待指定时间后开始振动，振动时间为第2个参数，交替直至结束
	 *   repeat 为 -1 时不重复
     *    */
	long[] pattern = {100, 1000};
	/**
	 * Fault vibration: after a 100 ms wait the ten 500 ms values alternate on and off, giving five
	 * 500 ms pulses, played once when the Diagnosis string changes.
	 */
	long [] pattern_bug = {100,500,500,500,500,500,500,500,500,500,500};
	/**
	 * Fixed id for the fault notification, so each new notify replaces the previous one instead of
	 * adding another.
	 */
	int notifyId = 100;
	private Fragment[] fragments;
	private MainPagerAdapter mMainAdapter;
	public ViewPager mPager;
	Button button;
	/**
	 * fragments[0], fragments[1] and fragments[3] seen through the listener interface; broadcasts
	 * other than "bug" go to mBtnCallListener, and the second page's fragment gets "main" when
	 * selected.
	 */
	private IBtnCallListener mBtnCallListener;
	private IBtnCallListener mBtnDiagnosis;
	private IBtnCallListener mBtnSetting;
	private IBtnCallListener mBtnMain;
	ImageView iv_1, iv_2, iv_3, iv_4;
	TextView tv_1, tv_2, tv_3, tv_4;
	LinearLayout tab_1, tab_2, tab_3, tab_4;

	AskmyApplication app;
	Dialog dialog_bug;
	TextView tv_bug;
	Dialog dialog_exit;
	CheckBox cb_next_no;
	RadioGroup radioGroup1;
	/**
	 * AutoService intent, created on the first background exit and reused so the logout path can
	 * stop the same service.
	 */
	Intent startHoutai;
	UpdateManager updatemanager;
	SharedPreferences share;
	Vibrator vibrator,vibrator_bug;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e("tag", "========main====onCreate=============");	
		super.onCreate(savedInstanceState);		
		app = (AskmyApplication) getApplication();
		share = getSharedPreferences(Contants.SHARE_FILL_NAME, Context.MODE_PRIVATE);

		setContentView(R.layout.activity_main);
		/** 定制标题栏 */
		Settitle.setmain(this);

		Intent intent = getIntent();
		// The stored "mAddress" preference is only logged here for comparison; the intent extra is
		// the value that is used.
		mDeviceAddress = intent.getStringExtra("mDeviceAddress");						
		Log.e("abc", "------main---mDeviceAddress----"+mDeviceAddress+"  "+share.getString("mAddress", ""));
		// Registered before the views are looked up; it is unregistered in onDestroy.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		vibrator = (Vibrator)this.getSystemService(Service.VIBRATOR_SERVICE);
		vibrator_bug = (Vibrator)this.getSystemService(Service.VIBRATOR_SERVICE);

		button = (Button) findViewById(R.id.button);
		iv_1 = (ImageView) findViewById(R.id.iv_1);
		iv_2 = (ImageView) findViewById(R.id.iv_2);
		iv_3 = (ImageView) findViewById(R.id.iv_3);
		iv_4 = (ImageView) findViewById(R.id.iv_4);
		tv_1 = (TextView) findViewById(R.id.tv_1);
		tv_2 = (TextView) findViewById(R.id.tv_2);
		tv_3 = (TextView) findViewById(R.id.tv_3);
		tv_4 = (TextView) findViewById(R.id.tv_4);
		tab_1 = (LinearLayout) findViewById(R.id.tab_1);
		tab_2 = (LinearLayout) findViewById(R.id.tab_2);
		tab_3 = (LinearLayout) findViewById(R.id.tab_3);
		tab_4 = (LinearLayout) findViewById(R.id.tab_4);
		fragments = new Fragment[4];
		fragments[0] = new one();
		fragments[1] = new two();
		fragments[2] = new three();
		fragments[3] = new four();


		mBtnMain = this;
		// These casts require fragments one, two and four to implement IBtnCallListener, otherwise
		// onCreate throws ClassCastException; fragment three is never cast.
		mBtnCallListener = (IBtnCallListener) fragments[0];
		mBtnDiagnosis = (IBtnCallListener) fragments[1];
		mBtnSetting = (IBtnCallListener) fragments[3];

		// Gives the application this activity as its main listener, so status arrays routed
		// through it reach transfermsg below.
		app.setMainActivity(this, this, mBtnCallListener, mBtnDiagnosis,
				mBtnSetting,mBtnMain, mDeviceAddress);

		mMainAdapter = new MainPagerAdapter(getSupportFragmentManager(), fragments);
		mPager = (ViewPager) findViewById(R.id.m_view_pager);
		mPager.setAdapter(mMainAdapter);
		mPager.setCurrentItem(0);
		// Selecting item 0 on a freshly set adapter may not raise onPageSelected, so the first
		// tab's highlight is set directly.
		setview(0);
		mPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				setview(arg0);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		updatemanager = new UpdateManager(this, this, 0);

	}

	protected void onResume() {
		Log.e("tag", "========main====onResume=============");
		super.onResume();
		// Runs on every resume, not only after onCreate, so the update check repeats each time the
		// screen returns.
		updatemanager.Start_update();
	};

	/**
	 * Clears the selected state of all four icon, label and tab views, then marks only the trio
	 * for index 0 to 3; any other index leaves every tab unselected.
	 */
	public void setview(int index) {
		iv_1.setSelected(false);
		tv_1.setSelected(false);
		tab_1.setSelected(false);
		iv_2.setSelected(false);
		tv_2.setSelected(false);
		tab_2.setSelected(false);
		iv_3.setSelected(false);
		tv_3.setSelected(false);
		tab_3.setSelected(false);
		iv_4.setSelected(false);
		tv_4.setSelected(false);
		tab_4.setSelected(false);
		switch (index) {
		case 0:
			iv_1.setSelected(true);
			tv_1.setSelected(true);
			tab_1.setSelected(true);
			break;
		case 1:
			// Only the second page notifies its fragment, sending the single token "main" each
			// time that page is selected.
			mBtnDiagnosis.transfermsg(new String[] { "main" });
			iv_2.setSelected(true);
			tv_2.setSelected(true);
			tab_2.setSelected(true);
			break;
		case 2:
			iv_3.setSelected(true);
			tv_3.setSelected(true);
			tab_3.setSelected(true);
			break;
		case 3:
			iv_4.setSelected(true);
			tv_4.setSelected(true);
			tab_4.setSelected(true);
			break;
		default:
			break;
		}

	}

	/**
	 * Tab view ids tab_1 to tab_4 map to pages 0 to 3; the pager is moved first and the highlight
	 * is then updated to match.
	 */
	public void main_onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_1:
			mPager.setCurrentItem(0);
			setview(0);
			break;
		case R.id.tab_2:
			mPager.setCurrentItem(1);
			setview(1);
			break;
		case R.id.tab_3:
			mPager.setCurrentItem(2);
			setview(2);
			break;
		case R.id.tab_4:
			mPager.setCurrentItem(3);
			setview(3);
			break;
		}
	}
	/** 显示故障框
	 * @param faultText */
	public void showBugDialog(String faultText) {
		// The dialog is built once and kept; later calls only replace the text and show it again.
		if (dialog_bug == null) {
			View layout = LayoutInflater.from(this).inflate(
					R.layout.bug_dialog, null);
			tv_bug = (TextView) layout.findViewById(R.id.TextView02);

			layout.findViewById(R.id.commit).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog_bug.cancel();
						}
					});

			dialog_bug = new Dialog(this, R.style.WarmRemindDialog);
			dialog_bug.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog_bug.setContentView(layout);

			Window dialogWindow = dialog_bug.getWindow();
			dialogWindow.setGravity(Gravity.CENTER);
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			// Stretches the dialog to the full display width, since the window would otherwise
			// wrap its content.
			lp.width = dialogWindow.getWindowManager().getDefaultDisplay()
					.getWidth();
			dialogWindow.setAttributes(lp);
		}
		tv_bug.setText(faultText);
		dialog_bug.show();
	}

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Wrapped as a one-element array because the fragment listener takes the String[]
			// form.
			final String[] s = {action};
			Log.e("abc", "MainActivity  s  "+s+"  action  "+action);

			// A "bug" broadcast carries no text; the fault description is read from the "bug"
			// preference, and an empty value shows nothing.
			if (action.equals("bug")) {
				String bug_data = share.getString("bug", "");
				if(!bug_data.equals("")){
					showBugDialog(bug_data);
					showIntentActivityNotify();
				}
			} else {
				// Every action except "bug" is forwarded to the first fragment; exceptions from
				// the fragment are swallowed so the receiver keeps running.
				try {
					mBtnCallListener.transfermsg(s);
				} catch (Exception e) {
				}
			}

			// Runs after forwarding: "connect" vibrates once for 1000 ms after a 100 ms wait,
			// while "disconnect" triggers no vibration.
			if(action.equals("connect")){
				vibrator.vibrate(pattern, -1);
			}else if(action.equals("disconnect")){
			}

		}
	};

	// 广播接收器的过滤条件
	private static IntentFilter makeGattUpdateIntentFilter() {
		// Only these three action strings reach mGattUpdateReceiver.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("bug");
		intentFilter.addAction("connect");
		intentFilter.addAction("disconnect");
		return intentFilter;

	}

	@Override
	public void transfermsg(String s) {

	}

	@Override
	public void transfermsg(String[] dataa) {
		// Needs at least 21 elements; indices 13 to 20 are the eight status flags, and when none
		// of them is "1" the warning button is hidden.
		if (isboolean(dataa[13]) && isboolean(dataa[14])
				&& isboolean(dataa[15]) && isboolean(dataa[16])
				&& isboolean(dataa[17]) && isboolean(dataa[18])
				&& isboolean(dataa[19]) && isboolean(dataa[20])) {
			button.setVisibility(View.GONE);
		} else {
			// Builds the flags as one string, e.g. dataa[14] = "1" and the others "0" gives
			// "truefalsetruetruetruetruetruetrue"; only a string different from the stored one is
			// saved and vibrates, so a repeated fault state stays silent.
			if (!share.getString("Diagnosis", "").equals(
					isboolean(dataa[13]) + "" + isboolean(dataa[14]) + ""
							+ isboolean(dataa[15]) + "" + isboolean(dataa[16])
							+ "" + isboolean(dataa[17]) + ""
							+ isboolean(dataa[18]) + ""
							+ isboolean(dataa[19]) + ""
							+ isboolean(dataa[20]))) {
				share.edit()
						.putString(
								"Diagnosis",
								isboolean(dataa[13]) + ""
										+ isboolean(dataa[14]) + ""
										+ isboolean(dataa[15]) + ""
										+ isboolean(dataa[16]) + ""
										+ isboolean(dataa[17]) + ""
										+ isboolean(dataa[18]) + ""
										+ isboolean(dataa[19]) + ""
										+ isboolean(dataa[20])).commit();
				vibrator_bug.vibrate(pattern_bug, -1);	
			}

			// Shown whenever at least one flag is "1", even if the state was already stored.
			button.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Inverted test: "1" gives false and any other text gives true; s must not be null.
	 */
	public Boolean isboolean(String s) {
		if (s.equals("1")) {
			return false;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		Log.e("tag", "========main====onDestroy=============");
		super.onDestroy();
		// Undoes the registerReceiver call in onCreate.
		if (mGattUpdateReceiver != null) {
			this.unregisterReceiver(mGattUpdateReceiver);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

			// Until "don't ask again" is ticked in the exit dialog, the back key opens that
			// dialog.
			if (!share.getBoolean("isFirstExit", false)) {
				showExitDialog();
			} else {
				// 1 means log out: stop the background service, disable Bluetooth, clear the
				// stored login and "isFirst", then open LoginActivity and close this screen.
				if (app.isExitRadio == 1) {
					if (startHoutai != null) {
						stopService(startHoutai);
					}
					BluetoothAdapter.getDefaultAdapter().disable();	
					app.dleblu();
					app.isdel = true;
					Intent i = new Intent(MainActivity.this, LoginActivity.class);
					share.edit().putString("phone_number", "").commit();
					share.edit().putString("password", "").commit();
					share.edit().putBoolean("isFirst", false).commit();
					startActivity(i);
					finish();
				} else if (app.isExitRadio == 0) {
					if (startHoutai == null) {
						startHoutai = new Intent(MainActivity.this,
								AutoService.class);
					}
					startService(startHoutai);
					Intent i = new Intent("android.intent.action.MAIN");
					i.addCategory("android.intent.category.HOME");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);				
					MainActivity.this.startActivity(i);
				}
			}

			// The back key is always consumed, so the activity is never finished by the default
			// back handling, including when isExitRadio is neither 0 nor 1.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Adds FLAG_ACTIVITY_NEW_TASK and turns a missing target or denied permission into a toast
	 * instead of a crash.
	 */
	void startActivitySafely(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "null", Toast.LENGTH_SHORT).show();
		} catch (SecurityException e) {
			Toast.makeText(this, "null", Toast.LENGTH_SHORT).show();
			Log.e("TAG", "Launcher does not have the permission to launch "
					+ intent
					+ ". Make sure to create a MAIN intent-filter for the"
					+ " corresponding activity or use the exported attribute "
					+ "for this activity.", e);
		}
	}

	public void showExitDialog() {
		// Built once, like the fault dialog; the views and listeners below are kept for later
		// calls.
		if (dialog_exit == null) {
			View layout = LayoutInflater.from(this).inflate(
					R.layout.exit_dialog, null);
			cb_next_no = (CheckBox) layout.findViewById(R.id.cb_next_no);
			radioGroup1 = (RadioGroup) layout.findViewById(R.id.radioGroup1);

			// The radio choice is written to app.isExitRadio as soon as it changes, before the
			// confirm button is pressed.
			radioGroup1
					.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						public void onCheckedChanged(RadioGroup group,
								int checkedId) {
							if (checkedId == R.id.radioExit) {
								app.isExitRadio = 1;
							} else if (checkedId == R.id.radioHoutai) {
								app.isExitRadio = 0;
							}
						}
					});

			layout.findViewById(R.id.cancle).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog_exit.cancel();
						}
					});

			// Confirm performs the same two actions as the remembered-choice path in onKeyDown,
			// then closes the dialog.
			layout.findViewById(R.id.commit).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.e("abc",
									"----app.isExitRadio-1--" + app.isExitRadio);

							if (app.isExitRadio == 0) {
								if (startHoutai == null) {
									startHoutai = new Intent(MainActivity.this,
											AutoService.class);
								}
								startService(startHoutai);

								Intent i = new Intent("android.intent.action.MAIN");
								i.addCategory("android.intent.category.HOME");
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								MainActivity.this.startActivity(i);
							} else if (app.isExitRadio == 1) {
								if (startHoutai != null) {
									stopService(startHoutai);
								}
								BluetoothAdapter.getDefaultAdapter().disable();	
								app.dleblu();
								app.isdel = true;
								Intent i = new Intent(MainActivity.this,
										LoginActivity.class);
								share.edit().putString("phone_number", "")
										.commit();
								share.edit().putString("password", "").commit();
								share.edit().putBoolean("isFirst", false)
										.commit();
								startActivity(i);
								finish();
							}

							dialog_exit.cancel();
						}
					});

			// Saves "isFirstExit" as the box is toggled, and swaps the box image to match; once it
			// is true, onKeyDown skips this dialog.
			layout.findViewById(R.id.cb_next_no).setOnClickListener(
					new OnClickListener() {
						public void onClick(View view) {
							if (cb_next_no.isChecked()) {
								cb_next_no.setButtonDrawable(R.drawable.cb_ok);
								cb_next_no.setChecked(true);
								share.edit().putBoolean("isFirstExit", true)
										.commit();
							} else {
								share.edit().putBoolean("isFirstExit", false)
										.commit();
								cb_next_no.setButtonDrawable(R.drawable.cb_no);
								cb_next_no.setChecked(false);
							}
						}
					});

			dialog_exit = new Dialog(MainActivity.this, R.style.WarmRemindDialog);
			dialog_exit.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog_exit.setContentView(layout);

			Window dialogWindow = dialog_exit.getWindow();
			dialogWindow.setGravity(Gravity.CENTER);
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			lp.width = dialogWindow.getWindowManager().getDefaultDisplay()
					.getWidth();
			dialogWindow.setAttributes(lp);
		}
		// Syncs the radios to the current value each time the dialog opens; any value other than 1
		// shows the background option.
		radioGroup1.check(app.isExitRadio == 1 ? R.id.radioExit : R.id.radioHoutai);
		dialog_exit.show();

	}
	public NotificationManager mNotificationManager;
	NotificationCompat.Builder mBuilder;
	public void showIntentActivityNotify() { 
		// A new builder is made on each call, so every fault produces a fresh notification with
		// the same id.
		mNotificationManager =(NotificationManager) getSystemService(NOTIFICATION_SERVICE);	 
		mBuilder = new NotificationCompat.Builder(this); 
		mBuilder.setAutoCancel(true)//设置可以清除 
		.setPriority(Notification.PRIORITY_DEFAULT)//设置提醒的优先级 
		.setContentTitle("示例电动车-警告") 
		.setContentText("电动车有异常，点击跳转查看") 
		.setTicker("电动车有异常")//通知首次出现在通知栏，带上升动画效果的 
		.setDefaults(Notification.DEFAULT_ALL)//设置默认的提示音，振动方式，灯光 
		.setSmallIcon(R.drawable.ic_launcher);
		Intent resultIntent = new Intent(this, MainActivity.class);//点击跳转普通的界面 
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent, and SINGLE_TOP
		// makes a tap reuse MainActivity when it is already on top instead of stacking a new copy.
		PendingIntent pendingIntent=PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT); 
		mBuilder.setContentIntent(pendingIntent); 
		mNotificationManager.notify(notifyId, mBuilder.build()); 

	} 



}

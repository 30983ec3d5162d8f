/*
 * Runs as a started background service that listens for the broadcasts "bug", "connect" and
 * "disconnect". It registers its receiver in onCreate and removes it in onDestroy, so the receiver
 * is active only between those two calls. A "bug" broadcast carries no text itself. The receiver
 * reads the alert text from shared preferences, then shows a system-level dialog and a
 * notification that opens MainActivity. A "connect" broadcast triggers a short vibration.
 */
package com.velredex.askmy.server;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.velredex.askmy.R;
import com.velredex.askmy.activity.MainActivity;
import com.velredex.askmy.util.Contants;

public class AutoService extends Service {

	Button button;

	SharedPreferences share;

	Vibrator vibrator;
	NotificationCompat.Builder mBuilder;
	public NotificationManager mNotificationManager;
	/**
	 * This id is fixed, so each new alert notification replaces the previous one rather than
	 * stacking.
	 */
	int notifyId = 100;

	/**
	 * Vibration timing in milliseconds: wait 100, then vibrate for 1000.
	 */
	long[] pattern = { 100, 1000 };
	long[] pattern_bug = { 100, 500, 500, 500, 500, 500, 500, 500, 500, 500,
			500 };

	Vibrator vibrator_bug;

	// 异常提示的dialog
	Dialog dialog_bug;
	TextView tv_bug;

	@Override
	public void onCreate() {
		super.onCreate();

		// The receiver reads the alert text from this preferences file under key "bug", so the
		// sender of "bug" must store the text there first.
		share = getSharedPreferences(Contants.SHARE_FILL_NAME, Context.MODE_PRIVATE);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// 注册接收广播信息的广播接收器
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.e("service", "service start");

		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again and re-registers the receiver.
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start this service, not bind to it.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 注销广播接收器
		unregisterReceiver(mGattUpdateReceiver);
		Log.i("service", "service stop");
	}

	/**
	 * 蓝牙传回数据的广播处理
	 * */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action;
			action = intent.getAction();
			String[] s = { action };

			Log.e("abc", " s  " + s + "  action  " + action);
			// 异常信息
			if (action.equals("bug")) {
				// The empty default covers a missing key, so with no stored text neither the
				// dialog nor the notification appears.
				String bug_data = share.getString("bug", "");
				if(!bug_data.equals("")){
					showBugDialog(bug_data);
					
					showIntentActivityNotify();
				}
				
			}

			// Repeat index -1 plays the pattern once without looping.
			if (action.equals("connect")) // 蓝牙连接震动
				vibrator.vibrate(pattern, -1);

		}
	};

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("bug");

		intentFilter.addAction("connect");
		intentFilter.addAction("disconnect");

		return intentFilter;
	}

	public void showIntentActivityNotify() {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// A new builder is made for every alert, so no settings carry over from earlier calls.
		mBuilder = new NotificationCompat.Builder(this);

		mBuilder.setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setContentTitle("恩斯迈电动车-警告").setContentText("电动车有异常，点击跳转查看")
				.setTicker("电动车有异常").setDefaults(Notification.DEFAULT_ALL) // 设置震动
				.setSmallIcon(R.drawable.ic_launcher);

		Intent resultIntent = new Intent(this, MainActivity.class);
		// SINGLE_TOP reuses MainActivity when it is already on top instead of opening a second
		// copy.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 0 and replaces its extras
		// with those of the new intent.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
				resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		mNotificationManager.notify(notifyId, mBuilder.build());
	}

	/**
	 * 异常弹窗
	 * */
	public void showBugDialog(String s) {

		// The dialog and its text view are built once and kept, so later calls only change the
		// text and show it again.
		if (dialog_bug == null) {
			final View view;

			LayoutInflater inflater = LayoutInflater
					.from(getApplicationContext());
			view = inflater.inflate(R.layout.bug_dialog, null);

			tv_bug = (TextView) view.findViewById(R.id.TextView02);

			View tv_Yes = view.findViewById(R.id.commit); // 确认
			tv_Yes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// cancel hides the dialog but keeps the instance, so the next alert reuses it.
					dialog_bug.cancel();

				}
			});

			dialog_bug = new Dialog(this, R.style.WarmRemindDialog); // 全局弹窗
			dialog_bug.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog_bug.setContentView(view);
			Window dialogWindow = dialog_bug.getWindow();
			// A service has no window token, so the dialog is a system alert window.
			dialogWindow.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialogWindow.setGravity(Gravity.CENTER);
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			// The width is set to the full display width, while the height is left to the style
			// and layout.
			lp.width = dialogWindow.getWindowManager().getDefaultDisplay()
					.getWidth(); // 宽度占满屏幕

			dialogWindow.setAttributes(lp);

		}

		tv_bug.setText(s);
		dialog_bug.show();

	}

}

/*
 * Shows switch records for the device address held in the application object; each record is a
 * string array whose index 0 is a user name, index 1 a date-time string and index 2 a status of
 * "0" or "1". init first draws any records already cached in app.CarRecord, then starts a worker
 * thread that fetches fresh records and posts to han, which redraws the list and caches them back.
 * Three drop-down panels (time, user, status) filter the list by rebuilding linearLayout from
 * isenter, and opening one panel hides the other two. A confirm dialog starts a second worker that
 * calls the delete request, with a wait dialog whose back key aborts it.
 */
package com.velredex.askmy.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velredex.askmy.R;
import com.velredex.askmy.application.AskmyApplication;
import com.velredex.askmy.numberpi.NumberPicker;
import com.velredex.askmy.server.Urlserver;
import com.velredex.askmy.util.Contants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

public class SwitchRecordActivity extends Activity implements OnClickListener {
	Button but_dle;
	LinearLayout lin_time, linearLayout, lin_user, lin_zt, lin_time_xiala,lin_zt_xiala,lin_user_xiala;
	RelativeLayout rel_time, rel_user,rel_zt;
	TextView TextView_user,TextView_open,textView_close;
	SharedPreferences share;
	/**
	 * Scratch flag for removing duplicate user names: set false when a record's user is already in
	 * name, and reset to true after each record.
	 */
	Boolean isnew = true;
	/**
	 * Message returned by the delete call; han_dle only updates the screen when it is non-null.
	 */
	String isdle = null;
	/**
	 * Current record rows, read by every filter method; written by init from the cache, by the
	 * fetch thread and by han.
	 */
	String[][] isenter;
	NumberPicker np, np1, np2;
	// 用户保存获取到的
	private ArrayList<String> name;

	AskmyApplication app;
	Urlserver url;
    Dialog dialog;
    Dialog wait_dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_switch_record);
		share = getSharedPreferences(Contants.SHARE_FILL_NAME, MODE_PRIVATE);
		app = (AskmyApplication) getApplication();
		name = new ArrayList<String>();
		url = new Urlserver();

		init();
		// The delete button stays visible only when the "author" preference is empty or missing.
		if(!share.getString("author", "").equals("")){
			but_dle.setVisibility(View.GONE);
		}
	}

	public void init() {
		findViewById(R.id.ivBtnBack).setOnClickListener(this);

		but_dle = (Button) findViewById(R.id.but_dle);
		but_dle.setOnClickListener(this);
		findViewById(R.id.tvOK).setOnClickListener(this);

		linearLayout = (LinearLayout) findViewById(R.id.linearLayout);

		// 时间
		lin_time = (LinearLayout) findViewById(R.id.lin_time);
		lin_time.setOnClickListener(this);
		// 时间下拉框
		rel_time = (RelativeLayout) findViewById(R.id.rel_time);
		rel_time.setOnClickListener(this);
		// 用户
		lin_user = (LinearLayout) findViewById(R.id.lin_user);
		lin_user.setOnClickListener(this);
		// 用户下拉框
		rel_user = (RelativeLayout) findViewById(R.id.rel_user);
		rel_user.setOnClickListener(this);
		// 状态
		lin_zt = (LinearLayout) findViewById(R.id.lin_zt);
		lin_zt.setOnClickListener(this);
		// 状态下拉框
		rel_zt = (RelativeLayout) findViewById(R.id.rel_zt);
		rel_zt.setOnClickListener(this);
		
		TextView_open = (TextView) findViewById(R.id.TextView_open);
		TextView_open.setOnClickListener(this);
		textView_close = (TextView) findViewById(R.id.textView_close);
		textView_close.setOnClickListener(this);

		
		
		// 时间下拉框
		lin_time_xiala = (LinearLayout) findViewById(R.id.lin_time_xiala);
		// 状态下拉框
		lin_zt_xiala = (LinearLayout) findViewById(R.id.lin_zt_xiala);
		// 用户下拉框
		lin_user_xiala = (LinearLayout) findViewById(R.id.lin_user_xiala);

		// The three pickers start at today's year, month and day, read as text and parsed to int.
		Date date = new Date();
		SimpleDateFormat year = new SimpleDateFormat("yyyy");
		SimpleDateFormat yue = new SimpleDateFormat("MM");
		SimpleDateFormat ri = new SimpleDateFormat("dd");

		np = (NumberPicker) findViewById(R.id.numberPicker_n);
		np.setMaxValue(2200);
		np.setValue(Integer.parseInt(year.format(date)));
		np.setMinValue(0);
		np.setFocusable(true);
		np.setFocusableInTouchMode(true);
		np1 = (NumberPicker) findViewById(R.id.numberPicker_y);
		np1.setMaxValue(12);
		np1.setMinValue(0);
		np1.setValue(Integer.parseInt(yue.format(date)));
		np1.setFocusable(true);
		np1.setFocusableInTouchMode(true);
		np2 = (NumberPicker) findViewById(R.id.numberPicker_r);
		np2.setMaxValue(31);
		np2.setMinValue(0);
		np2.setValue(Integer.parseInt(ri.format(date)));
		np2.setFocusable(true);
		np2.setFocusableInTouchMode(true);

		// Drawing the cached records first keeps the list filled while the fetch runs; han later
		// replaces these rows.
		if (app.CarRecord != null) {
			isenter = app.CarRecord;
			Log.e("aaa", "获取到的电门记录  " + isenter + "  " + isenter.length);
			for (int i = 0; i < isenter.length; i++) {
				try {
					
					// 如果已经从本地获取的时候
					
					setlin(isenter[i]);
					// Linear scan of name: for records with users A, B, A, only A and B get user
					// rows.
					for (int x = 0; x < name.size(); x++) {
						if (isenter[i][0].equals(name.get(x))) {
							isnew = false;
						}
					}
					if (isnew) {
						name.add(isenter[i][0]);
						setuserlin(isenter[i][0]);
					}
					isnew = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// The fetch starts after the cached draw, so its result always arrives on top of what init
		// drew.
		new Thread(run).start();
	}
	
	
	
	@SuppressLint("InflateParams")
	public void setuserlin(String name) {
		// 用户
		RelativeLayout rel_user_w = (RelativeLayout) LayoutInflater.from(
				SwitchRecordActivity.this).inflate(
				R.layout.switch_record_layout_user, null);
		TextView text_user = (TextView) rel_user_w
				.findViewById(R.id.TextView_user);

		text_user.setText(name);
		rel_user_w.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (rel_user.getVisibility() == View.VISIBLE) {
					rel_user.setVisibility(View.GONE);

				} else {
					rel_user.setVisibility(View.VISIBLE);
					lin_user_xiala.startAnimation(AnimationUtils.loadAnimation(
							SwitchRecordActivity.this, R.anim.xiala));

					rel_time.setVisibility(View.GONE);
					rel_zt.setVisibility(View.GONE);
				}
				try {
					// The filter runs whether this tap opened or closed the panel.
					setUser(name);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		lin_user_xiala.addView(rel_user_w);
	}

	@SuppressLint("InflateParams")
	public void setlin(String[] s) throws JSONException {
		RelativeLayout rel = (RelativeLayout) LayoutInflater.from(
				SwitchRecordActivity.this).inflate(
				R.layout.switch_record_layout_lb, null);
		TextView text1 = (TextView) rel.findViewById(R.id.textView1);
		TextView text2 = (TextView) rel.findViewById(R.id.textView2);
		TextView text3 = (TextView) rel.findViewById(R.id.textView3);
		text1.setText(s[1]);
		text2.setText(s[0]);

		if (s[2].equals("0")) {
			text3.setText("关");
		} else if (s[2].equals("1")) {
			text3.setText("开");
		}

		linearLayout.addView(rel);
	}

	// 根据用户删选出内容
	public void setUser(String user) throws Exception {
		linearLayout.removeAllViews();
		for (int i = 0; i < isenter.length; i++) {
			try {
				if (isenter[i][0].equals(user)) {
					setlin(isenter[i]);
				}
				Toast.makeText(SwitchRecordActivity.this, "" + isenter[i], 1000)
						.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 根据时间删选内容
	public void setDate(String date) throws Exception {
		linearLayout.removeAllViews();
		
		// The log reads isenter[1], so it needs at least two records.
		if (isenter.length > 1) {
			Log.e("aaa", "/根据时间查找显示 " + isenter[0][1]+"  "+isenter[1][1] + "  " + date);
		}
		for (int i = 0; i < isenter.length; i++) {
			try {
				if (isenter[i][1].split(" ")[0].equals(date)) {
					setlin(isenter[i]);
				}
				Toast.makeText(SwitchRecordActivity.this, "" + isenter[i], 1000)
						.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	// 根据状态删选内容
		public void setzt(String zt) throws Exception {
			linearLayout.removeAllViews();
			for (int i = 0; i < isenter.length; i++) {
				try {
					if (isenter[i][2].equals(zt)) {
						setlin(isenter[i]);
					}
					Toast.makeText(SwitchRecordActivity.this, "" + isenter[i], 1000)
							.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBtnBack:
			finish();
			break;
		case R.id.but_dle:
			showdelDialog();
			break;
		case R.id.lin_time:
			// Closing an open time panel also applies the date filter from the three pickers;
			// opening it hides the user and status panels so only one panel is open.
			if (rel_time.getVisibility() == View.VISIBLE) {
				rel_time.setVisibility(View.GONE);
				try {
					Log.e("aaa", np.getValue() + "/" + np1.getValue() + "/"
							+ np2.getValue());
					setDate(np.getValue() + "/" + np1.getValue() + "/"
							+ np2.getValue());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				rel_time.setVisibility(View.VISIBLE);
				lin_time_xiala.startAnimation(AnimationUtils.loadAnimation(
						SwitchRecordActivity.this, R.anim.xiala));

				rel_user.setVisibility(View.GONE);
				rel_zt.setVisibility(View.GONE);
			}

			break;
		case R.id.lin_user:
			// The user header only toggles the panel; filtering happens when a user row is tapped.
			if (rel_user.getVisibility() == View.VISIBLE) {
				rel_user.setVisibility(View.GONE);
			} else {
				rel_user.setVisibility(View.VISIBLE);
				lin_user_xiala.startAnimation(AnimationUtils.loadAnimation(
						SwitchRecordActivity.this, R.anim.xiala));

				rel_time.setVisibility(View.GONE);
				rel_zt.setVisibility(View.GONE);
			}
			break;

		case R.id.lin_zt:
			if (rel_zt.getVisibility() == View.VISIBLE) {
				rel_zt.setVisibility(View.GONE);
			} else {
				rel_zt.setVisibility(View.VISIBLE);
				lin_zt_xiala.startAnimation(AnimationUtils.loadAnimation(
						SwitchRecordActivity.this, R.anim.xiala));
				rel_time.setVisibility(View.GONE);
				rel_user.setVisibility(View.GONE);
			}
			break;
			// 点击确定
		case R.id.tvOK:

			// OK applies the date filter only when the time panel is open; otherwise it does
			// nothing.
			if (rel_time.getVisibility() == View.VISIBLE) {
				rel_time.setVisibility(View.GONE);
				try {

					Log.e("aaa", np.getValue() + "/" + np1.getValue() + "/"
							+ np2.getValue());
					setDate(np.getValue() + "/" + np1.getValue() + "/"
							+ np2.getValue());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		// Tapping the status panel's own area closes it without filtering.
		case R.id.rel_zt:
			rel_zt.setVisibility(View.GONE);
			break;
		case R.id.TextView_open:
			rel_zt.setVisibility(View.GONE);
			try {
				setzt("1");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.textView_close:
			rel_zt.setVisibility(View.GONE);
			try {
				setzt("0");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
			
		case R.id.rel_user:
				rel_user.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	Runnable run = new Runnable() {

		@Override
		public void run() {
			// Runs on the worker thread; han reads isenter only after this message is handled.
			isenter = Urlserver.getCarRecord(app.DeviceAddress);
			han.sendMessage(new Message());
		}
	};
	/**
	 * Created with no Looper argument while the activity is built, so handleMessage runs on the
	 * main thread. A non-null result is cached in app.CarRecord and redrawn; a null result falls
	 * back to the cached copy so the filters still have data.
	 */
	Handler han = new Handler() {
		public void handleMessage(Message msg) {
			if (isenter != null) {

				app.CarRecord = isenter;
				// Clears the rows init drew; the user drop-down is not cleared, but the name list
				// stops users seen there from being added twice.
				linearLayout.removeAllViews();
				for (int i = 0; i < isenter.length; i++) {
					try {
						setlin(isenter[i]);
						// 如果已经有了这个用户名就不保存了，如果没有的话就保存他的用户名。
						for (int x = 0; x < name.size(); x++) {
							if (isenter[i][0].equals(name.get(x))) {
								isnew = false;
							}
						}
						if (isnew) {
							name.add(isenter[i][0]);
							setuserlin(isenter[i][0]);
						}
						isnew = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				isenter = app.CarRecord;
			}
		};
	};
	
	
	// 显示删除Dialog
	public void showdelDialog() {
		// Built once and reused; confirm shows the wait dialog, closes this dialog and starts
		// run_dle.
		if (dialog == null) {
			View layout = LayoutInflater.from(this).inflate(
					R.layout.delete_dialog, null);
			layout.findViewById(R.id.cancle).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
			layout.findViewById(R.id.commit).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							showWaitDialog();
							dialog.cancel();
							new Thread(run_dle).start();
						}
					});

			dialog = new Dialog(this, R.style.WarmRemindDialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			dialog.setContentView(layout);

			Window window = dialog.getWindow();
			window.setGravity(Gravity.CENTER); // 显示风格为居中
			WindowManager.LayoutParams lp = window.getAttributes();
			// Stretches the dialog to the full display width.
			lp.width = window.getWindowManager().getDefaultDisplay().getWidth(); // 设置宽度
			window.setAttributes(lp);
		}
		dialog.show();
	}
	Runnable run_dle = new Runnable() {

		@Override
		public void run() {

			isdle = url.deleteEquimentRecord(app.DeviceAddress);
			han_dle.sendMessage(new Message());
		}
	};
	Handler han_dle = new Handler() {
		public void handleMessage(Message msg) {
			// With a null result the wait dialog stays open until the back key closes it.
			if (isdle != null) {
				wait_dialog.cancel();
				Toast.makeText(SwitchRecordActivity.this, isdle, 1000).show();
				// Only the views are cleared; isenter and app.CarRecord still hold the records, so
				// a later filter draws them again.
				linearLayout.removeAllViews();
			}
		};
	};
	
	// 显示加载dialog
		public void showWaitDialog() {
			// Built once and reused. While it shows, the back key aborts url.request; onKey
			// returns false, so the dialog's own back handling still runs.
			if (wait_dialog == null) {
				View layout = LayoutInflater.from(this).inflate(
						R.layout.wait_dialog, null);
				wait_dialog = new Dialog(this, R.style.WarmRemindDialog);
				wait_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				wait_dialog.setContentView(layout);
				wait_dialog
						.setOnKeyListener(new DialogInterface.OnKeyListener() {

							@Override
							public boolean onKey(DialogInterface dialog,
									int keyCode, KeyEvent event) {
								if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
										&& SwitchRecordActivity.this.wait_dialog
												.isShowing())
									url.request.abort();
								return false;
							}
						});

				Window window = wait_dialog.getWindow();
				window.setGravity(Gravity.CENTER); // 显示风格为居中
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.width = window.getWindowManager().getDefaultDisplay()
						.getWidth(); // 设置宽度
				window.setAttributes(lp);
			}
			wait_dialog.show();
		}
}

/*
 * Dashboard fragment for a Bluetooth-linked vehicle. A background thread reads the user's own and
 * authorized device addresses from the local student record and adds a selectable row for each;
 * tapping a row makes the application disconnect, then connect to that address. Live readings
 * arrive through transfermsg, which fills the speed, mileage, voltage and battery views, syncs the
 * lock, horn and start checkboxes, and redraws the MyView gauge. The shared bleSpeed string is the
 * gate for every control: at 5 or less a tap sends the command, above 5 only a two-second hold
 * does. Commands go through Writblu to the application.
 */
package com.lormetec.askmy.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lormetec.askmy.view.MyView;
import com.velredex.askmy.R;
import com.velredex.askmy.activity.GuideActivity;
import com.velredex.askmy.activity.MyInfoActivity;
import com.velredex.askmy.activity.SearchActivity;
import com.velredex.askmy.activity.ShareAddressActivity;
import com.velredex.askmy.activity.SwitchRecordActivity;
import com.velredex.askmy.application.AskmyApplication;
import com.velredex.askmy.ble.IBtn;
import com.velredex.askmy.db.DeviceDB;
import com.velredex.askmy.db.MessageDB;
import com.velredex.askmy.db.StudentDB;
import com.velredex.askmy.util.Contants;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class one extends Fragment implements View.OnClickListener, IBtn.IBtnCallListener {
	AskmyApplication app;
	SharedPreferences share;
	// 点击选择设备展示
	RelativeLayout rel_scr;
	// 隐藏展示列表内容
	LinearLayout lin_lb;
	// 添加设备按钮
	LinearLayout lyAddDevice;
	Context context;
	RelativeLayout lin_xz;
	TextView TVxhlc, TVdan;
	TextView tVvoltage;
	TextView tVele;
	ImageView iVbattery;
	ImageView iVMyinfo;
	ImageView imageViewMyinfo;
	ToggleButton togglebtn_out;
	/**
	 * Holds "true" or "false" from the "rssi" preference, and the toggle keeps it in step. The
	 * lock and start taps act only when it equals "false". init reads it with default "", so
	 * before the toggle is first used neither tap sends anything.
	 */
	String isOpentogglebtn;
	CheckBox cBroundLock;
	CheckBox cbStartdevice;
	CheckBox checkBoxmute;
	// 速度、寻车
	TextView tvspeed;
	ImageView LookCar;
	// 分享
	private IWXAPI api;
	RelativeLayout rel;
	/**
	 * lockTimer and startTimer each hold the two-second hold timer of one checkbox; ACTION_UP
	 * cancels and clears them.
	 */
	Timer lockTimer;
	Timer startTimer;
	Activity activity;
	/**
	 * Addresses from one student column, split on "@@"; the loading thread reuses it for the owned
	 * and then the authorized list.
	 */
	String[] device;
	Cursor cursor;
	Cursor cu_device;
	DeviceDB deviceDB;
	DecimalFormat decimalFormat;
	MessageDB messageDB;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e("tag", "========1====onCreateView=============");
		View layout = inflater.inflate(R.layout.fragment_one, null);
		decimalFormat = new DecimalFormat("0.0");
		rel = (RelativeLayout) layout.findViewById(R.id.rel);
		mrel = new ArrayList<>();
		context = getActivity().getApplicationContext();
		activity = getActivity();
		// The same preference file also stores the selected device address under "mAddress".
		share = getActivity().getSharedPreferences(Contants.SHARE_FILL_NAME, Context.MODE_PRIVATE);
		app = (AskmyApplication) getActivity().getApplication();
		api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
		deviceDB = new DeviceDB(context);
		messageDB = new MessageDB(context);
		init(layout);
		// init must run first, because it assigns togglebtn_out. The toggle starts checked when
		// "rssi" is "true" or not yet stored.
		togglebtn_out.setChecked(share.getString("rssi", "true").equals("true"));

		imageViewMyinfo = (ImageView) layout.findViewById(R.id.iVMyinfo);
		imageViewMyinfo.setOnClickListener(this);
		layout.findViewById(R.id.imageView4).setOnClickListener(this);
		layout.findViewById(R.id.relativeLayout4).setOnClickListener(this);
		layout.findViewById(R.id.rl_switch).setOnClickListener(this);
		// Rows are built off the main thread; setlin hands each row back to the main thread.
		// Column 9 holds owned devices and column 10 authorized ones.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					cursor = StudentDB.queryStudent(context,
							share.getString("phone_number", ""));
					cursor.moveToNext();
					// Only neighbouring entries are compared, so "A@@A@@B" gives rows A and B,
					// while "A@@B@@A" gives three rows.
					device = cursor.getString(9)
							.split("@@");
					Log.e("tag", "one device   " + device);
					cursor.close();
					// An empty column splits to [""], and the device[0] check then adds no rows at
					// all.
					for (int i = 0; i < device.length && !device[0].equals(""); i++) {
						if (i == 0) {
							cu_device = deviceDB.queryStudent(context, device[i]);
							cu_device.moveToNext();
							// 我的设备
							setlin(device[i], true,"我的设备");
						}else if (i >= 1) {
							if (!device[i].equals(device[i - 1])) {
								cu_device = deviceDB.queryStudent(context, device[i]);
								cu_device.moveToNext();
								// 我的设备
								setlin(device[i], true,"我的设备");
							}
						}
						cu_device.close();
					}

				} catch (Exception e) {
				}
				// 授权设备
				try {
					cursor = StudentDB.queryStudent(context,
							share.getString("phone_number", ""));
					cursor.moveToNext();
					device = cursor.getString(10).split("@@");
					Log.e("tag", "one device 10    " + device);
					cursor.close();
					if (!device[0].equals("")) {
						for (int i = 0; i < device.length; i++) {
							if (i == 0) {
								cu_device = deviceDB
										.queryStudent(context, device[i]);
								cu_device.moveToNext();
								// 授权设备
								 setlin(device[i], false,"授权设备");
							}else if (i >= 1) {
								if (!device[i].equals(device[i - 1])) {
									cu_device = deviceDB.queryStudent(context, device[i]);
									cu_device.moveToNext();
									// 授权设备
									setlin(device[i], false,"授权设备");
								}
							}
							cu_device.close();
						}

					}
				} catch (Exception e) {
				}

			}
		}).start();
		// Before any telemetry arrives, the icon comes from the layout's initial tVele text,
		// taking the number before "%".
		setbattery(iVbattery,
				Integer.parseInt(tVele.getText().toString().split("%")[0]
						.trim()));
		return layout;
	}

	/**
	 * Set only by the handler after onResume measures rel; setview assumes it is already there.
	 */
	MyView myview = null;
	int rel_w = 0;
	int rel_h = 0;

	@Override
	public void onResume() {
		super.onResume();
		// Posting defers the read until rel has been laid out, so getWidth and getHeight return
		// measured sizes rather than 0.
		rel.post(new Runnable() {
			@Override
			public void run() {
				rel_w = rel.getWidth();
				rel_h = rel.getHeight();
				handler.sendMessage(new Message());
			}
		});
		// 消息提示
		Cursor cursor = messageDB.queryStudent(context, "0");
		int count = cursor.getCount();
		if (count == 0) {
			iVMyinfo.setImageResource(R.drawable.main_message_off);
		} else {
			iVMyinfo.setImageResource(R.drawable.main_message_on);
		}
		cursor.close();
	}

	@Override
	public void onStart() {
		Log.e("tag", "========1====onStart=============");
		super.onStart();
	}

	public void init(View layout) {
		tvspeed = (TextView) layout.findViewById(R.id.tvspeed);
		lin_xz = (RelativeLayout) layout.findViewById(R.id.lin_xz);
		lin_xz.setOnClickListener(this);
		lin_lb = (LinearLayout) layout.findViewById(R.id.lin_lb);
		rel_scr = (RelativeLayout) layout.findViewById(R.id.rel_scr);
		rel_scr.setOnClickListener(this);
		lyAddDevice = (LinearLayout) layout.findViewById(R.id.lyAddDevice);
		lyAddDevice.setOnClickListener(this);
		checkBoxmute = (CheckBox) layout.findViewById(R.id.checkBoxmute);
		checkBoxmute.setOnClickListener(this);
		cbStartdevice = (CheckBox) layout.findViewById(R.id.cbStartdevice);
		Log.e("tag", "一键启动"+share.getString("rssi", ""));
		isOpentogglebtn=share.getString("rssi", "");
		cbStartdevice.setOnClickListener(this);
		cbStartdevice.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Above speed 5, pressing arms a two-second timer. Releasing before it fires
				// cancels the command.
				if (Integer.parseInt(bleSpeed) > 5) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						startTimer = new Timer();
						startTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								// The Timer callback runs on its own thread, so the view work and
								// the command are moved to the UI thread.
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Speed is checked again when the timer fires; if the
										// vehicle slowed to 5 or less during the hold, nothing is
										// sent.
										if (Integer.parseInt(bleSpeed) > 5) {
											Writblu("一键启动");
											cbStartdevice.setBackgroundResource(R.drawable.main_yjqd_ok);
										}
									}
								});
							}

						}, 2 * 1000);
						break;
					case MotionEvent.ACTION_UP:
						try {
							startTimer.cancel();
							startTimer = null;
						} catch (Exception e) {
						}
						break;
					default:
						break;
					}
				}
				// Returning false still lets the click reach onClick, whose start and lock
				// branches act only at speed 5 or less.
				return false;
			}
		});
		LookCar = (ImageView) layout.findViewById(R.id.imageView8);
		LookCar.setOnClickListener(this);
		cBroundLock = (CheckBox) layout.findViewById(R.id.cBroundLock);
		cBroundLock.setOnClickListener(this);
		cBroundLock.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (Integer.parseInt(bleSpeed) > 5) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						lockTimer = new Timer();
						lockTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (Integer.parseInt(bleSpeed) > 5) {
											Writblu("防抢");
											cBroundLock.setBackgroundResource(R.drawable.main_suo_off);
										} else {
											cBroundLock.setBackgroundResource(R.drawable.main_suo_on);
										}
									}
								});
							}

						}, 2 * 1000);
						break;
					// lockTimer is null when the press began at speed 5 or less, and the catch absorbs
					// that.
					case MotionEvent.ACTION_UP:
						try {
							lockTimer.cancel();
							lockTimer = null;
						} catch (Exception e) {
						}
						break;
					default:
						break;
					}
				}
				return false;
			}
		});
		TVxhlc = (TextView) layout.findViewById(R.id.TVxhlc);
		tVvoltage = (TextView) layout.findViewById(R.id.tVvoltage);
		tVele = (TextView) layout.findViewById(R.id.tVele);
		TVdan = (TextView) layout.findViewById(R.id.TVdan);
		iVbattery = (ImageView) layout.findViewById(R.id.iVbattery);
		iVMyinfo = (ImageView) layout.findViewById(R.id.iVMyinfo);

		togglebtn_out = (ToggleButton) layout.findViewById(R.id.togglebtn_out);
		togglebtn_out.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The application is told the new state first; then the preference and the
				// in-memory mirror are updated to the same "true" or "false" string.
				app.rssi_out(togglebtn_out.isChecked());

				SharedPreferences.Editor ed = share.edit();
				ed.putString("rssi", togglebtn_out.isChecked() + "");
				isOpentogglebtn =togglebtn_out.isChecked() + "";
				ed.commit();
			}

		});
	}

	@Override
	public void onDestroyView() {
		Log.e("tag", "========1====onDestroyView=============" + myview);
		super.onDestroyView();
		// Dropping the reference means the next handler message builds a new gauge for the
		// recreated layout.
		if (myview != null) {
			myview = null;
			Log.e("tag", "========1====onDestroyView==2===========" + myview);
		}
	}

	/**
	 * Background of every device row, so a selection can reset all rows to white before it
	 * highlights one.
	 */
	private ArrayList<RelativeLayout> mrel;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rel_scr:
			rel_scr.setVisibility(View.GONE);
			break;
		// 添加设备
		case R.id.lyAddDevice:
			Intent adddevice = new Intent(getActivity(),
					SearchActivity.class);
			adddevice.putExtra("add", "UnBind");
			startActivity(adddevice);
			break;
		// 选择设备
		case R.id.lin_xz:
			// The same show-or-hide logic runs after a device row is picked in setlin.
			if (rel_scr.getVisibility() == View.VISIBLE) {
				rel_scr.setVisibility(View.GONE);
			} else {
				rel_scr.setVisibility(View.VISIBLE);
				// scr动画
				Animation scr_an = AnimationUtils.loadAnimation(activity,
						R.anim.xiala);
				lin_lb.startAnimation(scr_an);
			}
			break;
		// 引导页面
		case R.id.imageView4:
			Intent g = new Intent(getActivity(), GuideActivity.class);
			startActivity(g);
			break;
		// 查看信息
		case R.id.iVMyinfo:
			Intent i = new Intent(getActivity(), MyInfoActivity.class);
			startActivity(i);
			break;
		// 分享
		case R.id.relativeLayout4:
			// The app is registered with the WeChat API before the share screen opens.
			api.registerApp("YOUR_WECHAT_APP_ID");
			Intent sharev = new Intent(getActivity(),
					ShareAddressActivity.class);
			startActivity(sharev);
			break;
		case R.id.rl_switch:
			Intent s = new Intent(getActivity(), SwitchRecordActivity.class);
			startActivity(s);
			break;
		case R.id.cBroundLock:
			// The checkbox state after the click decides the command: checked sends unlock and
			// shows the "on" image, unchecked sends lock.
			if (isOpentogglebtn.equals("false")) {
				if (Integer.parseInt(bleSpeed) <= 5) {
					if (cBroundLock.isChecked()) {
						cBroundLock.setBackgroundResource(R.drawable.main_suo_on);
						Writblu("开锁");
					} else {
						cBroundLock.setBackgroundResource(R.drawable.main_suo_off);
						Writblu("上锁");
					}

				}
			}

			break;
		case R.id.imageView8:
			Writblu("寻车");
			break;
		case R.id.cbStartdevice:
			Log.e("tag", "一键启动"+isOpentogglebtn);
			if (isOpentogglebtn.equals("false")) {
				if (Integer.parseInt(bleSpeed) <= 5) {
					if (cbStartdevice.isChecked()) {
						cbStartdevice.setBackgroundResource(R.drawable.main_yjqd_ok);
						Writblu("一键启动");
					} else {
						cbStartdevice.setBackgroundResource(R.drawable.main_yjqd);
						Writblu("一键熄火");
					}
				}
			
			}
			// The flag is copied even when the toggle or speed check kept any command from being
			// sent.
			app.isOpenStart=cbStartdevice.isChecked();
			break;
		case R.id.checkBoxmute:
			if (checkBoxmute.isChecked()) {
				checkBoxmute.setBackgroundResource(R.drawable.main_jyj);
				Writblu("开喇叭");
			} else {
				checkBoxmute.setBackgroundResource(R.drawable.main_jy);
				Writblu("关喇叭");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Any exception from the application, for example when no device is connected, becomes a toast
	 * instead of reaching the caller.
	 */
	public void Writblu(String data) {
		try {
			app.Writblu(data);
		} catch (Exception e) {
			Toast.makeText(context, "请先连接设备", 1000).show();
		}
	}

	@SuppressLint("InflateParams")
	public void setlin(final String add,final Boolean isbinding,String name) {
		final RelativeLayout row = (RelativeLayout) LayoutInflater
				.from(context).inflate(R.layout.kzt_xzsb, null);
		final RelativeLayout rel = (RelativeLayout) row
				.findViewById(R.id.xzsb_rel);
		rel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every row is cleared before the tapped row is highlighted at the end, so at most
				// one stays highlighted.
				for (int i = 0; i < mrel.size(); i++) {
					mrel.get(i).setBackgroundColor(getResources().getColor(android.R.color.white));
				}
				// 断开
				app.dleblu();
				// 连接
				app.startblu(add);
				app.isbinding=isbinding;
				
				Log.e("tag", "add   "+add);
				// commit writes synchronously, so "mAddress" is stored before the list closes.
				share.edit().putString("mAddress",add).commit();
				if (rel_scr.getVisibility() == View.VISIBLE) {
					rel_scr.setVisibility(View.GONE);
				} else {
					rel_scr.setVisibility(View.VISIBLE);
					// scr动画
					Animation scr_an = AnimationUtils.loadAnimation(context,
							R.anim.xiala);
					lin_lb.startAnimation(scr_an);
				}
				rel.setBackgroundColor(getResources().getColor(R.color.setlin));
			}
		});
		TextView tx1 = (TextView) row.findViewById(R.id.textView1);
		tx1.setText(add);
		// The row of the address the application already uses starts highlighted.
		if (add.equals(app.DeviceAddress)) {
			rel.setBackgroundColor(getResources().getColor(R.color.setlin));
		}
		TextView tx2 = (TextView) row.findViewById(R.id.textView2);
		tx2.setText(name);
		// Called from the loading thread: the row joins the list and the page on the main thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mrel.add(rel);
				lin_lb.addView(row);
			}
		});
	}

	/**
	 * Starts at "0" so the parseInt gates read a speed of 0 until the first telemetry arrives.
	 */
	String bleSpeed="0";
	@Override
	public void transfermsg(String[] data) {
		// A single-element array is ignored. For longer ones: index 1 range, 2 speed, 3 the TVdan
		// distance, 4 volts, 5 battery percent, 7 lock, 9 horn, 11 start.
		if (!(data.length == 1)) {
			try {
				bleSpeed=data[2];
				// "12" appears as "12.0" because of the "0.0" pattern set in onCreateView.
				tvspeed.setText(decimalFormat.format(Double
						.parseDouble(bleSpeed)));
				TVdan.setText(data[3] + "KM");
				// 电压
				tVvoltage.setText(data[4] + "V");
				// 电量
				tVele.setText(data[5] + "%");
				// 续航里程
				TVxhlc.setText(data[1] + "KM");
				// The battery icon follows the percent text set just above; for data[5] "57" it
				// parses 57.
				setbattery(iVbattery, Integer.parseInt(tVele
						.getText().toString().split("%")[0].trim()));
				// 智能防抢锁
				cBroundLock.setChecked(isboolean(data[7]));
				// 喇叭
				checkBoxmute.setChecked(isboolean(data[9]));
				// 一键启动
				cbStartdevice.setChecked(isboolean(data[11]));
				app.isOpenStart=isboolean(data[11]);
				// Any exception here, including the one thrown when myview is still null, is
				// swallowed by the catch below, so later checkbox updates may be skipped without
				// notice.
				setview();
			} catch (Exception e) {
			}
		}
	}

	public void setview() {
		// Above speed 5 the lock image always shows "on", whatever the checkbox state.
		if (Integer.parseInt(bleSpeed) > 5) {
			cBroundLock.setBackgroundResource(R.drawable.main_suo_on);
		} else if (cBroundLock.isChecked()) {
			cBroundLock.setBackgroundResource(R.drawable.main_suo_on);
		} else {
			cBroundLock.setBackgroundResource(R.drawable.main_suo_off);
		}
		if (checkBoxmute.isChecked()) {
			checkBoxmute.setBackgroundResource(R.drawable.main_jyj);
		} else {
			checkBoxmute.setBackgroundResource(R.drawable.main_jy);
		}
		if (cbStartdevice.isChecked()) {
			cbStartdevice.setBackgroundResource(R.drawable.main_yjqd_ok);
		} else {
			cbStartdevice.setBackgroundResource(R.drawable.main_yjqd);
		}
		// The gauge value is the speed times 6, so speed 10 gives 60.
		myview.setaddView(Integer.valueOf(bleSpeed) * 6);
		myview.invalidate();
	}

	// 设置电量显示图像
	public void setbattery(ImageView view, int level) {
		// Picks the first tenth-bucket at or above level: 35 gives main_dc_40 and 8 gives
		// main_dc_10. A level above 100 leaves the image as it is. It always sets iVbattery; the
		// view argument is not read.
		if (level == 0) {
			iVbattery.setImageResource(R.drawable.main_dc);
		} else if (level <= 10) {
			iVbattery.setImageResource(R.drawable.main_dc_10);
		} else if (level <= 20) {
			iVbattery.setImageResource(R.drawable.main_dc_20);
		} else if (level <= 30) {
			iVbattery.setImageResource(R.drawable.main_dc_30);
		} else if (level <= 40) {
			iVbattery.setImageResource(R.drawable.main_dc_40);
		} else if (level <= 50) {
			iVbattery.setImageResource(R.drawable.main_dc_50);
		} else if (level <= 60) {
			iVbattery.setImageResource(R.drawable.main_dc_60);
		} else if (level <= 70) {
			iVbattery.setImageResource(R.drawable.main_dc_70);
		} else if (level <= 80) {
			iVbattery.setImageResource(R.drawable.main_dc_80);
		} else if (level <= 90) {
			iVbattery.setImageResource(R.drawable.main_dc_90);
		} else if (level <= 100) {
			iVbattery.setImageResource(R.drawable.main_dc_100);
		}
	}

	@Override
	public void transfermsg(String string) {

	}

	/**
	 * Only the exact string "0" is false, so "", "1" and "2" all read as true.
	 */
	public Boolean isboolean(String value) {
		return !value.equals("0");
	}

	/**
	 * Created with the fragment on the main thread, so handleMessage can change views. Each
	 * message replaces the gauge with one sized to rel.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.e("aaa", "han 车速     " + bleSpeed);
			rel.removeView(myview);
			// Height comes before width, and the starting value is the speed times 6, as in
			// setview.
			myview = new MyView(activity, rel_h, rel_w,
					Integer.valueOf(bleSpeed) * 6);
			rel.addView(myview);
		}
	};

}

/*
 * Holds app-wide state for the logged-in user: the Bluetooth link to a device, arrays filled from
 * the server, and user details. setMainActivity must be called first. It stores the context,
 * activity and four listeners, and creates SetBluetooth for the given address. It also starts a
 * scan loop and a 30-second polling loop, and loads UserInfo from StudentDB. When the chosen
 * device advertises a fixed marker, the scan callback rebuilds the link and sends wheel, vase and
 * angle settings. Writblu turns command strings into two-number writes on that link.
 */
package com.velredex.askmy.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.velredex.askmy.ble.IBtn;
import com.velredex.askmy.ble.SetBluetooth;
import com.velredex.askmy.db.StudentDB;
import com.velredex.askmy.server.Urlserver;
import com.velredex.askmy.util.Contants;

public class AskmyApplication extends Application {


	public SetBluetooth setbluetooth = null;
	public String DeviceAddress = "";
	public Context Maincontext;
	public Activity Mainactivity;
	Thread th_connect, th_data;
	/**
	 * Truncated to int, 7 * 2.3 = 16.1 gives 16, then 18, 20, 22, 24, 26 and 28; set_parameter
	 * indexes this table with the saved "wheel" choice 0 to 6.
	 */
	int[] wheel = { (int) (7 * 2.3), (int) (7 * 2.6), (int) (7 * 2.9),
			(int) (7 * 3.2), (int) (7 * 3.5), (int) (7 * 3.8),
			(int) (7 * 4) };
	int[] vase = { 36, 48, 60, 64, 72, 80, 96 };
	int[] angle = { 60, 120 };
	public Boolean isbinding = true;
	public Boolean isdel = false;
	/** True while SearchActivity binds a new bike; the scan then leaves the link to it. */
	public boolean isSearch = false;
	public int isExitRadio;
	public String [] AboutUs = null;
	public String [] UserInfo = null;
	public String [][] CarRecord = null;
	public String [][] AuthorList = null;
	public String [][] beAuorthorList = null;
	SharedPreferences sp,share;
	private static String tag = AskmyApplication.class.getSimpleName();
	/**
	 * Built while the application object is created on the main thread, so delayed scan stops
	 * posted from the connect thread run on the main looper.
	 */
	Handler mHandler = new Handler();
	public boolean isFirstlogin = false;
	public boolean isOpenStart = false;
	


	private boolean mScanning;

	BluetoothAdapter mBluetoothAdapter;

	/**
	 * Milliseconds before the posted stop ends a scan; runconnect itself stops each scan after
	 * 3000 ms.
	 */
	private static final long SCAN_PERIOD = 10000;

	IBtn.IBtnCallListener mBtnCallListener, mBtnDiagnosis, mBtnSetting, mBtnMain;

	@Override
	public void onCreate() {
		// 在使用SDK各组间之前初始化context信息，传入ApplicationContext
		super.onCreate();
		SDKInitializer.initialize(getApplicationContext());
	}
	@SuppressLint("NewApi")
	public void setMainActivity(Context maincontext, Activity mainactivity,
			IBtn.IBtnCallListener CallListener_connect,
			IBtn.IBtnCallListener CallListener_Diagnosis,
			IBtn.IBtnCallListener CallListener_Settting,
			IBtn.IBtnCallListener CallListener_main, String mDeviceAddress) {
		share = getSharedPreferences(Contants.SHARE_FILL_NAME,
				Context.MODE_PRIVATE);
		Maincontext = maincontext;
		Mainactivity = mainactivity;
		final BluetoothManager bluetoothManager = (BluetoothManager) Maincontext
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();

		mBtnCallListener = CallListener_connect;
		mBtnSetting = CallListener_Settting;
		mBtnDiagnosis = CallListener_Diagnosis;
		mBtnMain = CallListener_main;

		// DeviceAddress is set here before SetBluetooth is built from it, and sp is set below
		// before the loops start because run_data reads it.
		startblu(mDeviceAddress);
		sp = maincontext.getSharedPreferences(Contants.SHARE_FILL_NAME,
				Context.MODE_PRIVATE);

		// A link left from before a quit is released first, so one SetBluetooth stays live.
		if (setbluetooth != null) {
			setbluetooth.del();
		}
		if (mDeviceAddress != null) {
			setbluetooth = new SetBluetooth(Maincontext, Mainactivity,
					DeviceAddress, mBtnCallListener, mBtnDiagnosis,
					mBtnSetting, mBtnMain);
		}
		// Both loops run until isdel becomes true; a quit sets it, so a new login clears it.
		isdel = false;
		th_connect = new Thread(runconnect);
		th_connect.start();
		
		th_data = new Thread(run_data);
		th_data.start();
		Cursor cu = StudentDB.queryStudent(maincontext, sp.getString("phone_number", ""));
		// The array is sized by the column count, but slots 0 to 7 are filled, so the query needs
		// at least eight columns. With several rows the last one wins; with none the slots stay
		// null.
		UserInfo = new String[cu.getColumnCount()];
		while (cu.moveToNext()) {
			UserInfo[0] = cu.getString(2);
			UserInfo[1] = cu.getString(0);
			UserInfo[2] = cu.getString(3);
			UserInfo[3] = cu.getString(4);
			UserInfo[4] = cu.getString(5);
			UserInfo[5] = cu.getString(6);
			UserInfo[6] = cu.getString(7);
			UserInfo[7] = cu.getString(8);
		}
		cu.close();
	}
	public void upmy(){
		// run_up reads slots 0 to 6, so nothing is sent before UserInfo exists.
		if(UserInfo!=null){
			new Thread(run_up).start();
		}
	}
	
	public void startblu(String mDeviceAddress) {
		DeviceAddress = mDeviceAddress;
	}

	public void dleblu() {
		// Without a link, del throws, the exception is ignored and the "disconnect" broadcast is
		// not sent.
		try {
			setbluetooth.del();
			Maincontext.sendBroadcast(new Intent("disconnect"));
		} catch (Exception e) {
		}

	}

	public void Writblu(String write) {
		int[] i = new int[2];
		// Commands are written only while the link reports "连接成功"; otherwise its state text is
		// toasted. Each known string sets a code and value, e.g. "二级" gives {5, 2}. A string
		// matching none still writes {0, 0}.
		if (setbluetooth.ble_state.equals("连接成功")) {
			if (write.equals("开锁")) {
				i[0] = 1;
				i[1] = 1;
			}
			if (write.equals("上锁")) {
				i[0] = 1;
				i[1] = 0;
			}
			if (write.equals("开后背箱")) {
				i[0] = 2;
				i[1] = 1;
			}
			if (write.equals("关后备箱")) {
				i[0] = 2;
				i[1] = 0;
			}
			if (write.equals("开喇叭")) {
				i[0] = 3;
				i[1] = 1;
			}
			if (write.equals("关喇叭")) {
				i[0] = 3;
				i[1] = 0;
			}
			if (write.equals("一键启动")) {
				Log.e("eee", "=======一键启动==========");
				i[0] = 4;
				i[1] = 1;
			}
			if (write.equals("一键熄火")) {
				Log.e("eee", "=======一键熄火==========");
				i[0] = 4;
				i[1] = 0;
			}
			if (write.equals("一键修复故障")) {
				i[0] = 6;
				i[1] = 0;
			}
			if (write.equals("寻车")) {
				i[0] = 7;
				i[1] = 0;
				// This command also toasts the link's current getrssi() value.
				Toast.makeText(Maincontext, setbluetooth.getrssi() + "", 1000)
						.show();
			}
			if (write.equals("关闭")) {
				i[0] = 5;
				i[1] = 0;
			}
			if (write.equals("一级")) {
				i[0] = 5;
				i[1] = 1;
			}
			if (write.equals("二级")) {
				i[0] = 5;
				i[1] = 2;
			}
			if (write.equals("三级")) {
				i[0] = 5;
				i[1] = 3;
			}
			if (write.equals("防抢")) {
				i[0] = 9;
				i[1] = 1;
			}
			setbluetooth.Writblu(i);
		} else {
			Toast.makeText(Maincontext, setbluetooth.ble_state, 1000)
					.show();
		}
	}

	public void rssi_in(Boolean rssi_state) {
	}
	public void rssi_out(Boolean rssi_state) {
		try {
			// Both flags on the link receive the same value.
			setbluetooth.rssi_out = rssi_state;
			setbluetooth.rssi_in = rssi_state;
		} catch (Exception e) {
		}
	}
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void scanLeDevice(final boolean enable) {
		// Starting posts a stop after SCAN_PERIOD and then begins the scan; stopping takes effect
		// at once.
		if (enable) {
			mHandler.postDelayed(new Runnable() {
				@SuppressLint("NewApi")
				@Override
				public void run() {
					mScanning = false;
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					Mainactivity.invalidateOptionsMenu();
				}
			}, SCAN_PERIOD);
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		Mainactivity.invalidateOptionsMenu();
	}

	Handler han_mess = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			try {
				// Runs on the main thread after each polling round; an exception, such as from a
				// missing listener, is ignored.
				mBtnCallListener.transfermsg("Mess");
			} catch (Exception e) {
			}
		}
	};
	
	Runnable run_data = new Runnable(){
		@Override
		public void run() {
			// Each round refreshes the lists, user info, messages, about text and car records,
			// then sleeps 30 s. An exception skips the rest of the round and the sleep, so the
			// next round starts at once.
			while(!isdel){
				try {
					AuthorList = Urlserver.getAuthorList(sp.getString("phone_number", ""),
							Maincontext);
					beAuorthorList = Urlserver.getOtherGivemeEquickment(
							sp.getString("phone_number", ""), Maincontext);
					// This result is only logged by its length.
					String [][] s = Urlserver.getMobileEquickment(sp.getString("phone_number", ""),
							Maincontext);
					Log.e(tag,String.valueOf(s == null ? 0 : s.length));
					UserInfo = Urlserver.getUserInfo(sp.getString("phone_number", ""), Maincontext);
					Urlserver.getSystemMessage(Maincontext);
					han_mess.sendMessage(new Message());
					AboutUs = Urlserver.getAboutUs();
					CarRecord = Urlserver.getCarRecord(DeviceAddress);
					Thread.sleep(1000*30);
				} catch (Exception e) {
				}
			}
		}
	};
	Runnable run_up = new Runnable(){

		@Override
		public void run() {
			// The server gets slots 0 to 6 plus an empty last argument, while the local update
			// receives slots 1 and 0 in swapped order.
			Urlserver.UpdateUser(UserInfo[0],
					UserInfo[1], UserInfo[2], UserInfo[3],
					UserInfo[4], UserInfo[5], UserInfo[6], "");
			StudentDB.edituser(Maincontext, UserInfo[1], UserInfo[0], UserInfo[2],
					UserInfo[3], UserInfo[4], UserInfo[5], UserInfo[6]);
		}
		
	};

	@SuppressLint("NewApi")
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {
			Mainactivity.runOnUiThread(new Runnable() {
				public void run() {
					String name = device.getName();

					// Only a named device at DeviceAddress with RSSI above -90 is considered, and
					// none at all while isSearch is set.
					if (name != null && !isSearch
							&& device.getAddress().equals(DeviceAddress)
							&& rssi > -90) {
						// Bytes 31 to 36 of the record are compared as a string with the marker,
						// so the record must be at least 37 bytes long.
						byte[] marker = new byte[6];
						for (int i = 31; i < 37; i++) {
							marker[i - 31] = scanRecord[i];
						}
						if ((new String(marker)).equals("******")) {
							try {
								Log.e("abc", "设备：" + DeviceAddress);
								// Each matching advert releases the current link and builds a new
								// one, so every match reconnects and resends the settings.
								if (setbluetooth != null) {
									setbluetooth.del();
								}
								setbluetooth = new SetBluetooth(Maincontext,
										Mainactivity, DeviceAddress,
										mBtnCallListener, mBtnDiagnosis,
										mBtnSetting, mBtnMain);
								set_parameter();
							} catch (Exception e) {
							}
						}
					}
				}
			});
		}
	};

	Runnable runconnect = new Runnable() {
		public void run() {
			// Each pass scans for about 3 s, stops, and starts again at once until isdel is set.
			while (!isdel) {
				scanLeDevice(true);
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				scanLeDevice(false);
			}
		}
	};

	public void set_parameter() {
		try {
			// Choice 7 lies past the seven-entry table and sends the raw "wheel_other" value,
			// default 10. With wheel 2, vase 3 and angle 1, it sends 20, 64 and 120. An
			// out-of-range index or missing link throws and is ignored.
			if (sp.getInt("wheel", 0) != 7) {
				setbluetooth.set_parameter(wheel[sp.getInt("wheel", 0)],
						vase[sp.getInt("vase", 0)], angle[sp.getInt("angle", 0)]);
			} else {
				setbluetooth.set_parameter(sp.getInt("wheel_other", 10),
						vase[sp.getInt("vase", 0)], angle[sp.getInt("angle", 0)]);
			}
		} catch (Exception e) {
		}
	}
}

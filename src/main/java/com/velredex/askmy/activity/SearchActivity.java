/*
 * Lets the user find nearby BLE devices named "Voiture", pick one and bind it to the phone number
 * stored in preferences. A scan runs while a background thread counts seconds down on screen. Each
 * new device whose advertisement carries six key bytes at offsets 31–36 gets a clickable row.
 * Tapping a row binds A_BluetoothLeService and registers the GATT receiver. Once services are
 * discovered the activity writes a key query, and if the reply matches the advertised key, a
 * worker thread calls Urlserver.connectCar and han_url acts on the returned text.
 */
package com.velredex.askmy.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velredex.askmy.R;
import com.velredex.askmy.application.AskmyApplication;
import com.velredex.askmy.ble.A_BluetoothLeService;
import com.velredex.askmy.server.Urlserver;
import com.velredex.askmy.util.Contants;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak") public class SearchActivity extends Activity implements OnClickListener {

	private BluetoothAdapter mBluetoothAdapter;
	Button ivbtn_scanning;
	TextView tvSearchTime;
	Button btn_enter_main;
	ImageButton ivBtnBack;

	AskmyApplication app;
	LinearLayout linearLayout;
	private Dialog wait_dialog;

	/**
	 * Scanning stops after this many milliseconds (10 s), while the on-screen countdown starts at
	 * 15 seconds.
	 */
	private static final long SCAN_PERIOD = 10000;
	private Handler mHandler;
	private String mDeviceAddress;
	private String mDeviceName;

	/**
	 * Addresses already shown as rows in the current scan; onLeScan fires repeatedly for the same
	 * device, and this list keeps it to one row.
	 */
	private ArrayList<String> blumac;

	private A_BluetoothLeService mBluetoothLeService;

	/**
	 * Seconds left in the countdown; the run thread decrements it, and a row tap sets it to 0 to
	 * end the loop early.
	 */
	int scanCountdown = 0;
	Urlserver url;
	private String code;
	private String receivedData = "";
	private String expectedData = "";
	/**
	 * The six key bytes from the tapped device's advertisement; the GATT reply is checked against
	 * them.
	 */
	byte[] data_end;// 应该返回的
	Thread thread;
	String intext;
	/**
	 * Result text from connectCar, written on the worker thread and read by han_url on the main
	 * thread.
	 */
	private String url_data = "错误";
	SharedPreferences share;

	/**
	 * Builds the full-width wait dialog on first use and reuses it afterwards. Pressing back while
	 * it shows tears down the receiver and binding and aborts the pending request. All steps share
	 * one try, so the first exception skips the rest. Returning false keeps the dialog's default
	 * back handling.
	 */
	public void showWaitDialog() {
		if (wait_dialog == null) {
			View layout = LayoutInflater.from(this).inflate(R.layout.wait_dialog, null);
			wait_dialog = new Dialog(this, R.style.WarmRemindDialog);
			wait_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			wait_dialog.setContentView(layout);
			wait_dialog.setOnKeyListener(new OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && wait_dialog.isShowing()) {
						try {
							unregisterReceiver(mGattUpdateReceiver);
							unbindService(mServiceConnection);
							mBluetoothLeService = null;
							url.request.abort();
						} catch (Exception e) {
						}
					}
					return false;
				}
			});
			Window window = wait_dialog.getWindow(); // 得到对话框窗口
			window.setGravity(Gravity.CENTER); // 设置对话框居中显示
			WindowManager.LayoutParams lp = window.getAttributes(); // 获取对话框当前的参数值
			lp.width = window.getWindowManager().getDefaultDisplay().getWidth(); // 宽度
			window.setAttributes(lp);
		}
		wait_dialog.show();
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// mDeviceAddress is already set by the row tap that called bindService, because this
			// callback arrives later on the main thread.
			mBluetoothLeService = ((A_BluetoothLeService.LocalBinder) service).getService();
			if (!mBluetoothLeService.initialize()) {
				finish();
			}
			// Automatically connects to the device upon successful start-up
			// initialization.
			mBluetoothLeService.connect(mDeviceAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};
	/**
	 * Drives the pairing handshake: it reconnects on disconnect, enables notifications and sends
	 * the key query 500 ms after discovery, and checks the reply when data arrives.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED_A".equals(action)) {
				Log.d("test", "SearchActivity    ACTION_GATT_CONNECTED");
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED_A".equals(action)) {
				Log.d("test", "SearchActivity    ACTION_GATT_DISCONNECTED");
				mBluetoothLeService.connect(mDeviceAddress);
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED_A".equals(action)) {
				Log.d("test", "SearchActivity   ACTION_GATT_SERVICES_DISCOVERED");
				mBluetoothLeService.getSupportedGattServices();
				mBluetoothLeService.enableLostNoti();
				Timer statrtime = new Timer();
				TimerTask statT = new TimerTask() {
					@Override
					public void run() {
						byte[] data1 = "AT+SecKey?".getBytes();
						if (mBluetoothLeService == null) return; // unbound within the 500 ms
						mBluetoothLeService.LostWriteData(data1);
					}
				};
				statrtime.schedule(statT, 500);
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE_A".equals(action)) {
				Log.d("test", "SearchActivity   ACTION_DATA_AVAILABLE");
				// The reply is read from the service's static data_data field, not from the
				// intent.
				receivedData = new String(A_BluetoothLeService.data_data);
				expectedData = "+SecKey=" + new String(data_end);
				// Only an exact match proceeds; key bytes "abcdef" need the reply
				// "+SecKey=abcdef". Any other reply is ignored and the wait dialog stays up.
				if (receivedData.equals(expectedData) && !receivedData.equals("")) {
					// Masking with 0xff maps signed bytes to 0–255, so bytes {0x01, (byte) 0xFF,
					// ...} give code "1:255:...".
					int[] key = { data_end[0] & 0xff, data_end[1] & 0xff, data_end[2] & 0xff, data_end[3] & 0xff,
							data_end[4] & 0xff, data_end[5] & 0xff };
					code = key[0] + ":" + key[1] + ":" + key[2] + ":" + key[3] + ":" + key[4] + ":" + key[5];
					// connectCar does network I/O, so it runs off the main thread and reports back
					// through han_url.
					Thread t = new Thread(run_url);
					t.start();
				}
			}
		}
	};

	Runnable run_url = new Runnable() {
		public void run() {
			url_data = url.connectCar(share.getString("phone_number", ""), mDeviceAddress, code, mDeviceName,
					SearchActivity.this);
			// An empty message is enough because han_url reads url_data directly.
			han_url.sendMessage(new Message());
		}
	};
	/**
	 * Branches on the exact text connectCar returned. On the bind-success text it tears down the
	 * binding, then opens MainActivity in the login flow or restarts the application's BLE link on
	 * the new address, and finishes. On the network-error text it only tears down and stays open.
	 * Any other text restarts the application's link on app.DeviceAddress and finishes.
	 */
	Handler han_url = new Handler() {
		public void handleMessage(Message msg) {
			wait_dialog.cancel();
			Toast.makeText(SearchActivity.this, url_data, 1000).show();
			Log.e("abc", "url_data     " + url_data + "  intext " + intext);
			if (url_data.equals("绑定设备成功")) {
				try {
					unregisterReceiver(mGattUpdateReceiver);
					unbindService(mServiceConnection);
					mBluetoothLeService = null;
				} catch (Exception e) {
				}

				if (intext.equals("login")) {
					Intent intent_main = new Intent(SearchActivity.this, MainActivity.class);
					intent_main.putExtra("mDeviceAddress", mDeviceAddress);
					startActivity(intent_main);
				} else {
					app.dleblu();
					app.startblu(mDeviceAddress);
				}
				finish();
			} else if (url_data.equals("网络无法连接，请检查网络设置")) {
				try {
					unregisterReceiver(mGattUpdateReceiver);
					unbindService(mServiceConnection);
					mBluetoothLeService = null;
				} catch (Exception e) {
				}
			} else {
				try {
					app.dleblu();
					app.startblu(app.DeviceAddress);
					finish();
				} catch (Exception e) {
				}
			}
		};
	};

	@SuppressLint({ "HandlerLeak", "ShowToast" }) 
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED_A");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED_A");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED_A");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE_A");
		return intentFilter;
	}

	@SuppressLint("NewApi") 
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Boolean isnew = true;
					String deviceName = device.getName();
					Log.e("aaa", "设备" + deviceName);
					if (!(deviceName != null && deviceName.length() > 0)) {
						return;
					}
					if (deviceName.equals("Voiture")) {
						for (int i = 0; i < blumac.size(); i++) {
							if (device.getAddress().equals(blumac.get(i))) {
								isnew = false;
							}
						}
					} else {
						return;
					}

					if (isnew) {
						// 广播包第31~36字节为设备密钥
						if (scanRecord == null || scanRecord.length < 37) {
							return;
						}
						byte[] data_s = new byte[6];
						for (int i = 31; i < 37; i++) {
							data_s[i - 31] = scanRecord[i];
							Log.e("test", i + "  SearchActivity scanRecord[] :  " + scanRecord[i] + "  ");
						}
						Log.e("test", "SearchActivity  data_s :  " + data_s + "  " + byte2HexStr(data_s) + "  "
								+ scanRecord.toString());

						// A device equal to this literal is neither listed nor added to blumac, so
						// its later results are examined again.
						if (!(new String(data_s).equals("******"))) {
							Log.e("test", "SearchActivity  -----------  ");
							blumac.add(device.getAddress());
							adddevice(device.getName(), device.getAddress(), data_s);
						}
					}
				}
			});
		}
	};

	/**
	 * Posts one message to han per second while decrementing scanCountdown, then stops the scan
	 * and asks clearhan to reset. A row tap that sets the count to 0 ends the loop after the
	 * current sleep.
	 */
	Runnable run = new Runnable() {

		@Override
		public void run() {
			while (scanCountdown > 0) {
				han.sendMessage(new Message());
				scanCountdown--;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			scanLeDevice(false);
			clearhan.sendMessage(new Message());
		}
	};

	@SuppressLint("HandlerLeak") 
	Handler han = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			tvSearchTime.setText(scanCountdown + "");
		};
	};

	/**
	 * A finished Thread cannot be started again, so a fresh one is created here for the next setso
	 * call.
	 */
	Handler clearhan = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ivbtn_scanning.clearAnimation();
			thread = new Thread(run);
		};
	};


	/**
	 * Clears the isSearch flag that onCreate set. The try absorbs the exception unregisterReceiver
	 * throws when no row was tapped and the receiver was never registered.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.isSearch = false;
		try {
			unregisterReceiver(mGattUpdateReceiver);
			unbindService(mServiceConnection);
			mBluetoothLeService = null;
		} catch (Exception e) {
		}
	}

	@SuppressLint("NewApi") 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_device);
		share = getSharedPreferences(Contants.SHARE_FILL_NAME, Context.MODE_PRIVATE);

		app = (AskmyApplication) getApplication();
		app.dleblu();
		app.isSearch = true;

		btn_enter_main = (Button) findViewById(R.id.btn_enter_main);
		btn_enter_main.setOnClickListener(this);

		ivBtnBack = (ImageButton) findViewById(R.id.ivBtnBack);
		ivBtnBack.setOnClickListener(this);

		tvSearchTime = (TextView) findViewById(R.id.tv_scanning);
		ivbtn_scanning = (Button) findViewById(R.id.ivbtn_scanning);
		ivbtn_scanning.setOnClickListener(this);

		linearLayout = (LinearLayout) findViewById(R.id.LinearLayout);
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		mHandler = new Handler();

		url = new Urlserver();

		blumac = new ArrayList<String>();
		thread = new Thread(run);
		// The "add" extra picks the flow: "login" hides the back and skip buttons and changes both
		// back-key and success handling.
		intext = getIntent().getStringExtra("add");
		if (intext.equals("login")) {
			ivBtnBack.setVisibility(View.GONE);
			btn_enter_main.setVisibility(View.GONE);
		}

		setso();
	}

	/**
	 * Resets the rows and countdown, then scans. thread.start throws if the countdown thread is
	 * still running from an earlier press, and the empty catch lets that thread keep counting from
	 * the reset value of 15. The stop before the start ends any scan still running with the same
	 * callback.
	 */
	public void setso() {
		scanCountdown = 15;
		linearLayout.removeAllViews();
		blumac.clear();
		try {
			thread.start();
		} catch (Exception e) {
		}
		scanLeDevice(false);
		scanLeDevice(true);
		RotateAnimation rotate1 = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);

		rotate1.setRepeatCount(Animation.INFINITE);// 设置重复次数
		rotate1.setDuration(500);
		ivbtn_scanning.startAnimation(rotate1);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBtnBack:
			finish();
			break;
		case R.id.ivbtn_scanning:
			setso();
			break;
		case R.id.btn_enter_main:
			Intent i = new Intent(SearchActivity.this, MainActivity.class);
			startActivity(i);
			finish();
			break;
		}
	}

	@SuppressLint("NewApi") 
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			mHandler.removeCallbacksAndMessages(null); // an earlier scan's stop would cut this one short
			mHandler.postDelayed(new Runnable() {
				@SuppressLint("NewApi") 
				@Override
				public void run() {
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					invalidateOptionsMenu();
				}
			}, SCAN_PERIOD);
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		invalidateOptionsMenu();
	}

	/**
	 * Gives two uppercase hex digits per byte, separated by spaces; {0x0A, (byte) 0xFF} gives "0A
	 * FF". The trailing space is trimmed, and an empty array gives "".
	 */
	public static String byte2HexStr(byte[] b) {
		String stmp = "";
		StringBuilder sb = new StringBuilder("");
		for (int n = 0; n < b.length; n++) {
			stmp = Integer.toHexString(b[n] & 0xFF);
			sb.append(((stmp.length() == 1) ? "0" + stmp : stmp));
			sb.append(" ");
		}
		return sb.toString().toUpperCase().trim();
	}

	/**
	 * Adds a row showing the address. A tap saves the address under "mAddress", keeps the name and
	 * key bytes for the handshake, registers the receiver and binds the service, and ends the
	 * countdown loop.
	 */
	public void adddevice(final String name, final String address, final byte[] data_s) {
		LinearLayout lin = (LinearLayout) LayoutInflater.from(SearchActivity.this)
				.inflate(R.layout.add_binding_device_layout_device, null);
		TextView text = (TextView) lin.findViewById(R.id.textView1);
		text.setText(address);
		lin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SearchActivity.this.showWaitDialog();
				registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
				mDeviceAddress = address;
				share.edit().putString("mAddress", address).commit();
				mDeviceName = name;
				final Intent gattServiceIntent = new Intent(SearchActivity.this, A_BluetoothLeService.class);
				bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
				data_end = data_s;
				scanCountdown = 0;
			}
		});
		linearLayout.addView(lin);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (intext.equals("login")) {
				Intent i = new Intent(SearchActivity.this, LoginActivity.class);
				share.edit().putBoolean("isFirst", false).commit();
				startActivity(i);
				finish();
			} else {
				finish();
			}
		}
		return false;
	}
}

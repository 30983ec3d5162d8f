/*
 * Keeps one BLE device link alive for its owner: binds A_BluetoothLeService, connects to
 * mDeviceAddress and follows the link through GATT broadcasts that mGattUpdateReceiver turns into
 * the ble_state text and the "connect", "disconnect" and "bug" broadcasts. Once services are
 * found, a timer writes the device's stored key every second until the device answers
 * "+SecKey_OK". After the first data arrives, two loops start: one samples signal strength into a
 * ring buffer, the other writes lock or unlock commands from its average. Each status frame is
 * parsed by BluExplain and passed to the four IBtnCallListener callbacks. A lock change also
 * restarts location, and an ignition change uploads a record. del() tears the link down and ends
 * both loops.
 */
package com.velredex.askmy.ble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.velredex.askmy.R;
import com.velredex.askmy.db.DeviceDB;
import com.velredex.askmy.server.Urlserver;
import com.velredex.askmy.util.Contants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SetBluetooth{
	private Handler mHandler;
	private static final long SCAN_PERIOD = 10000;
	private boolean mScanning;
	private BluetoothAdapter mBluetoothAdapter;
	private A_BluetoothLeService mBluetoothLeService = null;
	/**
	 * Takes one of four status texts; the receiver compares it with the connected text to decide
	 * whether a drop shows the warning dialog and whether the first data still has to announce a
	 * connection.
	 */
	public String ble_state="设备未连接";
	Context con;
	Activity activity;
	String mDeviceAddress;
	private BluExplain bluexplain;
	Urlserver url;
	SharedPreferences sp;
	/**
	 * Values set by set_parameter that Writblu passes to BluExplain.writ with every command.
	 */
	int wheel=0;
	int angle=0;
	int vase=0;

	
	@SuppressLint("NewApi")
	public SetBluetooth(Context context,Activity a, String mDeviceAddress,IBtn.IBtnCallListener mBtnCallListener,IBtn.IBtnCallListener mBtnDiagnosis,IBtn.IBtnCallListener mBtnSetting,IBtn.IBtnCallListener mBtnMain){  
		 // The receiver is registered before the service is bound, so broadcasts can arrive while
		 // mBluetoothLeService is still null; onReceive ignores them until onServiceConnected has
		 // set it.
		 final android.bluetooth.BluetoothManager bluetoothManager =(android.bluetooth.BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		 mBluetoothAdapter = bluetoothManager.getAdapter();
		 mHandler = new Handler();  
		 sp=context.getSharedPreferences(Contants.SHARE_FILL_NAME, Context.MODE_PRIVATE);
		 deviceDB = new DeviceDB(context); 
		 // rssi_in and rssi_out are both read from the same "rssi" preference, so they gate
		 // automatic unlock and lock together.
		 rssi_out=sp.getString("rssi", "true").equals("true");
		 rssi_in=sp.getString("rssi", "true").equals("true");
		 rssi_open=sp.getInt("rssi_open_num", rssi_open);
		 bluexplain=new BluExplain();
		 context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());  
		 this.mBtnCallListener=mBtnCallListener;
		 this.mBtnDiagnosis = mBtnDiagnosis;
		 this.mBtnSetting = mBtnSetting;
		 this.mBtnMain = mBtnMain;
		 con=context; 
		 activity=a;
		 this.mDeviceAddress=mDeviceAddress;
		 url=new Urlserver();
		 share = a.getSharedPreferences(Contants.SHARE_FILL_NAME, Context.MODE_PRIVATE);
			Intent gattServiceIntent = new Intent(context, A_BluetoothLeService.class);  
			context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
			
			mLocClient = new LocationClient(context.getApplicationContext());  
			mLocClient.registerLocationListener( myListener );
			LocationClientOption option = new LocationClientOption(); 
			option.setOpenGps(true);// 打开gps  
			option.setCoorType("bd09ll");// 设置坐标类型 
			// Reports every 1000 ms, but MyLocationListenner stops the client after its first fix,
			// so each start() yields one position.
			option.setScanSpan(1000);
			mLocClient.setLocOption(option);
			mLocClient.start();
}
	
	/**
	 * Reads the live value from the bound service; run_rssi calls this every 50 ms and catches the
	 * failure when the service is not bound.
	 */
	public int getrssi(){
		
		return mBluetoothLeService.getrssi();
		
	}
	
	/**
	 * Takes the arguments in the order wheel, vase, angle, which differs from the order of the
	 * fields.
	 */
	public void set_parameter(int wheel,int vase,int angle){
		this.wheel=wheel;
		this.angle=angle;
		this.vase=vase;
	}
	
	
	@SuppressLint({ "HandlerLeak", "ShowToast" })
	private static IntentFilter makeGattUpdateIntentFilter() {
		// Uses the "_A" action names; onReceive compares against the same four literals, so both
		// places must change together.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED_A");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED_A");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED_A");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE_A");
		return intentFilter;
	}
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Drops every event until onServiceConnected runs, and again after del() clears the
			// service.
			if(mBluetoothLeService==null) return;
			final String action = intent.getAction();  
			Log.e("action的值",action);
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED_A".equals(action)) {
				Log.d("test", "SetBluetooth   ACTION_GATT_CONNECTED");
				ble_state="未发现蓝牙服务";
				// The link counts as connected only once data flows, so the owner is still told it
				// is disconnected here.
				context.sendBroadcast(new Intent("disconnect"));
				
			} else if	("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED_A".equals(action)) {
				
					Log.e("test", "SetBluetooth    ACTION_GATT_DISCONNECTED");
					// del() unregisters this receiver and unbinds the service, so no later events
					// reach this instance.
					del();
					// Checked before ble_state is reset, so the warning appears only when a link
					// that had delivered data is lost.
					if(ble_state.equals("连接成功"))
					{
						showNoticeDialog();
						context.sendBroadcast(new Intent("disconnect"));
					}
					
					ble_state="设备未连接";
					
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED_A".equals(action)) {
				Log.d("test", "SetBluetooth   ACTION_GATT_SERVICES_DISCOVERED");
				mBluetoothLeService.getSupportedGattServices();
				// Notifications must be on before the key is sent, or the "+SecKey_OK" reply would
				// not come back as ACTION_DATA_AVAILABLE.
				mBluetoothLeService.enableLostNoti();
				try{
					startTimer();
				}catch(Exception e){
					// muncontect turns false once the user closes the warning dialog, so this
					// branch shows it at most until then.
					if(muncontect)
						showNoticeDialog();
				}

				ble_state="蓝牙验证未成功";
				context.sendBroadcast(new Intent("disconnect"));
				
				
			}else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE_A".equals(action)) {
				StringBuffer sb=new StringBuffer();
				for (int i = 0; i < A_BluetoothLeService.data_data.length; i++) {
					sb.append(A_BluetoothLeService.data_data[i]);
				}
				Log.e("test", "SetBluetooth   ACTION_DATA_AVAILABLE       数据 " + sb.toString()  + "   设备  " + mDeviceAddress);
				
				// The first data packet after any (re)connection flips the state and sends
				// "connect" once; later packets skip this.
				if(!ble_state.equals("连接成功")){
					Log.e("aaa","-----setBluetooth------------连接成功----------");
					context.sendBroadcast(new Intent("connect"));
					ble_state="连接成功";
					Toast.makeText(context, "连接成功", 1000).show();
					
				}
				String str=new String(A_BluetoothLeService.data_data);
				// The device confirms the key by sending exactly this text, which ends the
				// repeating key write.
				if(str.equals("+SecKey_OK"))
				{
					Log.e("abc", "+SecKey_OK");
					stopTimer();
				}
				
				// A rejected key starts the server-side unbinding of this phone number from the
				// device on a worker thread.
				if(str.equals("+SecKey_Err")){
					Log.e("收到错误，解除当前的绑定", "+SecKey_Err");
					new Thread(new runclose(share.getString("phone_number", ""), mDeviceAddress)).start();
				}	
				
				// isStart is never reset, so the two loop threads start once per instance; after
				// del() sets isrun false they end and are not started again.
				if(!isStart){
					isStart=true;
					th=new Thread(run);
					th.start();
					th_rssi=new Thread(run_rssi);
					th_rssi.start();
					
				}
				
				//蓝牙数据拆包  取出信息 并分放在不同控制按钮上
				if(A_BluetoothLeService.data_s[0]==255){
					// blu_data is replaced by the parsed array; indices 2, 7, 11 and 21–23 below
					// must exist in what setdata returns.
					blu_data=bluexplain.setdata(A_BluetoothLeService.data_s);
					String v="";
					for (int i = 0; i < A_BluetoothLeService.data_s.length; i++) {
						v+="_"+Integer.toHexString(A_BluetoothLeService.data_s[i]);
					}
					// Each alarm flag stores its text under "bug" before broadcasting, so a
					// receiver reads the latest alarm; when several flags are set, the last one
					// wins.
					if(blu_data[21].equals("1")){
						sp.edit().putString("bug", "震动报警").commit();
						context.sendBroadcast(new Intent("bug"));
					}
					if(blu_data[22].equals("1")){
						sp.edit().putString("bug", "转轮报警").commit();
						context.sendBroadcast(new Intent("bug"));
					}
					if(blu_data[23].equals("1")){
						sp.edit().putString("bug", "ACC报警").commit();
						context.sendBroadcast(new Intent("bug"));
					}
					// All four listeners get the same array object, so a change by one is seen by
					// the others.
					mBtnCallListener.transfermsg(blu_data);
					mBtnDiagnosis.transfermsg(blu_data);
					mBtnSetting.transfermsg(blu_data);
					mBtnMain.transfermsg(blu_data);
					
					// Field 7 is the lock state also used by the RSSI loop through isboolean.
					locateOnLockChange(blu_data[7]);
					// Field 11 is read as the ignition flag and field 2 as speed.
					setacc(blu_data[11],blu_data[2]);
					
				}
				
			}
		}
	};
	
	String[] blu_data = new String[21];
	/**
	 * The whole teardown sits in one try, so if disconnect or unregister throws, the later steps
	 * in the try are skipped; the timer stop and the loop shutdown run anyway.
	 */
	public void del(){
		try{
			if(mBluetoothLeService!=null) mBluetoothLeService.disconnect();
			con.unregisterReceiver(mGattUpdateReceiver);
			con.unbindService(mServiceConnection);
			mBluetoothLeService=null;
		}catch(Exception e){
			
		}
		stopTimer();
		// Both loops check isrun once per pass, so they exit within one sleep (1 s and 50 ms).
		isrun=false;
	}
	IBtn.IBtnCallListener mBtnCallListener;
	IBtn.IBtnCallListener mBtnDiagnosis;
	IBtn.IBtnCallListener mBtnSetting;
	IBtn.IBtnCallListener mBtnMain;
	DeviceDB deviceDB;
	int lastRssi=0; 	
	Thread th;
	int rssiIndex=0;
	/**
	 * Ring buffer of the last ten RSSI samples, written by run_rssi and averaged by
	 * getrssi(int[]); it starts as zeros.
	 */
	int[] rssi=new int[10];
    Boolean isrun=true;
	Boolean isStart=false;
	Boolean isconnect=false;
	Thread th_rssi;
	SharedPreferences         share;
	/**
	 * Throws if the service has been unbound; the RSSI loop catches this and prints it.
	 */
	public void Writblu(int[] i) {
		mBluetoothLeService.LostWriteData(bluexplain.writ(i, wheel, vase, angle));
	}
	/**
	 * Any text other than "0" counts as true, including "-1" or an empty string.
	 */
	public Boolean isboolean(String a){
		return !a.equals("0");
	}
	/**
	 * The switch point is rssi_close_max - rssi_open: with the defaults -45 - 0 = -45 dBm.
	 */
	public int rssi_close_max=-45;
	public int rssi_open=0;
	public Boolean rssi_in=true;
	public Boolean rssi_out=true;
	Runnable run=new Runnable() {
		
		@Override
		public void run() {
			while(isrun){
				try {  

				        // Example with threshold -45: an average of -40 while field 7 is "0"
				        // writes {8,1}; an average of -60 while field 7 is not "0" writes {8,0}.
				        // While the buffer still holds a zero the average is 0, which fails both
				        // tests, so nothing is written.
				        if(getrssi(rssi)>rssi_close_max-rssi_open  && !isboolean(blu_data[7]) && getrssi(rssi)<0 && rssi_in){
                            int[] i={8,1};
                            Writblu(i);
                        }else if(getrssi(rssi)<rssi_close_max-rssi_open && isboolean(blu_data[7]) && rssi_out){
                            int[] i={8,0};
                            Writblu(i);
                        }
				} catch (Exception e) {  
					e.printStackTrace();
				}  
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	Runnable run_rssi=new Runnable() {
		
		@Override
		public void run() {
			while(isrun){
				try {  
					lastRssi=getrssi();
					// After ten samples the index wraps to 0, so the oldest sample is overwritten
					// first.
					rssi[rssiIndex++]=lastRssi;
					if(rssiIndex==10) rssiIndex=0;
				} catch (Exception e) {  
					e.printStackTrace();
				}  
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Runs the unbinding request off the main thread and shows its result through han.
	 */
	class runclose implements Runnable {
		String mobile_num,eq_code;
		public runclose(String mobile_num,String eq_code){
			this.mobile_num=mobile_num;
				this.eq_code=eq_code;
		}
		@Override
		public void run() {
			isbind=url.closeCarConnection(mobile_num, eq_code,activity);
			han.sendMessage(new Message());
		}
		
		/**
		 * Created when runclose is built inside onReceive, so it is bound to the main looper and
		 * the Toasts run on the UI thread.
		 */
		Handler han = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(!isbind.equals("")){
					Toast.makeText(activity, isbind, Toast.LENGTH_LONG).show();
				}
				// Only this exact server reply clears the saved address and deletes the device's
				// database row.
				if(isbind.equals("取消绑定设备成功")){
					share.edit().putString("mAddress", "").commit();
					DeviceDB.delstu(activity, eq_code);
					Toast.makeText(activity, "SecKey_Err   解除成功", 1000).show();
				}
			}
		};
	}
	String isbind;
	String isacc;
	String blu_acc="0";
	/**
	 * Called on the receiver's thread, so the 10 ms sleep blocks it each frame.
	 */
	public void setacc(String acc,String speed) {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Uploads only on a change of state: "1" counts once speed is not "0", "0" only while
		// speed is "0". From blu_acc "0", acc "1" with speed "0" does nothing; the next frame with
		// speed "12" uploads "1".
		if (acc.equals("1")) {
			if (!speed.equals("0") && !acc.equals(blu_acc)) {
				blu_acc = acc;
				new Thread(run_acc).start();
				Log.e("tag", "一键启动开关一键启动开关一键启动开关一键启动开关 1 "+ blu_acc);
			}
		}else if(acc.equals("0")
				&& speed.equals("0") && !acc.equals(blu_acc)){
			blu_acc = acc;
			new Thread(run_acc).start();
			Log.e("tag", "一键启动开关一键启动开关一键启动开关一键启动开关 0  "+blu_acc);
		}
		
	}
	
	/**
	 * Reads blu_acc when the thread runs, so a quick second change may upload the newer value
	 * twice.
	 */
	Runnable run_acc = new Runnable() {
		
		@SuppressLint("SimpleDateFormat")
		@Override
		public void run() {
			Date date = new Date();
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			isacc=Urlserver.OpenCarRecord(sp.getString("phone_number", ""), sdf.format(date),  blu_acc, mDeviceAddress,con);
			Log.e("tag", "isacc  上传开关电门记录");
			han.sendMessage(new Message());
		}
		// Created with the enclosing object, so it uses the looper of the thread that built
		// SetBluetooth.
		Handler han=new Handler(){
			public void handleMessage(Message msg) {
				if(!isacc.equals("")){
					Toast.makeText(con, isacc, Toast.LENGTH_LONG).show();
				}
			};
		};
	};
	/**
	 * Starts at "-1", which no lock field matches, so the first frame always restarts location.
	 */
	String blu_lock="-1";
	/**状态变化时重新启动定位
	 * @param msg
	 */
	public void locateOnLockChange(String msg){
		if(!msg.equals(blu_lock)){
			mLocClient.start();
			blu_lock=msg;
		}
	}
	
	LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
	Double lat;//纬度
	Double lon;//经度
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			// Stops after one fix; locateOnLockChange starts it again on the next lock change.
			mLocClient.stop();
			
			lat = location.getLatitude();    //获取纬度信息
		    lon = location.getLongitude();    //获取经度信息	    	
			
		
			// Coordinates are stored as text under "lat" and "lon" in the shared preference file.
			SharedPreferences.Editor ed = sp.edit();
			ed.putString("lat", lat+"");
			ed.putString("lon", lon+"");
			ed.commit();
		}
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
	
	String keyText;
	

	
	Timer start_timer=null;
	TimerTask start_task=null;
	private void startTimer(){
		// A cancelled Timer or TimerTask cannot be scheduled again, so any old pair is dropped and
		// new ones are made.
		stopTimer();
		if(start_timer==null){
		      start_timer=new Timer();
		}

		if(start_task==null){
			start_task=new TimerTask() {
				@Override
				public void run() {
					try {
						// Column 2 of the device row holds the key as colon-separated decimals;
						// the first six become the code bytes.
						Cursor cu_device = deviceDB.queryStudent(con, mDeviceAddress);
						Log.e("ddd","setble  mDeviceAddress: "+mDeviceAddress +" "+ cu_device.getCount());
						cu_device.moveToNext();
						keyText = cu_device.isAfterLast() ? null : cu_device.getString(2);
						cu_device.close();
						
						String[]  seckey = null;
						if(keyText!=null)
							seckey = keyText.split(":");
						String dd = "AT+SecKey=";
						// "AT+SecKey=" is 10 bytes and the code 6, so the 16-byte buffer is filled
						// exactly.
						byte[] data = new byte[16];
						byte[] code = new byte[6];
						for (int i = 0; i < code.length; i++) {
							code[i] = (byte) Integer.parseInt(seckey[i]);
						}
						byte[] d = dd.getBytes();
						System.arraycopy(d, 0, data, 0, d.length);
						System.arraycopy(code, 0, data, d.length, code.length);

						// Any failure, such as a missing row or too few key parts, is caught and
						// printed, and the next tick one second later tries again.
						mBluetoothLeService.LostWriteData(data);
						Log.e("s是什么  ","   setbluetooth  start timer");
					} catch (Exception e) {
				
						e.printStackTrace();
					}
				}
			};
		}
	
			if(start_timer!=null&&start_task!=null){
				try{
					// First write after 500 ms, then every 1000 ms until stopTimer.
					start_timer.schedule(start_task, 500, 1000);
				}catch(Exception e){
					
				}
				
			}
	}
	/**
	 * Safe to call when nothing runs; del() and the "+SecKey_OK" reply both use it.
	 */
	private void stopTimer(){
		if(start_timer!=null){
			start_timer.cancel();
			start_timer=null;
		}
		if(start_task!=null){
			start_task.cancel();
			start_task=null;
		}
	}
	// 最近10次信号强度的平均值，有未取到的值时返回0
	public int getrssi(int[] rssi){
		// Returns 0 if any sample is 0 or above, else the mean; ten samples of -60 give -600/10 =
		// -60.
		int s=0;
		for (int j = 0; j < rssi.length; j++) {
			if(rssi[j]>=0)
				return 0;
			s+=rssi[j];
		}
		return s/10;
	}
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// Initializing and connecting here means the link starts only after the bind finishes.
			mBluetoothLeService = ((A_BluetoothLeService.LocalBinder) service).getService();
			mBluetoothLeService.initialize();
			mBluetoothLeService.connect(mDeviceAddress);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	}; 
	/**
	 * Dialog
	 */
	Dialog DuanDialog;
	/**
	 * Set false by either dialog button and never set back to true.
	 */
	private boolean muncontect = true;
	/**
	 * Builds the dialog once on first use and reuses it; both buttons only clear muncontect and
	 * dismiss it.
	 */
	private void showNoticeDialog() {
		/** 
		 * 设置内容区域为自定义View 
		 */
		if(DuanDialog == null)
		{
			LayoutInflater inflater = LayoutInflater.from(con);
			View v = inflater.inflate(R.layout.update_version_dialog, null);
			TextView tv_warm_remind = (TextView) v.findViewById(R.id.tv_warm_remind);
			tv_warm_remind.setText("蓝牙连接断开，车已不在安全范围，请确认车是否安全！");
			
			
			Button cancle = (Button) v.findViewById(R.id.cancle);
			cancle.setText("取消");
			cancle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					muncontect = false;
					DuanDialog.dismiss();
				}
			});

			Button commit = (Button) v.findViewById(R.id.commit);
			commit.setText("确定");
			commit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					muncontect = false;
					DuanDialog.dismiss();
				}
			});
			DuanDialog = new Dialog(activity,
					R.style.WarmRemindDialog);
			DuanDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏,这句话一定要写在setContentView()前面否则会报错
			DuanDialog.setContentView(v);// 直接显示布局
			
			Window window = DuanDialog.getWindow();   
			window.setGravity(Gravity.CENTER);  //此处可以设置dialog显示的位置 
			WindowManager.LayoutParams lp = window.getAttributes();
			// Stretches the dialog to the full display width.
			lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
			window.setAttributes(lp);
		}
		
	
		DuanDialog.show();
	}
	
}

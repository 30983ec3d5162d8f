/*
 * Settings screen fragment that stores the unlock signal threshold ("rssi_open_num") and a
 * manual-unlock flag in SharedPreferences, copies the threshold into app.setbluetooth.rssi_open,
 * and sends sensitivity levels to the device through app.Writblu. Taps on the menu rows open other
 * activities, start an update check, run a factory reset or exit. The reset runs three network
 * requests on a worker thread; each posts a message to recoveryHan, which clears the stored
 * preferences on the main thread. Exit either shows a dialog or acts at once, depending on the
 * "isFirstExit" preference and app.isExitRadio. onCreateView must run first, because it sets
 * share, edit, app, url and updatemanager, which every other method uses.
 */
package com.lormetec.askmy.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velredex.askmy.R;
import com.velredex.askmy.activity.AboutActivity;
import com.velredex.askmy.activity.BindingDeviceActivity;
import com.velredex.askmy.activity.GuideActivity;
import com.velredex.askmy.activity.LoginActivity;
import com.velredex.askmy.activity.MainActivity;
import com.velredex.askmy.activity.MycodeActivity;
import com.velredex.askmy.activity.OpinionActivity;
import com.velredex.askmy.activity.PersonActivity;
import com.velredex.askmy.application.AskmyApplication;
import com.velredex.askmy.ble.IBtn;
import com.velredex.askmy.server.AutoService;
import com.velredex.askmy.server.UpdateManager;
import com.velredex.askmy.server.Urlserver;
import com.velredex.askmy.util.Contants;

public class four extends Fragment implements View.OnClickListener,IBtn.IBtnCallListener{
	private Bundle mArguments;
	AskmyApplication app;
	/**
	 * Application context, used for toasts raised from callbacks.
	 */
	Context context;
	TextView tv_rssi_c;
	private SeekBar unlockingBar, sensitivity;
	SharedPreferences share;
	SharedPreferences.Editor edit;
	UpdateManager updatemanager;
	CheckBox CBzdszgyjl,cb_next_no;
	/**
	 * Each dialog is built on its first showing and then reused, so its listeners are set up only
	 * once.
	 */
	Dialog dialog_exit,RecoveryDialog,wait_dialog;
	RadioGroup radioGroup1;
	/**
	 * Intent for AutoService, created on the first background exit; stopService is attempted only
	 * when this instance created it.
	 */
	Intent startHoutai;
	Activity activity;
	Urlserver url;
	/**
	 * Replies from the three reset requests; the worker thread writes them and recoveryHan reads
	 * them after the matching message.
	 */
	String unbindReply, cancleAuthor,deleteRecordReply;
	int Rssi;
	/**
	 * Offset between seekbar progress and the shown signal value: display = rssi_close_max -
	 * progress. For example, progress 20 shows -65.
	 */
	public int rssi_close_max = -45;
	public int rssi_open = 0;
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		Log.e("tag", "========4====onCreateView=============");
		app = (AskmyApplication) this.getActivity().getApplication();
		share = this.getActivity().getSharedPreferences(Contants.SHARE_FILL_NAME, Context.MODE_PRIVATE);
		edit = share.edit(); 
		View layout = inflater.inflate(R.layout.fragment_four, null);
		activity = getActivity();
		context = getActivity().getApplicationContext();
		// The update manager receives this fragment; onDestroy stops it through cancelUpdate.
		updatemanager = new UpdateManager(context, activity, this,1);
		url = new Urlserver();
		init(layout);
		return layout;
	}

	public void init(View layout) {
		CBzdszgyjl = (CheckBox) layout.findViewById(R.id.CBzdszgyjl);
		CBzdszgyjl.setOnClickListener(this);
		//让断开连接后还能回显数值活着状态
		Log.e("tag", share.getBoolean("CBzdszgyjl", false)+"");
		// Restores the manual-unlock checkbox and its background from the preference, defaulting
		// to unchecked.
		CBzdszgyjl.setChecked(share.getBoolean("CBzdszgyjl", false));
		//让断开连接后还能回显美观状态
		if(share.getBoolean("CBzdszgyjl", false)){
			CBzdszgyjl.setBackgroundResource(R.drawable.binding);
		}else {
			CBzdszgyjl.setBackgroundResource(R.drawable.unbinding);
		}
		
		layout.findViewById(R.id.ly_person).setOnClickListener(this);
		layout.findViewById(R.id.btn_exit).setOnClickListener(this);
		layout.findViewById(R.id.ly_binding_device).setOnClickListener(this);//我的设备
		layout.findViewById(R.id.ly_feedback).setOnClickListener(this);//意见
		layout.findViewById(R.id.ly_Code).setOnClickListener(this);
		layout.findViewById(R.id.ly_about).setOnClickListener(this);//关于软件
		layout.findViewById(R.id.ly_up_version).setOnClickListener(this);//检测更新
		layout.findViewById(R.id.ly_guide).setOnClickListener(this);
		layout.findViewById(R.id.ly_recovery).setOnClickListener(this);//出厂设置
		tv_rssi_c = (TextView) layout.findViewById(R.id.tv_rssi_c);
		
		//解锁信号值
		unlockingBar = (SeekBar) layout.findViewById(R.id.seekbar_unlocking);
		// With no stored value the bar starts at its maximum, the same value the factory reset
		// writes back.
		unlockingBar.setProgress(share.getInt("rssi_open_num", unlockingBar.getMax()));
		tv_rssi_c.setText(rssi_close_max - share.getInt("rssi_open_num", unlockingBar.getMax()) + "");
		unlockingBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// The threshold is saved only when the user releases the bar. A manual move clears the
			// checkbox visually so it no longer shows a measured value.
			public void onStopTrackingTouch(SeekBar seekBar) {
				//当解锁滑动条移动的时候 , 手动复选框失效
				CBzdszgyjl.setChecked(false);
				CBzdszgyjl.setBackgroundResource(R.drawable.unbinding);
				share.edit().putInt("rssi_open_num", seekBar.getProgress()).commit();
				Log.e("tag", "seekBar.getProgress()  " + seekBar.getProgress());
				// Any exception from reaching app.setbluetooth is swallowed, so the saved
				// preference and the label still update while no device is connected.
				try {
					app.setbluetooth.rssi_open = seekBar.getProgress();
				} catch (Exception e1) {
				}
				tv_rssi_c.setText(rssi_close_max - seekBar.getProgress() + "");
			}
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
			}
		});
		
		//灵敏度
		sensitivity = (SeekBar) layout.findViewById(R.id.seekbar_sensitivity);
		sensitivity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// Progress 0 to 3 maps to one of four command strings; any other progress sends
			// nothing.
			public void onStopTrackingTouch(SeekBar arg0) {
				if (arg0.getProgress() == 0) {
					 Writblu("关闭");
				} else if (arg0.getProgress() == 1) {
					 Writblu("一级");
				} else if (arg0.getProgress() == 2) {
					 Writblu("二级");
				} else if (arg0.getProgress() == 3) {
					 Writblu("三级");
				}
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			
			}

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				
			}
		});
		
		}
	
	/**
	 * 灵敏度发送
	 * @param string
	 */
	public void Writblu(String string) {
		// Any exception from app.Writblu is treated as "no device connected" and shown as a toast.
		try {
			app.Writblu( string);
		} catch (Exception e) {
			Toast.makeText(context, "请先连接设备", 1000).show();
		}

	
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ly_person://个人中心
			Intent i = new Intent(getActivity(), PersonActivity.class);
			startActivity(i);
			break;
		case R.id.CBzdszgyjl://手动设置解锁
			// A manual check reads the live signal and turns it into progress = |Rssi| +
			// rssi_close_max. For example, Rssi -60 gives progress 15. The label shows the raw
			// -60, which matches -45 - 15.
			if (CBzdszgyjl.isChecked()) {
				try {
					CBzdszgyjl.setBackgroundResource(R.drawable.binding);
					Rssi = app.setbluetooth.getrssi();
					
					Log.e("tag", "Rssi  " + Rssi + " Math.abs(Rssi)  "
							+ Math.abs(Rssi));
					
					unlockingBar.setProgress(Math.abs(Rssi) + rssi_close_max);
					tv_rssi_c.setText(Rssi + "");
					share.edit().putInt("rssi_open_num", Math.abs(Rssi) + rssi_close_max).commit();
					app.setbluetooth.rssi_open = Math.abs(Rssi) + rssi_close_max;
				} catch (Exception e) {
					Toast.makeText(context, "请先连接设备", 1000).show();
				}

			} else {
				CBzdszgyjl.setBackgroundResource(R.drawable.unbinding);
			}
			// The checkbox state is saved even when the signal read failed and the toast was
			// shown.
			share.edit().putBoolean("CBzdszgyjl", CBzdszgyjl.isChecked()).commit();
			break;
		case R.id.ly_binding_device:
			Intent bind = new Intent(getActivity(),BindingDeviceActivity.class);
			// Request code 250; onActivityResult checks only the result code.
			startActivityForResult(bind, 250);
			break;//我的设备
		case R.id.ly_Code:
			Intent code = new Intent(getActivity(),MycodeActivity.class);
			startActivity(code);
			break;
		case R.id.ly_guide:
			Intent g = new Intent(getActivity(),GuideActivity.class);
			startActivity(g);
			break;
		case R.id.ly_up_version:
			updatemanager.Start_update();
			break;//检测更新
		case R.id.ly_feedback:
			 Intent opin = new Intent(getActivity(), OpinionActivity.class);
			 startActivity(opin);break;
		case R.id.ly_about:
			 Intent about = new Intent(getActivity(), AboutActivity.class);
			 startActivity(about);break;
		case R.id.ly_recovery:
			ShowRecoveryDialog();//恢复出厂设置
			break;
		case R.id.btn_exit:
			// "isFirstExit" becomes true once the user ticks the dialog's checkbox; until then
			// every exit tap shows the dialog.
			if (!share.getBoolean("isFirstExit", false)) {
				showExitDialog();
			}else{
			    
				// Choice 1 stops the background service, turns off the Bluetooth adapter, calls
				// app.dleblu, and then ends the process with System.exit(0).
				if (app.isExitRadio == 1) {
					if (startHoutai!=null) {
						this.getActivity().stopService(startHoutai);
					}
					BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
							.getDefaultAdapter();
						
						mBluetoothAdapter.disable();
					    app.dleblu();
					app.isdel = true;
					    System.exit(0);
					// 关闭APP
					this.getActivity().finish();

				} else if (app.isExitRadio == 0) {
					// 服务
					if (startHoutai == null) {
						// Choice 0 keeps the process alive: it starts AutoService and sends the
						// user to the home screen.
						startHoutai = new Intent(getActivity(), AutoService.class);
					}
					this.getActivity().startService(startHoutai);
					// 回到主页
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);

				}
			
			}
		
			break;
		}
	
		
	
	}
	@Override
	public void onDestroy() {
		Log.e("tag", "========4====onDestroy=============");
		super.onDestroy();
		// Signals the update manager to stop any update that is still running.
		updatemanager.cancelUpdate=true;
	}
	
	/**
	 * 显示退出界面
	 */
	public void showExitDialog() {
		// The dialog and its listeners are built once and reused. The checkbox carries over
		// between showings; the radio shows app.isExitRadio each time.
		if(dialog_exit==null){
			
			View layout = getLayoutInflater(mArguments).inflate(R.layout.exit_dialog, null);
			cb_next_no = (CheckBox)layout.findViewById(R.id.cb_next_no);
			radioGroup1 = (RadioGroup)layout.findViewById(R.id.radioGroup1);
			// The radio choice is written to app.isExitRadio as soon as it changes, so it persists
			// even when the dialog is cancelled.
			radioGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
			
				   if (checkedId == R.id.radioExit) {
					   Log.e("---", "选中radioExit");
						app.isExitRadio = 1;
					} else if (checkedId == R.id.radioHoutai) {
						Log.e("---", "选中radioHoutai");
						app.isExitRadio = 0;
					}
				}
				
			});
			
		
			layout.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					 dialog_exit.cancel();
				}
			});
			layout.findViewById(R.id.commit).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Confirm acts on app.isExitRadio. 0 goes to the background as in the direct
					// path. 1 also clears the stored phone_number, password and isFirst and opens
					// LoginActivity, unlike the direct exit path.
					Toast.makeText(getActivity(), app.isExitRadio+"", 100).show();
					Log.e("abc", "----app.isExitRadio-1--"+app.isExitRadio);
					if (app.isExitRadio == 0) {
						// 服务
						if (startHoutai == null) {
							startHoutai = new Intent(four.this.getActivity(), AutoService.class);
						}
						four.this.getActivity().startService(startHoutai);
						// 回到主页
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_HOME);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);

					}
					if (app.isExitRadio == 1) {
						  
						if (startHoutai!=null) {
							four.this.getActivity().stopService(startHoutai);
						}
						BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
								.getDefaultAdapter();
							
							mBluetoothAdapter.disable();
						    app.dleblu();
						app.isdel = true;
						Intent i = new Intent(four.this.getActivity(), LoginActivity.class);
						share.edit().putString("phone_number", "").commit();
						share.edit().putString("password", "").commit();
						share.edit().putBoolean("isFirst", false).commit();
						//切换帐号退出登录
						startActivity(i);
						four.this.getActivity().finish();
					}
				
					dialog_exit.cancel();
				}
			});
			// The "don't ask again" state is saved on every click, so it takes effect even if the
			// dialog is then cancelled.
			cb_next_no.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					Log.e("abc", "----cb_next_no.isChecked()--"+cb_next_no.isChecked());
					if (cb_next_no.isChecked()) {
					
						cb_next_no.setButtonDrawable(R.drawable.cb_ok);
						cb_next_no.setChecked(true);
						share.edit().putBoolean("isFirstExit", true).commit();
					} else {
						cb_next_no.setButtonDrawable(R.drawable.cb_no);
						cb_next_no.setChecked(false);
						share.edit().putBoolean("isFirstExit", false).commit();
			
					}
				}
			});
			// Same full-width, untitled, centred style as the other dialogs in this fragment.
			dialog_exit = new  Dialog(getActivity(),R.style.WarmRemindDialog);
		    dialog_exit.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    dialog_exit.setContentView(layout);
		    Window window = dialog_exit.getWindow();
	    	    window.setGravity(Gravity.CENTER);
	    	    WindowManager.LayoutParams lp = window.getAttributes();
	    	    lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
	    	    window.setAttributes(lp);
		}
		// Syncs the radio with the current app.isExitRadio before each showing; any value other
		// than 1 shows the background option.
		radioGroup1.check(app.isExitRadio == 1 ? R.id.radioExit : R.id.radioHoutai);
	    	    dialog_exit.show();
	}
	 public void ShowRecoveryDialog(){
	    	// Built once and reused; the commit listener starts a new worker thread on every
	    	// confirmation.
	    	if (RecoveryDialog==null){
	    		View v=LayoutInflater.from(getActivity()).inflate(R.layout.dialog_recovery, null);
	    		v.findViewById(R.id.recovery_cancle).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						RecoveryDialog.dismiss();
					}
				});
	    		v.findViewById(R.id.recovery_commit).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
					    RecoveryDialog.dismiss();
						// The wait dialog is shown before the thread starts and is dismissed by
						// message 5.
						showWaitDialog();
						new Thread(new Runnable() {

							@Override
							public void run() {
					
								// The three requests run one after another, and each posts its
								// message only after its reply is stored. An exception skips the
								// remaining requests and their messages.
								try {
									//解绑
									unbindReply = url.closeCarConnection(
											share.getString("phone_number", ""),
											share.getString("mAddress", ""), context);
									recoveryHan.sendEmptyMessage(0);
								
									cancleAuthor = Urlserver.CancelAuthorize(
											share.getString("phone_number", ""),
											share.getString("AuthorizeMobile_Num", ""),
											share.getString("mAddress", ""), context);
									recoveryHan.sendEmptyMessage(1);

									deleteRecordReply = url.deleteEquimentRecord(app.DeviceAddress);
									recoveryHan.sendEmptyMessage(2);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					}
				});
	    		RecoveryDialog = new Dialog(getActivity(), R.style.WarmRemindDialog);
	    		RecoveryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    		RecoveryDialog.setContentView(v);
	    		Window window = RecoveryDialog.getWindow();
	    		window.setGravity(Gravity.CENTER);
	    		WindowManager.LayoutParams lp = window.getAttributes();
	    		lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
	    		window.setAttributes(lp);
	    		
	    	}
	    RecoveryDialog.show();
			
		}
	 /**
	  * Runs on the thread that created the fragment, which is the main thread, so the UI and
	  * preferences are touched there. Messages 0 to 2 can each post 5 when their reply passes its
	  * check, so the reset in case 5 can run up to three times.
	  */
	 Handler recoveryHan=new Handler(){
		 public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			// Only this exact reply from the unbind request counts as success.
			if(unbindReply.equals("取消绑定设备成功")){
				recoveryHan.sendEmptyMessage(5);
			}
			break;
		case 1:
			// Here any reply except the exact failure text counts as success.
			if(!cancleAuthor.equals("取消授权失败！")){
				recoveryHan.sendEmptyMessage(5);
			}
			break;
		case 2:
			if(deleteRecordReply!=null){
				recoveryHan.sendEmptyMessage(5);
			}
			break;
		case 5:
			// Each key is written back to the default that init and other readers use.
			// rssi_open_num returns to the bar maximum, matching the initial value in init.
			edit.putBoolean("CBzdszgyjl", false).commit();
			//设置解锁信号初始化值为最大值
			edit.putInt("rssi_open_num", unlockingBar.getMax()).commit();
			edit.putBoolean("isFirstExit", false).commit();// 是否有退出的第一次选择；
			edit.putString("phone_number", "").commit();
			edit.putString("password", "").commit();
			edit.putString("rssi", "").commit();
			edit.putString("mAddress", "").commit();
			// 设置故障初始值
			edit.putBoolean("iv_error_shache", false).commit();
			edit.putBoolean("iv_error_speed", false).commit();
			edit.putBoolean("iv_error_el_machine", false).commit();
			edit.putBoolean("iv_error_com", false).commit();
			edit.putBoolean("iv_error_control", false).commit();
			edit.putBoolean("iv_error_undervoltage", false).commit();
			//其他个人数据的恢复
			edit.putString("author", "").commit();
			edit.putBoolean("isFirst", false).commit();
			edit.putString("bug", "").commit();
			edit.putString("Diagnosis", "").commit();
			edit.putString("AuthorizeMobile_Num", "").commit();
			// Checked first because the back key may already have closed the wait dialog.
			if (wait_dialog.isShowing()) {
				wait_dialog.dismiss();
			}
			Toast.makeText(getActivity(), "此软件恢复出厂设置成功！", 10).show();
			break;
		default:
			break;
		}
		 };
	 };
	 /**
	  * 
	  * @Description 点击的时候显示的对话框
	  * @return void
	  */
	 public void showWaitDialog() {
			if (wait_dialog == null) {
				View layout= LayoutInflater.from(getActivity()).inflate(R.layout.wait_dialog, null);
				wait_dialog = new Dialog(getActivity(), R.style.WarmRemindDialog);
				wait_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				wait_dialog.setContentView(layout);
				// Back closes the wait dialog without stopping the worker thread. Returning false
				// still passes the key on to the dialog's default handling.
				wait_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// 按下的如果是BACK，关闭等待框
						if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && wait_dialog.isShowing()) {
							wait_dialog.dismiss();
						}
						return false;
					}
				});
				Window window = wait_dialog.getWindow();
				window.setGravity(Gravity.CENTER);
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.width = window.getWindowManager().getDefaultDisplay()
						.getWidth();
				window.setAttributes(lp);
				 }
				wait_dialog.show();
		 }
	@Override
	public void transfermsg(String[] data) {
		// data[6] carries the sensitivity digit. A short array or bad data causes an exception
		// here, which is ignored and leaves the bar unchanged.
		try {
			sensitivity.setProgress(sensitivity(data[6]));
		} catch (Exception e) {
			
		}
	}
	/**
	 * "0" to "3" map to the same progress values; any other string gives 0. A null argument
	 * throws, and transfermsg catches it.
	 */
	public int sensitivity(String string){
		int j = 0;
		if (string.equals("0")) {
			j = 0;
		}else if (string.equals("1")) {
			j=1;
		}else if(string.equals("2")){
			j=2;
		}else if (string.equals("3")) {
			j=3;
		}
		return j;
	}
	@Override
	public void transfermsg(String string) {
		
	}
	@Override
	//接受 绑定设备Activity返回的Result
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 89 from the device activity switches MainActivity back to its first page,
		// whatever the request code was.
		if (resultCode==89) {
			((MainActivity)this.getActivity()).setview(0);				
			((MainActivity)this.getActivity()).mPager.setCurrentItem(0);
			
		}
	}}

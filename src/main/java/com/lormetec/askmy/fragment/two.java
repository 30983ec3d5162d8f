/*
 * Runs a six-item fault check for a connected device and shows the results on one screen. Status
 * arrays arrive through transfermsg and are kept in data. A check starts from the detect button,
 * the repeat button or a "main" message; it spins an image for two seconds, then colors each row
 * from data entries 15 to 20 and saves each pass flag to shared preferences. setviewXiufu instead
 * replays the saved flags, marks earlier failures yellow, and then stores every flag as passing.
 * onCreateView must run first, because it fills every view field and the application, preference
 * and context references that all other methods use.
 */
package com.lormetec.askmy.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velredex.askmy.R;
import com.velredex.askmy.application.AskmyApplication;
import com.velredex.askmy.ble.IBtn;
import com.velredex.askmy.util.Contants;

/**
 * Receives status arrays as an IBtn callback listener and handles its own button clicks; rows 1 to
 * 6 map by number to cb1–cb6, ivPre1–6, tv1–6 and ly1–6.
 */
public class two extends Fragment implements View.OnClickListener,IBtn.IBtnCallListener {
	private  ImageView ivRepeat,ivJiance;
	private  ImageView ivbtn_diagnosis;
	/**
	 * Holds the last result per row under the keys iv_error_shache, iv_error_speed,
	 * iv_error_el_machine, iv_error_com, iv_error_control and iv_error_undervoltage, where true
	 * means the row passed; it also supplies the service phone number.
	 */
	SharedPreferences share;
	CheckBox iv_error_shache,iv_error_speed,iv_error_el_machine,
	iv_error_com,iv_error_control,iv_error_undervoltage;
	/**
	 * Stays null until transfermsg receives an array whose first element is not "main"; a check
	 * reads indices 15 to 20, so the array needs at least 21 elements.
	 */
	String[]data=null;
	TextView tView2,tView3,two_title,tvBecause,tvWarm;
	LinearLayout lyDevice;
	ImageView ivPre1 ,ivPre2,ivPre3,ivPre4,ivPre5,ivPre6;
	ImageView ivContect;
	TextView textView2;
	TextView tv1,tv2,tv3,tv4,tv5,tv6;
	LinearLayout ly1,ly2,ly3,ly4,ly5,ly6;
	/**
	 * Built on first use by showDiagnosisDialog and reused afterwards, so only the message text
	 * changes between calls.
	 */
	Dialog guzhangDialog;
	AskmyApplication app;
	Context context;
	Activity activity;
	
	/**
	 * Forwards the string to the application; any exception thrown there is swallowed and only a
	 * toast is shown.
	 */
	public void Writblu(String blu){
		try {
			app.Writblu(blu);
		} catch (Exception e) {
		Toast.makeText(context, "请先连接设备", 1000).show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// These references are cached here because the click and animation callbacks use them
		// later; calling any other method before onCreateView fails on null fields.
		share=getActivity().getSharedPreferences(Contants.SHARE_FILL_NAME, Context.MODE_PRIVATE);
		app=(AskmyApplication) getActivity().getApplication();
		context=getActivity().getApplicationContext();
		activity=getActivity();
		View layout = inflater.inflate(R.layout.fragment_two, null);
		init(layout);
		return layout;
	}
	
	/**
	 * Looks up every view this class later touches and registers this fragment as click listener
	 * only for the detect, repeat and contact images; row layouts get listeners later, one per
	 * failing row.
	 */
	public void init(View layout){
		
		ivbtn_diagnosis = (ImageView) layout.findViewById(R.id.twoimageView2);
		ivJiance = (ImageView) layout.findViewById(R.id.twoimageView3);
		ivJiance.setOnClickListener(this);
		
		lyDevice=(LinearLayout)layout.findViewById(R.id.lyDevice);

		textView2 = (TextView) layout.findViewById(R.id.textView2);
		tView2 = (TextView) layout.findViewById(R.id.tView2);
		tView3 = (TextView) layout.findViewById(R.id.tView3);
		two_title = (TextView) layout.findViewById(R.id.two_title);
		/**
		 * 初始化各控件 定义checkbox为刹车把手，调速，电机霍尔，综合，控制器，欠压
		 */
		/**
		 * 定义相关checkbox
		 */
		iv_error_shache = (CheckBox) layout.findViewById(R.id.cb1);
		iv_error_speed = (CheckBox) layout.findViewById(R.id.cb2);
		iv_error_el_machine = (CheckBox) layout.findViewById(R.id.cb3);
		iv_error_com = (CheckBox) layout.findViewById(R.id.cb4);
		iv_error_control = (CheckBox) layout.findViewById(R.id.cb5);
		iv_error_undervoltage = (CheckBox) layout.findViewById(R.id.cb6);

		ivRepeat = (ImageView) layout.findViewById(R.id.ivRepeat);
		ivRepeat.setOnClickListener(this);
		ivPre1 = (ImageView) layout.findViewById(R.id.ivPre1);
		ivPre2 = (ImageView) layout.findViewById(R.id.ivPre2);
		ivPre3 = (ImageView) layout.findViewById(R.id.ivPre3);
		ivPre4 = (ImageView) layout.findViewById(R.id.ivPre4);
		ivPre5 = (ImageView) layout.findViewById(R.id.ivPre5);
		ivPre6 = (ImageView) layout.findViewById(R.id.ivPre6);
		

		ivContect= (ImageView) layout.findViewById(R.id.ivContect);
		ivContect.setOnClickListener(this);
		
		tv1 = (TextView) layout.findViewById(R.id.tv1);
		tv2 = (TextView) layout.findViewById(R.id.tv2);
		tv3 = (TextView) layout.findViewById(R.id.tv3);
		tv4 = (TextView) layout.findViewById(R.id.tv4);
		tv5 = (TextView) layout.findViewById(R.id.tv5);
		tv6 = (TextView) layout.findViewById(R.id.tv6);

		ly1 = (LinearLayout) layout.findViewById(R.id.ly1);
		ly2 = (LinearLayout) layout.findViewById(R.id.ly2);
		ly3 = (LinearLayout) layout.findViewById(R.id.ly3);
		ly4 = (LinearLayout) layout.findViewById(R.id.ly4);
		ly5 = (LinearLayout) layout.findViewById(R.id.ly5);
		ly6 = (LinearLayout) layout.findViewById(R.id.ly6);

	}

	/**
	 * Spins the center image almost two full turns (0 to 719 degrees around its middle over 2000
	 * ms); the row spinners start when it starts, and results are applied only when it ends, from
	 * whatever data holds at that moment.
	 */
	public void setview() {
		
		try {
			RotateAnimation rotate1 = new RotateAnimation(0, 719, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotate1.setDuration(2000);
			ivbtn_diagnosis.startAnimation(rotate1);
			rotate1.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
					setZhuanquan();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@SuppressLint("ResourceAsColor")
				@Override
				public void onAnimationEnd(Animation animation) {
					// The checkboxes become visible before data is read, so they show even when
					// reading data fails.
					iv_error_shache.setVisibility(View.VISIBLE);
					iv_error_speed.setVisibility(View.VISIBLE);
					iv_error_el_machine.setVisibility(View.VISIBLE);
					iv_error_com.setVisibility(View.VISIBLE);
					iv_error_control.setVisibility(View.VISIBLE);
					iv_error_undervoltage.setVisibility(View.VISIBLE);
					
					// A null data, or one shorter than 21 elements, throws at the first read; the
					// catch then skips every remaining row update and the save, but the result
					// screen below is still shown.
					try {
						// Example: if data[16] is "1", isboolean returns false, so row 1 gets the
						// wrong color and icon, gains a tap listener for its fault message, is
						// unchecked and is saved as false; any other value gives the passing look
						// and no listener.
						if (isboolean(data[16])){
							ivPre1.setImageResource(R.drawable.two_pre_cicle);
							tv1.setTextColor(getResources().getColor(R.color.tv_true));
							iv_error_shache.setBackgroundResource(R.drawable.two_cb_true);
						}else{
							tv1.setTextColor(getResources().getColor(R.color.tv_wrong));
							ivPre1.setImageResource(R.drawable.two_pre_wrong);
							iv_error_shache.setBackgroundResource(R.drawable.two_cb_wrong);
							ly1.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									showDiagnosisDialog("刹车把线路故障，请及时维修！");
								}
							});
						}
						
						if (isboolean(data[17])){
							ivPre2.setImageResource(R.drawable.two_pre_cicle);
							tv2.setTextColor(getResources().getColor(R.color.tv_true));
							iv_error_speed.setBackgroundResource(R.drawable.two_cb_true);
						}else{
							tv2.setTextColor(getResources().getColor(R.color.tv_wrong));
							ivPre2.setImageResource(R.drawable.two_pre_wrong);
							iv_error_speed.setBackgroundResource(R.drawable.two_cb_wrong);
							ly2.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									showDiagnosisDialog("调速把线路故障，请及时维修！");
								}
							});
						}
						if (isboolean(data[18])){
							ivPre3.setImageResource(R.drawable.two_pre_cicle);
							tv3.setTextColor(getResources().getColor(R.color.tv_true));
							iv_error_el_machine.setBackgroundResource(R.drawable.two_cb_true);
						}else{
							tv3.setTextColor(getResources().getColor(R.color.tv_wrong));
							ivPre3.setImageResource(R.drawable.two_pre_wrong);
							iv_error_el_machine.setBackgroundResource(R.drawable.two_cb_wrong);
							ly3.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									showDiagnosisDialog("电机霍尔线路故障，请及时维修！");
								}
							});
						}
						if (isboolean(data[19])){
							ivPre4.setImageResource(R.drawable.two_pre_cicle);
							tv4.setTextColor(getResources().getColor(R.color.tv_true));
							iv_error_com.setBackgroundResource(R.drawable.two_cb_true);
						}else{
							tv4.setTextColor(getResources().getColor(R.color.tv_wrong));
							ivPre4.setImageResource(R.drawable.two_pre_wrong);
							iv_error_com.setBackgroundResource(R.drawable.two_cb_wrong);
							ly4.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									showDiagnosisDialog("综合故障，请及时到维修点维修！");
								}
							});
						}
						if (isboolean(data[20])){
							ivPre5.setImageResource(R.drawable.two_pre_cicle);
							tv5.setTextColor(getResources().getColor(R.color.tv_true));
							iv_error_control.setBackgroundResource(R.drawable.two_cb_true);
						}else{
							tv5.setTextColor(getResources().getColor(R.color.tv_wrong));
							ivPre5.setImageResource(R.drawable.two_pre_wrong);
							iv_error_control.setBackgroundResource(R.drawable.two_cb_wrong);
							ly5.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									showDiagnosisDialog("控制器故障，请及时到维修点维修！");
								}
							});
						}
						// Row 6 reads index 15 rather than 21, so indices 15 to 20 feed rows 6, 1,
						// 2, 3, 4, 5.
						if (isboolean(data[15])){
							ivPre6.setImageResource(R.drawable.two_pre_cicle);
							tv6.setTextColor(getResources().getColor(R.color.tv_true));
							iv_error_undervoltage.setBackgroundResource(R.drawable.two_cb_true);
						}else{
							tv6.setTextColor(getResources().getColor(R.color.tv_wrong));
							ivPre6.setImageResource(R.drawable.two_pre_wrong);
							iv_error_undervoltage.setBackgroundResource(R.drawable.two_cb_wrong);
							ly6.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									showDiagnosisDialog("欠压故障，请及时维修！");
								}
							});
						}
						// Checked means passed; each state mirrors the color branch above for the
						// same index.
						iv_error_shache.setChecked(isboolean(data[16]));
						iv_error_speed.setChecked(isboolean(data[17]));
						iv_error_el_machine.setChecked(isboolean(data[18]));
						iv_error_com.setChecked(isboolean(data[19]));
						iv_error_control.setChecked(isboolean(data[20]));
						iv_error_undervoltage.setChecked(isboolean(data[15]));
						// Each flag is saved in its own synchronous commit, so the values are
						// stored before the result screen appears; setviewXiufu and the repeat
						// button read and overwrite these same keys.
						share.edit().putBoolean("iv_error_shache", isboolean(data[16])).commit();
						share.edit().putBoolean("iv_error_speed", isboolean(data[17])).commit();
						share.edit().putBoolean("iv_error_el_machine", isboolean(data[18])).commit();
						share.edit().putBoolean("iv_error_com", isboolean(data[19])).commit();
						share.edit().putBoolean("iv_error_control", isboolean(data[20])).commit();
						
						share.edit().putBoolean("iv_error_undervoltage", isboolean(data[15])).commit();
					} catch (Exception e) {}
					
					// These steps switch the screen from running mode to result mode: the progress
					// text and detect button hide, the result texts and the repeat and contact
					// buttons show, and the title changes.
					ivbtn_diagnosis.clearAnimation();
					textView2.setVisibility(View.GONE);
					tView2.setVisibility(View.VISIBLE);
					tView3.setVisibility(View.VISIBLE);
					ivJiance.setVisibility(View.GONE);
					ivRepeat.setVisibility(View.VISIBLE);
					ivContect.setVisibility(View.VISIBLE);
					lyDevice.setVisibility(View.GONE);
					two_title.setText("检测结果");
				}
			});
		} catch (Exception e) {}
	}
	
	/**
	 * Called at the start of each run to put all six rows into the running state; one loaded
	 * animation object is shared by all six icons, so they turn in step.
	 */
	public void setZhuanquan(){
		// Each run starts with no fault listeners; a row that fails again gets its own back.
		ly1.setOnClickListener(null);
		ly2.setOnClickListener(null);
		ly3.setOnClickListener(null);
		ly4.setOnClickListener(null);
		ly5.setOnClickListener(null);
		ly6.setOnClickListener(null);
		// rotate_diag is loaded from resources and given a linear interpolator so the spin keeps a
		// constant speed.
		Animation operatingAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_diag);
		LinearInterpolator lir = new LinearInterpolator();
		operatingAnim.setInterpolator(lir);
		ivPre1.setImageResource(R.drawable.ivpre_dong);
		ivPre1.startAnimation(operatingAnim);
		
		ivPre2.setImageResource(R.drawable.ivpre_dong);
		ivPre2.startAnimation(operatingAnim);
		
		ivPre3.setImageResource(R.drawable.ivpre_dong);
		ivPre3.startAnimation(operatingAnim);
		
		ivPre4.setImageResource(R.drawable.ivpre_dong);
		ivPre4.startAnimation(operatingAnim);
		
		ivPre5.setImageResource(R.drawable.ivpre_dong);
		ivPre5.startAnimation(operatingAnim);
		
		ivPre6.setImageResource(R.drawable.ivpre_dong);
		ivPre6.startAnimation(operatingAnim);
		
	}
	
	/**
	 * Uses the same spin and result screen as setview, but takes the rows from the saved
	 * preference flags instead of data, and does not read data at all.
	 */
	public void setviewXiufu() {
		try {
			RotateAnimation rotate1 = new RotateAnimation(
					0, 719,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotate1.setDuration(2000);
			ivbtn_diagnosis.startAnimation(rotate1);
			rotate1.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
					setZhuanquan();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@SuppressLint("ResourceAsColor")
				@Override
				public void onAnimationEnd(Animation animation) {
					iv_error_shache.setVisibility(View.VISIBLE);
					iv_error_speed.setVisibility(View.VISIBLE);
					iv_error_el_machine.setVisibility(View.VISIBLE);
					iv_error_com.setVisibility(View.VISIBLE);
					iv_error_control.setVisibility(View.VISIBLE);
					iv_error_undervoltage.setVisibility(View.VISIBLE);
				
					try {
					// A missing key reads as false, so a row with no saved result is shown as
					// yellow. A passing row changes only its icon and text color and keeps its
					// earlier checkbox background. No row listeners are set here, and setZhuanquan
					// has already cleared them, so rows are not tappable after this run.
					if (share.getBoolean("iv_error_shache", false)) {
						ivPre1.setImageResource(R.drawable.two_pre_cicle);
						tv1.setTextColor(getResources().getColor(R.color.tv_true));
					} else if (!share.getBoolean("iv_error_shache", false)) {
						ivPre1.setImageResource(R.drawable.two_pre_tt);
						iv_error_shache.setBackgroundResource(R.drawable.yellow);
						tv1.setTextColor(getResources().getColor(R.color.tv_xiufu));
					}
					if (share.getBoolean("iv_error_speed", false)) {
						ivPre2.setImageResource(R.drawable.two_pre_cicle);
						tv2.setTextColor(getResources().getColor(R.color.tv_true));
					} else if (!share.getBoolean("iv_error_speed", false)) {
						ivPre2.setImageResource(R.drawable.two_pre_tt);
						iv_error_speed.setBackgroundResource(R.drawable.yellow);
						tv2.setTextColor(getResources().getColor(R.color.tv_xiufu));
					}
					if (share.getBoolean("iv_error_el_machine", false)) {
						ivPre3.setImageResource(R.drawable.two_pre_cicle);
						tv3.setTextColor(getResources().getColor(R.color.tv_true));
					} else if (!share.getBoolean("iv_error_el_machine", false)) {
						ivPre3.setImageResource(R.drawable.two_pre_tt);
						iv_error_el_machine.setBackgroundResource(R.drawable.yellow);
						tv3.setTextColor(getResources().getColor(R.color.tv_xiufu));
					}
					if (share.getBoolean("iv_error_com", false)) {
						ivPre4.setImageResource(R.drawable.two_pre_cicle);
						tv4.setTextColor(getResources().getColor(R.color.tv_true));
					} else if (!share.getBoolean("iv_error_com", false)) {
						ivPre4.setImageResource(R.drawable.two_pre_tt);
						iv_error_com.setBackgroundResource(R.drawable.yellow);
						tv4.setTextColor(getResources().getColor(R.color.tv_xiufu));
					}
					if (share.getBoolean("iv_error_control", false)) {
						ivPre5.setImageResource(R.drawable.two_pre_cicle);
						tv5.setTextColor(getResources().getColor(R.color.tv_true));
					} else if (!share.getBoolean("iv_error_control", false)) {
						ivPre5.setImageResource(R.drawable.two_pre_tt);
						iv_error_control.setBackgroundResource(R.drawable.yellow);
						tv5.setTextColor(getResources().getColor(R.color.tv_xiufu));
					}
					if (share.getBoolean("iv_error_undervoltage", false)) {
						ivPre6.setImageResource(R.drawable.two_pre_cicle);
						tv6.setTextColor(getResources().getColor(R.color.tv_true));
					} else if (!share.getBoolean("iv_error_undervoltage", false)) {
						ivPre6.setImageResource(R.drawable.two_pre_tt);
						iv_error_undervoltage.setBackgroundResource(R.drawable.yellow);
						tv6.setTextColor(getResources().getColor(R.color.tv_xiufu));
					}
					// After the rows are shown, every flag is stored as passing, so a second call
					// in a row shows all six rows as passed.
					share.edit().putBoolean("iv_error_shache", true).commit();
					share.edit().putBoolean("iv_error_speed", true).commit();
					share.edit().putBoolean("iv_error_el_machine", true).commit();
					share.edit().putBoolean("iv_error_com", true).commit();
					share.edit().putBoolean("iv_error_control", true).commit();
					share.edit().putBoolean("iv_error_undervoltage", true).commit();
				} catch (Exception e) {}
					
					ivbtn_diagnosis.clearAnimation();
					textView2.setVisibility(View.GONE);
					tView2.setVisibility(View.VISIBLE);
					tView3.setVisibility(View.VISIBLE);
					ivJiance.setVisibility(View.GONE);
					ivRepeat.setVisibility(View.VISIBLE);
					ivContect.setVisibility(View.VISIBLE);
					lyDevice.setVisibility(View.GONE);
					two_title.setText("检测结果");
				}

			});
		} catch (Exception e) {}
	}
	
	/**
	 * 显示故障描述对话框
	 */
	public void showDiagnosisDialog(String fault) {
		// The dialog and its text view are created only once; later calls just replace the
		// message, which is why tvBecause is set outside this block.
		if (guzhangDialog == null) {
			View layout = getActivity().getLayoutInflater().inflate(R.layout.diagnosis_dialog, null);
			tvBecause = (TextView) layout.findViewById(R.id.tvDiagnosis);
			layout.findViewById(R.id.commit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// cancel hides the dialog but keeps the object, so it can be shown again
					// without rebuilding.
					guzhangDialog.cancel();
				}
			});
			guzhangDialog = new Dialog(getActivity(),R.style.WarmRemindDialog);
			guzhangDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			guzhangDialog.setContentView(layout);
			Window window = guzhangDialog.getWindow();
			window.setGravity(Gravity.CENTER);
			WindowManager.LayoutParams wl = window.getAttributes();
			// The window is widened to the full display width while staying centered.
			wl.width = window.getWindowManager().getDefaultDisplay().getWidth();
			window.setAttributes(wl);
		}
		tvBecause.setText(fault);
		guzhangDialog.show();
	}
	
	Dialog WarmDialog;

	/**
	 * Shown when a check is requested while the application flag isOpenStart is false; unlike the
	 * fault dialog, its text is fixed and set once at creation.
	 */
	public void showWarmDialog() {
		if (WarmDialog == null) {
			View layout = getActivity().getLayoutInflater().inflate( R.layout.warm_dialog, null);
			tvWarm = (TextView) layout.findViewById(R.id.tvWarm);
			tvWarm.setText("电门未打开，请先打开电门再检测！");
			layout.findViewById(R.id.commit).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								WarmDialog.cancel();
						}
					});
			WarmDialog = new Dialog(getActivity(),R.style.WarmRemindDialog);
			WarmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			WarmDialog.setContentView(layout);
			Window window = WarmDialog.getWindow();
			window.setGravity(Gravity.CENTER);
			WindowManager.LayoutParams wl = window.getAttributes();
			wl.width = window.getWindowManager().getDefaultDisplay().getWidth();
			window.setAttributes(wl);
		}
		WarmDialog.show();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.twoimageView3:
			// isOpenStart gates every check; when it is false, only the warning dialog appears and
			// no animation starts.
			if (app.isOpenStart) {
				setview();
				lyDevice.setVisibility(View.GONE);
				textView2.setVisibility(View.VISIBLE);
			}else {
				showWarmDialog();
			}
			
			break;
		// Resets all six saved flags to true and the rows to the neutral running look before a new
		// run, so a run that then fails to read data leaves every row recorded as passing.
		case R.id.ivRepeat:
			if (app.isOpenStart) {
				share.edit().putBoolean("iv_error_shache", true).commit();
				tv1.setTextColor(getResources().getColor(R.color.tv_true));
				ivPre1.setImageResource(R.drawable.ivpre_dong);
				
				share.edit().putBoolean("iv_error_speed", true).commit();
				tv2.setTextColor(getResources().getColor(R.color.tv_true));
				ivPre2.setImageResource(R.drawable.ivpre_dong);
				
				share.edit().putBoolean("iv_error_el_machine", true).commit();
				tv3.setTextColor(getResources().getColor(R.color.tv_true));
				ivPre3.setImageResource(R.drawable.ivpre_dong);
				
				share.edit().putBoolean("iv_error_com", true).commit();
				tv4.setTextColor(getResources().getColor(R.color.tv_true));
				ivPre4.setImageResource(R.drawable.ivpre_dong);
				
				share.edit().putBoolean("iv_error_control", true).commit();
				tv5.setTextColor(getResources().getColor(R.color.tv_true));
				ivPre5.setImageResource(R.drawable.ivpre_dong);
				
				share.edit().putBoolean("iv_error_undervoltage", true).commit();
				tv6.setTextColor(getResources().getColor(R.color.tv_true));
				ivPre6.setImageResource(R.drawable.ivpre_dong);
				
				iv_error_shache.setVisibility(View.GONE);
				iv_error_speed.setVisibility(View.GONE);
				iv_error_el_machine.setVisibility(View.GONE);
				iv_error_com.setVisibility(View.GONE);
				iv_error_control.setVisibility(View.GONE);
				iv_error_undervoltage.setVisibility(View.GONE);
				ivRepeat.setVisibility(View.GONE);
				lyDevice.setVisibility(View.GONE);
				
				tView2.setVisibility(View.GONE);
				tView3.setVisibility(View.GONE);
				ivJiance.setSelected(true);
				textView2.setVisibility(View.VISIBLE);
				setview();
			}else {
				showWarmDialog();
			}
			break;
		case R.id.ivContect:
			 // Dials through ACTION_CALL using the number saved under serviceTle, falling back to
			 // the about_us_telphone string; ACTION_CALL places the call directly and needs the
			 // CALL_PHONE permission, otherwise startActivity throws SecurityException.
			 Intent intent=new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+share.getString("serviceTle", getResources().getString(R.string.about_us_telphone))));
			 startActivity(intent);
			break;
		}
	}

	
	
	/**
	 * An array whose first element is "main" starts a check, or shows the power switch warning
	 * when it is off; any other non-null array replaces the status data. data[0] must be
	 * non-null.
	 */
	@Override
	public void transfermsg(String[] data) {
		if (data != null) {
			if (data[0].equals("main")) {
				if (app.isOpenStart) {
					setview();
				}else{
					showWarmDialog();
				}
			}else {
				// The array is only stored here; the screen does not change until the next check
				// reads it.
				this.data=data;
			}
		}
	}

	/**
	 * Single-string messages from the callback are ignored by this screen.
	 */
	@Override
	public void transfermsg(String string) {
		
	}
	
	/**
	 * 根据传进来的值，判断是否正常 1为不正常，0为正常
	 */
	public Boolean isboolean(String value) {
		// Only the exact string "1" means a fault; "0", an empty string or any other value counts
		// as passing, and a null value throws NullPointerException.
		if (value.equals("1")) {
			return false;
		}
		return true;
	}
	
}

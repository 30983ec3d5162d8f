/*
 * Shows year, month and day pickers and returns the chosen date to the calling activity as
 * zero-padded strings. onCreate sets the ranges and can preset the year from a "date" extra. It
 * then starts a Runnable that, every five seconds, compares the year and month with the last ones
 * seen and, on a change, messages the handler to set the day picker's maximum. Both buttons and
 * onDestroy remove that Runnable before the activity ends.
 */
package com.velredex.askmy.dialog.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.velredex.askmy.R;
import com.velredex.askmy.numberpi.DateUtil;
import com.velredex.askmy.numberpi.NumberPicker;

import java.util.Date;

/**
 * 日期选择框
 */
public class DialogSetDate extends Activity {

	
	private Button mPickerok = null;
	private Button mPickeresc = null;

	int srcyear = 0;
	int srcmonth = 0;
	int srcday = 0;
	
	int newyear = 0;
	int newmonth = 0;
	
	/**
	 * Days per month for common years (month1) and leap years (month2), indexed by month minus
	 * one.
	 */
	int[] month1={31,28,31,30,31,30,31,31,30,31,30,31};
	int[] month2={31,29,31,30,31,30,31,31,30,31,30,31};
	
	NumberPicker npyear = null,npmonth = null,npday = null;
	

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setdate);

		mPickerok = (Button) findViewById(R.id.numberPickerok);
		mPickeresc = (Button) findViewById(R.id.numberPickercanle);
		
		npyear = (NumberPicker) findViewById(R.id.year);
		npmonth = (NumberPicker) findViewById(R.id.month);
		npday = (NumberPicker) findViewById(R.id.day);
		npyear.setLable(" 年");
		npyear.setMaxValue(DateUtil.getYear(new Date()));
		npyear.setMinValue(1940);
		npyear.setFocusable(true);
		npyear.setFocusableInTouchMode(true);
		
		npmonth.setLable(" 月");
		npmonth.setMaxValue(12);
		npmonth.setMinValue(1);
		npmonth.setFocusable(true);
		npmonth.setFocusableInTouchMode(true);

		npday.setLable(" 日");
		npday.setMinValue(1);
		npday.setMaxValue(31);
		npday.setFocusable(true);
		npday.setFocusableInTouchMode(true);
		
		String date=getIntent().getStringExtra("date");

		int yearnow = DateUtil.getYear(new Date());
		if(date!=null&&date.matches("\\d+")){
			// The extra is read as years back from the current year: with an extra of 30, the
			// picker shows the current year minus 30. A value that is not a number, such as an
			// empty age, is ignored.
			npyear.setValue(yearnow-Integer.parseInt(date));
			npmonth.setValue(1);
			npday.setValue(1);
		}
		handler.post(newThread);
 
		mPickeresc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handler.removeCallbacks(newThread);
				newThread = null;
				Intent intent = new Intent();
				// Cancel returns result code 50 with no extras, while OK returns 40, so the caller
				// tells them apart by code.
				setResult(50, intent);
				finish();
			}
		});
		mPickerok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handler.removeCallbacks(newThread);
				newThread = null;
				
				srcyear = npyear.getValue();
				srcmonth = npmonth.getValue();
				srcday = npday.getValue();
				Log.e("abc", srcyear+" "+srcmonth+"  "+srcday);
				Intent intent = new Intent();
				intent.putExtra("year", srcyear+"");
				// Month and day below 10 get a leading zero, so 2001-3-7 is returned as year
				// "2001", month "03" and day "07".
				if(srcmonth<10){
					intent.putExtra("month", "0"+srcmonth);
				}else{
					intent.putExtra("month",srcmonth+"");
				}
				if(srcday<10){
					intent.putExtra("day", "0"+srcday);
				}else{
					intent.putExtra("day",srcday+"");
				}
				
				setResult(40, intent);
				finish();
			}
		});

	}
 
	/**
	 * This is only posted to the handler, so run executes on the main thread, where reading the
	 * pickers is allowed. newyear starts at 0 while the year picker is at least 1940, so the first
	 * run sends a message and sets the day limit at once.
	 */
	private Thread newThread = new Thread(new Runnable() {
		@Override
		public void run() {

			if (npyear != null && npmonth != null ) {
				 if (newyear != npyear.getValue() ) {
					 Message msg = new Message();
						msg.what = 1;
						 handler.sendMessage(msg);
				} 
				 else if(newmonth != npmonth.getValue()){
					Message msg = new Message();
					msg.what = 1;
					 handler.sendMessage(msg);
				}
			}
			// Reschedules itself; removeCallbacks in the buttons and in onDestroy is what ends the
			// cycle.
			handler.postDelayed(newThread, 5000);
		}
	});

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 根据年份和月份更新当月最大天数
			if (msg.what == 1) {
				newyear = npyear.getValue();
				newmonth = npmonth.getValue();
				// Gregorian rule: 2024 and 2000 are leap years but 1900 is not, so in a leap year
				// February allows 29 days.
				if((newyear%4==0&&newyear%100!=0)||newyear%400==0){
					npday.setMaxValue(month2[newmonth-1]);
				}else{
					npday.setMaxValue(month1[newmonth-1]);
				}

			}
		}
	};

	
	@Override
	protected void onDestroy() {
		// The back key finishes without the buttons, so the check is stopped here as well.
		handler.removeCallbacks(newThread);
		super.onDestroy();
	}
	 

}

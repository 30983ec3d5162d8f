/*
 * Shows the company information kept in the application object's AboutUs array. When onCreate
 * finds that array missing or its first entry null, a worker thread fetches it through Urlserver
 * and posts to the Handler, which fills the five text views on the main thread. Otherwise the
 * views are filled at once. Each showing also stores the phone number in shared preferences.
 */
package com.velredex.askmy.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.velredex.askmy.R;
import com.velredex.askmy.application.AskmyApplication;
import com.velredex.askmy.server.Urlserver;
import com.velredex.askmy.util.Contants;

/**
 * 关于软件：显示服务器上的公司信息
 */
public class AboutActivity extends Activity {
	AskmyApplication app;
	TextView text_bb, tv_official_URL, tv_official_phone, tv_official_email, tv_company_profile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		app = (AskmyApplication) getApplication();
		findViewById(R.id.ivBtnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		text_bb = (TextView) findViewById(R.id.text_bb);
		tv_official_URL = (TextView) findViewById(R.id.tv_official_URL);
		tv_official_phone = (TextView) findViewById(R.id.tv_official_phone);
		tv_official_email = (TextView) findViewById(R.id.tv_official_email);
		tv_company_profile = (TextView) findViewById(R.id.tv_company_profile);
		// 还没有取到公司信息时在子线程中获取
		if (app.AboutUs == null || app.AboutUs[0] == null) {
			// The fetch runs on a worker thread, and the views are touched only afterwards, from
			// the handler.
			new Thread(run).start();
		} else {
			show();
		}
	}

	Runnable run = new Runnable() {
		@Override
		public void run() {
			app.AboutUs = Urlserver.getAboutUs();
			han.sendEmptyMessage(0);
		}
	};

	/**
	 * Created during field initialization on the main thread, so handleMessage runs there and may
	 * update the views.
	 */
	Handler han = new Handler() {
		public void handleMessage(Message msg) {
			show();
		};
	};

	/** [0]应用名称 [1]网址 [2]电话 [3]邮箱 [4]简介；电话同时作为诊断页的服务电话 */
	void show() {
		String[] info = app.AboutUs;
		text_bb.setText(info[0]);
		tv_official_URL.setText(info[1]);
		tv_official_phone.setText(info[2]);
		tv_official_email.setText(info[3]);
		tv_company_profile.setText(info[4]);
		// Only a non-null phone is saved, so a previously stored serviceTle survives a reply
		// without one.
		if (info[2] != null) {
			getSharedPreferences(Contants.SHARE_FILL_NAME, MODE_PRIVATE).edit().putString("serviceTle", info[2]).commit();
		}
	}
}

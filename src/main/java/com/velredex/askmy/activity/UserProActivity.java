/*
 * Shows the registration agreement layout; its back button finishes the activity, and the screen
 * does nothing else.
 */
package com.velredex.askmy.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.velredex.askmy.R;

/**
 * 用户注册协议;
 */
public class UserProActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_regist_protocol_layout);

		findViewById(R.id.ivBtnBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UserProActivity.this.finish();
			}
		});
	}

}

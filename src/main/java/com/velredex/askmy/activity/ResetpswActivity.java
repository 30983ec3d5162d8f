/*
 * Lets the user set a new password for the phone number saved in shared preferences under
 * "phone_number". Once both fields are non-empty, a worker thread calls Urlserver.updatepassword
 * and stores its reply. handlerfor then shows the reply on the main thread and closes the screen
 * when it reads "密码修改成功".
 */
package com.velredex.askmy.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.lormetec.askmy.view.Settitle;
import com.velredex.askmy.R;
import com.velredex.askmy.server.Urlserver;
import com.velredex.askmy.util.Contants;

/**
 * 重置密码
 * 
 */
public class ResetpswActivity extends Activity {
	private EditText pswEt1, pswEt2;
	Urlserver url;
	SharedPreferences share;
	/**
	 * Written by the worker thread and read by handlerfor after its message arrives.
	 */
	String reply;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.resetpassword);
		share = getSharedPreferences(Contants.SHARE_FILL_NAME, MODE_PRIVATE);
		url = new Urlserver();

		init();
		Settitle.settitle(this);
	}

	private void init() {
		pswEt1 = (EditText) findViewById(R.id.resetpsw_psw_et);
		pswEt2 = (EditText) findViewById(R.id.resetpsw_psw_et1);
	}

	/**
	 * Handles the back and OK buttons by view id. The two fields are only checked for emptiness
	 * after trimming; their contents are not compared here.
	 */
	public void resetpswBtn(View v) {
		switch (v.getId()) {
		case R.id.resetpsw_back_ib:
			finish();
			break;
		case R.id.resetpsw_ok_btn:
			if (TextUtils.isEmpty(pswEt1.getText().toString().trim())) {
				Toast.makeText(getApplicationContext(), "请输入新密码", Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(pswEt2.getText().toString().trim())) {
				Toast.makeText(getApplicationContext(), "请确认密码", Toast.LENGTH_SHORT).show();
			} else {
				new Thread(forRun).start();
			}
			break;

		default:
			break;
		}
	}

	Runnable forRun = new Runnable() {

		@Override
		public void run() {
			// An empty string is sent as the phone number when none was saved; the trimmed text of
			// both fields goes to the server.
			reply = url.updatepassword(share.getString("phone_number", ""),
					pswEt1.getText().toString().trim(), pswEt2.getText()
							.toString().trim(), getApplicationContext());
			handlerfor.sendMessage(new Message());
		}
	};

	Handler handlerfor = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast.makeText(ResetpswActivity.this, reply, Toast.LENGTH_LONG).show();
			// Only this exact reply closes the screen; any other reply is shown and the form stays
			// open.
			if (reply.equals("密码修改成功")) {
				finish();
			}
		}
	};

}

/*
 * Changes the user's password. On commit a worker thread compares the typed old password with the
 * stored "password" preference and, only on a match, calls url.updatepassword with the stored
 * "phone_number" and both new-password fields. The Handler then closes the wait dialog, shows any
 * non-empty result as a toast and finishes the activity when the result is the success text.
 */
package com.velredex.askmy.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.velredex.askmy.R;
import com.velredex.askmy.server.Urlserver;
import com.velredex.askmy.util.Contants;

public class UpdatePswActivity extends Activity implements OnClickListener {
	EditText edOldPsw, edNewPsw, reEdPsw;
	SharedPreferences sp;
	String isenter;
	Urlserver url;
	private Dialog wait_dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_psw_layout);

		sp = getSharedPreferences(Contants.SHARE_FILL_NAME, MODE_PRIVATE);
		edOldPsw = (EditText) findViewById(R.id.edOldPsw);
		edNewPsw = (EditText) findViewById(R.id.edNewPsw);
		reEdPsw = (EditText) findViewById(R.id.reEdPsw);

		findViewById(R.id.ivBtnBack).setOnClickListener(this);
		findViewById(R.id.commit).setOnClickListener(this);

		url = new Urlserver();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBtnBack:
			finish();
			break;
		case R.id.commit:
			// The thread starts first, but han runs on the main thread only after this click
			// returns, so showWaitDialog has already created wait_dialog when han cancels it.
			new Thread(run).start();
			showWaitDialog();
			break;
		default:
			break;
		}
	}

	Runnable run = new Runnable() {

		@Override
		public void run() {
			// The old-password error text is the default result and is replaced only when the old
			// password matches the stored one exactly.
			isenter = "原密码错误";
			if (edOldPsw.getText().toString()
					.equals(sp.getString("password", ""))) {
				isenter = url.updatepassword(sp.getString("phone_number", ""),
						edNewPsw.getText().toString(), reEdPsw.getText()
								.toString(), UpdatePswActivity.this);
			}
			han.sendMessage(new Message());
		}
	};
	Handler han = new Handler() {
		// Runs on the main thread; an empty result gives no toast, and only the exact success text
		// closes the screen.
		public void handleMessage(Message msg) {
			wait_dialog.cancel();
			if (!isenter.equals("")) {
				Toast.makeText(UpdatePswActivity.this, isenter, Toast.LENGTH_LONG).show();
			}
			if(isenter.equals("密码修改成功")){
				finish();
			}
			
		};
	};

	// 显示dialog
	public void showWaitDialog() {
		// Built once and reused; while it shows, the back key aborts url.request, and returning
		// false lets the dialog's own back handling run.
		if (wait_dialog == null) {
			View layout = LayoutInflater.from(this).inflate(
					R.layout.wait_dialog, null);
			wait_dialog = new Dialog(this, R.style.WarmRemindDialog);
			wait_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			wait_dialog.setContentView(layout);
			wait_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
							&& UpdatePswActivity.this.wait_dialog.isShowing())
						url.request.abort();
					return false;
				}
			});

			Window window = wait_dialog.getWindow();
			window.setGravity(Gravity.CENTER); // 显示风格为居中

			WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = window.getWindowManager().getDefaultDisplay().getWidth(); // 设置宽度

			window.setAttributes(lp);
		}
		wait_dialog.show();
	}
}

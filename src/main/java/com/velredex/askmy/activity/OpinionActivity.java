/*
 * Sends the typed feedback, with the phone number saved in preferences, through Urlserver.suggest
 * on a worker thread. The reply is stored in isenter, and an empty Message tells the main-thread
 * handler to show it as a toast, finish on success and close the wait dialog. The wait dialog is
 * built once and reused, and pressing Back while it shows aborts the pending request.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.velredex.askmy.R;
import com.velredex.askmy.server.Urlserver;
import com.velredex.askmy.util.Contants;

public class OpinionActivity extends Activity implements View.OnClickListener {
	EditText edFeedback;
	Urlserver url;
	SharedPreferences sp;
	private Dialog wait_dialog;// 等待对话框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opinion);
		findViewById(R.id.ivBtnBack).setOnClickListener(this);
		findViewById(R.id.btn_commit_opinion).setOnClickListener(this);
		edFeedback = (EditText) findViewById(R.id.edFeedback);
		url = new Urlserver();
		sp = getSharedPreferences(Contants.SHARE_FILL_NAME, MODE_PRIVATE);
	}
/**
 * Written by the worker thread and read by the handler; an empty reply means no toast is shown.
 */
String isenter="";
	
	Runnable run = new Runnable() {

		@Override
		public void run() {
			// Falls back to an empty phone number when none is stored under "phone_number".
			isenter = url.suggest(sp.getString("phone_number", ""),
					edFeedback.getText().toString());
			han.sendMessage(new Message());
		}
	};
	/**
	 * Created while the activity is being built on the main thread, so handleMessage runs there
	 * and can touch views and the dialog.
	 */
	Handler han = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (!isenter.equals("")) {
				Toast.makeText(OpinionActivity.this, isenter,
						Toast.LENGTH_LONG).show();
			}
			
			// Only this exact reply closes the screen; any other non-empty reply is just shown.
			if (isenter.equals("建议提交成功")) {
				finish();
			}
			wait_dialog.cancel();
		};
	};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBtnBack:
			finish();
			break;
		case R.id.btn_commit_opinion:
		// The handler cannot run until this click handler returns, so showWaitDialog has already
		// created wait_dialog by the time handleMessage cancels it.
		new Thread(run).start();
		showWaitDialog();
			break;

		default:
			break;
		}
	}
	public void showWaitDialog() {
		if (wait_dialog == null) {
			LayoutInflater inflater = LayoutInflater.from(this);
			View layout = inflater.inflate(R.layout.wait_dialog, null);
			wait_dialog = new Dialog(this, R.style.WarmRemindDialog);
			wait_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			wait_dialog.setContentView(layout);
			wait_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

						if (wait_dialog.isShowing()) {
							url.request.abort();
						}
					}
					// Returning false lets the dialog handle the key as usual after the abort.
					return false;
				}
			});
			Window window = wait_dialog.getWindow();// 得到对话框的窗口
			window.setGravity(Gravity.CENTER);
			WindowManager.LayoutParams wl = window.getAttributes();
			// Stretches the dialog across the whole display width.
			wl.width = window.getWindowManager().getDefaultDisplay().getWidth();
			window.setAttributes(wl);
		}
		wait_dialog.show();
	}
}

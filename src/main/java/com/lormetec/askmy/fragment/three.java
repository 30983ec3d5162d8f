/*
 * The fragment lets the user grant a key for their bound device to another phone number.
 * onCreateView collects the application object, preferences and device database. init then wires
 * the grant button, the record link and the contact picker, and fills the device label. A
 * confirmed grant runs `run` on a new thread. It sends the grant through Urlserver and posts to
 * `han`, which shows the reply and closes both dialogs. showBoundDevice must have filled `device`
 * before the grant runs, because `run` reads its indexes 0 and 2.
 */
package com.lormetec.askmy.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velredex.askmy.R;
import com.velredex.askmy.activity.EkeyRecordActivity;
import com.velredex.askmy.application.AskmyApplication;
import com.velredex.askmy.db.DeviceDB;
import com.velredex.askmy.db.StudentDB;
import com.velredex.askmy.server.Urlserver;
import com.velredex.askmy.util.Contants;

public class three extends Fragment implements View.OnClickListener {
	String phoneNumber;
	String name;
	Button btn_set_ekey;
	private Dialog dialog;
	EditText edPhone;
	Context context;
	String[] device;
	private Dialog wait_dialog;
	TextView device_name;
	TextView tv_look_ekey;
	DeviceDB deviceDB;
	Button but_other;
	Activity activity;
	private Bundle mArguments;
	SharedPreferences share;
	Urlserver url;
	String ekeyReply = "";
	AskmyApplication app;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The application object supplies the binding flag and bound device address, and receives
		// the author list that the grant thread refreshes.
		app = (AskmyApplication) getActivity().getApplication();
		context = getActivity().getApplicationContext();
		activity = getActivity();
		// The preferences give phone_number, the user's own number sent as the granting side, and
		// author, which is checked both here and on each grant press.
		share = getActivity().getSharedPreferences(Contants.SHARE_FILL_NAME,
				Activity.MODE_PRIVATE);
		deviceDB = new DeviceDB(context);
		View layout = inflater.inflate(R.layout.fragment_three, null);
		init(layout);
		url = new Urlserver();
		return layout;
	}

	public void init(View layout) {
		device_name = (TextView) layout.findViewById(R.id.device_name);
		// Only when author is set, the student rows for the user's own number are read, and column
		// 10 of the last row becomes the label text. With no rows the label keeps its layout text.
		if (!share.getString("author", "").equals("")) {
			Cursor c = StudentDB.queryStudent(context,
					share.getString("phone_number", ""));
			while (c.moveToNext()) {
				Log.e("tag", "device_name   " + c.getString(10));
				device_name.setText(c.getString(10));
			}
			c.close();
		}

		edPhone = (EditText) layout.findViewById(R.id.edPhone);
		btn_set_ekey = (Button) layout.findViewById(R.id.btn_set_ekey);
		btn_set_ekey.setOnClickListener(this);
		but_other = (Button) layout.findViewById(R.id.but_other);
		but_other.setOnClickListener(this);
		tv_look_ekey = (TextView) layout.findViewById(R.id.tv_look_ekey);
		tv_look_ekey.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_look_ekey.setOnClickListener(this);
		// It runs last, so a bound device's name replaces any name set from the student rows
		// above.
		showBoundDevice();

	}

	public void showBoundDevice() {
		// device keeps columns 0, 1 and 2 of the device row. Index 1 is shown here and in the
		// grant dialog, and indexes 0 and 2 are sent with the grant. If the query throws, such as
		// when the device has no row, device is cleared and the grant is refused.
		if (app.isbinding) {
			try {
				Cursor cu_device = deviceDB.queryStudent(context,
						app.DeviceAddress);
				// Only the first matching row is read; further rows for the same address are
				// ignored.
				cu_device.moveToNext();
				device = new String[] { cu_device.getString(0),
						cu_device.getString(1), cu_device.getString(2) };
				device_name.setText(device[1]);
				cu_device.close();
			} catch (Exception e) {
				device = null;
			}
		} else {
			// When no device is bound, `device` is left as it was, which is null on first display,
			// so a grant press gets the failure toast.
			device_name.setText("请选择绑定的设备");
			device_name.setTextColor(Color.RED);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 授权

		case R.id.btn_set_ekey:
			// With author empty, a grant needs a non-empty number, a binding and a device row. For
			// example, an empty number gives the empty-number toast, while a filled number with no
			// device row gives the failure toast. With author set, a notice is shown and none of
			// these checks run.
			if (share.getString("author", "").equals("")) {
				if ((!edPhone.getText().toString().equals(""))
						&& app.isbinding && device != null) {
					showEkeyDialog();
				} else {
					if (edPhone.getText().toString().equals("")) {
						Toast.makeText(getActivity(), "手机号码不能为空！", 1000).show();
					} else {
						Toast.makeText(getActivity(), "绑定失败", 1000).show();
					}
				}
			} else {
				showAuthorizedUserDialog();
			}

			break;
		case R.id.tv_look_ekey:
			Intent intent = new Intent(getActivity(), EkeyRecordActivity.class);
			startActivity(intent);
			break;
		// 选择导入联系人
		case R.id.but_other:
			Intent pickContact = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			// Request code 1 is the one onActivityResult matches to read the picked contact.
			startActivityForResult(pickContact, 1);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked. After a cancelled pick, data is null, and the exception from
		// reading it is swallowed, leaving the phone field unchanged.
		if (requestCode == 1) {
			try {
				getContactInfo(data);
			} catch (Exception e) {
			}
		}
	}

	protected void getContactInfo(Intent data) {
		Cursor cursor = getActivity().getContentResolver().query(data.getData(), null, null,
				null, null);
		// Each row of the picked contact sets `name` and may overwrite the phone field, so the
		// last row wins.
		while (cursor.moveToNext()) {
			String contactId = cursor.getString(cursor
					.getColumnIndex(ContactsContract.Contacts._ID));
			name = cursor
					.getString(cursor
							.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
			String hasPhone = cursor
					.getString(cursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));
			// Only a has-phone value of "1" becomes "true" and leads to the number lookup; "0" or
			// any other value skips it.
			if (hasPhone.equalsIgnoreCase("1")) {
				hasPhone = "true";
			} else {
				hasPhone = "false";
			}
			if (Boolean.parseBoolean(hasPhone)) {
				Cursor phones = getActivity()
						.getContentResolver()
						.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID
										+ " = " + contactId, null, null);
				// Each number of the contact overwrites phoneNumber, so only the last one is kept.
				// Its spaces are then removed, turning "555 0100" into "5550100".
				while (phones.moveToNext()) {
					phoneNumber = phones
							.getString(phones
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				}
				edPhone.setText(phoneNumber.replaceAll(" ", ""));
				phones.close();
			}
		}
		cursor.close();
	}

	public void showEkeyDialog() {
		View layout = getLayoutInflater(mArguments).inflate(
				R.layout.ekey_dialog, null);
		layout.findViewById(R.id.commit).setOnClickListener(
				new Button.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The confirm dialog stays open behind the wait dialog until the handler
						// cancels both once the reply arrives.
						new Thread(run).start();
						showWaitDialog();
					}
				});
		layout.findViewById(R.id.cancle).setOnClickListener(
				new Button.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				});

		TextView tv_warmRemind = (TextView) layout
				.findViewById(R.id.tv_warm_remind);
		// The message names device[1] and the entered number. If building it throws, the layout's
		// own text is shown instead.
		try {
			tv_warmRemind.setText("您将把设备" + device[1] + "授权给"
					+ edPhone.getText().toString() + "!");
		} catch (Exception e) {
		}

		dialog = new Dialog(getActivity(), R.style.WarmRemindDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		android.view.WindowManager.LayoutParams lp = window.getAttributes();
		// The dialog is stretched to the full display width.
		lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
		window.setAttributes(lp);
		dialog.show();
	}

	public void showWaitDialog() {
		// The wait dialog is built once and reused on later grants. Its key listener returns
		// false, so the back key still gets its default dialog handling after the abort.
		if (wait_dialog == null) {
			View layout = LayoutInflater.from(
					getActivity().getApplicationContext()).inflate(
					R.layout.wait_dialog, null);
			wait_dialog = new Dialog(getActivity(), R.style.WarmRemindDialog);
			wait_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			wait_dialog.setContentView(layout);
			wait_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// the back key aborts the running request
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						if (wait_dialog.isShowing()) {
							url.request.abort();
						}
					}
					return false;
				}
			});
			Window window = wait_dialog.getWindow();
			window.setGravity(Gravity.CENTER);
			android.view.WindowManager.LayoutParams lp = window.getAttributes();
			lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
			window.setAttributes(lp);
		}
		wait_dialog.show();
	}

	Runnable run = new Runnable() {

		@Override
		public void run() {
			// The reply is stored in ekeyReply before the message is posted, so the handler reads
			// this grant's reply.
			ekeyReply = url.AddAuthorize(
					share.getString("phone_number", ""), edPhone.getText()
							.toString(), device[0], device[2], context);
			// The message carries no data; its arrival alone tells the handler the reply is ready.
			han.sendMessage(new Message());
			// The author list is refreshed only after the message is posted, so the handler may
			// run before it is updated.
			app.AuthorList=Urlserver.getAuthorList(share.getString("phone_number", ""),context);
		}
	};
	Handler han = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(context, ekeyReply, 1000).show();
			// Only this exact reply clears the number; any other reply leaves it in place to be
			// retried.
			if (ekeyReply.equals("授权写入成功")) {
				edPhone.setText("");
			}
			// Both dialogs close whatever the reply was.
			dialog.cancel();
			wait_dialog.cancel();
		}
	};

	public void showAuthorizedUserDialog() {
		// The notice has a message and no buttons.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(getResources().getText(R.string.author_ed));
		builder.create().show();

	}
}

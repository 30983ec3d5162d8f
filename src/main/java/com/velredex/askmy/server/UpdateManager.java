/*
 * Checks a server for a newer app version, then downloads and installs it if the user agrees.
 * Start_update fetches the version code, name and APK URL on a worker thread and posts CHECK. The
 * handler compares that code with the installed one and either shows a notice dialog or, for a
 * manual check (type 1), a toast. Accepting the notice starts the download thread, which reports
 * progress, finish or end through the same handler; finish launches the package installer.
 */
package com.velredex.askmy.server;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velredex.askmy.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 软件更新：type 0 为进入主页时自动检测（只在有新版本时提示），1 为设置页手动检测
 */
public class UpdateManager {
	/**
	 * Message codes shared by the worker threads and mHandler; workers post only a code, and the
	 * results travel in fields.
	 */
	private static final int CHECK = 1;
	private static final int DOWNLOAD = 2;
	private static final int DOWNLOAD_FINISH = 3;
	private static final int DOWNLOAD_END = 4;
	Context mContext;
	Activity activity;
	int type;
	/** 为true时停止下载 */
	public boolean cancelUpdate = false;
	/**
	 * Filled by the check thread before it posts CHECK, and read only after the handler receives
	 * that message.
	 */
	int serviceCode;
	String versionName, apkUrl;
	File apkFile;
	int progress;
	Dialog noticeDialog, mDownloadDialog;
	ProgressBar mProgress;

	public UpdateManager(Context context, Activity activity, int type) {
		this(context, activity, null, type);
	}

	/**
	 * The fragment argument is not stored. activity is used for dialogs and for starting the
	 * installer, mContext for resources and files.
	 */
	public UpdateManager(Context context, Activity activity, Fragment fragment, int type) {
		this.mContext = context;
		this.activity = activity;
		this.type = type;
	}

	/** 联网检测版本，在主线程中比较 */
	public void Start_update() {
		new Thread(checkRun).start();
	}

	Runnable checkRun = new Runnable() {
		@Override
		public void run() {
			try {
				HttpPost request = new HttpPost(Urlserver.version);
				// Connect and read each time out after 30 seconds. Any failure, including a
				// malformed reply, is only logged, so no dialog or toast appears, even for a
				// manual check.
				request.getParams().setParameter("http.connection.timeout", 30000);
				request.getParams().setParameter("http.socket.timeout", 30000);
				HttpResponse httpResponse = new DefaultHttpClient().execute(request);
				String strResult = EntityUtils.toString(httpResponse.getEntity());
				// The reply must be a JSON object with versionCode, versionName and url; a missing
				// key throws and ends the check.
				JSONObject json = (JSONObject) new JSONTokener(strResult).nextValue();
				serviceCode = json.getInt("versionCode");
				versionName = json.getString("versionName");
				apkUrl = json.getString("url");
				mHandler.sendEmptyMessage(CHECK);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Runnable downloadRun = new Runnable() {
		@Override
		public void run() {
			boolean finish = false;
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				// The file is saved in the app's external files directory as askmy.apk,
				// overwriting any earlier download.
				apkFile = new File(mContext.getExternalFilesDir(null), "askmy.apk");
				FileOutputStream fos = new FileOutputStream(apkFile);
				byte buf[] = new byte[1024];
				int count = 0, numread;
				// cancelUpdate is tested before each read, so a cancel takes effect within one
				// more 1024-byte chunk.
				while (!cancelUpdate && (numread = is.read(buf)) > 0) {
					fos.write(buf, 0, numread);
					count += numread;
					// Long arithmetic keeps count*100 from overflowing int. For example, 524288
					// bytes of a 1048576-byte file gives 52428800/1048576 = 50. An unknown length
					// (-1) shows 0.
					progress = length > 0 ? (int) (count * 100L / length) : 0;
					mHandler.sendEmptyMessage(DOWNLOAD);
				}
				fos.close();
				is.close();
				// A cancelled loop ends without an exception but still counts as not finished, so
				// the dialog just closes.
				finish = !cancelUpdate;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Both outcomes dismiss the progress dialog; only a completed, uncancelled download
			// goes on to install.
			mHandler.sendEmptyMessage(finish ? DOWNLOAD_FINISH : DOWNLOAD_END);
		}
	};

	/**
	 * Bound to the looper of the thread that builds the UpdateManager; all dialog and progress-bar
	 * work happens here.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK:
				// A server code of 12 against an installed 11 shows the notice. Equal or lower
				// codes toast only when type is 1, so automatic checks stay silent.
				if (serviceCode > getVersionCode()) {
					showNoticeDialog();
				} else if (type == 1) {
					Toast.makeText(mContext, R.string.soft_update_no, Toast.LENGTH_LONG).show();
				}
				break;
			case DOWNLOAD:
				mProgress.setProgress(progress);
				break;
			case DOWNLOAD_FINISH:
				mDownloadDialog.dismiss();
				installApk();
				break;
			case DOWNLOAD_END:
				mDownloadDialog.dismiss();
				break;
			}
		};
	};

	int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// An unreadable installed version counts as 0, so any positive server code is treated
			// as newer.
			return 0;
		}
	}

	/** 提示有新版本 */
	void showNoticeDialog() {
		// The notice dialog is built once per manager and then reused; its text is set only when
		// it is first built.
		if (noticeDialog == null) {
			View v = LayoutInflater.from(activity).inflate(R.layout.update_version_dialog, null);
			((TextView) v.findViewById(R.id.tv_warm_remind)).setText(activity.getString(R.string.soft_update_info, versionName));
			Button cancle = (Button) v.findViewById(R.id.cancle);
			cancle.setText(R.string.soft_update_later);
			cancle.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					noticeDialog.dismiss();
				}
			});
			Button commit = (Button) v.findViewById(R.id.commit);
			commit.setText(R.string.soft_update_updatebtn);
			commit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					noticeDialog.dismiss();
					showDownloadDialog();
				}
			});
			noticeDialog = createDialog(v);
		}
		noticeDialog.show();
	}

	/** 下载进度框 */
	void showDownloadDialog() {
		View v = LayoutInflater.from(activity).inflate(R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
		v.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelUpdate = true;
				mDownloadDialog.dismiss();
			}
		});
		mDownloadDialog = createDialog(v);
		mDownloadDialog.setCancelable(false);
		mDownloadDialog.show();
		// The flag is reset before the thread starts, so a cancel from an earlier download does
		// not stop this one at once.
		cancelUpdate = false;
		new Thread(downloadRun).start();
	}

	Dialog createDialog(View v) {
		Dialog dialog = new Dialog(activity, R.style.WarmRemindDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(v);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = window.getAttributes();
		// The dialog spans the full display width and is centred.
		lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
		window.setAttributes(lp);
		return dialog;
	}

	/** 安装下载好的apk */
	void installApk() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// A file Uri with the APK MIME type lets the system's package installer handle the view
		// intent.
		i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		activity.startActivity(i);
	}
}

/*
 * Makes an activity's status and navigation bars translucent on Android 4.4 (KitKat) and later by
 * adding two window flags; older versions are left unchanged, and setmain only forwards to
 * settitle.
 */
package com.lormetec.askmy.view;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

/**
 * 定制标题栏：4.4以上透明状态栏和导航栏
 */
public class Settitle {

	public static void setmain(Activity activity) {
		settitle(activity);
	}

	public static void settitle(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		}
	}
}

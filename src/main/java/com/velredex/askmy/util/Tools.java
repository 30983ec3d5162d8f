/*
 * Checks whether external storage is currently mounted and usable.
 */
package com.velredex.askmy.util;

import android.os.Environment;

public class Tools {
	/**
	 * 判断SD卡是否存在
	 */
	public static boolean hasSdcard() {
		// Only MEDIA_MOUNTED counts, so read-only or absent storage returns false.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}
}

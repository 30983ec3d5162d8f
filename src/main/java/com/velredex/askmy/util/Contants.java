/*
 * Holds shared constants: the preferences file name that AutoService reads, message codes, app
 * credential strings and the file name suffix for the saved user image.
 */
package com.velredex.askmy.util;

public class Contants {
	/**
	 * Sharedpreference存储文件名
	 */

	public static String SHARE_FILL_NAME = "Askmy";

	/**
	 * 信息提示
	 */
	public static final int CONNECTTIMEOUT = 0; // 连接超时
	public static final int FAIL = 1;

	public static final String APPKEY = "YOUR_APP_KEY";
	public static final String APPSECRET = "YOUR_APP_SECRET";

	public static final String APP_ID = "YOUR_APP_ID";

	/**
	 * * 保存用户头像
	 */
	public static final String SAVEUSERIMAGE = "/tar.jpg";

}

// Stand-in for the Baidu map SDK's SDKInitializer. There is no native map engine here, so
// initialize does nothing.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	public static void initialize(Context context) {
	}
}

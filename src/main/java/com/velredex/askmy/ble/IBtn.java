/*
 * Callback contract for passing Bluetooth data between screens, as one string or as a string
 * array.
 */
package com.velredex.askmy.ble;

/**
 * 页面之间传递蓝牙数据的回调
 */
public interface IBtn {

	public interface IBtnCallListener {
		public void transfermsg(String s);

		public void transfermsg(String[] s);
	}
}

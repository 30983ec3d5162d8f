// Stand-in for the Baidu location SDK's BDLocationListener. The stand-in LocationClient hands null
// when the device has no fix.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}

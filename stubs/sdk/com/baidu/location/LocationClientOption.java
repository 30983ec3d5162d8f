// Stand-in for the Baidu location SDK's LocationClientOption. The stand-in client reads whichever
// provider has a fix and converts no coordinates, so only the scan span matters.
package com.baidu.location;

public class LocationClientOption {
	int scanSpan;

	public void setOpenGps(boolean open) {
	}

	public void setCoorType(String type) {
	}

	/** Milliseconds between fixes while started; 0 means one fix per start(). */
	public void setScanSpan(int ms) {
		scanSpan = ms;
	}
}

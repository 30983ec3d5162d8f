// Stand-in for the Baidu location SDK's LocationClient, over the device's own positioning: start()
// takes the last known fix of any provider of Android's LocationManager and hands it (null when
// there is none) to each registered listener on the main thread, again every scan span until stop().
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final LocationManager lm;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable fix = new Runnable() {
		@Override
		public void run() {
			BDLocation l = null;
			for (String p : lm.getAllProviders()) {
				Location loc = lm.getLastKnownLocation(p);
				if (loc != null) {
					l = new BDLocation(loc.getLatitude(), loc.getLongitude());
					break;
				}
			}
			for (BDLocationListener li : new ArrayList<BDLocationListener>(listeners))
				li.onReceiveLocation(l);
			if (started && option.scanSpan > 0)
				handler.postDelayed(this, option.scanSpan);
		}
	};

	public LocationClient(Context context) {
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener l) {
		listeners.add(l);
	}

	public void setLocOption(LocationClientOption o) {
		option = o;
	}

	public void start() {
		started = true;
		handler.removeCallbacks(fix);
		handler.post(fix);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(fix);
	}
}

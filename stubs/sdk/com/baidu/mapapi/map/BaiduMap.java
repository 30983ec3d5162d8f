// Stand-in for the Baidu map SDK's BaiduMap: keeps the overlays, info window and map status
// (centre and zoom) it is given, so a test can read them back.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private InfoWindow infoWindow;
	private LatLng target;
	private float zoom;

	public Overlay addOverlay(OverlayOptions options) {
		Overlay o = options.create();
		overlays.add(o);
		return o;
	}

	public void showInfoWindow(InfoWindow w) {
		infoWindow = w;
	}

	public void clear() {
		overlays.clear();
		infoWindow = null;
	}

	public void setMapStatus(MapStatusUpdate u) {
		if (u.target != null)
			target = u.target;
		if (u.zoom != null)
			zoom = u.zoom;
	}

	/** Applied at once: the stand-in does not animate. */
	public void animateMapStatus(MapStatusUpdate u) {
		setMapStatus(u);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public InfoWindow getInfoWindow() {
		return infoWindow;
	}

	public LatLng getTarget() {
		return target;
	}

	public float getZoom() {
		return zoom;
	}
}

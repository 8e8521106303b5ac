// Stand-in for the AutoNavi (MapABC) map API's Overlay: a layer of a MapView that may take touches and taps; draws nothing.
package com.autonavi.mapapi;

import android.view.MotionEvent;

public abstract class Overlay {

	/** Sees every touch event on the map; true consumes it (no later overlay, no tap). */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	/** Called with the tapped point; true when handled. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}

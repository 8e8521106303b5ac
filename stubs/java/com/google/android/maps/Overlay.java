// Stand-in for the Google Maps add-on's Overlay: a layer of a MapView that may draw, and take touches and taps.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	/** Draws the layer over the map; the MapView asks once a frame, with shadow false. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Sees every touch event on the map; true consumes it (no later overlay, no tap). */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	/** Called with the tapped point; true when handled. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}

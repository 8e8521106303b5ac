// Stand-in for the Google Maps add-on's MapController: sets the zoom and centre of its MapView; no animation.
package com.google.android.maps;

import android.os.Handler;
import android.os.Looper;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Sets the zoom level (kept within 1..21) and returns the level now in effect. */
	public int setZoom(int zoomLevel) {
		mapView.moveTo(null, zoomLevel);
		return mapView.getZoomLevel();
	}

	public void setCenter(GeoPoint point) {
		mapView.moveTo(point, mapView.getZoomLevel());
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/** Moves the centre at once, then posts the Runnable on the main looper. */
	public void animateTo(GeoPoint point, Runnable whenDone) {
		setCenter(point);
		if (whenDone != null)
			new Handler(Looper.getMainLooper()).post(whenDone);
	}
}

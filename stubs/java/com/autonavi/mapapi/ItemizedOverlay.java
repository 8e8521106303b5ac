// Stand-in for the AutoNavi (MapABC) map API's ItemizedOverlay: the Google stand-in's ItemizedOverlay under AutoNavi's name,
// with AutoNavi's focus listener, its public boundCenterBottom and touches that name the AutoNavi MapView.
package com.autonavi.mapapi;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends com.google.android.maps.ItemizedOverlay<Item> {

	public static interface OnFocusChangeListener {
		void onFocusChanged(@SuppressWarnings("rawtypes") ItemizedOverlay overlay, OverlayItem newFocus);
	}

	public ItemizedOverlay(Drawable defaultMarker) {
		super(defaultMarker);
	}

	public static Drawable boundCenterBottom(Drawable d) {
		return com.google.android.maps.ItemizedOverlay.boundCenterBottom(d);
	}

	public void setOnFocusChangeListener(final OnFocusChangeListener l) {
		super.setOnFocusChangeListener(new com.google.android.maps.ItemizedOverlay.OnFocusChangeListener() {
			public void onFocusChanged(@SuppressWarnings("rawtypes") com.google.android.maps.ItemizedOverlay overlay,
					com.google.android.maps.OverlayItem newFocus) {
				l.onFocusChanged(ItemizedOverlay.this, (OverlayItem) newFocus);
			}
		});
	}

	/** Sees every touch event on the map; true consumes it. */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, com.google.android.maps.MapView mapView) {
		return onTouchEvent(e, (MapView) mapView);
	}
}

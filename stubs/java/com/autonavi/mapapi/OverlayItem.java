// Stand-in for the AutoNavi (MapABC) map API's OverlayItem: a point with a title, a snippet and an optional own marker.
package com.autonavi.mapapi;

import android.graphics.drawable.Drawable;

public class OverlayItem {

	private final GeoPoint point;
	private final String title;
	private final String snippet;
	private Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	/** The item's own marker (the same for every state), or null when the overlay's default is used. */
	public Drawable getMarker(int stateBitset) {
		return marker;
	}
}

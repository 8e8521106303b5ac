// Stand-in for the AutoNavi (MapABC) map API's OverlayItem: the Google stand-in's OverlayItem under AutoNavi's name.
package com.autonavi.mapapi;

public class OverlayItem extends com.google.android.maps.OverlayItem {

	public OverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}
}

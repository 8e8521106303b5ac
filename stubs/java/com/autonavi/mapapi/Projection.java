// Stand-in for the AutoNavi (MapABC) map API's Projection: the Google stand-in's Web-Mercator maths, giving AutoNavi GeoPoints.
package com.autonavi.mapapi;

public class Projection extends com.google.android.maps.Projection {

	Projection(MapView mapView) {
		super(mapView);
	}

	@Override
	public GeoPoint fromPixels(int x, int y) {
		com.google.android.maps.GeoPoint p = super.fromPixels(x, y);
		return new GeoPoint(p.getLatitudeE6(), p.getLongitudeE6());
	}
}

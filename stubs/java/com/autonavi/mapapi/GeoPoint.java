// Stand-in for the AutoNavi (MapABC) map API's GeoPoint. The API mirrors the Google Maps add-on's, so this is the Google
// stand-in's GeoPoint (latitude/longitude in microdegrees) under AutoNavi's name.
package com.autonavi.mapapi;

public class GeoPoint extends com.google.android.maps.GeoPoint {

	public GeoPoint(int latitudeE6, int longitudeE6) {
		super(latitudeE6, longitudeE6);
	}
}

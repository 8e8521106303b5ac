// Stand-in for the Google Maps add-on's Projection: Web-Mercator pixel <-> GeoPoint maths (256-pixel tiles,
// world 256*2^zoom pixels) around the MapView's current centre, which sits at the middle of the view.
package com.google.android.maps;

import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * Unlike the add-on's Projection, which is an interface, this is a class that MapView builds for
 * itself, and it has no metersToEquatorPixels.
 */
public class Projection {

	private static final double MAX_LAT = 85.05112878;

	private final MapView mapView;

	protected Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public GeoPoint fromPixels(int x, int y) {
		double world = worldSize();
		GeoPoint c = mapView.getMapCenter();
		double wx = worldX(c.getLongitudeE6() / 1E6, world) + x - width() / 2.0;
		double wy = worldY(c.getLatitudeE6() / 1E6, world) + y - height() / 2.0;
		wx = ((wx % world) + world) % world;
		wy = Math.max(0, Math.min(world, wy));
		double lon = wx / world * 360.0 - 180.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / world))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		double world = worldSize();
		GeoPoint c = mapView.getMapCenter();
		double dx = worldX(in.getLongitudeE6() / 1E6, world) - worldX(c.getLongitudeE6() / 1E6, world);
		if (dx > world / 2)
			dx -= world;
		else if (dx < -world / 2)
			dx += world;
		double dy = worldY(in.getLatitudeE6() / 1E6, world) - worldY(c.getLatitudeE6() / 1E6, world);
		out.set((int) Math.round(width() / 2.0 + dx), (int) Math.round(height() / 2.0 + dy));
		return out;
	}

	private double worldSize() {
		return 256.0 * Math.pow(2, mapView.getZoomLevel());
	}

	private static double worldX(double lon, double world) {
		return (lon + 180.0) / 360.0 * world;
	}

	private static double worldY(double lat, double world) {
		double r = Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat)));
		return (0.5 - Math.log(Math.tan(Math.PI / 4 + r / 2)) / (2 * Math.PI)) * world;
	}

	/** The view's size, or the display's while the view has not been laid out. */
	private int width() {
		if (mapView.getWidth() > 0)
			return mapView.getWidth();
		DisplayMetrics dm = mapView.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	private int height() {
		if (mapView.getHeight() > 0)
			return mapView.getHeight();
		DisplayMetrics dm = mapView.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}
}

// Stand-in for the AutoNavi (MapABC) map API's MapView: the Google stand-in's MapView (no renderer) under AutoNavi's name,
// with AutoNavi's Projection and LayoutParams.
package com.autonavi.mapapi;

import android.content.Context;
import android.util.AttributeSet;

public class MapView extends com.google.android.maps.MapView {

	/** A child placed at a GeoPoint; alignment holds Gravity bits. */
	public static class LayoutParams extends com.google.android.maps.MapView.LayoutParams {

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height, point, alignment);
		}
	}

	private final Projection projection = new Projection(this);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public Projection getProjection() {
		return projection;
	}
}

// Stand-in for the AutoNavi (MapABC) map API's MapActivity: a plain Activity that hosts a MapView; no map service.
package com.autonavi.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}

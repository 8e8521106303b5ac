// Stand-in for the AutoNavi (MapABC) map API's MapActivity: the Google stand-in's MapActivity under AutoNavi's name.
package com.autonavi.mapapi;

public abstract class MapActivity extends com.google.android.maps.MapActivity {
}

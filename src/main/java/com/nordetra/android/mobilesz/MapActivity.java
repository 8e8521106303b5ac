/*
 * Shows hotspot sites as markers on a Google map, loading them for the visible area from an HTTP
 * service. On resume, after a location fix and after each drag of more than 30 pixels, a
 * HandleTask turns the screen corners into a bounding box and fetches a JSON array of sites in the
 * background. It then hands the list back on the UI thread, which adds only sites not seen before.
 * All markers share one SitesOverlay, with the user's own position, once known, kept at index 0
 * and marked by the snippet "null". Focusing a marker replaces the single popup view; tapping a
 * site popup opens AccessPointActivity.
 */
package com.nordetra.android.mobilesz;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetra.android.common.HttpUtil;
import com.nordetra.android.common.HttpUtil.HttpResponseData;
import com.nordetra.android.common.LocationUtil;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.ItemizedOverlay.OnFocusChangeListener;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MapActivity extends com.google.android.maps.MapActivity {

	private MapView mapView = null;
	private HttpUtil httpUtil = new HttpUtil(null, 6000, 6000);
	private static final String MAP_URL = "http://update.hotspots.example:8080/wlansipapi/map?";
	/**
	 * The one popup bubble currently attached to the map; it is removed before any new one is
	 * shown.
	 */
	private View popView;
	private SitesOverlay mOverlay;
	/**
	 * Ids of sites already added to the overlay, so repeated fetches of overlapping areas never
	 * add a marker twice.
	 */
	private List<String> sidList = new ArrayList<String>();
	private LocationUtil locUtil;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.map);
		locUtil = new LocationUtil(this);
		mapView = (MapView) findViewById(R.id.map);
		MapController mapController = mapView.getController();
		// Zoom 15 is also the lowest level at which getRefreshMapData fetches anything, so the
		// first load is not skipped.
		mapController.setZoom(15);
		mapView.setBuiltInZoomControls(true);
		Drawable defaultMarker = getResources().getDrawable(R.drawable.map_pin);
		defaultMarker.setBounds(0, 0, defaultMarker.getIntrinsicWidth(), defaultMarker.getIntrinsicHeight());
		mOverlay = new SitesOverlay(defaultMarker);
		mOverlay.setOnFocusChangeListener(onFocusChangeListener);
		mapView.getOverlays().add(mOverlay);
		// Asks for location updates on start; the listener drops them after the first fix, so this
		// acts as a one-shot position request.
		locUtil.requestLocationUpdates(null, 500, 0, locationListener);
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	protected void onResume() {
		super.onResume();
		// Waits 500 ms before fetching, which gives the map time to lay out so the projection
		// covers the real screen.
		new HandleTask().execute(500);
	}

	@Override
	protected void onDestroy() {
		locUtil.destory();
		super.onDestroy();
	}

	class HandleTask extends AsyncTask<Integer, Void, List<BriefInfo>> {
		protected void onPostExecute(List<BriefInfo> result) {
			if (result != null) {
				updateMapOverly(result);
			}
		}

		@Override
		protected List<BriefInfo> doInBackground(Integer... arg) {
			// When execute() is called with no arguments, arg is an empty array, so arg[0] throws
			// and the catch simply skips the delay.
			if (arg != null) {
				try {
					Thread.sleep(arg[0]);
				} catch (Exception ignoreEx) {
				}
			}
			return getRefreshMapData();
		}
	}

	public List<BriefInfo> getRefreshMapData() {
		// Below zoom 15 nothing is fetched and null is returned, which onPostExecute ignores, so a
		// wide view doesn't request a huge area.
		if (mapView.getZoomLevel() >= 15) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			Projection proj = mapView.getProjection();
			// Pixel (0,0) is the top-left corner, giving the north-west point; (width,height)
			// gives the south-east point of the box.
			GeoPoint ptop = proj.fromPixels(0, 0);
			GeoPoint pbottom = proj.fromPixels(dm.widthPixels, dm.heightPixels);
			// Coordinates are stored as micro-degrees, so dividing by 1E6 gives degrees, e.g.
			// 31234567 becomes 31.234567.
			return getMapData(ptop.getLongitudeE6() / 1E6, ptop.getLatitudeE6() / 1E6, pbottom.getLongitudeE6() / 1E6,
					pbottom.getLatitudeE6() / 1E6);
		} else
			return null;
	}

	public void updateMapOverly(List<BriefInfo> ret) {
		for (BriefInfo bInfo : ret) {

			if (!sidList.contains(bInfo.getSid())) {
				sidList.add(bInfo.getSid());
				GeoPoint gp = getPoint(bInfo.getLatitude(), bInfo.getLongitude());
				// title carries "name$sid", split again when the popup is shown
				mOverlay.addOverlay(new OverlayItem(gp, (new StringBuilder()).append(bInfo.getName()).append("$").append(bInfo.getSid())
						.toString(), bInfo.getAddress()));
			}
		}
		// Redraws the map after the overlay has been changed, including when no new site was
		// added.
		mapView.setSelected(true);
		mapView.invalidate();
	}

	private List<BriefInfo> getMapData(double nwlo, double nwla, double selo, double sela) {

		HttpResponseData ret = null;
		List<BriefInfo> list = null;
		try {
			// Sends the box as four query parameters appended to the base URL, which already ends
			// in "?".
			String upload = "nw_longitude=" + nwlo + "&nw_latitude=" + nwla + "&se_longitude=" + selo + "&se_latitude=" + sela;
			ret = httpUtil.doHttpGet(MAP_URL + upload, true);
			JSONArray jArray = new JSONArray(new JSONTokener(ret.getDataString()));
			list = new ArrayList<BriefInfo>();
			if (jArray.length() >= 1)
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jo = (JSONObject) jArray.get(i);
					// Each object needs sid, name, longitude and latitude or the whole fetch
					// fails; a missing or null address becomes an empty string.
					list.add(new BriefInfo(jo.getString("sid"), jo.getString("name"), jo.getDouble("longitude"), jo.getDouble("latitude"),
							jo.isNull("address") ? "" : jo.getString("address")));
				}

		} catch (Exception e) {
			// Any failure, whether network, parse or a missing field, discards partial results and
			// returns null, so the map keeps its current markers.
			if (list != null) {
				list.clear();
				list = null;
			}
		} finally {
			// Releases the response whether or not parsing succeeded.
			if (ret != null) {
				ret.close();
			}
		}

		return list;
	}

	private GeoPoint getPoint(double lat, double lon) {
		// Casting truncates toward zero, e.g. 31.2345678 degrees times 1E6 becomes 31234567.
		return (new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)));
	}

	private void findWhereYou(Location loc) {
		GeoPoint gp = getPoint(loc.getLatitude(), loc.getLongitude());
		// snippet "null" marks the user's own position item
		OverlayItem item = new OverlayItem(gp, "您的当前位置", "null");
		Drawable defaultMarker = getResources().getDrawable(R.drawable.map_pin_me);
		defaultMarker.setBounds(0, 0, defaultMarker.getIntrinsicWidth(), defaultMarker.getIntrinsicHeight());
		item.setMarker(defaultMarker);
		// Replaces an earlier position marker at index 0, so at most one position item is kept.
		if (mOverlay.size() > 0 && "null".equals(mOverlay.getItem(0).getSnippet())) {
			mOverlay.removeOverlay(0);
		}
		mOverlay.addOverlay(0, item);
		// Centers on the new position, then reloads sites for the area shown there once the
		// animation ends.
		mapView.getController().animateTo(gp, new Runnable() {
			public void run() {
				new HandleTask().execute();
			}
		});

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// S toggles satellite view and Z shows the zoom controls; any other key is passed to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_S) {
			mapView.setSatellite(!mapView.isSatellite());

		} else if (keyCode == KeyEvent.KEYCODE_Z) {
			mapView.displayZoomControls(true);
		} else
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0, "卫星模式");
		menu.add(0, 1, 1, "地图模式");
		menu.add(0, 2, 2, "我的位置");
		return result;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			mapView.setSatellite(true);
			break;
		case 1:
			mapView.setSatellite(false);
			break;
		case 2:
			// Asks for a fresh location; when the request is refused, a hint message is shown.
			if (!locUtil.requestLocationUpdates(null, 500, 0, locationListener)) {
				Toast.makeText(this, R.string.maptip, Toast.LENGTH_LONG).show();
			}
			break;

		}
		return (false);
	}

	private LocationListener locationListener = new LocationListener() {

		public void onProviderDisabled(String provider) {
			return;
		}

		public void onProviderEnabled(String provider) {
			return;
		}

		public void onLocationChanged(Location l) {
			if (l != null) {
				// Updates from the custom provider with this name are stopped through a separate
				// call; all others through removeUpdates.
				if ("NORDETRA_WIFI".equals(l.getProvider())) {
					locUtil.removeNordetraUpdate(this);
				} else {
					locUtil.removeUpdates(this);
				}
				findWhereYou(l);

			}

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			return;
		}

	};

	private final OnFocusChangeListener onFocusChangeListener = new OnFocusChangeListener() {
		public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {
			if (popView != null) {
				popView.setVisibility(View.GONE);
				mapView.removeView(popView);
			}
			if (newFocus == null)
				return;
			else {
				// Snippet "null" marks the position item, which gets a title-only bubble; every
				// other item gets the site bubble with name and address.
				if (newFocus.getSnippet().equals("null")) {
					popView = getLayoutInflater().inflate(R.layout.pme, null);
					mapView.addView(popView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
							null, MapView.LayoutParams.BOTTOM_CENTER));
					MapView.LayoutParams geoLP = (MapView.LayoutParams) popView.getLayoutParams();
					geoLP.point = newFocus.getPoint();
					TextView info = (TextView) popView.findViewById(R.id.map_bubble);
					info.setText(newFocus.getTitle());
					mapView.updateViewLayout(popView, geoLP);
				} else {
					popView = getLayoutInflater().inflate(R.layout.popup, null);
					mapView.addView(popView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
							null, MapView.LayoutParams.BOTTOM_CENTER));
					MapView.LayoutParams geoLP = (MapView.LayoutParams) popView.getLayoutParams();
					geoLP.point = newFocus.getPoint();
					TextView info = (TextView) popView.findViewById(R.id.map_bubble);
					String title = newFocus.getTitle();
					// Splits at the first "$", e.g. "Cafe$42" shows "Cafe" and keeps "42" as the
					// site id for the click.
					if (title.contains("$")) {
						int t = title.indexOf("$");
						info.setText(title.substring(0, t));
						final String sid = title.substring(t + 1);
						View linear = popView.findViewById(R.id.linear);
						linear.setOnClickListener(new View.OnClickListener() {
							public void onClick(View arg0) {
								Intent it = new Intent();
								if (!TextUtils.isEmpty(sid)) {
									// Passes the base URL plus "sid=" and the id, giving a query
									// such as "...map?sid=42".
									it.putExtra("ACCESSPOINT", MAP_URL + "sid=" + sid);
									it.setClass(MapActivity.this, AccessPointActivity.class);
									startActivity(it);
								}
							}
						});
					} else
						info.setText(title);
					TextView addInfo = (TextView) popView.findViewById(R.id.map_add);
					addInfo.setText(newFocus.getSnippet());
					mapView.updateViewLayout(popView, geoLP);
				}
				popView.setVisibility(View.VISIBLE);
			}
		}
	};

	class SitesOverlay extends ItemizedOverlay<OverlayItem> {

		/**
		 * Holds every marker in display order; index 0 is the position item once a fix has
		 * arrived.
		 */
		private List<OverlayItem> items = Collections.synchronizedList(new ArrayList<OverlayItem>());

		private float startX = 0;
		private float startY = 0;

		public SitesOverlay(Drawable marker) {
			super(marker);
			// Anchors the marker image by its bottom center, so the pin tip rests on the point.
			boundCenterBottom(marker);
			// Populates once with the empty list so the overlay is in a valid state before any
			// item is added.
			populate();
		}

		public boolean onTouchEvent(MotionEvent event, MapView mapView) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startX = event.getX();
				startY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				float endX = event.getX();
				float endY = event.getY();
				float dX = endX - startX;
				float dY = endY - startY;

				// Only a drag beyond 30 pixels on either axis reloads, e.g. down at (100,100) and
				// up at (100,140) gives dY=40; taps are ignored.
				if (Math.abs(dX) > 30 || Math.abs(dY) > 30) {
					new HandleTask().execute();
				}
				break;
			}
			// Returning false leaves the event to the map, so panning and marker taps still work.
			return false;
		}

		public void addOverlay(OverlayItem overlay) {
			items.add(overlay);
			// Resets the remembered focus index, since adding or removing shifts item positions,
			// then repopulate rebuilds the overlay from the list.
			setLastFocusedIndex(-1);
			populate();
		}

		public void addOverlay(int i, OverlayItem overlay) {
			items.add(i, overlay);
			setLastFocusedIndex(-1);
			populate();
		}

		public void removeOverlay(int i) {
			items.remove(i);
			setLastFocusedIndex(-1);
			populate();
		}

		protected OverlayItem createItem(int i) {
			return (items.get(i));
		}

		public int size() {
			return (items.size());
		}
	}

}

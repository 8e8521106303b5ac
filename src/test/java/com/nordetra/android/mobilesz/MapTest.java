/*
 * Robolectric tests for the two map activities and for LocationUtil, run against the local HTTP
 * server that TestSupport starts. Each test builds an activity and feeds it a location, either as
 * a GPS fix through the shadow LocationManager or as fake Wi-Fi scan results followed by the scan
 * broadcast. It then polls with waitFor until the first overlay's item titles match. Taps and
 * drags are sent as MotionEvents at projected pixel positions. The fields `told` and `before` are
 * shared by the helper methods: listeners record fixes in `told`, and `before` lets scanning()
 * recognise a newly started scan thread.
 */
package com.nordetra.android.mobilesz;

import static com.nordetra.android.mobilesz.TestSupport.app;
import static com.nordetra.android.mobilesz.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.nordetra.android.common.LocationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * The map centre is checked through at(), which truncates both coordinates to whole
	 * micro-degrees, so only that precision matters.
	 */
	static final double LAT = 31.3139, LON = 120.6285;
	/**
	 * Hotspot titles take the form name$sid. The popup and the detail screen show only the part
	 * before '$'.
	 */
	static final String ME = "您的当前位置", SZ4 = "南门商业广场$SZ0004";
	final LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	/**
	 * Every fix delivered to a listener made by listener() is appended here, in arrival order, so
	 * tests can count deliveries and read their coordinates.
	 */
	final List<Location> told = new ArrayList<>();
	/**
	 * The thread set is captured when the instance is built, before the test starts any work.
	 * scanning() then counts only NORDETRA_WIFI threads that did not already exist.
	 */
	final Set<Thread> before = Thread.getAllStackTraces().keySet();

	@Before
	public void setUp() {
		TestSupport.server();
		// Wi-Fi starts on, so the Wi-Fi position provider is available unless a test turns it off.
		// Tests that turn Wi-Fi off turn it back on before they finish.
		wifi(true);
	}

	@Test
	public void googleMapShowsHotspotsMyLocationAndDetail() {
		mapJob(MapActivity.class, R.id.map, true);
	}

	@Test
	public void autonaviMapShowsHotspotsMyLocationAndDetail() {
		mapJob(MapabcActivity.class, R.id.amapview, false);
	}

	/**
	 * The gps flag selects the location source. If it is false, every system provider is disabled
	 * so the position must come from the two scanned BSSIDs. The assertion on the centre then
	 * requires that Wi-Fi position to resolve to LAT/LON as well.
	 */
	private void mapJob(Class<? extends Activity> cls, int mapId, boolean gps) {
		if (!gps) {
			noSystemProvider();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls).setup();
		ViewGroup map = c.get().findViewById(mapId);
		// Before any location arrives, the first fetch yields only the SZ4 hotspot.
		awaitTitles(map, List.of(SZ4));
		if (gps) {
			shadowOf(lm).simulateLocation(location(LocationManager.GPS_PROVIDER, LAT, LON));
		} else {
			scanResults("00:1a:2b:3c:4d:02", "00:1a:2b:3c:4d:07");
			app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		}
		// Once a location is known, the my-location item comes first and is followed by the
		// hotspots near it, in this order. awaitTitles compares whole lists, so the order matters.
		List<String> all = List.of(ME, SZ4, "观前街玄妙观热点$SZ0001", "平江路历史街区$SZ0005");
		awaitTitles(map, all);
		assertEquals(at(LAT, LON), centre(map));

		tap(map, 0);
		assertEquals(ME, popupText(map, R.id.map_bubble));
		// The popup is always the map's last child. A reference to it is kept so that the check
		// after the second tap proves the old popup was removed rather than hidden behind a new
		// one.
		View mine = map.getChildAt(map.getChildCount() - 1);
		tap(map, 2);
		assertEquals("观前街玄妙观热点", popupText(map, R.id.map_bubble));
		assertEquals("观前街94号", popupText(map, R.id.map_add));
		assertEquals(-1, map.indexOfChild(mine));
		// Clicking the popup body starts AccessPointActivity. The ACCESSPOINT extra carries the
		// detail URL for the tapped sid.
		map.getChildAt(map.getChildCount() - 1).findViewById(R.id.linear).performClick();
		Intent detail = shadowOf(app()).getNextStartedActivity();
		assertEquals(AccessPointActivity.class.getName(), detail.getComponent().getClassName());
		assertTrue(detail.getStringExtra("ACCESSPOINT").endsWith("/wlansipapi/map?sid=SZ0001"));
		// The detail activity is built from the captured intent, so it fetches that same URL. Its
		// fields fill in asynchronously, hence the wait.
		ActivityController<AccessPointActivity> ap = Robolectric.buildActivity(AccessPointActivity.class, detail).setup();
		assertTrue(waitFor(() -> "观前街玄妙观热点".equals(text(ap.get(), R.id.name)), 10000));
		assertEquals("观前街94号", text(ap.get(), R.id.address));
		assertEquals("玄妙观", text(ap.get(), R.id.landmark));
		assertEquals("08:00-22:00", text(ap.get(), R.id.open_sun));
		ap.pause().stop().destroy();
		c.pause().stop().destroy();
	}

	@Test
	public void accessPointSaysFailedconnWhenFetchFails() {
		// The sid NONE is unknown to the server, so the fetch fails. The activity reports
		// failedconn as a toast and leaves the name field empty.
		Intent it = new Intent(app(), AccessPointActivity.class).putExtra("ACCESSPOINT", "http://update.hotspots.example:8080/wlansipapi/map?sid=NONE");
		ActivityController<AccessPointActivity> ap = Robolectric.buildActivity(AccessPointActivity.class, it).setup();
		assertTrue(waitFor(() -> app().getString(R.string.failedconn).equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals("", text(ap.get(), R.id.name));
		ap.pause().stop().destroy();
	}

	@Test
	public void dragMovesEachMapAndAsksForTheBoxNowInView() throws Exception {
		drag(MapActivity.class, R.id.map);
		drag(MapabcActivity.class, R.id.amapview);
	}

	private void drag(Class<? extends Activity> cls, int mapId) throws Exception {
		// The server handler appends from its own thread while the test thread reads, so a
		// copy-on-write list is used.
		List<Double> west = new CopyOnWriteArrayList<>();
		// For the duration of the runnable, every request is answered with an empty JSON array.
		// Only the nw_longitude value is recorded, one per box request.
		TestSupport.answeredBy(ex -> {
			Matcher m = Pattern.compile("nw_longitude=([-.\\d]+)").matcher(String.valueOf(ex.getRequestURI().getQuery()));
			if (m.find()) {
				west.add(Double.parseDouble(m.group(1)));
			}
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("[]".getBytes());
			ex.close();
		}, () -> {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls).setup();
			MapView map = c.get().findViewById(mapId);
			assertTrue(waitFor(() -> west.size() == 1, 10000));
			int x = map.getWidth() / 2, y = map.getHeight() / 2;
			long t = SystemClock.uptimeMillis();
			// Dragging 200 px to the left moves the view east, so the second request's west edge
			// must be larger than the first.
			map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x - 100, y, 0));
			map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 200, y, 0));
			assertTrue(waitFor(() -> west.size() == 2, 10000));
			// A press and release without movement must not trigger a fetch. The size is checked
			// again only after afterFetches, so a late request would still be counted.
			map.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_DOWN, x, y, 0));
			map.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x, y, 0));
			afterFetches();
			assertEquals(2, west.size());
			// At zoom z the world is 256<<z pixels wide for 360 degrees. At z=10 that is 262144
			// px, so 200 px equals 72000/262144 ≈ 0.2747 degrees of shift in the west edge.
			assertEquals(200 * 360.0 / (256 << map.getZoomLevel()), west.get(1) - west.get(0), 1e-5);
			c.pause().stop().destroy();
		});
	}

	@Test
	public void refetchAddsEachSidOnceAndFailedFetchLeavesMap() throws Exception {
		ActivityController<MapActivity> c = Robolectric.buildActivity(MapActivity.class).setup();
		ViewGroup map = c.get().findViewById(R.id.map);
		awaitTitles(map, List.of(SZ4));
		// Pausing and resuming refetches the same hotspots, and the title list must still hold SZ4
		// exactly once.
		c.pause().resume();
		afterFetches();
		assertEquals(List.of(SZ4), titles(map));
		// While the server cannot be reached, the GPS fix still adds the my-location item. The
		// failed hotspot fetch must leave the existing SZ4 item in place.
		TestSupport.unreachable(() -> {
			shadowOf(lm).simulateLocation(location(LocationManager.GPS_PROVIDER, LAT, LON));
			awaitTitles(map, List.of(ME, SZ4));
			afterFetches();
		});
		assertEquals(List.of(ME, SZ4), titles(map));
		c.pause().stop().destroy();
	}

	@Test
	public void googleMenuAndKeysSwitchSatelliteAndZoomControls() {
		ActivityController<MapActivity> c = Robolectric.buildActivity(MapActivity.class).setup();
		MapView map = c.get().findViewById(R.id.map);
		// Menu item 0 turns satellite view on and item 1 turns it off. After that, the S key turns
		// satellite view back on and the Z key shows the zoom controls.
		shadowOf(c.get()).clickMenuItem(0);
		assertTrue(map.isSatellite());
		shadowOf(c.get()).clickMenuItem(1);
		assertFalse(map.isSatellite());
		c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S));
		assertTrue(map.isSatellite());
		c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z));
		assertTrue(map.isZoomControlsShown());
		c.pause().stop().destroy();
	}

	@Test
	public void menusAskForMyLocationAgainOrSayMaptip() {
		askAgain(MapActivity.class, R.id.map, 2);
		askAgain(MapabcActivity.class, R.id.amapview, 1);
	}

	/**
	 * The item argument is the menu index of the my-location action, which differs between the two
	 * activities.
	 */
	private void askAgain(Class<? extends Activity> cls, int mapId, int item) {
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls).setup();
		ViewGroup map = c.get().findViewById(mapId);
		shadowOf(lm).simulateLocation(location(LocationManager.GPS_PROVIDER, LAT, LON));
		assertTrue(waitFor(() -> titles(map).contains(ME), 10000));
		// A second fix does not recentre the map; it stays on the first fix until the menu action
		// asks again.
		shadowOf(lm).simulateLocation(location(LocationManager.GPS_PROVIDER, 31.2930, 120.6180));
		TestSupport.run(200);
		assertEquals(at(LAT, LON), centre(map));
		shadowOf(c.get()).clickMenuItem(item);
		shadowOf(lm).simulateLocation(location(LocationManager.GPS_PROVIDER, 31.2930, 120.6180));
		// After the menu action, the next fix moves the centre, and the my-location item stays
		// first and appears only once.
		assertTrue(waitFor(() -> at(31.2930, 120.6180).equals(centre(map)), 10000));
		assertEquals(ME, titles(map).get(0));
		assertEquals(1, titles(map).stream().filter(ME::equals).count());
		// With no system provider and Wi-Fi off, there is nothing to locate with, so the same menu
		// action only shows the maptip toast.
		noSystemProvider();
		wifi(false);
		ShadowToast.reset();
		shadowOf(c.get()).clickMenuItem(item);
		assertEquals(app().getString(R.string.maptip), ShadowToast.getTextOfLatestToast());
		wifi(true);
		c.pause().stop().destroy();
	}

	@Test
	public void locationUtilPicksSystemProviderElseWifiWhenOnAndPermitted() {
		LocationUtil u = new LocationUtil(app());
		// With a null provider, LocationUtil registers a system provider, and the GPS fix reaches
		// the listener.
		assertTrue(u.requestLocationUpdates(null, 500, 0, listener(null)));
		shadowOf(lm).simulateLocation(location(LocationManager.GPS_PROVIDER, LAT, LON));
		assertTrue(waitFor(() -> told.size() == 1, 5000));
		assertEquals(LocationManager.GPS_PROVIDER, told.get(0).getProvider());
		u.destory();
		noSystemProvider();
		// With every system provider disabled and Wi-Fi on, PROVIDER_NORDETRA is chosen. Turning
		// Wi-Fi off leaves no provider, and requestLocationUpdates then returns false.
		assertEquals(LocationUtil.PROVIDER_NORDETRA, new LocationUtil(app()).getProvider(null));
		wifi(false);
		assertNull(new LocationUtil(app()).getProvider(null));
		assertFalse(new LocationUtil(app()).requestLocationUpdates(null, 500, 0, listener(null)));
		wifi(true);
		PackageInfo pi = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
		// Removing CHANGE_WIFI_STATE from the package's requested permissions also leaves no
		// provider, even with Wi-Fi on.
		pi.requestedPermissions = Arrays.stream(pi.requestedPermissions).filter(p -> !p.equals(Manifest.permission.CHANGE_WIFI_STATE)).toArray(String[]::new);
		assertNull(new LocationUtil(app()).getProvider(null));
	}

	@Test
	public void scanResultsLocateEveryListenerAndRemovalsStopScans() {
		noSystemProvider();
		// There is one BSSID, and its position is the 31.3135/120.5960 fix checked below. `first`
		// removes itself after its first fix; `second` is registered explicitly for
		// PROVIDER_NORDETRA.
		scanResults("00:1a:2b:3c:4d:03");
		LocationUtil u = new LocationUtil(app());
		LocationListener first = listener(u);
		LocationListener second = listener(null);
		u.requestLocationUpdates(null, 500, 0, first);
		u.requestLocationUpdates(LocationUtil.PROVIDER_NORDETRA, 500, 0, second);
		waitFor(() -> told.size() == 2, 10000);
		assertEquals(2, told.size());
		assertEquals(31.3135, told.get(1).getLatitude(), 1e-6);
		assertEquals(120.5960, told.get(1).getLongitude(), 1e-6);
		// No further fixes arrive within 1500 ms, yet scanning continues while `second` is still
		// registered. Removing that last Wi-Fi listener ends the scanning.
		TestSupport.run(1500);
		assertEquals(2, told.size());
		assertTrue(scanning());
		u.removeNordetraUpdate(second);
		assertTrue(waitFor(() -> !scanning(), 5000));

		// With GPS enabled, a null-provider request registers the listener with LocationManager
		// for GPS and also starts Wi-Fi scanning. Both removeUpdates and destory must clear both.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		u.requestLocationUpdates(null, 500, 0, second);
		assertTrue(scanning());
		assertEquals(List.of(second), shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER));
		u.removeUpdates(second);
		assertTrue(waitFor(() -> !scanning(), 5000));
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		u.requestLocationUpdates(null, 500, 0, second);
		u.getProvider(null);
		u.destory();
		assertTrue(waitFor(() -> !scanning(), 5000));
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	/**
	 * Scanning counts as active while a receiver for scan results is registered, or while a
	 * NORDETRA_WIFI thread started during this test is alive.
	 */
	private boolean scanning() {
		return shadowOf(app()).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
				|| Thread.getAllStackTraces().keySet().stream().anyMatch(t -> !before.contains(t) && t.getName().equals("NORDETRA_WIFI") && t.isAlive());
	}

	/**
	 * Each listener records every fix in `told`. If removeFrom is given, the listener unregisters
	 * itself from Wi-Fi updates on its first fix, so it receives at most one fix from that source.
	 */
	private LocationListener listener(LocationUtil removeFrom) {
		return new LocationListener() {
			public void onLocationChanged(Location l) {
				told.add(l);
				if (removeFrom != null) {
					removeFrom.removeNordetraUpdate(this);
				}
			}
		};
	}

	private static Location location(String provider, double lat, double lon) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		// The fix is stamped with the current wall time and elapsed realtime.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	private void noSystemProvider() {
		for (String p : lm.getAllProviders()) {
			shadowOf(lm).setProviderEnabled(p, false);
		}
	}

	private static void wifi(boolean on) {
		((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
	}

	private static void scanResults(String... bssids) {
		WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		// Every BSSID becomes a scan result with the same SSID, a -50 dBm level and the 2437 MHz
		// frequency.
		shadowOf(wm).setScanResults(Arrays.stream(bssids).map(b -> ShadowScanResult.newInstance("ChinaNet", b, "", -50, 2437)).toList());
	}

	/**
	 * execute() runs AsyncTasks one at a time in submission order. This empty task therefore
	 * finishes only after every task queued earlier through execute() has finished.
	 */
	private static void afterFetches() {
		AtomicBoolean done = new AtomicBoolean();
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... v) {
				return null;
			}

			protected void onPostExecute(Void v) {
				done.set(true);
			}
		}.execute();
		assertTrue(waitFor(done::get, 20000));
	}

	private static void awaitTitles(View map, List<String> expected) {
		// The wait result is ignored on purpose, so that a timeout surfaces as an assertEquals
		// failure showing the actual titles.
		waitFor(() -> titles(map).equals(expected), 10000);
		assertEquals(expected, titles(map));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String popupText(ViewGroup map, int id) {
		View popup = map.getChildAt(map.getChildCount() - 1);
		assertEquals(View.VISIBLE, popup.getVisibility());
		return ((TextView) popup.findViewById(id)).getText().toString();
	}

	private static List<String> titles(View map) {
		List<String> t = new ArrayList<>();
		// The first overlay must be the ItemizedOverlay that holds the hotspots; any other type
		// makes the cast throw.
		ItemizedOverlay<?> o = (ItemizedOverlay<?>) ((MapView) map).getOverlays().get(0);
		for (int i = 0; i < o.size(); i++)
			t.add(o.getItem(i).getTitle());
		return t;
	}

	private static String at(double lat, double lon) {
		// This builds the same "latE6,lonE6" string that the centre comparison expects from
		// getMapCenter().toString().
		return (int) (lat * 1E6) + "," + (int) (lon * 1E6);
	}

	private static String centre(View map) {
		return ((MapView) map).getMapCenter().toString();
	}

	private static void tap(View map, int item) {
		MapView m = (MapView) map;
		// The item's geo point is projected to screen pixels, and a press and release are sent
		// there 50 ms apart.
		Point p = m.getProjection().toPixels(((ItemizedOverlay<?>) m.getOverlays().get(0)).getItem(item).getPoint(), null);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
	}
}

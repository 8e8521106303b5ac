/*
 * Provides Wi-Fi based locations by triggering scans on a timer and posting each list of scan
 * results as JSON to a geolocation service. The first requestLocationUpdates registers a receiver
 * for scan results and starts a timer that calls startScan. The timer runs at the smallest
 * interval requested so far, never below 60 seconds. When a scan completes, WifiBroadcastReceiver
 * builds the request with getEntity, parses the reply and hands one Location tagged
 * PROVIDER_NORDETRA to every listener. When no listener remains, removeUpdates or destory cancels
 * the timer, resets the interval and unregisters the receiver.
 */
package com.nordetra.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * 封装WifiManger,实现定位服务提供商
 */
class NordetraLocationProvider {
	/**
	 * Lower bound for the scan interval, in milliseconds.
	 */
	private static final int MIN_TIME = 60000; // millisecond
	private static final String GEOSERVER = "http://api.geoservice.example:8080/wlanapi/geolocation?mix=true";

	/**
	 * Period of the running timer; Integer.MAX_VALUE means no timer, so the next request always
	 * wins the comparison below.
	 */
	private long minTime = Integer.MAX_VALUE; // time interval when reporting
	private WifiManager wifiMgr;
	private List<LocationListener> listenerList = new ArrayList<LocationListener>();
	/**
	 * Token taken from each reply and sent in the next request; null until the first reply
	 * arrives.
	 */
	private String accessToken;
	private Timer timer;
	private Context context;
	private BroadcastReceiver receiver;

	public NordetraLocationProvider(Context context) {
		this.context = context;
		wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	public boolean requestLocationUpdates(String provider, long minTime,
			float minDistance, LocationListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException(
					"argument LocationListener is null");
		}
		// A listener that is already registered is ignored, so its new minTime does not change the
		// period.
		if (!listenerList.contains(listener)) {
			listenerList.add(listener);
			if (receiver == null) {
				receiver = new WifiBroadcastReceiver();
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
				context.registerReceiver(receiver, intentFilter);
			}

			//Nordetra wifi定位，minTime不能小于60秒
			minTime = Math.max(minTime, MIN_TIME);
			
			// Example: a first request for 10000 ms is raised to 60000, which is below MAX_VALUE,
			// so a timer starts at 60000. A later request for 120000 is not smaller and keeps that
			// timer. A cancelled Timer cannot schedule again, so a new one is created.
			if (this.minTime > minTime) {
				this.minTime = minTime;
				if (timer != null) {
					timer.cancel();
				}
				timer = new Timer("NORDETRA_WIFI");
				// A delay of 0 scans at once; then a scan runs every this.minTime ms on the
				// timer's thread.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						wifiMgr.startScan();
					}
				}, 0, this.minTime);
			}
		}
		return true;
	}

	/**
	 * Wi-Fi counts as enabled only when ACCESS_WIFI_STATE is granted and the radio is on.
	 */
	public boolean isEnabled() {
		boolean ret = false;
		// check permission ACCESS_WIFI_STATE needed
		PackageManager packageMgr = context.getPackageManager();
		if (packageMgr.checkPermission("android.permission.ACCESS_WIFI_STATE",
				context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			ret = wifiMgr.isWifiEnabled();
		}
		return ret;
	}

	public void removeUpdates(LocationListener listener) {
		listenerList.remove(listener);
		// Teardown happens only after the last listener leaves. The receiver is set to null so
		// that the next request registers a fresh one.
		if (listenerList.isEmpty()) {
			if (timer != null) {
				timer.cancel();
			}
			// allow the scan timer to be restarted by a later request
			minTime = Integer.MAX_VALUE;
			if (receiver != null) {
				context.unregisterReceiver(receiver);
			}
			receiver = null;
		}
	}

	public void destory() {
		listenerList.clear();
		if (timer != null) {
			timer.cancel();
		}
		minTime = Integer.MAX_VALUE;
		if (receiver != null) {
			context.unregisterReceiver(receiver);
		}
		receiver = null;
	}

	class WifiBroadcastReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The filter registers only the scan-results action, so only that branch does any
			// work.
			if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

			} else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				if (!listenerList.isEmpty()) {
					// Posts synchronously with 5000 ms timeouts and sends the current scan list
					// with the stored token.
					HttpUtil.HttpResponseData rd = new HttpUtil(null, 5000, 5000).doHttpPost(GEOSERVER,
							getEntity(wifiMgr.getScanResults(), accessToken),
							false);
					String loc = rd.getDataString();
					rd.close();
					try{
						JSONObject jo = new JSONObject(loc);
						// The token is stored before "location" is read, so it is kept even if the
						// rest of the parse fails.
						accessToken = jo.optString("access_token");
						jo = jo.getJSONObject("location");
						Location location = new Location(LocationUtil.PROVIDER_NORDETRA);
						location.setLongitude(jo.getDouble("longitude"));
						location.setLatitude(jo.getDouble("latitude"));
						// optDouble gives NaN when "accuracy" is absent, and then no accuracy is
						// set on the Location.
						Double accuracy = jo.optDouble("accuracy");
						if (!accuracy.isNaN()) {
							location.setAccuracy(accuracy.floatValue());
						}						
						// Loops over a copy, so a listener that removes itself in the callback
						// does not alter the list being iterated.
						for (LocationListener listener : new ArrayList<LocationListener>(listenerList)) {
							listener.onLocationChanged(location);
						}
					}catch(Exception e){
						
					}
				}

			} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {

			} else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {

			} else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {

			} else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {

			} else if (action.equals(WifiManager.NETWORK_IDS_CHANGED_ACTION)) {

			}
		}

		/**
		 * Builds the JSON body by hand: fixed version and host fields, the access token when one
		 * is held, and one wifi_towers entry per scan result with its BSSID, signal level and age
		 * 0.
		 */
		private HttpEntity getEntity(List<ScanResult> scanResults,
				String accessToken) {
			StringBuilder sb = new StringBuilder(
					"{\"version\": \"1.1.0\",\"host\": \"maps.google.com\",");
			if (accessToken != null) {
				sb.append("\"access_token\": \"").append(accessToken)
						.append("\",");
			}
			sb.append("\"wifi_towers\": [");
			// Suppresses the comma before the first entry; an empty scan list gives "wifi_towers":
			// [].
			boolean start = true;
			for (ScanResult sr : scanResults) {
				if (!start) {
					sb.append(",");
				} else {
					start = false;
				}
				sb.append("{\"mac_address\": \"").append(sr.BSSID)
						.append("\",\"signal_strength\": ").append(sr.level)
						.append(",\"age\": 0}");
			}
			sb.append("]}");
			HttpEntity entity = null;
			// If the entity cannot be built, null is returned.
			try {
				entity = new StringEntity(sb.toString());
			} catch (Exception e) {
			}
			return entity;
		}
	}
}

/*
 * Drives Wi-Fi toward an open network whose SSID ChinaNetWifi.isTheWifi accepts and reports
 * progress through IWifiListener. OnCreate must run first to obtain the WifiManager; onResume
 * registers a receiver for Wi-Fi state, network state, scan result and signal broadcasts, switches
 * Wi-Fi on, and either reports an existing connection or starts a scan. A matching scan result
 * leads to connect, and later network broadcasts move the connecting and connected flags, each
 * change sending a code to OnMsgRet and, except for a scan miss, a state to onStateChange. onPause
 * unregisters the receiver.
 */
package com.nordetra.android.mobilesz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.List;

/**
 * 搜索并连接ChinaNet热点，把WiFi状态通知给界面。
 * OnMsgRet的代码：11 搜索中，12 连接中，13 已连接，22 连接失败，23 信号丢失，31 没有找到热点
 */
public class WifiUtil {
	public static final int MSG_SCANNING = 11;
	public static final int MSG_CONNECTING = 12;
	public static final int MSG_CONNECTED = 13;
	public static final int MSG_CONNECT_FAILED = 22;
	public static final int MSG_LOST = 23;
	public static final int MSG_NOT_FOUND = 31;

	/**
	 * Three-digit number prefixes checked by isSZTelePhone.
	 */
	private static final String[] SZ_TELECOM_PREFIX = { "133", "149", "153", "173", "177", "180", "181", "189", "199" };

	public interface IWifiListener {
		public void onStateChange(boolean ready);

		public void OnLinkSpeed(int speed);

		public void OnSetRSSI(int level);

		public void OnMsgRet(int code);
	}

	private Context mContext;
	private IWifiListener mListener;
	private WifiManager mWifiManager;
	/**
	 * Scans still allowed; at 0, onScanResults ignores scan broadcasts that wifiStartFirstScan did
	 * not start.
	 */
	private int scansLeft = 0;
	/**
	 * Set by connect so that a following DISCONNECTED is reported as a failed connection rather
	 * than a loss.
	 */
	private boolean connecting = false;
	private boolean connected = false;
	/**
	 * Checked under this object's lock so repeated onResume or onPause calls register or
	 * unregister the receiver only once.
	 */
	private boolean registered = false;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
				onScanResults();
			} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (info != null) {
					onNetworkState(info);
				}
			} else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
				if (connected) {
					// The raw RSSI is scaled into four levels, 0 to 3; a missing extra counts as
					// -100.
					mListener.OnSetRSSI(WifiManager.calculateSignalLevel(
							intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -100), 4));
				}
			} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
				// Turning Wi-Fi off while connected reports a loss; while only connecting it sends
				// nothing here.
				if (state == WifiManager.WIFI_STATE_DISABLED && connected) {
					connected = false;
					mListener.OnMsgRet(MSG_LOST);
					mListener.onStateChange(false);
				}
			}
		}
	};

	public WifiUtil(Context context, IWifiListener listener) {
		mContext = context;
		mListener = listener;
	}

	public void OnCreate() {
		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
	}

	public void onResume() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		synchronized (this) {
			if (!registered) {
				mContext.registerReceiver(receiver, filter);
				registered = true;
			}
		}
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
		if (isWiFiConnected()) {
			reportConnected();
		} else {
			// A single scan; its results arrive through the receiver.
			wifiStartFirstScan(1);
		}
	}

	public void onPause() {
		synchronized (this) {
			if (registered) {
				mContext.unregisterReceiver(receiver);
				registered = false;
			}
		}
	}

	/**
	 * 开始搜索ChinaNet热点，最多搜索count次
	 */
	public void wifiStartFirstScan(int count) {
		// Example: count 3 allows the first scan plus two rescans before MSG_NOT_FOUND is sent.
		scansLeft = count;
		mListener.OnMsgRet(MSG_SCANNING);
		mWifiManager.startScan();
	}

	private void onScanResults() {
		// A match also sets scansLeft to 0, so later scan broadcasts are ignored.
		if (scansLeft <= 0) {
			return;
		}
		List<ScanResult> results = mWifiManager.getScanResults();
		if (results != null) {
			for (ScanResult sr : results) {
				if (ChinaNetWifi.isTheWifi(sr.SSID)) {
					// Zeroed before connect so scan broadcasts arriving during the connection do
					// not start a second one.
					scansLeft = 0;
					connect(sr.SSID);
					return;
				}
			}
		}
		// Decrement first: with scansLeft 1, one scan without a match reaches 0 and reports not
		// found.
		if (--scansLeft > 0) {
			mWifiManager.startScan();
		} else {
			mListener.OnMsgRet(MSG_NOT_FOUND);
		}
	}

	/** 连接开放的热点，配置中没有时先添加 */
	private void connect(String ssid) {
		// WifiConfiguration keeps SSIDs wrapped in double quotes, so both the lookup and the new
		// config use that form.
		String quoted = "\"" + ssid + "\"";
		int netId = -1;
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration c : configs) {
				if (quoted.equals(c.SSID)) {
					// No break, so if several configurations match, the last one's id is used.
					netId = c.networkId;
				}
			}
		}
		if (netId == -1) {
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = quoted;
			// Key management NONE makes the new configuration an open network.
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			netId = mWifiManager.addNetwork(config);
		}
		connecting = true;
		mListener.OnMsgRet(MSG_CONNECTING);
		// Passing true disables the other configured networks so the device attaches to this one.
		mWifiManager.enableNetwork(netId, true);
	}

	private void onNetworkState(NetworkInfo info) {
		if (info.isConnected()) {
			// Reports only once, and only when the connected SSID matches; other networks
			// connecting are ignored.
			if (isWiFiConnected() && !connected) {
				reportConnected();
			}
		} else if (info.getState() == NetworkInfo.State.DISCONNECTED) {
			// A drop while connecting reports failure, a drop after connecting reports loss, and a
			// drop in neither state sends nothing.
			if (connecting) {
				connecting = false;
				mListener.OnMsgRet(MSG_CONNECT_FAILED);
				mListener.onStateChange(false);
			} else if (connected) {
				connected = false;
				mListener.OnMsgRet(MSG_LOST);
				mListener.onStateChange(false);
			}
		}
	}

	private void reportConnected() {
		connecting = false;
		connected = true;
		// Callbacks go in this order: connected code, ready state, signal level 0 to 3, then link
		// speed.
		WifiInfo wi = mWifiManager.getConnectionInfo();
		mListener.OnMsgRet(MSG_CONNECTED);
		mListener.onStateChange(true);
		mListener.OnSetRSSI(WifiManager.calculateSignalLevel(wi.getRssi(), 4));
		mListener.OnLinkSpeed(wi.getLinkSpeed());
	}

	public boolean isWifiEnabled() {
		return mWifiManager.isWifiEnabled();
	}

	public void enableWifi(boolean enable) {
		mWifiManager.setWifiEnabled(enable);
	}

	/**
	 * 当前连接的SSID（去掉引号），没有连接时为null
	 */
	public String getConnectedSSid() {
		WifiInfo wi = mWifiManager.getConnectionInfo();
		// An empty SSID and the "<unknown ssid>" placeholder both count as not connected.
		if (wi == null || TextUtils.isEmpty(wi.getSSID()) || "<unknown ssid>".equals(wi.getSSID())) {
			return null;
		}
		return wi.getSSID().replace("\"", "");
	}

	/** 是否已连接到ChinaNet热点 */
	public boolean isWiFiConnected() {
		return mWifiManager.isWifiEnabled() && ChinaNetWifi.isTheWifi(getConnectedSSid());
	}

	/**
	 * 是否苏州电信手机号码：11位且号段属于电信
	 */
	public boolean isSZTelePhone(String number) {
		// Example: "13312345678" has 11 digits and starts with "133", so true; "1331234567" fails
		// on length.
		if (TextUtils.isEmpty(number) || number.length() != 11) {
			return false;
		}
		for (String prefix : SZ_TELECOM_PREFIX) {
			if (number.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}

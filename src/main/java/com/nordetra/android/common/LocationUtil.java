/*
 * Chooses a location provider and registers listeners with both the system LocationManager and a
 * Wi-Fi scan provider. getProvider creates the Wi-Fi provider lazily, and only when it is enabled
 * and the app holds CHANGE_WIFI_STATE, ACCESS_WIFI_STATE and INTERNET. requestLocationUpdates
 * fills in a missing provider through getProvider and passes the listener to the Wi-Fi provider
 * whenever that exists. It also passes the listener to the system manager unless PROVIDER_NORDETRA
 * was chosen. destory nulls the system manager, which the request and remove methods dereference,
 * so it ends use of the object.
 */
package com.nordetra.android.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 定位工具类，目前支持GPS和Akazam Wifi定位，默认开启Akazam Wifi定位
 */
public class LocationUtil {
	/**
	 * Nordetra Wifi定位的提供商名称
	 */
	public static final String PROVIDER_NORDETRA = "NORDETRA_WIFI";

	/**
	 * Every listener accepted by requestLocationUpdates is appended here, so destory can remove it
	 * from the system manager.
	 */
	private List<LocationListener> listenerList = new ArrayList<LocationListener>();
	private LocationManager locationManager = null;
	/**
	 * Stays null until getProvider runs with a null criteria, the flag on and all three
	 * permissions granted; once created it is reused.
	 */
	private NordetraLocationProvider nordetraProvider;
	/**
	 * Only getProvider reads this flag, so turning it off does not discard a Wi-Fi provider that
	 * already exists.
	 */
	private boolean nordetraProviderEnabled = true;
	private Context context;

	public LocationUtil(Context context) {
		this.context = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * 同{@link LocationManager#requestLocationUpdates(String, long, float, LocationListener)}
	 */
	public boolean requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
		// A null provider is resolved by getProvider(null), which may also create the Wi-Fi
		// provider as a side effect.
		if (provider == null) {
			provider = getProvider(null);
		}
		if (provider == null) {
			return false;
		}
		// The Wi-Fi provider gets the listener even when a system provider such as "gps" was
		// chosen, so the listener can receive fixes from both sources.
		if (nordetraProvider != null) {
			nordetraProvider.requestLocationUpdates(provider, minTime, minDistance, listener);
		}
		// The system manager does not know the PROVIDER_NORDETRA name, so that name goes only to
		// the Wi-Fi provider.
		if (!PROVIDER_NORDETRA.equals(provider)) {
			locationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
		}
		listenerList.add(listener);
		return true;
	}

	/**
	 * 获取当前系统的定位服务提供者,系统没有可用的定位服务时采用Akazam Wifi
	 * 
	 * @param criteria Criteria
	 * @return provider name
	 */
	public String getProvider(Criteria criteria) {
		// Only a null criteria builds these defaults and may create the Wi-Fi provider; a
		// caller-supplied criteria skips both.
		if (criteria == null) {
			criteria = new Criteria();
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			if (nordetraProviderEnabled) {
				// check permission CHANGE_WIFI_STATE &
				// ACCESS_WIFI_STATE&INTERNET needed
				PackageManager packageMgr = context.getPackageManager();
				if (packageMgr.checkPermission("android.permission.CHANGE_WIFI_STATE", context.getPackageName()) == PackageManager.PERMISSION_GRANTED
						&& packageMgr.checkPermission("android.permission.ACCESS_WIFI_STATE", context.getPackageName()) == PackageManager.PERMISSION_GRANTED
						&& packageMgr.checkPermission("android.permission.INTERNET", context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
					if (nordetraProvider == null) {
						nordetraProvider = new NordetraLocationProvider(context);
					}
				} else {
					Log.w("NORDETRA", "Permission android.permission.CHANGE_WIFI_STATE & android.permission.ACCESS_WIFI_STATE needed to activate nordetra wifi LocatingService.");
				}
			}
		}
		// With enabledOnly set to true, only system providers that are currently enabled are
		// considered; null means none matched.
		String ret = locationManager.getBestProvider(criteria, true);
		if (ret == null) {
			// Falls back to PROVIDER_NORDETRA only when the Wi-Fi provider exists and reports
			// Wi-Fi on; otherwise null is returned, and requestLocationUpdates then returns false.
			if (nordetraProvider != null && nordetraProvider.isEnabled()) {
				ret = PROVIDER_NORDETRA;
			}
		}
		return ret;
	}

	/**
	 * 将注册的Akazam Wifi定位服务删除,因为Akazam Wifi一直会定时启动
	 * 
	 * @param listener
	 */
	public void removeNordetraUpdate(LocationListener listener) {
		// Stops only the Wi-Fi provider's updates for this listener; any system registration stays
		// active.
		if (nordetraProvider != null) {
			nordetraProvider.removeUpdates(listener);
		}
	}

	/**
	 * 将注册的定位服务删除
	 * 
	 * @param listener
	 */
	public void removeUpdates(LocationListener listener) {
		if (nordetraProvider != null) {
			nordetraProvider.removeUpdates(listener);
		}
		// The listener is removed from both sources, since requestLocationUpdates may have
		// registered it with both.
		locationManager.removeUpdates(listener);
	}

	/**
	 * 设置是否启用Akazam Wifi定位功能，禁用后只采用系统的定位服务
	 * 
	 * @param enabled
	 */
	public void setNordetraWifiProviderEnabled(boolean enabled) {
		nordetraProviderEnabled = enabled;
	}

	/**
	 * 未移除的LocationListener在onDestory()中将注册的接口移除,该方法的调用表示彻底回收资源
	 */
	public void destory() {
		if (nordetraProvider != null) {
			nordetraProvider.destory();
		}
		// Unregisters every listener ever recorded, including ones already removed, from the
		// system manager.
		for (LocationListener listener : listenerList) {
			locationManager.removeUpdates(listener);
		}
		locationManager = null;
	}
}

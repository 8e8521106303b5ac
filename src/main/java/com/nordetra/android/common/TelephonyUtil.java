/*
 * Reports whether mobile data is connected and switches it by reflection. setApnEnabled calls the
 * private getITelephony method on the TelephonyManager to get the ITelephony object. It then
 * invokes that object's enable or disable data method. Reflection failures are logged and not
 * thrown.
 */
package com.nordetra.android.common;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * {@link TelephonyManager} API不足
 */
public class TelephonyUtil {
	private TelephonyManager telephonyManager;

	public TelephonyUtil(Context context) {
		telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * 判断APN是否打开
	 * 
	 * @return 是否打开APN
	 */
	public boolean isApnEnabled() {
		// Any state other than DATA_DISCONNECTED, such as connecting or suspended, counts as
		// enabled.
		return telephonyManager.getDataState() != TelephonyManager.DATA_DISCONNECTED;
	}

	/**
	 * 打开或关闭APN功能
	 * 
	 * @param enable
	 */
	public void setApnEnabled(boolean enable) {
		boolean isApnEnabled = isApnEnabled();
		Object iTelephony;
		try {
			// Nothing is called when the current state already matches the request.
			if (enable != isApnEnabled) {
				String telMgrCls = telephonyManager.getClass().getName();
				iTelephony = call(telMgrCls, true, telephonyManager,
						"getITelephony", null, null);
				String iTelCls = "com.android.internal.telephony.ITelephony";
				call(iTelCls, false, iTelephony,
						enable ? "enableDataConnectivity"
								: "disableDataConnectivity", null, null);
			}
		} catch (Exception ex) {
			Log.w("NORDETRA", "Failed reflecting TelephonyManager:", ex);
		}
	}

	@SuppressWarnings("rawtypes")
	private static Object call(String className, boolean accessFlag,
			Object target, String methodName, Class[] paramTypes,
			Object[] paramValues) throws ClassNotFoundException,
			SecurityException, NoSuchMethodException, IllegalArgumentException,
			IllegalAccessException, InvocationTargetException {
		Class<?> clazz = Class.forName(className);
		// getDeclaredMethod finds only methods declared on that exact class; setAccessible lets
		// the private getITelephony be invoked.
		Method method = clazz.getDeclaredMethod(methodName,
				paramTypes);
		if (accessFlag) {
			method.setAccessible(true);
		}
		return method.invoke(target, paramValues);
	}
}

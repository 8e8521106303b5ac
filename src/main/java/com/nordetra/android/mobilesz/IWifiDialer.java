/*
 * Hotspot authentication calls: login returning an int result, logout, and login state and time
 * queries.
 */
package com.nordetra.android.mobilesz;

/**
 * 热点认证拨号接口
 */
public interface IWifiDialer {
	public int login(String ssid, String username, String password);

	public void logout();

	public boolean isLogin();

	public int getLoginTime();

	public Integer getTimeLeft();
}

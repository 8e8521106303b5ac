/*
 * Operations a bound service offers to screens: login and logout, login state and timing queries,
 * the getMaxTs/setMaxTs pair, a broadcast request and clearing a notification.
 */
package com.nordetra.android.mobilesz;

/**
 * WisprService绑定后提供给界面的接口
 */
public interface IService {
	public int login(String ssid, String name, String password);

	public void logout();

	public int getLoginTime();

	public Integer getTimeLeft();

	public boolean isLogin();

	public int getMaxTs();

	public void setMaxTs(int ts);

	public void requestSendBrocast(boolean clear);

	public void clearNofication();
}

// Stand-in for the Baidu push SDK's PushConstants: the login types PushManager.startWork takes.
package com.baidu.android.pushservice;

public class PushConstants {

	public static final int LOGIN_TYPE_API_KEY = 0;
	public static final int LOGIN_TYPE_ACCESS_TOKEN = 1;

	private PushConstants() {
	}
}

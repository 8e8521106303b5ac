// Stand-in for the Baidu push SDK's PushManager: startWork only records each call (no service, no network);
// tests read and clear PushManager.STARTS.
package com.baidu.android.pushservice;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PushManager {

	/** One startWork call. */
	public static final class Start {
		public final int loginType;
		public final String key;

		public Start(int loginType, String key) {
			this.loginType = loginType;
			this.key = key;
		}

		@Override
		public String toString() {
			return "startWork(" + loginType + ", " + key + ")";
		}
	}

	/** Every startWork call, oldest first. */
	public static final List<Start> STARTS = Collections.synchronizedList(new ArrayList<Start>());

	private PushManager() {
	}

	/** Records the start; loginType is a PushConstants.LOGIN_TYPE_* value, key the api key or access token. */
	public static void startWork(Context context, int loginType, String key) {
		STARTS.add(new Start(loginType, key));
	}
}

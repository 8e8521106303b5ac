/*
 * Exercises WisprService through the IService binder it hands out, with the phone on the hotspot
 * and the HotspotServer answering the portal. It covers login and logout, failure codes, the
 * keep-alive task that fetches messages, the delayed logout after WiFi loss, and the time-left
 * countdown. setUp registers a receiver that counts LOSE_SIGNAL broadcasts in lost and records
 * every wlanstatus STATE extra in states, then binds. tearDown logs out and destroys the service.
 * Accounts come from the registration endpoint and are parsed out of the SMS the server sends.
 */
package com.nordetra.android.mobilesz;

import static com.nordetra.android.mobilesz.TestSupport.HOTSPOT;
import static com.nordetra.android.mobilesz.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;

import com.nordetra.android.common.HttpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WisprServiceTest {
	/**
	 * Id of the service's status notification; the new-message notice is read at the next id.
	 */
	private static final int NOTIFY_ID = 315435;
	/**
	 * STATE extra of each wlanstatus broadcast, in arrival order.
	 */
	private final List<Integer> states = new ArrayList<>();
	private int lost;
	private WisprService service;
	private IService s;

	/** An account for phone from the self-registration page, read from the SMS it sends. */
	static String[] account(String phone) throws Exception {
		TestSupport.server();
		// Posts the phone to FETCH_ACCOUNT_URL and reads the first SMS the server sent to it. The
		// pattern captures the account and the password digits, up to the full-width comma. Each
		// test passes a different phone.
		ChinaNetWifi.doHttpRequest("POST", ChinaNetWifi.FETCH_ACCOUNT_URL, null,
				new UrlEncodedFormEntity(List.of(new BasicNameValuePair("username", phone)), "UTF-8"));
		Matcher m = Pattern.compile("账号为(.+?)，密码为:(\\d+)").matcher(TestSupport.server().smsTo(phone).get(0));
		assertTrue(m.find());
		return new String[] { m.group(1), m.group(2) };
	}

	@Before
	public void setUp() {
		TestSupport.server();
		TestSupport.connectWifi(HOTSPOT);
		// Set before binding, since messages() reads the message table through this static helper.
		MyMainActivity.dbHelper = new DbHelper(app());
		IntentFilter f = new IntentFilter("com.nordetra.android.intent.wlanstatus");
		f.addAction(WisprService.LOSE_SIGNAL);
		app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				if (WisprService.LOSE_SIGNAL.equals(i.getAction())) {
					lost++;
				} else {
					states.add(i.getIntExtra("STATE", 0));
				}
			}
		}, f);
		bind();
	}

	@After
	public void tearDown() {
		s.logout();
		service.onDestroy();
	}

	private void bind() {
		// Makes bindService hand back a real service's binder. Idling then runs
		// onServiceConnected, so s is set when bind returns.
		service = TestSupport.bindRealService();
		app().bindService(new Intent(app(), WisprService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				s = (IService) binder;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String str(int id) {
		return app().getString(id);
	}

	private static int portal() {
		// Fetches a fixed URL through the proxy. The tests expect 404 while logged in and 302
		// after logout.
		return HttpUtil.DoHttpGet("http://www.google.cn/ppp.png", false).getCode();
	}

	private static void assertNotice(int id, String ticker, String text) {
		Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		assertEquals(ticker, n.tickerText.toString());
		assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	private static List<String> messages() {
		List<String> rows = new ArrayList<>();
		try (Cursor c = MyMainActivity.dbHelper.getReadableDatabase().rawQuery("SELECT time, title FROM message", null)) {
			while (c.moveToNext()) {
				// Each row is time and title joined by a space.
				rows.add(c.getString(0) + " " + c.getString(1));
			}
		}
		return rows;
	}

	private static void wifi(String ssid, DetailedState state) {
		// Sets the connection info before broadcasting, so the service reads the new SSID together
		// with the state.
		TestSupport.connectWifi(ssid);
		TestSupport.sendNetworkState(state);
		idle();
	}

	@Test
	public void loginShowsConnectedAndLogoutEndsPortalSession() throws Exception {
		String[] a = account("13300000301");
		assertEquals(0, s.login(HOTSPOT, a[0], a[1]));
		idle();
		// A successful login broadcasts state 102 and then 103.
		assertEquals(List.of(102, 103), states);
		assertTrue(s.isLogin());
		assertNotice(NOTIFY_ID, str(R.string.connOk), str(R.string.contrue));
		assertEquals(404, portal());
		// Before setMaxTs is called, it reads -1.
		assertEquals(-1, s.getMaxTs());
		s.setMaxTs(10800);
		assertEquals(10800, s.getMaxTs());

		s.logout();
		assertFalse(s.isLogin());
		assertEquals(302, portal());
		assertNotice(NOTIFY_ID, str(R.string.welcome), str(R.string.confalse));
		s.clearNofication();
		assertNull(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NOTIFY_ID));
	}

	@Test
	public void loginFailureCodes() throws Exception {
		String[] a = account("13300000302");
		// A password prefixed with x returns 30100 and an unreachable portal returns 21000. Each
		// attempt still broadcasts 102 then 103, and neither leaves a keep-alive task.
		assertEquals(30100, s.login(HOTSPOT, a[0], "x" + a[1]));
		TestSupport.unreachable(() -> assertEquals(21000, s.login(HOTSPOT, a[0], a[1])));
		idle();
		assertEquals(List.of(102, 103, 102, 103), states);
		assertFalse(s.isLogin());
		assertNull(service.logintask);
		assertNotice(NOTIFY_ID, str(R.string.welcome), str(R.string.confalse));
	}

	@Test
	public void keepAliveFetchesMessagesOrLogsOut() throws Exception {
		String[] a = account("13300000303");
		assertEquals(0, s.login(HOTSPOT, a[0], a[1]));
		// The keep-alive task is run directly rather than on its schedule. The first run stores
		// two messages and posts a notice at NOTIFY_ID + 1.
		service.logintask.run();
		assertTrue(s.isLogin());
		assertEquals(List.of("有效期至2030-12-31 观前街热点上线", "有效期至2030-06-30 暑期免费上网"), messages());
		assertNotice(NOTIFY_ID + 1, "您有2条新消息", "您有新的消息，请查看！");
		// A second run adds no duplicate rows.
		service.logintask.run();
		assertEquals(2, messages().size());

		// Ending the session on the server makes the next run find it gone, log out, drop the task
		// and show failedconn.
		HttpUtil.DoHttpGet(ChinaNetWifi.LOGOUT_URL, false);
		service.logintask.run();
		assertFalse(s.isLogin());
		assertNull(service.logintask);
		assertNotice(NOTIFY_ID, str(R.string.failedconn), str(R.string.confalse));

		// After destroying the service and binding a new one, its first keep-alive run still
		// stores no duplicate messages.
		WisprService old = service;
		old.onDestroy();
		bind();
		assertTrue(shadowOf(old).isForegroundStopped());
		assertEquals(0, s.login(HOTSPOT, a[0], a[1]));
		service.logintask.run();
		assertEquals(2, messages().size());
	}

	@Test
	public void wifiLossLogsOutAfterDelay() throws Exception {
		String[] a = account("13300000304");
		// Three ways of losing the hotspot: WiFi disabled, hotspot disconnected, and another SSID
		// obtaining an address.
		Runnable[] losses = { () -> app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED)),
				() -> wifi(HOTSPOT, DetailedState.DISCONNECTED), () -> wifi("CMCC", DetailedState.OBTAINING_IPADDR) };
		for (int i = 0; i < losses.length; i++) {
			final int n = i + 1;
			wifi(HOTSPOT, DetailedState.CONNECTED);
			assertEquals(0, s.login(HOTSPOT, a[0], a[1]));
			losses[i].run();
			idle();
			long start = System.currentTimeMillis();
			assertTrue(s.isLogin());
			// The service is still logged in right after the loss. LOSE_SIGNAL arrives at least 4
			// seconds later, with 20 seconds of real time allowed.
			assertTrue(TestSupport.waitFor(() -> lost == n, 20000));
			assertTrue(System.currentTimeMillis() - start >= 4000);
			assertFalse(s.isLogin());
			assertEquals(302, portal());
			assertNotice(NOTIFY_ID, str(R.string.failedconn), str(R.string.confalse));
		}
		// After the loop lost is 3, and requestSendBrocast(false) raises it to 4. After
		// requestSendBrocast(true), another false call leaves it at 4.
		s.requestSendBrocast(false);
		idle();
		assertEquals(4, lost);
		s.requestSendBrocast(true);
		s.requestSendBrocast(false);
		idle();
		assertEquals(4, lost);
	}

	@Test
	public void lossTimerStartsOnLossAndStopsBackOnHotspot() throws Exception {
		String[] a = account("13300000305");
		assertEquals(0, s.login(HOTSPOT, a[0], a[1]));
		wifi(HOTSPOT, DetailedState.OBTAINING_IPADDR);
		// Obtaining an address on the hotspot starts no loss task; on another SSID it does. Each
		// reconnect to the hotspot clears the task, including one started by a disconnect.
		assertNull(service.task);
		wifi("CMCC", DetailedState.OBTAINING_IPADDR);
		assertNotNull(service.task);
		wifi(HOTSPOT, DetailedState.CONNECTED);
		assertNull(service.task);
		wifi(HOTSPOT, DetailedState.DISCONNECTED);
		assertNotNull(service.task);
		wifi(HOTSPOT, DetailedState.CONNECTED);
		assertNull(service.task);
		// With the task cleared, 5 seconds of real time pass without a logout or a LOSE_SIGNAL.
		TestSupport.run(5000);
		assertTrue(s.isLogin());
		assertEquals(0, lost);
	}

	@Test
	public void timeLeftCountsDownFromTimeCard() throws Exception {
		String[] a = account("13300000306");
		assertEquals(0, s.login(HOTSPOT, a[0], a[1]));
		int first = s.getTimeLeft();
		// The time card allows 3 hours, so the first reading is at most 3 * 3600 * 1000 = 10800000
		// ms and less than 10 seconds below it.
		assertTrue(first > 3 * 3600 * 1000 - 10000 && first <= 3 * 3600 * 1000);
		TestSupport.run(1500);
		int gone = first - s.getTimeLeft();
		// After 1500 ms of real time, at least 1500 ms and under 10 seconds have been counted off.
		assertTrue(gone >= 1500 && gone < 10000);

		assertEquals(0, s.login(HOTSPOT, a[0], a[1]));
		// With the server unreachable, getTimeLeft returns null, and it is still null after the
		// proxy port is restored.
		TestSupport.unreachable(() -> assertNull(s.getTimeLeft()));
		assertNull(s.getTimeLeft());
	}
}

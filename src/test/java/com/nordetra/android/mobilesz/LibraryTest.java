/*
 * Robolectric tests for the library classes. WisprReply is parsed from gateway XML, TelephonyUtil
 * reads and toggles the data connection, and ChinaNetWifi is checked for SSID matching, IP
 * formatting, HTTP fetching with meta refresh and charset, remaining time and the captcha free
 * trial. WifiUtil's listener callbacks are tracked as scan results and network states change.
 * scanFinds sets the shadow scan list before WifiUtil scans, wifiUtil creates it with a listener
 * that writes into the codes and level fields, and network broadcasts a state and idles the
 * looper, so the callback order can be asserted.
 */
package com.nordetra.android.mobilesz;

import static com.nordetra.android.mobilesz.TestSupport.HOTSPOT;
import static com.nordetra.android.mobilesz.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.nordetra.android.common.TelephonyUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	/**
	 * Every OnMsgRet code in arrival order; level holds the last OnSetRSSI value and starts at -1.
	 */
	private final List<Integer> codes = new ArrayList<>();
	private int level = -1;

	private static WisprReply wispr(String reply) {
		// Wraps the given reply element in a WISPAccessGatewayParam root with an XML declaration,
		// as a gateway page would carry it.
		return new WisprReply("<?xml version=\"1.0\" encoding=\"UTF-8\"?><WISPAccessGatewayParam"
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">" + reply + "</WISPAccessGatewayParam>");
	}

	@Test
	public void wisprReplyAnswersByMessageType() {
		// Redirect reply: the &amp; in LoginURL has to come back as a plain & (asserted below),
		// and the absent ReplyMessage and LogoffURL read as "".
		WisprReply r = wispr("<Redirect><AccessProcedure>1.0</AccessProcedure><AccessLocation>12</AccessLocation>"
				+ "<LocationName>QNGS</LocationName><LoginURL>https://securelogin.arubanetworks.com/cgi-bin/login?a=1&amp;b=2</LoginURL>"
				+ "<AbortLoginURL>http://www.home.example/abort</AbortLoginURL><MessageType>100</MessageType>"
				+ "<ResponseCode>0</ResponseCode></Redirect>");
		assertEquals(WisprReply.REP_TYPE.REP_REDIRECT, r.GetType());
		assertEquals(100, r.GetMessageType());
		assertEquals("https://securelogin.arubanetworks.com/cgi-bin/login?a=1&b=2", r.GetLoginURL());
		assertEquals("http://www.home.example/abort", r.GetAbortLoginURL());
		assertEquals("QNGS", r.GetLocationName());
		assertEquals("1.0", r.GetAccessProcedure());
		assertEquals(12, r.GetAccessLocation());
		assertEquals("", r.GetReplyMessage());
		assertEquals("", r.GetLogoffURL());
		// For a redirect, ResponseCode 0 counts as success.
		assertTrue(r.IsSuccess());

		r = wispr("<AuthenticationReply><MessageType>120</MessageType><ResponseCode>50</ResponseCode><ReplyMessage>OK</ReplyMessage>"
				+ "<LoginResultsURL>http://www.home.example/results</LoginResultsURL>"
				+ "<LogoffURL>http://securelogin.arubanetworks.com/auth/logout.html</LogoffURL></AuthenticationReply>");
		assertEquals(WisprReply.REP_TYPE.REP_AUTHREP, r.GetType());
		assertEquals("OK", r.GetReplyMessage());
		assertEquals("http://www.home.example/results", r.GetLoginResultsURL());
		// The parsed logoff URL is expected to equal the ChinaNetWifi.LOGOUT_URL constant.
		assertEquals(ChinaNetWifi.LOGOUT_URL, r.GetLogoffURL());
		assertEquals("", r.GetLoginURL());
		assertEquals("", r.GetLocationName());
		// An absent AccessLocation reads as -1, while absent text fields read as "".
		assertEquals(-1, r.GetAccessLocation());
		assertTrue(r.IsSuccess());

		r = wispr("<LogoffReply><MessageType>130</MessageType><ResponseCode>150</ResponseCode></LogoffReply>");
		assertEquals(WisprReply.REP_TYPE.REP_LOGOFFREP, r.GetType());
		assertEquals("", r.GetReplyMessage());
		// Across these cases success is code 0 for a redirect, 50 for an authentication reply and
		// 150 for a logoff reply; the next test shows 100 and 255 failing.
		assertTrue(r.IsSuccess());
	}

	@Test
	public void wisprReplySuccessByResponseCode() {
		assertFalse(wispr("<AuthenticationReply><MessageType>120</MessageType><ResponseCode>100</ResponseCode></AuthenticationReply>").IsSuccess());
		assertFalse(wispr("<LogoffReply><MessageType>130</MessageType><ResponseCode>255</ResponseCode></LogoffReply>").IsSuccess());
		// Input without the gateway XML gives MSG_UNKNOW and is not a success.
		WisprReply none = new WisprReply("<html>not WISPr</html>");
		assertEquals(WisprReply.MSG_UNKNOW, none.GetMessageType());
		assertFalse(none.IsSuccess());
	}

	@Test
	public void apnFollowsDataStateAndTogglesThroughITelephony() {
		TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		TelephonyUtil t = new TelephonyUtil(app());
		// CONNECTED data state means enabled, so setApnEnabled(true) does nothing and logs nothing
		// under NORDETRA.
		shadowOf(tm).setDataState(TelephonyManager.DATA_CONNECTED);
		assertTrue(t.isApnEnabled());
		t.setApnEnabled(true);
		assertTrue(ShadowLog.getLogsForTag("NORDETRA").isEmpty());
		shadowOf(tm).setDataState(TelephonyManager.DATA_DISCONNECTED);
		assertFalse(t.isApnEnabled());
		// Once disconnected, the enable call goes through ITelephony by reflection, and the method
		// lookup fails with a WARN log.
		t.setApnEnabled(true);
		ShadowLog.LogItem warning = ShadowLog.getLogsForTag("NORDETRA").get(0);
		assertEquals(Log.WARN, warning.type);
		// SDK 35's ITelephony has only enableDataConnectivity(String callingPackage)
		assertTrue(warning.throwable.toString(), warning.throwable instanceof NoSuchMethodException);
		assertTrue(warning.throwable.getMessage().contains("enableDataConnectivity"));
	}

	@Test
	public void hotspotNameAndAddress() throws Exception {
		// Matches the quoted form in which WifiInfo reports SSIDs as well as names that extend
		// HOTSPOT with a suffix; other names and null are rejected.
		assertTrue(ChinaNetWifi.isTheWifi("\"" + HOTSPOT + "\""));
		assertTrue(ChinaNetWifi.isTheWifi(HOTSPOT + "-2F"));
		assertFalse(ChinaNetWifi.isTheWifi("ChinaNet"));
		assertFalse(ChinaNetWifi.isTheWifi("\"CMCC\""));
		assertFalse(ChinaNetWifi.isTheWifi(null));
		WifiInfo info = ShadowWifiInfo.newInstance();
		// getIpAddress packs the address into an int; two addresses with different octets show
		// that longToIP restores the dotted form in the right byte order.
		for (String ip : new String[] { "192.168.1.100", "10.0.0.200" }) {
			shadowOf(info).setInetAddress(InetAddress.getByName(ip));
			assertEquals(ip, ChinaNetWifi.longToIP(info.getIpAddress()));
		}
	}

	@Test
	public void httpRequestFollowsMetaRefreshAndFindsCharset() throws Exception {
		TestSupport.answeredBy(ex -> {
			// /old declares GBK only in a meta tag, with a plain text/html header, and refreshes
			// to /new, while /new declares GBK in its header. Both bodies decode only if the
			// charset is taken from the right place.
			boolean old = ex.getRequestURI().getPath().equals("/old");
			byte[] body = (old ? "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=GBK\">"
					+ "<meta http-equiv=\"refresh\" content=\"0; url=http://www.home.example/new\"></head><body>旧页</body></html>"
					: "<p>新页</p>").getBytes("GBK");
			ex.getResponseHeaders().set("Content-Type", old ? "text/html" : "text/html; charset=GBK");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		}, () -> {
			// doHttpRequest returns the /old page as it is, while doHttpRequestGet follows the
			// meta refresh to /new.
			assertTrue(ChinaNetWifi.doHttpRequest("GET", "http://www.home.example/old", null, null).mContent.contains("旧页"));
			ChinaNetWifi.HttpResInfo r = ChinaNetWifi.doHttpRequestGet("http://www.home.example/old");
			assertEquals(200, r.mResCode);
			assertEquals("<p>新页</p>", r.mContent);
		});
	}

	@Test
	public void remainTimeFromTimeCard() throws Exception {
		String user = WisprServiceTest.account("13800000301")[0];
		ChinaNetWifi wifi = new ChinaNetWifi(app(), null);
		// A known time-card account has 1800 s left, returned in milliseconds; an unknown number
		// gives -1.
		assertEquals(1800 * 1000, wifi.getRemainTime(user));
		assertEquals(-1, wifi.getRemainTime("13800000399"));
	}

	@Test
	public void freeTrialWithCaptcha() {
		// Starts TestSupport's server before ChinaNetWifi sends its requests.
		TestSupport.server();
		ChinaNetWifi wifi = new ChinaNetWifi(app(), null);
		// With all-null arguments, freeExpr fetches a captcha image into a new state.
		ChinaNetWifi.FreeExprState state = wifi.freeExpr(null, null, null);
		assertNotNull(state.getValidateImage());
		// Passing the state back with a phone and the captcha answer updates the same object and
		// sets the server's message.
		assertSame(state, wifi.freeExpr("13300000310", TestSupport.server().captcha(), state));
		assertEquals("体验账号已开通，请查收短信", state.getMessage());
	}

	private static void scanFinds(String... ssids) {
		List<ScanResult> results = new ArrayList<>();
		for (String ssid : ssids) {
			// Every SSID becomes an ESS network at -60 dBm on 2437 MHz, all with the same BSSID.
			results.add(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "[ESS]", -60, 2437));
		}
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
	}

	private WifiUtil wifiUtil() {
		WifiUtil w = new WifiUtil(app(), new WifiUtil.IWifiListener() {
			@Override
			public void onStateChange(boolean ready) {
			}

			@Override
			public void OnLinkSpeed(int speed) {
			}

			@Override
			public void OnSetRSSI(int l) {
				level = l;
			}

			@Override
			public void OnMsgRet(int code) {
				codes.add(code);
			}
		});
		// OnCreate sets WifiUtil up and must run before the tests call onResume.
		w.OnCreate();
		return w;
	}

	private static void network(DetailedState state) {
		// Broadcasts the state, then idles so WifiUtil's receiver runs before the asserts.
		TestSupport.sendNetworkState(state);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wifiUtilFindsConnectsAndLosesHotspot() {
		// The hotspot is found in the first scan. Joining it reports signal level 3, and losing it
		// gives the codes 11, 12, 13, 23.
		scanFinds("CMCC", HOTSPOT);
		WifiUtil w = wifiUtil();
		w.onResume();
		shadowOf(Looper.getMainLooper()).idle();
		TestSupport.connectWifi(HOTSPOT);
		network(DetailedState.CONNECTED);
		assertEquals(3, level);
		network(DetailedState.DISCONNECTED);
		assertEquals(List.of(11, 12, 13, 23), codes);
		w.onPause();
	}

	@Test
	public void wifiUtilRules() {
		scanFinds("CMCC");
		WifiUtil w = wifiUtil();
		w.onResume();
		shadowOf(Looper.getMainLooper()).idle();
		scanFinds(HOTSPOT);
		// The first scan saw only CMCC (code 31). After the hotspot appears, the second scan
		// requested here and the disconnect give 11, 12, 22.
		w.wifiStartFirstScan(1);
		shadowOf(Looper.getMainLooper()).idle();
		network(DetailedState.DISCONNECTED);
		assertEquals(List.of(11, 31, 11, 12, 22), codes);

		app().sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -100));
		shadowOf(Looper.getMainLooper()).idle();
		// An RSSI of -100 while not on the hotspot leaves level at its initial -1.
		assertEquals(-1, level);
		TestSupport.connectWifi(HOTSPOT);
		network(DetailedState.CONNECTED);
		// This static shadow setting would carry into later tests, so the finally block puts back
		// 1f.
		ShadowWifiManager.setSignalLevelInPercent(0.5f);
		try {
			app().sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -80));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(1, level);
		} finally {
			ShadowWifiManager.setSignalLevelInPercent(1f);
		}
		w.onPause();

		// Per these cases, an 11-digit number starting 133 or 189 counts; 138, ten digits and null
		// do not.
		assertTrue(w.isSZTelePhone("13300000301"));
		assertTrue(w.isSZTelePhone("18900000000"));
		assertFalse(w.isSZTelePhone("13800000301"));
		assertFalse(w.isSZTelePhone("1330000030"));
		assertFalse(w.isSZTelePhone(null));
	}
}

package com.nordetra.android.mobilesz;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.server.HotspotServer;

/**
 * What the tests put in the phone's place: the stand-in services, WiFi, the phone number, SMS, the bound service.
 */
public final class TestSupport {
	static final String HOTSPOT = "ChinaNet-free-QingNianGongShe";
	private static HotspotServer server;

	private TestSupport() {
	}

	/** The stand-in services, started once on the proxy port every test JVM gets. */
	public static synchronized HotspotServer server() {
		if (server == null) {
			server = HotspotServer.start(Integer.getInteger("http.proxyPort"));
		}
		return server;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Makes bindService hand out a real WisprService's binder, as the system would. */
	static WisprService bindRealService() {
		WisprService service = Robolectric.setupService(WisprService.class);
		IBinder binder = service.onBind(new Intent(app(), WisprService.class));
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), WisprService.class), binder);
		return service;
	}

	/** The phone is on the ChinaNet hotspot (or on ssid) with the given signal. */
	static void connectWifi(String ssid) {
		WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(info).setNetworkId(1);
		shadowOf(info).setRssi(-50);
		shadowOf(info).setLinkSpeed(54);
		shadowOf(info).setMacAddress("00:11:22:33:44:55");
		shadowOf(wm).setConnectionInfo(info);
	}

	static void sendNetworkState(NetworkInfo.DetailedState state) {
		NetworkInfo ni = ShadowNetworkInfo.newInstance(state, 1, 0, true,
				state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni));
	}

	static void setPhoneNumber(String number) {
		TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setLine1Number(number);
		shadowOf(tm).setSubscriberId("460030912345678");
		shadowOf(tm).setDeviceId("A0000012345678");
	}

	/** Hands the SMS the app last sent to the gateway, as the phone's network would. */
	static ShadowSmsManager.TextSmsParams forwardSentSms(String from) {
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		server().smsFrom(from, sms.getDestinationAddress(), sms.getText());
		return sms;
	}

	/** Delivers the newest SMS the services sent to phone as an SMS_RECEIVED broadcast with a PDU. */
	static String deliverSms(String phone) {
		List<String> texts = server().smsTo(phone);
		String text = texts.get(texts.size() - 1);
		shadowOf(app()).grantPermissions(Manifest.permission.BROADCAST_SMS);
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { deliverPdu("10001", text) });
		intent.putExtra("format", "3gpp");
		app().sendBroadcast(intent);
		return text;
	}

	/** A GSM SMS-DELIVER PDU in UCS-2. */
	static byte[] deliverPdu(String from, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00); // no SMSC
		out.write(0x04); // SMS-DELIVER, no more messages
		out.write(from.length());
		out.write(0x81);
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		out.write(0x00); // PID
		out.write(0x08); // UCS-2
		byte[] scts = { 0x62, 0x21, 0x61, 0x00, 0x00, 0x00, 0x00 };
		out.write(scts, 0, scts.length);
		byte[] ud = text.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
		out.write(ud.length);
		out.write(ud, 0, ud.length);
		return out.toByteArray();
	}

	/** Runs the main looper in real time until the condition holds; false when it did not within the time. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Runs body while nothing answers at the proxy port: the services can't be reached. */
	public static void unreachable(Runnable body) throws IOException {
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		proxied(port, body);
	}

	/** Runs body while a server of the test's own, on this machine, answers every request with handler. */
	public static void answeredBy(HttpHandler handler, Runnable body) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		try {
			proxied(server.getAddress().getPort(), body);
		} finally {
			server.stop(0);
		}
	}

	private static void proxied(int port, Runnable body) {
		String saved = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(port));
		try {
			body.run();
		} finally {
			System.setProperty("http.proxyPort", saved);
		}
	}

	/** Lets the main looper and background work run for a while. */
	static void run(long millis) {
		waitFor(() -> false, millis);
	}
}

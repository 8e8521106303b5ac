/*
 * Robolectric tests for MyMainActivity: the Wi-Fi status line, one-key connect through button5,
 * the countdown of remaining time, daily use kept in the LOGININFO preferences, and the failure
 * paths, ads, push intents, menu and log mode. Each test builds the activity with start(), or with
 * startConnected() after joining the hotspot, against TestSupport's server. setUp binds the real
 * service and keeps its IService, so tests can check login state directly. tearDown destroys the
 * activity and logs out so no session carries into the next test. fetchedToday seeds a stored
 * account, and issued obtains a real one from the server.
 */
package com.nordetra.android.mobilesz;

import static com.nordetra.android.mobilesz.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.nordetra.android.common.HttpUtil;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyMainActivityTest {
	/**
	 * This is the message the manual update check shows when no newer version is offered.
	 */
	private static final String UP_TO_DATE = "当前版本1.0已是最新版本";
	private ActivityController<MyMainActivity> controller;
	private MyMainActivity a;
	private IService service;

	@Before
	public void setUp() {
		server();
		// The recorded push starts and the last sent SMS are cleared, so assertions see only this
		// test's calls. Logging is off unless a test enables it.
		PushManager.STARTS.clear();
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		ChinaNetWifi.LOGENABLE = false;
		HttpUtil.EnableLogFile(false);
		service = (IService) bindRealService().onBind(null);
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// Logging out here keeps a session from one test from leaking into the next.
		service.logout();
		ChinaNetWifi.LOGENABLE = false;
		HttpUtil.EnableLogFile(false);
	}

	@Test
	public void startShowsWifiStateStartsServiceRegistersPushAndChecksUpdateSilently() {
		// With external storage mounted and the log file enabled, the startup update check can be
		// written to wlanlog.txt.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HttpUtil.EnableLogFile(true);
		start();
		TextView status = view(R.id.netState);
		assertTrue(waitFor(() -> status.getCompoundDrawables()[2] != null, 10000));
		assertEquals(a.getString(R.string.wifistatusscan), status.getText().toString());

		WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		// A scan that finds only a foreign network shows the nocw dialog. Joining the hotspot and
		// broadcasting CONNECTED then enables button5 and shows firsttoast with the strongest
		// signal icon.
		shadowOf(wm).setScanResults(List.of(ShadowScanResult.newInstance("CMCC", "00:11:22:33:44:66", "", -60, 2412)));
		app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		assertTrue(waitFor(() -> dialog() != null && dialog().isShowing(), 5000));
		assertEquals(a.getString(R.string.nocw), message(dialog()));

		connectWifi(HOTSPOT);
		sendNetworkState(NetworkInfo.DetailedState.CONNECTED);
		assertTrue(waitFor(() -> view(R.id.button5).isEnabled(), 5000));
		assertEquals(a.getString(R.string.firsttoast), status.getText().toString());
		assertEquals(R.drawable.lb_sig_4, shadowOf(((ImageView) view(R.id.sigRss)).getDrawable()).getCreatedFromResId());

		// Startup starts and binds WisprService once and registers push with the API key.
		assertEquals(WisprService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertEquals(1, shadowOf(app()).getBoundServiceConnections().size());
		assertEquals(PushConstants.LOGIN_TYPE_API_KEY, PushManager.STARTS.get(0).loginType);
		assertEquals("push-api-key-mobilesz", PushManager.STARTS.get(0).key);
		File log = new File(Environment.getExternalStorageDirectory(), "wlanlog.txt");
		// The update check is only logged. The latest dialog is still nocw, so the check showed
		// nothing.
		assertTrue(waitFor(() -> read(log).contains("/Update/check -> 200"), 10000));
		assertEquals(a.getString(R.string.nocw), message(dialog()));
	}

	@Test
	public void oneKeyConnectGetsAccountBySmsLogsInCountsDownSecondTapLogsOutAndThirdKeepsDaysUse() {
		setPhoneNumber("13800000101");
		fetchedToday(new String[] { "1", "13800000101", "000000" }, 1800000L, 0, 0);
		// The fetch time is moved back one day, so the stored account is treated as stale, a new
		// id is requested, and its #id# SMS is sent.
		prefs().edit().putLong("getAccountSystemTime", System.currentTimeMillis() - 86400000L).commit();
		startConnected();
		tap(R.id.button5);
		assertTrue(waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null, 5000));
		assertFalse(waitFor(() -> view(R.id.button5).isEnabled(), 3000)); // yesterday's account is not tried
		// Forwarding the SMS from this phone lets the server issue the account the polling then
		// receives.
		ShadowSmsManager.TextSmsParams sms = forwardSentSms("13800000101");
		assertEquals("18900000000", sms.getDestinationAddress());
		assertEquals("#" + prefs().getString("id", "") + "#", sms.getText());

		assertTrue(waitFor(service::isLogin, 15000));
		assertTrue(waitFor(() -> view(R.id.linlayout_DisConn).getVisibility() == View.VISIBLE
				&& !text(R.id.lefttime).isEmpty() && text(R.id.netState).equals(a.getString(R.string.loginsuc)), 5000));
		assertEquals("连接成功！您是非苏州电信用户可每天获赠半个小时免费上网时长。欢迎使用！", message(dialog()));
		String first = text(R.id.lefttime);
		// The number is not a local one, so the grant is half an hour. The string comparisons work
		// because the format is fixed-width HH:MM:SS.
		assertTrue(first, first.compareTo("00:29:50") >= 0 && first.compareTo("00:30:00") <= 0);
		assertTrue(waitFor(() -> text(R.id.lefttime).compareTo(first) < 0, 5000));

		// A second tap on the same button logs out, hides the disconnect panel and clears the
		// countdown.
		tap(R.id.button5);
		assertTrue(waitFor(() -> !service.isLogin() && view(R.id.linlayout_DisConn).getVisibility() == View.GONE
				&& text(R.id.lefttime).isEmpty(), 10000));

		// Daily use is stored under usetime_ followed by the date as yyyy-MM-dd. After the
		// session, at least one second has been recorded.
		String today = "usetime_" + DateUtils.formatDate(new Date(), "yyyy-MM-dd");
		long used = prefs().getLong(today, 0);
		assertTrue(used >= 1000);
		// A third tap the same day logs in again and keeps the day's use. The remaining time is
		// then at most total minus used.
		tap(R.id.button5);
		assertTrue(waitFor(() -> service.isLogin() && !text(R.id.lefttime).isEmpty(), 10000));
		assertTrue(prefs().getLong(today, 0) >= used);
		assertTrue(text(R.id.lefttime).compareTo(MyMainActivity.GetFormatDateFromLong(prefs().getLong("totalTime", 0) - used)) <= 0);
	}

	@Test
	public void accountFetchedTodayIsReusedAndHeartbeatReportsToAccountServer() throws Exception {
		setPhoneNumber("13300000110");
		String[] account = issued("13300000110");
		// The seeded values are 3 h total, 10 min used and a 300 heartbeat interval. The reused
		// account needs no SMS, and the countdown starts at 3 h − 10 min = 02:50:00.
		fetchedToday(account, 3 * 3600000L, 600000L, 300L);
		startConnected();
		tap(R.id.button5);
		assertTrue(waitFor(service::isLogin, 10000));
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		assertEquals(account[0], prefs().getString("id", ""));
		assertTrue(waitFor(() -> text(R.id.lefttime).compareTo("02:49:50") >= 0 && text(R.id.lefttime).compareTo("02:50:00") <= 0, 5000));
		assertNull(dialog());
		// timesystemTime becomes non-zero once a heartbeat has been reported.
		assertTrue(waitFor(() -> prefs().getLong("timesystemTime", 0) > 0, 5000));
	}

	@Test
	public void usedUpDayShowsUsedUpDialogAndDoesNotLogIn() throws Exception {
		setPhoneNumber("13300000130");
		// When used equals total, a tap shows the used-up dialog instead of logging in, and that
		// message stays on the status line after the dialog is confirmed.
		fetchedToday(issued("13300000130"), 3 * 3600000L, 3 * 3600000L, 0);
		startConnected();
		tap(R.id.button5);
		String usedUp = "您今天获赠的3个小时时长已经用完，无法连接网络！";
		assertEquals(usedUp, message(dialog()));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run(1500);
		assertEquals(usedUp, text(R.id.netState));
		assertFalse(service.isLogin());
	}

	@Test
	public void accountServerFailuresToastOrStopPollingAndRestoreTheButton() throws Exception {
		setPhoneNumber("13800000150");
		startConnected();
		// An unreachable server makes the getId request fail. The failure appears as a toast, and
		// the button and prompt are restored at once.
		TestSupport.unreachable(() -> {
			tap(R.id.button5);
			assertEquals("获取账号ID失败", ShadowToast.getTextOfLatestToast());
			assertTrue(view(R.id.button5).isEnabled());
			assertEquals(a.getString(R.string.firsttoast), text(R.id.netState));
		});

		// Code 0 from getId adds a second toast. Once getId returns an id, getAccount is polled
		// until it answers code 2, and no poll follows within 2200 ms.
		Map<String, String> answers = new ConcurrentHashMap<>(Map.of("getId", "{\"code\":\"0\"}", "getAccount", "{\"code\":\"0\"}"));
		List<String> asked = Collections.synchronizedList(new ArrayList<>());
		TestSupport.answeredBy(accountServer(answers, asked), () -> {
			tap(R.id.button5);
			assertEquals(2, ShadowToast.shownToastCount());
			assertTrue(view(R.id.button5).isEnabled());

			answers.put("getId", "{\"code\":\"1\",\"id\":\"77\"}");
			tap(R.id.button5);
			assertFalse(view(R.id.button5).isEnabled());
			assertTrue(waitFor(() -> Collections.frequency(asked, "getAccount") == 2, 8000));
			answers.put("getAccount", "{\"code\":\"2\"}");
			assertTrue(waitFor(() -> view(R.id.button5).isEnabled(), 5000));
			int polls = Collections.frequency(asked, "getAccount");
			run(2200);
			assertEquals(polls, Collections.frequency(asked, "getAccount"));

			// An empty getAccount body keeps the polling going until the poll counter runs out,
			// which yields exactly one more request.
			answers.put("getAccount", "");
			tap(R.id.button5);
			ReflectionHelpers.setField(a, "thetimes", 2); // the next poll is the last
			assertFalse(view(R.id.button5).isEnabled());
			assertTrue(waitFor(() -> view(R.id.button5).isEnabled(), 5000));
			run(2200);
			assertEquals(polls + 1, Collections.frequency(asked, "getAccount"));
		});
		assertEquals(a.getString(R.string.firsttoast), text(R.id.netState));
		assertFalse(service.isLogin());
	}

	@Test
	public void portalRefusalShowsReasonThenPromptThreeSecondsLater() throws Exception {
		fetchedToday(new String[] { "1", "13800000160", "000000" }, 1800000L, 0, 0);
		startConnected();
		List<String> shown = new ArrayList<>();
		List<Long> at = new ArrayList<>();
		((TextView) view(R.id.netState)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable e) {
				shown.add(e.toString());
				at.add(SystemClock.uptimeMillis());
			}
		});
		String prompt = a.getString(R.string.firsttoast);
		Consumer<String> refused = failure -> {
			tap(R.id.button5);
			assertTrue(waitFor(() -> shown.contains(failure), 15000));
			// Idling the paused main looper advances the clock that uptimeMillis reads. This makes
			// the 3000 ms gap exact rather than approximate.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
			int failed = shown.lastIndexOf(failure), prompted = shown.lastIndexOf(prompt);
			assertTrue(shown.toString(), prompted > failed);
			assertEquals(3000, at.get(prompted) - at.get(failed));
			assertEquals(prompt, text(R.id.netState));
			assertTrue(view(R.id.button5).isEnabled());
		};
		refused.accept("登录失败 手机号码或密码错误，帐号过期");
		// The same 3-second return to the prompt must hold when the portal refuses the login and
		// when the connection times out.
		TestSupport.unreachable(() -> refused.accept("登录失败 连接超时,请稍后重试"));
	}

	@Test
	public void formatsDurationAsHoursMinutesSeconds() {
		// 3725000 ms is 1 h 2 min 5 s. Hours do not wrap at 24, parts of a second are dropped, and
		// a negative input gives null.
		assertEquals("01:02:05", MyMainActivity.GetFormatDateFromLong(3725000));
		assertEquals("25:00:00", MyMainActivity.GetFormatDateFromLong(90000000));
		assertEquals("00:00:00", MyMainActivity.GetFormatDateFromLong(999));
		assertNull(MyMainActivity.GetFormatDateFromLong(-1000));
	}

	@Test
	public void adButtonsShowTheirPictureUntilTapped() {
		start();
		int[] buttons = { R.id.button1, R.id.button2, R.id.button3, R.id.button4 };
		int[] ads = { R.drawable.ads1, R.drawable.ads2, R.drawable.ads3, R.drawable.ads4 };
		for (int i = 0; i < buttons.length; i++) {
			tap(buttons[i]);
			AlertDialog d = dialog();
			assertTrue(d.isShowing());
			ImageView picture = d.findViewById(R.id.adsImage);
			// Each ad button opens a dialog whose picture comes from the matching drawable, and
			// tapping the picture closes it.
			assertEquals(ads[i], shadowOf(picture.getBackground()).getCreatedFromResId());
			picture.performClick();
			assertFalse(d.isShowing());
		}
	}

	@Test
	public void pushShowsAndKeepsMessageStoresBindingAndStartsWithToken() {
		start();
		String text = "今晚八点起热点免费开放";
		// A MESSAGE intent puts its text on the message line, and tapping the line shows the full
		// text in a dialog. The text is still there after the activity is recreated.
		controller.newIntent(new Intent("com.nordetra.android.mobilesz.action.MESSAGE").putExtra("message", text));
		assertEquals(text, text(R.id.messagetext));
		tap(R.id.messagetext);
		assertEquals(text, message(dialog()));

		// A successful bind response stores appid, channel_id and user_id in the default shared
		// preferences. A LOGIN intent restarts push with its access token.
		controller.newIntent(new Intent("bccsclient.action.RESPONSE").putExtra("method", "method_bind").putExtra("errcode", 0)
				.putExtra("content", "{\"response_params\":{\"appid\":\"a1\",\"channel_id\":\"c1\",\"user_id\":\"u1\"}}"));
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
		assertEquals("a1 c1 u1", sp.getString("appid", "") + " " + sp.getString("channel_id", "") + " " + sp.getString("user_id", ""));

		controller.newIntent(new Intent("com.nordetra.android.mobilesz.action.LOGIN").putExtra("access_token", "token-1"));
		PushManager.Start last = PushManager.STARTS.get(PushManager.STARTS.size() - 1);
		assertEquals(PushConstants.LOGIN_TYPE_ACCESS_TOKEN, last.loginType);
		assertEquals("token-1", last.key);

		controller.pause().stop().destroy();
		start();
		assertEquals(text, text(R.id.messagetext));
	}

	@Test
	public void menuSharesChecksUpdateAndExitsWhileBackKeyKeepsSession() throws Exception {
		fetchedToday(issued("13300000120"), 3 * 3600000L, 0, 0);
		startConnected();
		tap(R.id.button5);
		assertTrue(waitFor(service::isLogin, 10000));
		// Back sends the user home without finishing the activity, and the session stays logged
		// in.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(a.isFinishing());
		assertTrue(service.isLogin());

		// Menu item 0 opens the share dialog, whose entries start an SMS, an e-mail chooser or the
		// account dialog. Item 1 runs the update check, and item 2 asks to quit.
		menu(0);
		dialog().findViewById(R.id.smstx).performClick();
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO + " smsto:", sms.getAction() + " " + sms.getDataString());
		assertEquals(a.getString(R.string.smsbody), sms.getStringExtra("sms_body"));
		menu(0);
		dialog().findViewById(R.id.emltx).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND + " message/rfc822", mail.getAction() + " " + mail.getType());
		menu(0);
		dialog().findViewById(R.id.msntx).performClick();
		assertNotNull(dialog().findViewById(R.id.msnaccount));

		menu(1);
		assertTrue(waitFor(() -> UP_TO_DATE.equals(message(dialog())), 10000));

		menu(2);
		assertEquals(a.getString(R.string.squit), shadowOf(dialog()).getTitle().toString());
		// Confirming quit logs out, stops WisprService, turns Wi-Fi off and finishes the activity.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(service.isLogin());
		assertEquals(WisprService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertFalse(((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
		assertTrue(a.isFinishing());
	}

	@Test
	public void elevenQuickAvatarTapsToggleTheLogFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
		File log = new File(Environment.getExternalStorageDirectory(), "wlanlog.txt");
		quickTaps(11);
		assertEquals(a.getString(R.string.app_name) + "--Log-mode", a.getTitle().toString());
		assertTrue(ChinaNetWifi.LOGENABLE);
		menu(1);
		assertTrue(waitFor(() -> read(log).contains("/Update/check -> 200") && UP_TO_DATE.equals(message(dialog())), 10000));

		quickTaps(11);
		assertEquals(a.getString(R.string.app_name), a.getTitle().toString());
		assertFalse(ChinaNetWifi.LOGENABLE);
		// The previous dialog is kept so the wait only ends on a new dialog. The unchanged file
		// then shows that nothing is logged while log mode is off.
		AlertDialog before = dialog();
		String logged = read(log);
		menu(1);
		assertTrue(waitFor(() -> dialog() != before && UP_TO_DATE.equals(message(dialog())), 10000));
		assertEquals(logged, read(log));
	}

	@Test
	public void logModeCountsOnlyElevenTapsEachWithin250msOfTheLast() throws Exception {
		start();
		// Ten taps are not enough, and an eleventh quick tap turns log mode on. After one more
		// tap, the 300 ms pauses break the two runs of six into separate counts, so log mode stays
		// on.
		quickTaps(10);
		assertFalse(ChinaNetWifi.LOGENABLE);
		view(R.id.dimge).performClick();
		assertTrue(ChinaNetWifi.LOGENABLE);
		view(R.id.dimge).performClick();
		quickTaps(6);
		quickTaps(6);
		assertTrue(ChinaNetWifi.LOGENABLE);
		quickTaps(11);
		assertFalse(ChinaNetWifi.LOGENABLE);
	}

	private void start() {
		// setup() runs the activity through create, start and resume and makes it visible.
		controller = Robolectric.buildActivity(MyMainActivity.class).setup();
		a = controller.get();
	}

	private void startConnected() {
		// The hotspot is joined before the activity is created, so the activity starts already
		// connected.
		connectWifi(HOTSPOT);
		start();
		assertTrue(waitFor(() -> view(R.id.button5).isEnabled(), 10000));
	}

	private <T extends View> T view(int id) {
		return a.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void tap(int id) {
		view(id).performClick();
		// Idling the main looper runs the work posted by the click before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void menu(int item) {
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// The MENU key opens a popup whose first row holds the menu entries, selected by index.
		ViewGroup table = (ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView();
		((ViewGroup) table.getChildAt(0)).getChildAt(item).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void quickTaps(int n) throws InterruptedException {
		// The pause ends any earlier run of taps, so each call starts a fresh count. The taps
		// themselves follow with no delay.
		Thread.sleep(300);
		for (int i = 0; i < n; i++) {
			view(R.id.dimge).performClick();
		}
	}

	private static AlertDialog dialog() {
		// This returns the most recent AlertDialog, which may be null if none has been shown yet.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog d) {
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	private static SharedPreferences prefs() {
		// The preferences are read in mode 0, which is MODE_PRIVATE.
		return app().getSharedPreferences(MyMainActivity.LOGININFO, 0);
	}

	/** id, account and password as the polling stores them, fetched earlier today. */
	private static void fetchedToday(String[] account, long total, long used, long heartbeat) {
		prefs().edit().putLong("getAccountSystemTime", System.currentTimeMillis()).putLong("totalTime", total)
				.putLong("usetime_" + DateUtils.formatDate(new Date(), "yyyy-MM-dd"), used).putLong("heartBeatInterval", heartbeat)
				.putString("id", account[0]).putString("account", account[1]).putString("password", account[2]).commit();
	}

	/** The account server's id, account and password for a phone that has sent its #id# SMS. */
	private static String[] issued(String phone) throws JSONException {
		// The request uses fixed device values. The returned id is then confirmed by an SMS from
		// the phone, after which getAccount returns its account and password.
		String id = new JSONObject(MyHttp.getId("460030912345678", "A0000012345678", "", "35", "1.0")).getString("id");
		server().smsFrom(phone, "18900000000", "#" + id + "#");
		JSONObject account = new JSONObject(MyHttp.getAccount(id));
		return new String[] { id, account.getString("account"), account.getString("password") };
	}

	/** An account server answering each method with answers' text, in place of the stand-in services. */
	private static HttpHandler accountServer(Map<String, String> answers, List<String> asked) {
		return ex -> {
			// The method query parameter selects the answer. A query without it leaves the whole
			// string, which matches no key and yields an empty body.
			String method = String.valueOf(ex.getRequestURI().getQuery()).replaceAll(".*method=(\\w+).*", "$1");
			if (answers.containsKey(method)) {
				asked.add(method);
			}
			byte[] body = answers.getOrDefault(method, "").getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells the HTTP server to send no body.
			ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		};
	}

	private static String read(File f) {
		try {
			// A missing or unreadable file reads as empty, so polls on the log simply keep
			// waiting.
			return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
		} catch (IOException e) {
			return "";
		}
	}
}

/*
 * End-to-end Robolectric tests of MainActivity against the real WisprService, bound through
 * TestSupport, and TestSupport's server. They cover getting a password by SMS, restoring saved
 * credentials, input checks, login failure messages, counting down the daily allowance, and the
 * menu, log-mode and back-key handling. reset clears MainActivity's static state before each test.
 * start can join the hotspot first, binds the service once per test and builds the activity. close
 * finishes the activity, then logs out and destroys the service. Per-day usage sits in the
 * LOGININFO prefs under phone_yyyy-MM-dd keys, and record catches status texts that change too
 * quickly to poll.
 */
package com.nordetra.android.mobilesz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import org.apache.http.impl.cookie.DateUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Text expected in the dialog once a number has used its whole allowance for the day.
	 */
	private static final String USED_UP = "您今天获赠的半个小时时长已经用完，无法连接网络";
	private ActivityController<MainActivity> controller;
	private WisprService service;
	private IService binder;
	private MainActivity a;

	@Before
	public void reset() {
		// These statics outlive each test in the same JVM, so they are reset before the next one.
		MainActivity.WIFI_SERVICE_READY = false;
		MainActivity.getPWTime = -1;
		TestSupport.server();
	}

	@After
	public void close() {
		// The activity is torn down first, then the session is logged out and the service
		// destroyed, so no login carries into the next test.
		finish();
		if (binder != null) {
			binder.logout();
			service.onDestroy();
		}
	}

	private void start(boolean onHotspot) {
		if (onHotspot) {
			// Joins the hotspot before the activity starts; the wait below then lasts until the
			// connect button turns enabled.
			TestSupport.connectWifi(TestSupport.HOTSPOT);
		}
		// The service is bound once per test, even when start runs several times as in the
		// saved-credentials loop.
		if (binder == null) {
			service = TestSupport.bindRealService();
			binder = (IService) service.onBind(null);
		}
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		a = controller.get();
		if (onHotspot) {
			assertTrue(TestSupport.waitFor(() -> view(R.id.btconn).isEnabled(), 10000));
		}
	}

	private void finish() {
		if (controller != null) {
			// getPwdTimer is read by reflection and cancelled, since a java.util.Timer thread
			// keeps running after the activity is destroyed.
			Timer t = ReflectionHelpers.getField(a, "getPwdTimer");
			if (t != null) {
				t.cancel();
			}
			controller.pause().stop().destroy();
			controller = null;
		}
	}

	private TextView view(int id) {
		return a.findViewById(id);
	}

	private static SharedPreferences prefs() {
		return TestSupport.app().getSharedPreferences(MainActivity.LOGININFO, 0);
	}

	private static String dayKey(String phone) {
		// Today's usage key for a phone; tests store the milliseconds used under it, e.g. 30*60000
		// for the full half hour.
		return phone + "_" + DateUtils.formatDate(new Date(), "yyyy-MM-dd");
	}

	private static String dialogText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Gives "" when no dialog is showing, so waitFor can poll it safely.
		return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage());
	}

	private static void tapOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Self-registers the phone at the stand-in as another device would; returns the password sent. */
	private static String register(String phone) throws Exception {
		// Posts username=phone to the self-registration endpoint, then pulls the password digits
		// out of the first SMS sent to that phone.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + TestSupport.server().port()
				+ "/sz-telecom-freeQNGS-selfregist.php").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("username=" + phone).getBytes());
		c.getInputStream().readAllBytes();
		return TestSupport.server().smsTo(phone).get(0).replaceAll(".*密码为:(\\d+).*", "$1");
	}

	private void connect(String phone, String password) {
		view(R.id.edt_phoneNum).setText(phone);
		view(R.id.edt_pwd).setText(password);
		view(R.id.btconn).performClick();
	}

	/**
	 * Collects every non-empty text the view shows, so a status that is soon replaced can still be
	 * asserted.
	 */
	private List<String> record(int id) {
		List<String> texts = new ArrayList<>();
		view(id).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					texts.add(s.toString());
				}
			}
		});
		return texts;
	}

	private boolean loggedIn() {
		// Logged in means the disconnect layout is visible.
		return a.findViewById(R.id.linlayout_DisConn).getVisibility() == View.VISIBLE;
	}

	@Test
	public void getPasswordBySmsThenConnectCountsTimeAndTapLogsOut() {
		String phone = "13300000201";
		start(true);
		assertEquals(a.getString(R.string.welcome), view(R.id.netState).getText().toString());
		view(R.id.edt_phoneNum).setText(phone);
		view(R.id.btn_getPassward).performClick();
		// This 133 number is offered 3 hours; the 138 number in a later test is offered half an
		// hour.
		assertTrue(dialogText().contains("3个小时"));
		tapOk();
		assertTrue(TestSupport.waitFor(() -> dialogText().equals(a.getString(R.string.requir)), 15000));
		TextView get = view(R.id.btn_getPassward);
		// After the request the button counts down, starting at "稍等5", and stays disabled.
		assertTrue(TestSupport.waitFor(() -> get.getText().toString().startsWith("稍等5") && !get.isEnabled(), 5000));
		// GET_ACCOUNT_TIME is stored in seconds, so it is multiplied by 1000 before the date is
		// compared with today.
		long got = prefs().getLong(MainActivity.GET_ACCOUNT_TIME, 0) * 1000;
		assertEquals(DateUtils.formatDate(new Date(), "yyyy-MM-dd"), DateUtils.formatDate(new Date(got), "yyyy-MM-dd"));
		String sms = TestSupport.deliverSms(phone);
		// Delivering the SMS lets the activity fill the password field from the message text.
		assertTrue(TestSupport.waitFor(() -> view(R.id.edt_pwd).length() > 0, 5000));
		assertTrue(sms.contains("密码为:" + view(R.id.edt_pwd).getText() + "，"));

		view(R.id.btconn).performClick();
		assertTrue(TestSupport.waitFor(() -> loggedIn() && view(R.id.lefttime).length() > 0
				&& view(R.id.netState).getText().toString().equals(a.getString(R.string.loginsuc)), 15000));
		assertEquals(phone, view(R.id.txt_loginAccount).getText().toString());
		String conn = view(R.id.conntime).getText().toString(), left = view(R.id.lefttime).getText().toString();
		// The countdown starts at the 3-hour allowance, less any seconds already gone; getMaxTs
		// counts seconds, so it must fall within 60 s of 10800.
		assertTrue(left, left.startsWith("02:59:5") || left.equals("03:00:00"));
		int maxTs = binder.getMaxTs();
		assertTrue("" + maxTs, maxTs > 3 * 3600 - 60 && maxTs <= 3 * 3600);
		// HH:MM:SS strings have a fixed width, so string comparison orders them by time.
		assertTrue(TestSupport.waitFor(() -> view(R.id.conntime).getText().toString().compareTo(conn) > 0
				&& view(R.id.lefttime).getText().toString().compareTo(left) < 0, 5000));

		// A second tap on the same button logs out.
		view(R.id.btconn).performClick();
		assertTrue(TestSupport.waitFor(() -> !loggedIn() && !binder.isLogin()
				&& view(R.id.netState).getText().toString().equals(a.getString(R.string.welcome)), 10000));
	}

	@Test
	public void startFillsSavedNumberAndPasswordOnlyWhenGotTodayAndTimeLeft() {
		long now = System.currentTimeMillis();
		// Each row is phone, time the password was got, ms used today, and whether the password
		// should be restored. The 133 number with 31 min used keeps it; the 138 number has used
		// its 30 min and the third row got its password yesterday, so neither keeps it.
		Object[][] cases = { { "13300000202", now, 31 * 60000L, true }, { "13800000202", now, 30 * 60000L, false },
				{ "13800000203", now - 86400000L, 0L, false } };
		for (Object[] c : cases) {
			prefs().edit().clear().putString(MainActivity.NAME, (String) c[0]).putString(MainActivity.PASSWORD, "654321")
					.putLong(MainActivity.GET_ACCOUNT_TIME, (Long) c[1] / 1000).putLong(dayKey((String) c[0]), (Long) c[2])
					.commit();
			start(false);
			assertEquals(c[0], view(R.id.edt_phoneNum).getText().toString());
			assertEquals(c[0].toString(), (Boolean) c[3] ? "654321" : "", view(R.id.edt_pwd).getText().toString());
			finish();
		}
	}

	@Test
	public void getPasswordNeedsElevenDigitNumberReadyWifiAndNoAccountToday() throws Exception {
		start(false);
		TextView get = view(R.id.btn_getPassward);
		// A 10-digit number and one not starting with 1 both leave the button disabled.
		for (String n : new String[] { "1380000020", "23800000204" }) {
			view(R.id.edt_phoneNum).setText(n);
			assertFalse(n, get.isEnabled());
		}
		view(R.id.edt_phoneNum).setText("");
		get.performClick();
		assertEquals(a.getString(R.string.notifyaccount), ShadowToast.getTextOfLatestToast());
		view(R.id.edt_phoneNum).setText("13800000204");
		assertTrue(get.isEnabled());
		get.performClick();
		// Without the hotspot the request stops at the getpswTip dialog.
		assertTrue(TestSupport.waitFor(() -> dialogText().equals(a.getString(R.string.getpswTip)), 5000));

		TestSupport.connectWifi(TestSupport.HOTSPOT);
		TestSupport.sendNetworkState(NetworkInfo.DetailedState.CONNECTED);
		assertTrue(TestSupport.waitFor(() -> MainActivity.WIFI_SERVICE_READY, 5000));
		// Registering first means the server already holds the account, so the request ends with
		// "您已经拥有帐号" and the button turns enabled again.
		register("13800000204");
		get.performClick();
		assertTrue(dialogText().contains("半个小时"));
		tapOk();
		assertTrue(TestSupport.waitFor(() -> dialogText().equals("您已经拥有帐号"), 15000));
		assertTrue(get.isEnabled());

		// Marks the full 30 min as used, so both getting a password and connecting stop at USED_UP
		// without logging in.
		prefs().edit().putLong(dayKey("13800000205"), 30 * 60000L).commit();
		view(R.id.edt_phoneNum).setText("13800000205");
		get.performClick();
		assertEquals(USED_UP, dialogText());
		tapOk();
		view(R.id.btconn).performClick();
		assertEquals(USED_UP, dialogText());
		assertFalse(binder.isLogin());
	}

	@Test
	public void connectChecksInputAndTellsLoginFailures() throws Exception {
		start(true);
		connect("", "");
		assertEquals(a.getString(R.string.notifyaccount), ShadowToast.getTextOfLatestToast());
		connect("13800000206", "");
		assertEquals(a.getString(R.string.notifypassword), ShadowToast.getTextOfLatestToast());

		List<String> texts = record(R.id.netState);
		String password = register("13800000206");
		// The extra 9 makes the password wrong.
		connect("13800000206", password + "9");
		String failed = a.getString(R.string.loginfailed);
		assertTrue(texts.toString(), TestSupport.waitFor(() -> texts.contains(failed + " 手机号码或验证码错误"), 15000));
		assertFalse(loggedIn());

		// unreachable keeps the server out of reach, so the login ends with the timeout text.
		TestSupport.unreachable(() -> {
			view(R.id.btconn).performClick();
			assertTrue(texts.toString(), TestSupport.waitFor(() -> texts.contains(failed + "连接超时,请稍后重试"), 20000));
		});
		assertFalse(loggedIn());

		// loginFailedMsg maps code 1 to conothers alone and gateway, radius and no-response codes
		// to suffixed texts; an unlisted code such as -1 gives the bare failure text.
		Object[][] codes = { { 1, a.getString(R.string.conothers) }, { 91005, failed + " 网关错误" }, { 30255, failed + " 网关错误" },
				{ 30102, failed + " radius出错或超时" }, { 91002, failed + " radius出错或超时" }, { 31000, failed + " 远程服务器无响应" },
				{ -1, failed } };
		for (Object[] c : codes) {
			assertEquals(c[1], ReflectionHelpers.callInstanceMethod(a, "loginFailedMsg", ClassParameter.from(int.class, c[0])));
		}
	}

	@Test
	public void leftTimeStartsFromDaysUsageWarnsAtTenMinutesAndLogsOutAtZero() throws Exception {
		String phone = "13800000207";
		String password = register(phone);
		long allowance = 30 * 60000L;
		// Usage is preset to the allowance minus 602 s, leaving 10:02. The wait goes until the
		// shown time is below 00:09:59.
		prefs().edit().putLong(dayKey(phone), allowance - 602000).commit();
		start(true);
		List<String> lefts = record(R.id.lefttime);
		connect(phone, password);
		assertTrue(TestSupport.waitFor(() -> lefts.size() > 0 && lefts.get(lefts.size() - 1).compareTo("00:09:59") < 0, 15000));
		assertTrue(lefts.toString(), lefts.get(0).compareTo("00:10:02") <= 0);
		boolean warned = dialogText().equals("您的时长已不足10分钟!");
		// Ticks may skip 00:10:00; the warning dialog is expected exactly when that value was
		// shown.
		assertEquals(lefts.toString(), lefts.contains("00:10:00"), warned);
		if (warned) {
			tapOk();
		}

		view(R.id.btconn).performClick();
		assertTrue(TestSupport.waitFor(() -> !loggedIn() && !binder.isLogin(), 10000));
		// Leaves 1.5 s, so the session runs out right after login and the activity logs out on its
		// own. The usage saved must reach the allowance, and the next connect gives USED_UP.
		prefs().edit().putLong(dayKey(phone), allowance - 1500).commit();
		view(R.id.btconn).performClick();
		assertTrue(TestSupport.waitFor(() -> loggedIn(), 15000));
		assertTrue(TestSupport.waitFor(() -> !loggedIn() && !binder.isLogin(), 10000));
		assertTrue(prefs().getLong(dayKey(phone), 0) >= allowance);
		view(R.id.btconn).performClick();
		assertEquals(USED_UP, dialogText());
	}

	@Test
	public void menuLogModeAndBackKeyAsOnTheLauncherScreen() throws Exception {
		start(true);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back sends the user to the home screen instead of finishing the activity.
		assertTrue(shadowOf(a).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(a.isFinishing());

		// Eleven quick taps on dimge add --Log-mode to the title; another eleven remove it and
		// leave ChinaNetWifi.LOGENABLE off.
		quickTaps(11);
		assertEquals(a.getString(R.string.app_name) + "--Log-mode", a.getTitle().toString());
		quickTaps(11);
		assertEquals(a.getString(R.string.app_name), a.getTitle().toString());
		assertFalse(ChinaNetWifi.LOGENABLE);

		menu(0);
		// Menu item 0 opens the share dialog, and its smstx entry starts an smsto: intent that
		// carries the smsbody text.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.smstx).performClick();
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals("smsto:", sms.getDataString());
		assertEquals(a.getString(R.string.smsbody), sms.getStringExtra("sms_body"));
		menu(1);
		assertTrue(TestSupport.waitFor(() -> dialogText().equals("当前版本1.0已是最新版本"), 10000));
		// Menu item 2, once confirmed, stops WisprService, turns Wi-Fi off and finishes the
		// activity.
		menu(2);
		tapOk();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WisprService.class.getName(), shadowOf(TestSupport.app()).getNextStoppedService().getComponent().getClassName());
		assertFalse(((WifiManager) a.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
		assertTrue(a.isFinishing());
	}

	private void menu(int item) {
		// The menu key shows the CustomMenu popup; the item is clicked in its first row, then the
		// looper idles so the action runs.
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ViewGroup table = (ViewGroup) shadowOf(TestSupport.app()).getLatestPopupWindow().getContentView();
		((ViewGroup) table.getChildAt(0)).getChildAt(item).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void quickTaps(int n) throws InterruptedException {
		// Waits 300 ms before each burst of taps.
		Thread.sleep(300);
		for (int i = 0; i < n; i++) {
			a.findViewById(R.id.dimge).performClick();
		}
	}
}

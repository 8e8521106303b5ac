/*
 * Drives the login dialog that SettingActivity opens from its first list item against the
 * HotspotServer that TestSupport starts once. It covers fetching an account by phone number,
 * reading the password out of the delivered SMS, and the checks made by the OK and get-password
 * buttons. Each test builds a fresh activity in reset and destroys it in close. Every dialog shown
 * is kept in a list so close can cancel its timer. The fetch does not finish within the click, so
 * getPassword polls the main looper in real time until the reply alert appears.
 */
package com.nordetra.android.mobilesz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	/**
	 * Seconds in an hour. GET_ACCOUNT_TIME is kept in seconds, as the first test shows by
	 * comparing it with currentTimeMillis / 1000.
	 */
	private static final long HOUR = 3600;
	private ActivityController<SettingActivity> controller;
	/**
	 * Every dialog that open() showed in this test. close can then reach each one's timer even
	 * after a later open replaces dialog.
	 */
	private final List<Dialog> opened = new ArrayList<>();
	private Dialog dialog;

	@Before
	public void reset() {
		// Static, so it is set before every test rather than left as an earlier test put it; close
		// sets it back to false.
		MainActivity.WIFI_SERVICE_READY = true;
		// Static state of LoginDialog, reset to -1 before each test so no value from an earlier
		// test carries over.
		LoginDialog.getPWTime = -1;
		// The first call starts the shared server; later calls return the same one.
		TestSupport.server();
		controller = Robolectric.buildActivity(SettingActivity.class).setup();
	}

	@After
	public void close() {
		for (Dialog d : opened) {
			// The get-password button's listener is an inner class of LoginDialog, so its
			// synthetic this$0 field leads back to the LoginDialog that holds the timer.
			Object listener = shadowOf((android.view.View) d.findViewById(R.id.btnpsw)).getOnClickListener();
			LoginDialog login = ReflectionHelpers.getField(listener, "this$0");
			// Null-checked because a dialog's timer may never have been started.
			if (login.timer != null) {
				login.timer.cancel();
			}
		}
		controller.pause().stop().destroy();
		MainActivity.WIFI_SERVICE_READY = false;
	}

	/**
	 * Clicks the first list item, takes the dialog that click showed as the current one, and
	 * records it for close.
	 */
	private void open() {
		shadowOf(controller.get().getListView()).performItemClick(0);
		dialog = ShadowDialog.getLatestDialog();
		opened.add(dialog);
		assertTrue(dialog.isShowing());
	}

	private String str(int id) {
		return controller.get().getString(id);
	}

	private TextView view(int id) {
		return dialog.findViewById(id);
	}

	private static SharedPreferences prefs() {
		return TestSupport.app().getSharedPreferences(LoginDialog.LOGININFO, 0);
	}

	/**
	 * Message of the newest alert, or an empty string when there is none or it is dismissed, so a
	 * wait condition can poll it without null checks.
	 */
	private static String dialogText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage());
	}

	private String getPassword(String phone) {
		view(R.id.username_edit).setText(phone);
		// The alert from before the click is remembered, so the wait only accepts one shown
		// afterwards. The ProgressDialog shown during the fetch is skipped, and an empty message
		// counts as not ready.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		view(R.id.btnpsw).performClick();
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && !dialogText().isEmpty(), 15000));
		return dialogText();
	}

	/**
	 * Returns the latest toast, which is an earlier one if this click showed none.
	 */
	private String ok() {
		view(R.id.ButtonOK).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void fetchedAccountGetsPasswordBySmsRemembersNumberAndOutlivesPortalLogin() {
		String phone = "13300000251";
		open();
		assertEquals("", view(R.id.username_edit).getText().toString());
		// The first fetch for a new number answers with the requir text.
		assertEquals(str(R.string.requir), getPassword(phone));
		TextView get = view(R.id.btnpsw);
		// After the fetch, the button shows its waiting text with the count starting at 5 and
		// stays disabled.
		assertTrue(TestSupport.waitFor(() -> get.getText().toString().startsWith("稍等5") && !get.isEnabled(), 5000));
		String account = prefs().getString(LoginDialog.INTERNAL_ACCOUNT, "");
		// The account is saved in the LOGININFO preferences with an sz prefix and is copied into
		// the second name field.
		assertTrue(account.startsWith("sz"));
		assertEquals(account, view(R.id.username_edit2).getText().toString());
		assertEquals("wlan.sz.example", prefs().getString(LoginDialog.DOMAIN, ""));
		// The fetch time is saved in epoch seconds and lies within a minute of now.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - prefs().getLong(LoginDialog.GET_ACCOUNT_TIME, 0)) < 60);
		// The server's newest SMS to this phone arrives as an SMS_RECEIVED broadcast, and the
		// dialog fills password_edit from it.
		String sms = TestSupport.deliverSms(phone);
		assertTrue(TestSupport.waitFor(() -> view(R.id.password_edit).length() > 0, 5000));
		String password = view(R.id.password_edit).getText().toString();
		// The SMS names the account before an @ and carries the same password the dialog
		// extracted.
		assertTrue(sms.contains(account + "@") && sms.contains("密码为:" + password + "，"));

		((CheckBox) view(R.id.rememberAccount)).setChecked(true);
		// With remember checked, OK closes the dialog, and the next open refills the number and
		// the checkbox.
		ok();
		assertFalse(dialog.isShowing());
		open();
		assertEquals(phone, view(R.id.username_edit).getText().toString());
		assertTrue(((CheckBox) view(R.id.rememberAccount)).isChecked());

		TestSupport.connectWifi(TestSupport.HOTSPOT);
		// A portal login with account@domain and the SMS password returns 0, and a later OK still
		// leaves the saved account in place.
		assertEquals(0, new ChinaNetWifi(controller.get(), (state, code) -> {
		}).login(TestSupport.HOTSPOT, account + "@wlan.sz.example", password));
		view(R.id.password_edit).setText(password);
		ok();
		assertFalse(dialog.isShowing());
		assertEquals(account, prefs().getString(LoginDialog.INTERNAL_ACCOUNT, ""));
	}

	@Test
	public void getPasswordNeedsNumberAndReadyWifiAndTellsServerCodes() throws Exception {
		MainActivity.WIFI_SERVICE_READY = false;
		open();
		// A 10-digit number and an 11-digit one beginning with 2 both keep the button disabled.
		for (String n : new String[] { "1330000025", "23300000252" }) {
			view(R.id.username_edit).setText(n);
			assertFalse(n, view(R.id.btnpsw).isEnabled());
		}
		view(R.id.username_edit).setText("");
		// Clicking with an empty number only shows the notifyaccount toast.
		view(R.id.btnpsw).performClick();
		assertEquals(str(R.string.notifyaccount), ShadowToast.getTextOfLatestToast());
		// A valid number while the WiFi service is not ready answers with getpswTip.
		assertEquals(str(R.string.getpswTip), getPassword("13300000252"));

		MainActivity.WIFI_SERVICE_READY = true;
		// Fetching 13300000253 once directly from the server makes the dialog's fetch for that
		// number get the notifycode5 reply.
		new URL("http://127.0.0.1:" + TestSupport.server().port() + "/mobilesz/fetchAccount?mobile=13300000253").openStream().readAllBytes();
		assertEquals(str(R.string.notifycode5), getPassword("13300000253"));
		// A malformed number reaches the server, and the reply code 10002 is appended to the
		// fetchaccountfail text.
		assertEquals(str(R.string.fetchaccountfail) + "(10002)", getPassword("12345-67890"));
		// With the proxy port pointing at a closed port, the fetch reports failedconn.
		TestSupport.unreachable(() -> assertEquals(str(R.string.failedconn), getPassword("13300000254")));
		// None of the failed fetches stores an account.
		assertEquals("", prefs().getString(LoginDialog.INTERNAL_ACCOUNT, ""));
		view(R.id.ButtonCancel).performClick();

		open();
		assertEquals(str(R.string.requir), getPassword("13300000255"));
		// After cancel closes the dialog, an SMS delivered later does not fill the closed dialog's
		// password field.
		view(R.id.ButtonCancel).performClick();
		TestSupport.run(100);
		assertFalse(dialog.isShowing());
		TestSupport.deliverSms("13300000255");
		TestSupport.run(300);
		assertEquals("", view(R.id.password_edit).getText().toString());
	}

	@Test
	public void okNeedsNumberPasswordAndAccountFetchedWithinThreeHours() {
		long now = System.currentTimeMillis() / 1000;
		// A remembered number whose account was fetched 3 hours and 60 seconds ago, just past the
		// limit.
		prefs().edit().putString(LoginDialog.NAME, "13300000256").putBoolean(LoginDialog.ISCHECKED, true)
				.putString(LoginDialog.INTERNAL_ACCOUNT, "sz900001").putString(LoginDialog.DOMAIN, "wlan.sz.example")
				.putLong(LoginDialog.GET_ACCOUNT_TIME, now - 3 * HOUR - 60).commit();
		open();
		assertEquals("13300000256", view(R.id.username_edit).getText().toString());
		assertTrue(((CheckBox) view(R.id.rememberAccount)).isChecked());
		view(R.id.username_edit).setText("");
		// OK checks the number first, then the password, then the account's age.
		assertEquals(str(R.string.notifyaccount), ok());
		view(R.id.username_edit).setText("13300000256");
		assertEquals(str(R.string.notifypassword), ok());
		view(R.id.password_edit).setText("123456");
		assertEquals(str(R.string.notifyfetchaccountagain), ok());
		// The stale account is removed together with its domain and time, so the next OK asks for
		// a fetch and leaves the dialog open.
		assertFalse(prefs().contains(LoginDialog.INTERNAL_ACCOUNT) || prefs().contains(LoginDialog.DOMAIN)
				|| prefs().contains(LoginDialog.GET_ACCOUNT_TIME));
		assertEquals(str(R.string.notifyfetchaccount), ok());
		assertTrue(dialog.isShowing());

		// A fetch 3 hours minus 60 seconds old passes. With remember unchecked, OK closes the
		// dialog and drops NAME and ISCHECKED but keeps the account.
		prefs().edit().putString(LoginDialog.INTERNAL_ACCOUNT, "sz900001").putString(LoginDialog.DOMAIN, "wlan.sz.example")
				.putLong(LoginDialog.GET_ACCOUNT_TIME, now - 3 * HOUR + 60).commit();
		((CheckBox) view(R.id.rememberAccount)).setChecked(false);
		ok();
		assertFalse(dialog.isShowing());
		assertFalse(prefs().contains(LoginDialog.NAME) || prefs().contains(LoginDialog.ISCHECKED));
		assertEquals("sz900001", prefs().getString(LoginDialog.INTERNAL_ACCOUNT, ""));
	}
}

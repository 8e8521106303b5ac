/*
 * Robolectric tests for Update, run against the server returned by TestSupport.server with a
 * ShareActivity set up fresh for each test and torn down after it. Rec records every listener
 * callback as text, in order, and can veto one by prefix. The update tests compare that record,
 * the dialogs shown and the intents started with expected values; the comment tests fill the
 * feedback dialog's fields and check the rows the server kept; the behaviour test checks the
 * key/value pairs posted.
 */
package com.nordetra.android.common.update;

import static org.junit.Assert.*;
import static com.nordetra.android.mobilesz.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.nordetra.android.mobilesz.ShareActivity;
import com.nordetra.android.mobilesz.TestSupport;

import java.io.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private ActivityController<ShareActivity> controller;
	private ShareActivity act;

	/**
	 * Each callback is logged as "text|" and returns false only when its text starts with stop;
	 * the default "-" matches none of them.
	 */
	static class Rec implements Update.IUpdateListener {
		final StringBuilder log = new StringBuilder();
		String stop = "-";

		private boolean hook(String s) {
			log.append(s).append('|');
			return !s.startsWith(stop);
		}

		public boolean onPreCheckUpdate(Update u, String v, boolean silent) {
			return hook("pre-check " + v + " " + silent);
		}

		public boolean onPostCheckUpdate(Update u, String v, boolean silent) {
			return hook("post-check " + v + " " + silent);
		}

		public boolean onPreDoUpdate(Update u) {
			return hook("pre-do");
		}

		public boolean onPostDoUpdate(Update u, Boolean done, File apk) {
			// Logs whether the update finished and the downloaded file's size in bytes.
			return hook("post-do " + done + " " + apk.length());
		}
	}

	@Before
	public void setUp() throws Exception {
		// The same server is later asked for its stored rows through stored().
		TestSupport.server();
		controller = Robolectric.buildActivity(ShareActivity.class).setup();
		act = controller.get();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	/**
	 * Rows the server kept under a list name, each as a field map; tests note the size first and
	 * read only rows added after it.
	 */
	static List<Map<String, String>> stored(String list) {
		return TestSupport.server().kept(list);
	}

	static String message(Dialog d) {
		return String.valueOf(shadowOf((AlertDialog) d).getMessage());
	}

	static long shown(String message) {
		// Counts the dialogs shown so far whose message equals this text, so a test can check a
		// prompt appeared an exact number of times.
		return ShadowDialog.getShownDialogs().stream().filter(d -> message(d).equals(message)).count();
	}

	@Test
	public void newerReleaseDownloadsAndStartsInstaller() {
		Rec rec = new Rec();
		// With local version 0.9 the check reports 1.0, so the found-version prompt appears.
		new Update(act, "cid", "0.9", rec).runUpdate(false);
		assertTrue(waitFor(() -> rec.log.indexOf("post-check") >= 0, 10000));
		AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本1.0，是否更新？\n更新内容:\n1. 修正登录后剩余时长显示不准的问题\n2. 新增苏州热点地图", message(found));
		yes(found);
		assertTrue(waitFor(() -> rec.log.indexOf("post-do") >= 0, 10000));
		// Expected callback order; the download size 6144 must also be the last progress dialog's
		// maximum.
		assertEquals("pre-check 0.9 false|post-check 1.0 false|pre-do|post-do true 6144|", rec.log.toString());
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		assertEquals(6144, ((ProgressDialog) dialogs.get(dialogs.size() - 1)).getMax());
		Intent install = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The package is saved as update.apk in the app's files directory and opened with the
		// package-archive MIME type.
		assertEquals(Uri.fromFile(act.getFileStreamPath("update.apk")), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void versionFoundOrNotAndListenerStops() {
		Rec quiet = new Rec();
		// Silent check with the app's own version: post-check receives null and no alert dialog
		// appears.
		Update.RunUpdate(act, null, true, quiet);
		assertTrue(waitFor(() -> quiet.log.toString().equals("pre-check 1.0 true|post-check null true|"), 10000));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The same check, not silent and with no listener, must show the up-to-date message
		// exactly once.
		Update.RunUpdate(act, null, false, null);
		assertTrue(waitFor(() -> shown("当前版本1.0已是最新版本") == 1, 10000));

		Rec postStop = new Rec();
		// Vetoing post-check stops the flow before the found-version prompt, so the latest alert
		// stays a ProgressDialog.
		postStop.stop = "post-check";
		new Update(act, null, "0.9", postStop).runUpdate(false);
		assertTrue(waitFor(() -> postStop.log.toString().equals("pre-check 0.9 false|post-check 1.0 false|"), 10000));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}

	@Test
	public void versionWithoutLinkOrWithErrorIsNoUpdate() throws Exception {
		// Replaces the server's answer with a VERSION header and no body, once with 200 and once
		// with 404; both runs must end as no update.
		for (int code : new int[] { 200, 404 }) {
			Rec rec = new Rec();
			TestSupport.answeredBy(x -> {
				x.getResponseHeaders().add("VERSION", "2.0");
				x.sendResponseHeaders(code, -1);
				x.close();
			}, () -> {
				new Update(act, null, "0.9", rec).runUpdate(false);
				waitFor(() -> rec.log.indexOf("post-check") >= 0, 10000);
			});
			assertEquals("pre-check 0.9 false|post-check null false|", rec.log.toString());
		}
		// One up-to-date message per run, each naming the local version 0.9.
		assertEquals(2, shown("当前版本0.9已是最新版本"));
	}

	@Test
	public void webReleaseOpensItsPage() throws Exception {
		// Config with apid mobilesz-web; with it the found dialog offers to open a page instead of
		// downloading.
		UpdateConfig web = new UpdateConfig(new ByteArrayInputStream("url=http://update.vendor.example:8080/Update/check\napid=mobilesz-web".getBytes()));
		Rec rec = new Rec();
		// Passes the config explicitly together with the ids "460" and "86".
		new Update(web, act, "460", "86", "0.9", rec).runUpdate(false);
		assertTrue(waitFor(() -> rec.log.indexOf("post-check") >= 0, 10000));
		AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本1.0\n请到官网下载最新版本", message(found));
		assertEquals("前往下载", found.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		yes(found);
		Intent view = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://www.home.example/download"), view.getData());
	}

	@Test
	public void checkWithoutAnswerFails() throws Exception {
		Rec quiet = new Rec();
		String failed = "检查新版本失败，请检查网络后重试";
		// With the server unreachable, the silent check logs only pre-check and shows nothing;
		// only the non-silent check shows the failure message.
		TestSupport.unreachable(() -> {
			Update.RunUpdate(act, null, true, quiet);
			Update.RunUpdate(act, null, false, null);
			waitFor(() -> shown(failed) > 0, 15000);
		});
		assertEquals(1, shown(failed));
		assertEquals("pre-check 1.0 true|", quiet.log.toString());
	}

	static EditText field(AlertDialog d, int i) {
		// The dialog's view holds a container at index 0 whose children are the input fields in
		// order.
		return (EditText) ((ViewGroup) ((ViewGroup) shadowOf(d).getView()).getChildAt(0)).getChildAt(i);
	}

	static void yes(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted to the main thread so the click's effects can be checked.
		ShadowLooper.idleMainLooper();
	}

	static AlertDialog send(AlertDialog d) {
		int n = ShadowDialog.getShownDialogs().size();
		yes(d);
		// Waits until at least two more dialogs than before the click have been shown, then
		// returns the newest as the result dialog.
		waitFor(() -> ShadowDialog.getShownDialogs().size() > n + 1, 15000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void commentIsSentAndFieldsRemembered() throws Exception {
		int sent = stored("comments").size();
		// Flags 1|4 give name and phone fields before the comment field, so index 2 is the
		// comment; flag 2 puts an email field first.
		Update.ShowCommentDialog(act, "c", 1 | 4);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("用户姓名", field(d, 0).getHint().toString());
		assertEquals("联系电话", field(d, 1).getHint().toString());
		field(d, 0).setText("张三");
		field(d, 1).setText("13300000000");
		field(d, 2).setText("地图很好用");
		assertTrue(message(send(d)).startsWith("亲爱的用户，您的反馈信息我们已经收到"));
		// Fields not shown are sent as empty strings, followed by APID, VERSION and CLIENTID.
		assertEquals("{name=张三, email=, phone=13300000000, comment=地图很好用, APID=mobilesz, VERSION=1.0, CLIENTID=c}", stored("comments").get(sent).toString());

		Update.ShowCommentDialog(act, "c", 2);
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("电子邮箱", field(d, 0).getHint().toString());
		// The second field starts empty; with nothing filled in, the positive button shows a toast
		// instead of sending.
		assertEquals("", field(d, 1).getText().toString());
		yes(d);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("您未填写反馈信息"));
		// Without flags the name sits at index 0 and the phone at index 2, both refilled from the
		// earlier successful send.
		Update.ShowCommentDialog(act, "c");
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("张三", field(d, 0).getText().toString());
		assertEquals("13300000000", field(d, 2).getText().toString());
	}

	@Test
	public void failedCommentIsKeptForNextTime() throws Exception {
		Update.ShowCommentDialog(act, "c", 0);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		field(first, 0).setText("热点太少");
		// A failed send keeps the text for the next dialog; after a successful send the field
		// starts empty again.
		TestSupport.unreachable(() -> assertTrue(message(send(first)).startsWith("非常抱歉，您的反馈信息已保存")));
		Update.ShowCommentDialog(act, "c", 0);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("热点太少", field(again, 0).getText().toString());
		send(again);
		Update.ShowCommentDialog(act, "c", 0);
		assertEquals("", field(ShadowAlertDialog.getLatestAlertDialog(), 0).getText().toString());
	}

	@Test
	public void behaviourPairsArePosted() throws Exception {
		int before = stored("behaviors").size();
		TelephonyManager tm = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId("460");
		shadowOf(tm).setDeviceId("86");
		// The array is read as key, value, key, value; CLIENTID joins the subscriber id and device
		// id with '@'.
		new Update(act, null, null, null).uploadBehavior(true, new Object[] { "page", "map", "action", "share" });
		assertTrue(waitFor(() -> stored("behaviors").size() > before, 10000));
		assertEquals("{page=map, action=share, APID=mobilesz, VERSION=1.0, CLIENTID=460@86}", stored("behaviors").get(before).toString());
	}
}

/*
 * Robolectric tests for the widgets and share dialog hosted in ShareActivity: the quick-launch
 * slot button and its app picker, ProgressBar fill sizing, the CustomMenu popup, and the MsnShare
 * dialog posting to TestSupport's server. setUp builds a fresh, resumed ShareActivity for each
 * test and tearDown runs it down again, so no view or dialog carries over. The helpers install
 * launchable packages into the shadow package manager, open the picker and hand back its list, and
 * drive the share dialog. Quick-launch slots live in the "QuickLaunch" SharedPreferences under
 * slot keys, and the tests both seed them and read back what the button wrote.
 */
package com.nordetra.android.mobilesz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.content.pm.*;
import android.content.res.Configuration;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.view.*;
import android.widget.*;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
	/**
	 * Kept so tearDown can finish the lifecycle; act supplies the context, package manager and
	 * content view for every test.
	 */
	private ActivityController<ShareActivity> controller;
	private ShareActivity act;

	@Before
	public void setUp() {
		// setup() runs create, start and resume, so the activity is showing before any test
		// touches it.
		controller = Robolectric.buildActivity(ShareActivity.class).setup();
		act = controller.get();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	/**
	 * Registers a package under a plain label, adds one activity and gives it a MAIN/LAUNCHER
	 * filter, so the picker can find it as a launchable app and show the label without resources.
	 */
	private void install(String pkg, String activity, String label) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
		ShadowPackageManager pm = shadowOf(act.getPackageManager());
		pm.installPackage(pi);
		ComponentName cn = new ComponentName(pkg, activity);
		pm.addActivityIfNotPresent(cn);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(cn, launcher);
	}

	/**
	 * Runs the tasks queued on the main looper, so posted progress updates have taken effect
	 * before the asserts.
	 */
	private static void idle() {
		ShadowLooper.idleMainLooper();
	}

	private SharedPreferences slots() {
		// Mode 0 is private; the button stores its slot choices in this same file, which is why
		// the tests can seed and check them here.
		return act.getSharedPreferences("QuickLaunch", 0);
	}

	/**
	 * Installs two apps and assigns the mail app to slot APP_PACKAGE_2 before building the button;
	 * the first test expects that app to be missing from slot 1's picker.
	 */
	private QuickLaunchButton quickLaunch(String key) {
		install("com.example.notes", "com.example.notes.Notes", "记事本");
		install("com.example.mail", "com.example.mail.Inbox", "邮件");
		slots().edit().putString("APP_PACKAGE_2", "com.example.mail").commit();
		QuickLaunchButton q = new QuickLaunchButton(act, Robolectric.buildAttributeSet().build());
		act.setContentView(q);
		// Binds the button to a slot key; a package already stored under that key is shown right
		// away (see the test seeding APP_PACKAGE_3 first).
		q.setPackage(key);
		return q;
	}

	/**
	 * Counts the open dialogs first, so the wait can detect the two new ones: the loading alert
	 * with the addapping message and, later, the choice dialog that holds the app list.
	 */
	private ListView picker(Runnable open) {
		int shown = ShadowDialog.getShownDialogs().size();
		open.run();
		assertEquals(act.getString(R.string.addapping), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(TestSupport.waitFor(() -> ShadowDialog.getShownDialogs().size() == shown + 2, 10000));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(act.getString(R.string.quickchoice), shadowOf(d).getTitle().toString());
		return (ListView) d.findViewById(R.id.applist);
	}

	private static String title(ViewGroup v) {
		// Child 0 is the icon and child 1 the label, both in the button and in each picker row.
		return ((TextView) v.getChildAt(1)).getText().toString();
	}

	private void pick(ListView list, int i) {
		// Builds the row through the adapter and clicks it, passing the position as the item id.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	private static int resId(ImageView iv) {
		// Reports which drawable resource the image was created from, so the app_add placeholder
		// can be told apart from an app icon.
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void quickLaunchPicksAndLaunchesApp() {
		QuickLaunchButton q = quickLaunch("APP_PACKAGE_1");
		assertEquals(R.drawable.app_add, resId((ImageView) q.getChildAt(0)));
		ListView list = picker(q::performLongClick);
		assertEquals(2, list.getCount());
		// Entry 0 is the clearing entry and entry 1 the notes app, so the count of 2 leaves out
		// the app held by slot 2.
		assertEquals("记事本", title((ViewGroup) list.getAdapter().getView(1, null, list)));
		pick(list, 1);
		assertEquals("com.example.notes", slots().getString("APP_PACKAGE_1", null));
		assertEquals("记事本", title(q));
		// assertSame expects the button to reuse the very Drawable object from the picked AppInfo
		// rather than load a new one.
		assertSame(((AppListDialog.AppInfo) list.getAdapter().getItem(1)).getIcon(), ((ImageView) q.getChildAt(0)).getDrawable());
		q.performClick();
		// flattenToShortString writes a class inside its own package as ".Notes".
		assertEquals("com.example.notes/.Notes", shadowOf(act).getNextStartedActivity().getComponent().flattenToShortString());
	}

	@Test
	public void slotShowsStoredAppAndEntryZeroClearsIt() {
		slots().edit().putString("APP_PACKAGE_3", "com.example.notes").commit();
		QuickLaunchButton q = quickLaunch("APP_PACKAGE_3");
		assertEquals("记事本", title(q));
		pick(picker(q::performLongClick), 0);
		// Clearing writes the literal string "null" instead of removing the key, so code reading
		// the slot has to treat that string as empty.
		assertEquals("null", slots().getString("APP_PACKAGE_3", null));
		assertEquals(R.drawable.app_add, resId((ImageView) q.getChildAt(0)));
		assertEquals("", title(q));
		// With the slot empty, a tap opens the picker instead of launching anything.
		picker(q::performClick);
		assertNull(shadowOf(act).getNextStartedActivity());
	}

	@Test
	public void progressBarLengthFollowsProgress() {
		ProgressBar bar = new ProgressBar(act, Robolectric.buildAttributeSet().build());
		FrameLayout root = new FrameLayout(act);
		root.addView(bar, new FrameLayout.LayoutParams(200, 20));
		act.setContentView(root);
		bar.setProBarDrawable(R.drawable.pg_bg);
		bar.setMax(100);
		bar.setProgress(50);
		idle();
		// The fill width stays 0 until draw() has run once, even though progress is already 50.
		assertEquals(0, bar.getChildAt(0).getLayoutParams().width);
		bar.draw(new Canvas(Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888)));
		bar.setProgress(40);
		idle();
		ImageView iv = (ImageView) bar.getChildAt(0);
		assertEquals(80, iv.getLayoutParams().width);
		assertEquals((200 - 13) * 40 / 100 + 10, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
		bar.setProgress(101);
		idle();
		// A value above max leaves the earlier progress of 40 in place.
		assertEquals(40, bar.getProgress());
		bar.setProgress(100);
		idle();
		assertEquals(200, bar.getChildAt(0).getLayoutParams().width);
		bar.setMax(50);
		bar.setProgress(2);
		idle();
		assertEquals(8, bar.getChildAt(0).getLayoutParams().width);
		// At 8 px the fill shows the pg_bg resource itself, not a scaled bitmap.
		assertEquals(R.drawable.pg_bg, resId((ImageView) bar.getChildAt(0)));
		// Resizes to 2400 px and draws again before the next update; with progress 1 of 200 the
		// test expects a 10 px bitmap.
		bar.layout(0, 0, 2400, 20);
		bar.draw(new Canvas(Bitmap.createBitmap(2400, 20, Bitmap.Config.ARGB_8888)));
		bar.setMax(200);
		bar.setProgress(1);
		idle();
		assertEquals(10, ((BitmapDrawable) ((ImageView) bar.getChildAt(0)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void customMenuShowsRowsAndHidesOnTap() throws Exception {
		List<Integer> picked = new ArrayList<>();
		CustomMenu menu = new CustomMenu(act, item -> picked.add(item.getId()), act.getLayoutInflater());
		ArrayList<CustomMenuItem> items = new ArrayList<>();
		for (int i = 1; i <= 5; i++) {
			CustomMenuItem cmi = new CustomMenuItem();
			cmi.setId(i);
			cmi.setCaption("项" + i);
			cmi.setImageResourceId(R.drawable.help);
			items.add(cmi);
		}
		menu.setMenuItems(items);
		menu.show(act.findViewById(android.R.id.content));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing() && menu.isShowing());
		// The gravity is read from the window params of the popup's root view, which is where
		// PopupWindow places its content.
		assertEquals(Gravity.BOTTOM, ((WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).gravity);
		TableLayout table = (TableLayout) popup.getContentView();
		assertEquals(2, table.getChildCount());
		assertEquals(3, ((TableRow) table.getChildAt(0)).getChildCount());
		TableRow last = (TableRow) table.getChildAt(1);
		// Item 5 is the second cell of the second row; each cell holds its caption as child 1.
		assertEquals("项5", title((ViewGroup) last.getChildAt(1)));
		try {
			menu.setMenuItems(new ArrayList<>());
			fail();
		} catch (Exception e) {
			assertEquals("Menu list may not be modified while menu is displayed.", e.getMessage());
		}
		last.getChildAt(1).performClick();
		assertEquals(List.of(5), picked);
		assertFalse(popup.isShowing() || menu.isShowing());

		// Switches the configuration to landscape, so the next show() builds the table with one
		// row.
		RuntimeEnvironment.setQualifiers("+land");
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, act.getResources().getConfiguration().orientation);
		menu.show(act.findViewById(android.R.id.content));
		table = (TableLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(1, table.getChildCount());
		assertEquals(5, ((TableRow) table.getChildAt(0)).getChildCount());
		menu.hide();
	}

	private static List<Map<String, String>> shares() {
		// Holds the requests the server kept under "shares"; the tests compare its size before and
		// after to spot new posts.
		return TestSupport.server().kept("shares");
	}

	/**
	 * Opens a new share dialog, fills in account and password, and presses OK, then idles so the
	 * toast or hint is posted. The dialog is returned so its tvinfo line can be checked.
	 */
	private AlertDialog msn(String account, String password) {
		new MsnShare(act).showMsnDlg();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.msnaccount)).setText(account);
		((EditText) d.findViewById(R.id.msnpw)).setText(password);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return d;
	}

	@Test
	public void msnShareSendsAccountAndText() throws Exception {
		int before = shares().size();
		msn("friend@msn.example", "secret");
		assertEquals(act.getString(R.string.msnsend), ShadowToast.getTextOfLatestToast());
		// The new entry at index before carries the typed account and password plus the smsbody
		// string as content.
		assertEquals(Map.of("user", "friend@msn.example", "pass", "secret", "content", act.getString(R.string.smsbody)), shares().get(before));

		TestSupport.answeredBy(ex -> {
			// Length -1 sends the 403 with no body; the app then shows the msninfoerr toast.
			ex.sendResponseHeaders(403, -1);
			ex.close();
		}, () -> msn("friend@msn.example", "wrong"));
		assertEquals(act.getString(R.string.msninfoerr), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void msnShareChecksEmptyFields() throws Exception {
		int before = shares().size();
		// An empty account shows the accountedithint text in tvinfo, while an empty password shows
		// pwedithint both there and as a toast. Neither case posts anything, as the unchanged
		// share count shows.
		TextView info = (TextView) msn("", "secret").findViewById(R.id.tvinfo);
		assertEquals(View.VISIBLE, info.getVisibility());
		assertEquals(act.getString(R.string.accountedithint), info.getText().toString());
		info = (TextView) msn("friend@msn.example", "").findViewById(R.id.tvinfo);
		assertEquals(act.getString(R.string.pwedithint), info.getText().toString());
		assertEquals(act.getString(R.string.pwedithint), ShadowToast.getTextOfLatestToast());
		assertEquals(before, shares().size());
	}

	@Test
	public void shareActivityOpensBlank() {
		// ShareActivity sets no content view of its own, so its content frame starts with no
		// children.
		assertEquals(0, ((ViewGroup) act.findViewById(android.R.id.content)).getChildCount());
	}
}

/*
 * Runs the main screen of a WiFi hotspot login client: WifiUtil scans for and joins the hotspot,
 * the bound WisprService logs in and out, and the screen shows status, signal level and the day's
 * remaining time. Most UI changes go through the handler as messages, which the listener, the
 * broadcast receiver, background threads and timers post rather than touching views. Pressing
 * button5 logs out when logged in; otherwise it reuses today's cached account from
 * SharedPreferences, or fetches a new one with MyHttp (get an id, send it by SMS, then poll for
 * the account) before calling loginDain. Once logged in, RefreshTask ticks every second, and each
 * tick stores the day's used time under a per-date preference key and counts down against
 * totalTime. Timers are cancelled on logout, exit and destroy.
 */
package com.nordetra.android.mobilesz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetra.android.common.HttpUtil;
import com.nordetra.android.common.update.Update;
import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMainActivity extends Activity implements OnClickListener {

	public final static String NAME = "NAME";
	public final static String PASSWORD = "PASSWORD";
	public final static String DOMAIN = "DOMAIN";

	public final static String INTERNAL_ACCOUNT = "INTERNAL_ACCOUNT";

	public final static String GET_ACCOUNT_TIME = "GET_ACCOUNT_TIME";

	public static final String ISACCOUNTCHECKED = "REMEMBERACCOUNTISCHECKED";
	public static final String ISPWDCHECKED = "REMEMBERPWDISCHECKED";
	/**
	 * Name of the SharedPreferences file opened by initSetting; the account, id, totalTime,
	 * heartBeatInterval and per-day usetime_ values all live in it.
	 */
	public static final String LOGININFO = "WLAN_LOGIN_INFOS";
	/**
	 * Key for the last pushed message; onCreate shows the stored text in messagetext, and
	 * handleIntent replaces it.
	 */
	public static final String PUSHMESSAGE = "push_message";

	/**
	 * Message codes for handler.handleMessage. The hc_ codes and the 0x6x codes share one
	 * numbering with the MSG_ codes, so any new code must not reuse a value.
	 */
	private static final int MSG_WIFI_STATECHAGE = 0x01;
	private static final int MSG_LOGINSTATE_CONN_TIME = 0x02;
	private static final int MSG_PROGRESSBAR_CHANGE = 0x03;
	private static final int MSG_STATUSTEXT_CHANGE = 0x04;
	private static final int MSG_LOGINSTATE_CHANGE = 0x06;
	private static final int MSG_WIFI_RSSICHANGE = 0x08;
	private static final int MSG_BUTTON_STATE = 0x09;
	private static final int MSG_UPDATE = 0x0a;
	private static final int hc_setButton_enabled = 0x0b;
	private static final int hc_get_version = 0x0c;
	private static final int MSG_SCAN_RESULT = 0x65;
	private static final int MSG_SCAN_CONFAILED = 0x66;
	private static final int MSG_SCAN_LOSE_SIGN = 0x67;
	private static final int MSG_SCAN_NOSIGN = 0x68;
	private static final int MSG_SCAN_AICENT = 0x69;
	private static final int MSG_GET_PASSWORD = 0x6a;
	private static final int MSG_CHANGE_GETPWD = 0x6c;
	private static final int MSG_SHOW_MESSAGE = 0x6b;
	private static final int MSG_CHANGE_LAYOUT_VISIBLE = 0x6d;
	public static final String USERAGENT = "NORDETRA-mobilesz";

	public static final int MENU_ITEM_HELP = 1;
	public static final int MENU_ITEM_EXIT = 2;
	public static final int MENU_ITEM_UPDATE = 3;

	/**
	 * Last readiness value delivered by MSG_WIFI_STATECHAGE; static, so it outlives this activity
	 * instance.
	 */
	public static boolean WIFI_SERVICE_READY = false;

	/**
	 * Static, and replaced with a new DbHelper on every onCreate.
	 */
	public static DbHelper dbHelper;

	/**
	 * Null until initSetting runs in onCreate; handler cases that read or write preferences depend
	 * on that having happened.
	 */
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;

	private ImageView ivRssi;
	private TextView tvLeftTime;
	private TextView tvStatus;
	private Button button1;
	private Button button2;
	private Button button3;
	private Button button4;
	private Button button5;
	private TextView messagetext;
	private LinearLayout llayout_disconn;
	private LinearLayout llayout_note;
	private IntentFilter recFilter;
	/**
	 * Stays null until onServiceConnected runs, and the binding completes asynchronously after
	 * onCreate. Any code that calls into it without a null check depends on the binding having
	 * completed.
	 */
	private IService wisprService = null;

	private CustomMenu mMenu;

	private boolean isFetched = false;

	/**
	 * Polls left for the account-fetch timer; set to 100 before polling starts and decremented on
	 * each poll.
	 */
	private int thetimes = 0;
	private Timer heartTimer = null;
	private Timer myTimer = null;
	/**
	 * Server time saved when an account was last fetched; button5 compares its calendar day with
	 * today's to decide whether the cached account still applies.
	 */
	private long getAccountSystemTime;
	private long timesystemTime;
	/**
	 * Set to the current time when MSG_SHOW_MESSAGE shows the requir string.
	 */
	public static long getPWTime = -1;
	private long totalTime;
	private long timeLeft;
	private String id;
	private String account;
	private String password;
	private long heartBeatInterval;
	private String timeCode;
	private String phonenumber;
	/**
	 * True when the current login uses today's cached account; false when the account was just
	 * fetched.
	 */
	private boolean isGetAccount = false;
	private AlertDialog failedDialog;
	private String callnumber;

	private String accountCode;

	private String idCode;

	private AlertDialog noSignDlg;

	private AlertDialog scanDialog;
	private AlertDialog adsDlg;

	private ProgressDialog mypDialog;

	private Timer getPwdTimer = null;
	
	/**
	 * Becomes 1 on WifiUtil.MSG_CONNECTED; RefreshTask cancels itself while it is still 0.
	 */
	private int hasSign = 0;
	/**
	 * Subtracted from the service's login time in RefreshTask; reset to 0 when signal is lost or
	 * the user rescans after losing signal.
	 */
	private int loseTs = 0;
	private Timer timer = null;
	/**
	 * When true, the next MSG_LOGINSTATE_CONN_TIME reloads offset from today's usetime_ key, so
	 * time from earlier logins on the same day is carried into the count.
	 * MSG_CHANGE_LAYOUT_VISIBLE(false) sets it back to true after each successful login.
	 */
	private boolean isFirstCouter = true;
	private long offset = 0;

	/**
	 * Keeps the binder cast to IService, so the service's binder must implement IService;
	 * disconnection leaves the last reference in place.
	 */
	private ServiceConnection wisprServiceConn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			wisprService = ((IService)service);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	};

	/**
	 * The Handler is created while the activity is constructed on the main thread, so every case
	 * below runs on the UI thread and can touch views.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_MESSAGE: {
				// obj must be a String; a non-String would fail the cast here.
				String rt = (String)msg.obj;
				
				if(rt.equals(getString(R.string.requir)))
					getPWTime = System.currentTimeMillis();
				
				final AlertDialog tmpAlertDialog = new AlertDialog.Builder(
						MyMainActivity.this)
						.setIcon(R.drawable.icon)
						.setTitle(R.string.app_name)
						.setMessage(rt)
						.create();
				tmpAlertDialog.setButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								tmpAlertDialog.dismiss();
							}
						});

				tmpAlertDialog.show();
				break;
			}
			case MSG_WIFI_STATECHAGE:
				// The readiness flag is stored globally before the UI reacts to it.
				boolean ready = (Boolean) msg.obj;
				WIFI_SERVICE_READY = ready;
				// Only greys the button when WiFi is not ready and no login is active; in every
				// other case, including a live login, button5 is enabled.
				if (wisprService !=null && !wisprService.isLogin() && !ready) {
					ivRssi.setImageResource(R.drawable.lb_sig_0);
					tvStatus.setTextColor(Color.GRAY);
					button5.setEnabled(false);
					button5.setBackgroundResource(R.drawable.circle3);
				} else {
					if (wisprService != null && !wisprService.isLogin())
						handler.sendMessage(Message.obtain(handler, MSG_STATUSTEXT_CHANGE,
								getString(R.string.firsttoast)));
					button5.setEnabled(true);
					button5.setBackgroundResource(R.drawable.circle1);
				}
				break;
			case MSG_LOGINSTATE_CHANGE:
				boolean loggedIn = (Boolean) msg.obj;
				// When logged out, the button background follows its enabled state, the time
				// display is cleared and the disconnect layout is hidden. The first prompt is
				// restored only when the button is usable.
				if (!loggedIn) {
					if (button5.isEnabled())
						button5.setBackgroundResource(R.drawable.circle1);
					else
						button5.setBackgroundResource(R.drawable.circle3);
					tvLeftTime.setText(R.string.empty);
					handler.sendMessage(Message.obtain(handler, MSG_CHANGE_LAYOUT_VISIBLE, true));
					if (wisprService != null && !wisprService.isLogin() && button5.isEnabled())
						handler.sendMessage(Message.obtain(handler, MSG_STATUSTEXT_CHANGE,
								getString(R.string.firsttoast)));
				} else
					button5.setBackgroundResource(R.drawable.circle2);
				break;
			case MSG_WIFI_RSSICHANGE:
				Integer level = (Integer) msg.obj;
				// Relies on the drawable ids after lb_sig_0 being the signal-level images in
				// order. A level picks the id level + 1 places past lb_sig_0.
				ivRssi.setImageResource(R.drawable.lb_sig_0 + level + 1);
				break;
			// Worked example: offset 600000 ms saved earlier today and the service reports 120000
			// ms, so time2 is 720000 and is written back. With totalTime 1800000 the display shows
			// 00:18:00. obj must be an Integer, which RefreshTask produces from getLoginTime() -
			// loseTs.
			case MSG_LOGINSTATE_CONN_TIME:
				String tPreferenceName = "usetime_"
						+ DateUtils.formatDate(new Date(System.currentTimeMillis()),
								"yyyy-MM-dd");
				// The offset is read only once per login session; later ticks reuse it, because
				// time2 already includes it and is written back each second.
				if (isFirstCouter) {
					offset = settings.getLong(tPreferenceName, 0L);
					isFirstCouter = false;
					Log.d("offset", offset + "");
				}
				long time2 = (Integer) msg.obj + offset;
				editor.putLong(tPreferenceName, time2);
				editor.commit();

				totalTime = settings.getLong("totalTime", 0);

				// This local timeLeft shadows the field of the same name; only the display and the
				// checks below use it.
				long timeLeft = totalTime - time2;
				tvLeftTime.setText(GetFormatDateFromLong(timeLeft));
				// Integer division makes this true for any timeLeft from 600000 to 600999 ms. With
				// one tick per second, the warning normally appears once, when ten minutes remain.
				if (!MyMainActivity.this.isFinishing()
						&& timeLeft / 1000l == 600)
				{
					final AlertDialog tmpAlertDialog1 = new AlertDialog.Builder(
							MyMainActivity.this).setMessage("您的时长已不足10分钟!")
							.create();
					tmpAlertDialog1.setButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {

									tmpAlertDialog1.dismiss();
								}
							});

					tmpAlertDialog1.show();
				}

				// 检查帐户余额
				if (!MyMainActivity.this.isFinishing() && timeLeft <= 0) {
					loginOutDain();
					new AlertDialog.Builder(MyMainActivity.this)
							.setIcon(R.drawable.icon).setTitle(R.string.app_name)
							.setMessage(R.string.cardtime)
							.setPositiveButton(android.R.string.ok, null).show();
				}
				break;
			case MSG_PROGRESSBAR_CHANGE:
				Integer remaining = (Integer) msg.obj;
				// Zero or less remaining logs out directly on the UI thread and marks the state as
				// logged out before telling the user.
				if (remaining < 0 || remaining == 0) {
					wisprService.logout();
					handler.sendMessage(Message.obtain(handler,
							MSG_LOGINSTATE_CHANGE, false));

					new AlertDialog.Builder(MyMainActivity.this)
							.setIcon(R.drawable.icon).setTitle(R.string.app_name)
							.setMessage(R.string.cardtime)
							.setPositiveButton(android.R.string.ok, null).show();
				}
				break;
			case MSG_STATUSTEXT_CHANGE:
				String stateStr = (String) msg.obj;

				// Busy states get the rotate animation as the right-hand compound drawable. It
				// sits at index 2 of getCompoundDrawables, and it must be started explicitly or it
				// stays on its first frame.
				if (stateStr.equals(getString(R.string.wifistatusscan))
						|| stateStr.equals(getString(R.string.resquestlogin))
						|| stateStr.equals(getString(R.string.isconnecting))
						|| stateStr.equals(getString(R.string.logining))
						|| stateStr.equals(getString(R.string.logouting))) {

					Drawable drable_rotate = getResources().getDrawable(
							R.drawable.rotate_anim);
					tvStatus.setCompoundDrawablesWithIntrinsicBounds(null,
							null, drable_rotate, null);
					tvStatus.setCompoundDrawablePadding(5);
					Drawable[] drawable1 = tvStatus.getCompoundDrawables();
					AnimationDrawable ad1 = (AnimationDrawable) drawable1[2];
					ad1.start();
				} else {
				 tvStatus.setCompoundDrawablesWithIntrinsicBounds(null, null,
				 null, null);

				}

				// The colour checks run in order, so a later match overrides an earlier one;
				// isconnecting is first set grey and then blue.
				if (stateStr.equals(getString(R.string.wifistatusscan))
						|| stateStr.equals(getString(R.string.isconnecting))) {
					tvStatus.setTextColor(Color.GRAY);
					button5.setBackgroundResource(R.drawable.circle3);
				}
				
				if (stateStr.equals(getString(R.string.firsttoast))
						|| stateStr.equals(getString(R.string.isconnecting))
						|| stateStr.equals(getString(R.string.startlogin))
						|| stateStr.equals(getString(R.string.logining)))
					tvStatus.setTextColor(Color.BLUE);
				if (stateStr.equals(getString(R.string.loginsuc)))
					tvStatus.setTextColor(Color.MAGENTA);

				tvStatus.setText(stateStr);

				// These literal texts match only what loginFailedMsg builds, which is
				// R.string.loginfailed plus a suffix. They therefore match only if that resource's
				// text equals the literal prefix used here.
				if (stateStr.equals("登录失败 手机号码或密码错误，帐号过期")) {
					tvStatus.setTextColor(Color.GRAY);
					Handler h1 = new Handler();
					// After 3 seconds the failure text gives way to a prompt that depends on
					// whether WiFi is connected at that moment.
					h1.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (wifiUtil.isWiFiConnected()) {
								tvStatus.setText("欢迎使用ChinaNet-Free网络，请点击“一键接入WiFi”，下次点击“一键接入WiFi”，会重新获取帐号和密码");
								tvStatus.setText("欢迎使用ChinaNet-Free网络，请点击“一键接入WiFi”");
								tvStatus.setTextColor(Color.MAGENTA);
							} else {
								tvStatus.setText("当前未连接到ChinaNet-Free，请在“设置-WiFi”中打开并连接ChinaNet-Free热点");
								tvStatus.setTextColor(Color.GRAY);
							}
						}
					}, 3000);
				}
				// Generic failures and logout get the same 3-second reset to the first prompt, or
				// to the not-connected notice when WiFi is down.
				if (stateStr.equals("登录失败")
						|| stateStr.equals("您已连接其它网络")
						|| stateStr.equals("登录失败 连接超时,请稍后重试")
						|| stateStr.equals("登录失败 radius出错或超时")
						|| stateStr.equals("登录失败 网关错误")
						|| stateStr.equals("登录失败 远程服务器无响应")
						|| stateStr.equals(getString(R.string.logouting))) {
					tvStatus.setTextColor(Color.GRAY);
					Handler h = new Handler();
					h.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (wifiUtil.isWiFiConnected()) {
								tvStatus.setText(R.string.firsttoast);
								tvStatus.setTextColor(Color.MAGENTA);
							} else {
								tvStatus.setText("当前未连接到ChinaNet-Free，请在“设置-WiFi”中打开并连接ChinaNet-Free热点");
								tvStatus.setTextColor(Color.GRAY);
							}
						}
					}, 3000);
				}
				// For this text the previous block also posts a reset; both run after 3 seconds in
				// posting order, so this one's text is the one left showing.
				if (stateStr.equals("您已连接其它网络")) {
					tvStatus.setTextColor(Color.GRAY);
					Handler h = new Handler();
					h.postDelayed(new Runnable() {

						@Override
						public void run() {
							tvStatus.setText("当前未连接到ChinaNet-Free，请在“设置-WiFi”中打开并连接ChinaNet-Free热点");
						}
					}, 3000);

				}
				break;
			case MSG_BUTTON_STATE:
				// Changes only the enabled state; the background drawable is left as it was.
				button5.setEnabled((Boolean) msg.obj);
				break;
			case MSG_UPDATE:
			{
					// Posted after each successful login; the UpdateListener's onPostDoUpdate logs
					// the session out once an update completes.
					Update.RunUpdate(MyMainActivity.this,null,true,new UpdateListener());
			}
				break;
			case hc_setButton_enabled:
				// obj true disables and greys button5; false re-enables it only while WiFi is
				// connected, so the button cannot be pressed without a hotspot.
				boolean disable = (Boolean) msg.obj;
				if(disable){
					button5.setEnabled(false);
					button5.setBackgroundResource(R.drawable.circle3);
				}else{
					if(wifiUtil.isWiFiConnected()){
						button5.setEnabled(true);
						button5.setBackgroundResource(R.drawable.circle1);
					}else{
						button5.setEnabled(false);
						button5.setBackgroundResource(R.drawable.circle3);
					}
				}
				break;
			case hc_get_version:
				// Runs once from onCreate on the UI thread; any exception from the version check
				// is only logged.
				try {
					Update upd = new Update(MyMainActivity.this,
							null,null,null);
					upd.checkUpdate(true);
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("访问网络失败", e.getMessage() + "");
				}
				break;
			case MSG_SCAN_RESULT:
				// The dialog is built once and reused, so its texts and buttons are fixed by the
				// first build.
				if (scanDialog == null) {
					scanDialog = new AlertDialog.Builder(MyMainActivity.this).create();
					scanDialog.setTitle(R.string.spotrec);
					scanDialog.setIcon(R.drawable.icon);
					scanDialog.setCancelable(false);
					scanDialog.setMessage(getString(R.string.nocw));
					scanDialog.setButton("继续搜索",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The rescan runs on a new thread so the UI thread is not
									// blocked.
									Thread t = new Thread() {
										public void run() {
											wifiUtil.wifiStartFirstScan(1);
											super.run();
										}
									};
									t.start();
									scanDialog.dismiss();
								}
							});

					scanDialog.setButton2("退出程序",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Exit stops the service and turns WiFi off before finishing;
									// finish() also attempts a logout.
									if (wisprService != null)
										stopService(new Intent(MyMainActivity.this,
												WisprService.class));

									if (wifiUtil.isWifiEnabled())
										wifiUtil.enableWifi(false);

									MyMainActivity.this.finish();
								}
							});
				}

				// 重复创建导致多个提示框显示
				if ((noSignDlg != null && noSignDlg.isShowing())
						|| (scanDialog != null && scanDialog.isShowing())
						|| (failedDialog != null && failedDialog.isShowing())) {
					break;
				}
				scanDialog.show();
				break;
			case MSG_SCAN_CONFAILED:
				if (failedDialog == null) {
					failedDialog = new AlertDialog.Builder(MyMainActivity.this).create();
					failedDialog.setTitle(R.string.app_name);
					failedDialog.setIcon(R.drawable.icon);
					failedDialog.setCancelable(false);
					failedDialog.setMessage(getString(R.string.failedconn));
					failedDialog.setButton("重新尝试",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Thread t = new Thread() {
										public void run() {
											wifiUtil.wifiStartFirstScan(1);
											super.run();
										}
									};
									t.start();
									failedDialog.dismiss();
								}
							});

					failedDialog.setButton2("退出程序",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (wisprService != null)
										stopService(new Intent(MyMainActivity.this,
												WisprService.class));

									if (wifiUtil.isWifiEnabled())
										wifiUtil.enableWifi(false);

									MyMainActivity.this.finish();
								}
							});
				}

				// 重复创建导致多个提示框显示
				if ((noSignDlg != null && noSignDlg.isShowing())
						|| (scanDialog != null && scanDialog.isShowing())
						|| (failedDialog != null && failedDialog.isShowing())) {
					break;
				}

				failedDialog.show();
				break;
			case MSG_SCAN_LOSE_SIGN:
				// Lost-signal handling applies only when no login is active; while logged in the
				// message is ignored.
				if (wisprService != null && !wisprService.isLogin()) {
					if (noSignDlg == null) {

						// This builder and the one in stateReceiver both fill noSignDlg. Whichever
						// runs first decides its title and message, because neither rebuilds it
						// once set.
						noSignDlg = new AlertDialog.Builder(MyMainActivity.this)
								.create();
						noSignDlg.setCancelable(false);
						noSignDlg.setTitle(R.string.app_name);
						noSignDlg.setIcon(R.drawable.icon);

						noSignDlg.setMessage(getString(R.string.badnet));
						noSignDlg.setButton("重新搜索",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Thread t = new Thread() {
											public void run() {
												wifiUtil.wifiStartFirstScan(1);
												super.run();
											}
										};

										t.start();
										noSignDlg.dismiss();
									}
								});

						noSignDlg.setButton2("退出程序",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (wisprService != null)
											stopService(new Intent(MyMainActivity.this,
													WisprService.class));

										if (wifiUtil.isWifiEnabled())
											wifiUtil.enableWifi(false);

										MyMainActivity.this.finish();
									}
								});
					}

					// 重复创建导致多个提示框显示
					if ((noSignDlg != null && noSignDlg.isShowing())
							|| (scanDialog != null && scanDialog.isShowing())
							|| (failedDialog != null && failedDialog.isShowing())) {
						break;
					}

					noSignDlg.show();
				}
				break;
			case MSG_SCAN_NOSIGN:
				// A new dialog is built on every message, with no duplicate check, so repeated
				// messages stack dialogs.
				final AlertDialog noSignDlg2 = new AlertDialog.Builder(
						MyMainActivity.this).create();
				noSignDlg2.setTitle(R.string.spotrec);
				noSignDlg2.setIcon(R.drawable.icon);
				noSignDlg2.setMessage(getString(R.string.failedconn));
				noSignDlg2.setButton("重新搜索",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Rescanning from here ends the current login first and resets
								// loseTs, so the next session's count starts clean.
								wisprService.logout();
								loseTs = 0;
								handler.sendMessage(Message.obtain(handler,
										MSG_LOGINSTATE_CHANGE, false));
								Thread t = new Thread() {
									public void run() {
										wifiUtil.wifiStartFirstScan(1);
										super.run();
									}
								};
								t.start();
								noSignDlg2.dismiss();
							}
						});

				noSignDlg2.setButton2("退出程序",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (wisprService != null)
									stopService(new Intent(MyMainActivity.this,
											WisprService.class));

								if (wifiUtil.isWifiEnabled())
									wifiUtil.enableWifi(false);

								MyMainActivity.this.finish();
							}
						});

				noSignDlg2.show();
				break;
			case MSG_CHANGE_LAYOUT_VISIBLE:
				boolean flag = (Boolean)msg.obj;
				
				// true only hides the disconnect layout, as after logout. false marks a fresh
				// login: it shows that layout, hides the note and rearms the offset reload.
				if(flag==true)
				{
					llayout_disconn.setVisibility(View.GONE);
				}
				else{
					llayout_note.setVisibility(View.GONE);
					llayout_disconn.setVisibility(View.VISIBLE);
					
					isFirstCouter = true;
					
					// The welcome text depends on wifiUtil.isSZTelePhone for the SIM's line
					// number. An empty or null number takes the second text.
					if(!isGetAccount){
						Log.d("phonenumber", "hc_"+phonenumber);
						boolean tisSZTelePhone=false;
						if(!TextUtils.isEmpty(phonenumber)){
							Log.d("isSZTelePhone","hc_isSZTelePhone");
							tisSZTelePhone=wifiUtil.isSZTelePhone(phonenumber);
						}
						String showresult="";
						if(tisSZTelePhone){
							showresult="连接成功！您是苏州电信用户可每天获赠3个小时免费上网时长。欢迎使用！";
						}else {
							showresult="连接成功！您是非苏州电信用户可每天获赠半个小时免费上网时长。欢迎使用！";
						}
						
						final AlertDialog tmpAlertDialog = new AlertDialog.Builder(MyMainActivity.this).setMessage(showresult)
						.create();
						tmpAlertDialog.setButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {

										tmpAlertDialog.dismiss();
									}
								});

						tmpAlertDialog.show();
						
					}

					
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts arriving while the screen
	 * is not visible are missed.
	 */
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Lost signal resets loseTs, marks WiFi as not ready and the state as logged out, then
			// offers a rescan unless another of the three dialogs is already showing.
			if (action.equals("com.nordetra.android.mobilesz.WisprService.loseSignal")) {
				loseTs = 0;
				if (wisprService != null)
					wisprService.requestSendBrocast(true);
				handler.sendMessage(Message.obtain(handler, MSG_WIFI_STATECHAGE,
						false));
				handler.sendMessage(Message.obtain(handler, MSG_LOGINSTATE_CHANGE,
						false));
				if (noSignDlg == null) {
					noSignDlg = new AlertDialog.Builder(MyMainActivity.this).create();
					noSignDlg.setTitle(R.string.spotrec);
					noSignDlg.setIcon(R.drawable.icon);
					noSignDlg.setMessage(getString(R.string.failedconn));
					noSignDlg.setButton("重新搜索",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Thread t = new Thread() {
										public void run() {
											wifiUtil.wifiStartFirstScan(1);
											super.run();
										}
									};
									t.start();
									noSignDlg.dismiss();
								}
							});

					noSignDlg.setButton2("退出程序",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (wisprService != null)
										stopService(new Intent(MyMainActivity.this,
												WisprService.class));

									if (wifiUtil.isWifiEnabled())
										wifiUtil.enableWifi(false);

									MyMainActivity.this.finish();
								}
							});
				}

				// 重复创建导致多个提示框显示
				if ((noSignDlg == null || !noSignDlg.isShowing())
						&& (scanDialog == null || !scanDialog.isShowing())
						&& (failedDialog == null || !failedDialog.isShowing())) {
					noSignDlg.show();
				}
			}  else if (action != null
					&& action.equals("com.nordetra.android.intent.wlanstatus")) {
				// Only the find-entry and logging-in states change the status text; other STATE
				// values are ignored.
				int state = intent.getIntExtra("STATE", 0);
				switch (state) {
				case ChinaNetWifi.LOGIN_STATE_FINDENTRY:
					handler.sendMessage(Message.obtain(handler, MSG_STATUSTEXT_CHANGE,
							getString(R.string.resquestlogin)));
					break;
				case ChinaNetWifi.LOGIN_STATE_LOGINING:
					handler.sendMessage(Message.obtain(handler, MSG_STATUSTEXT_CHANGE,
							getString(R.string.logining)));
					break;
				}
			}
		}
	};

	/**
	 * Built in a field initializer, before onCreate, with the activity as context; its methods are
	 * first called from onCreate. The callbacks post to the handler, so they may run on any
	 * thread.
	 */
	private WifiUtil wifiUtil = new WifiUtil(this, new WifiUtil.IWifiListener() {

		@Override
		public void onStateChange(boolean ready) {
			handler.sendMessage(Message.obtain(handler, MSG_WIFI_STATECHAGE, ready));
		}

		@Override
		public void OnLinkSpeed(int ls) {}

		@Override
		public void OnSetRSSI(int rssi) {

			handler.sendMessage(Message.obtain(handler, MSG_WIFI_RSSICHANGE, rssi));
		}

		@Override
		public void OnMsgRet(int type) {
			switch (type) {
			case WifiUtil.MSG_SCANNING:
				handler.sendMessage(Message.obtain(handler, MSG_STATUSTEXT_CHANGE,
						getString(R.string.wifistatusscan)));
				break;
			case WifiUtil.MSG_CONNECTING:

				handler.sendMessage(Message.obtain(handler, MSG_STATUSTEXT_CHANGE,
						getString(R.string.isconnecting)));
				break;
			case WifiUtil.MSG_CONNECTED:
				// Sets hasSign, which RefreshTask needs to keep running after a login.
				hasSign = 1;

				tvLeftTime.setTextColor(Color.BLACK);
				handler.sendMessage(Message.obtain(handler, MSG_STATUSTEXT_CHANGE,
						getString(R.string.firsttoast)));
				break;
			case WifiUtil.MSG_NOT_FOUND:
				handler.sendMessage(Message.obtain(handler, MSG_SCAN_RESULT));
				break;
			case WifiUtil.MSG_CONNECT_FAILED:
				handler.sendMessage(Message.obtain(handler, MSG_SCAN_CONFAILED));
				break;
			case WifiUtil.MSG_LOST:
				handler.sendMessage(Message.obtain(handler, MSG_SCAN_LOSE_SIGN));
				break;
			}
		}
	});

	/**
	 * Tap counter and timestamp for the hidden log-mode toggle in logMoldeClick.
	 */
	int counterForLog = 0;
	long tsForLog = System.currentTimeMillis();

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// WifiUtil starts before the service so its callbacks can begin, and their handler
		// messages do not depend on settings.
		wifiUtil.OnCreate();
		dbHelper = new DbHelper(this);

		// Starting the service as well as binding keeps it alive after unbindService in onDestroy;
		// exit() stops it explicitly.
		startService(new Intent(this, WisprService.class));
		bindService(new Intent(this, WisprService.class), wisprServiceConn,
				Context.BIND_AUTO_CREATE);

		// 小屏幕隐藏标题栏
		if (getWindowManager().getDefaultDisplay().getHeight() < 330) {
			// requestWindowFeature must come before setContentView, or the platform throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(R.layout.mymain);

		findViewById(R.id.dimge).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 用户log输出处理
				logMoldeClick();
			}
		});

		ivRssi = (ImageView) findViewById(R.id.sigRss);

		tvLeftTime = (TextView) findViewById(R.id.lefttime);
		tvStatus = (TextView) findViewById(R.id.netState);
		tvStatus.setText(R.string.wifistatusscan);
		tvLeftTime.setText(R.string.empty);

		messagetext = (TextView) findViewById(R.id.messagetext);
		messagetext.setOnClickListener(this);

		button1 = (Button) findViewById(R.id.button1);
		button2 = (Button) findViewById(R.id.button2);
		button3 = (Button) findViewById(R.id.button3);
		button4 = (Button) findViewById(R.id.button4);
		button5 = (Button) findViewById(R.id.button5);

		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
		button3.setOnClickListener(this);
		button4.setOnClickListener(this);
		button5.setOnClickListener(this);
		// button5 starts disabled; MSG_WIFI_STATECHAGE with ready true enables it.
		button5.setEnabled(false);

		llayout_disconn = (LinearLayout)findViewById(R.id.linlayout_DisConn);
		llayout_note = (LinearLayout)findViewById(R.id.linlayout_note);
		
		recFilter = new IntentFilter();
		recFilter.addAction("com.nordetra.android.intent.wlanstatus");
		recFilter.addAction("com.nordetra.android.mobilesz.WisprService.loseSignal");

		// Must run before the PUSHMESSAGE read below, which needs settings.
		initSetting();

		messagetext.setText(settings.getString(PUSHMESSAGE, ""));

		mMenu = new CustomMenu(this, new CustomMenu.OnMenuItemSelectedListener() {

			@Override
			public void MenuItemSelectedEvent(CustomMenuItem selection) {
				switch (selection.getId()) {
				case MENU_ITEM_HELP:
					sharePopupWindow();
					break;
				case MENU_ITEM_EXIT:
					exit();
					break;
				case MENU_ITEM_UPDATE:
					Update.RunUpdate(MyMainActivity.this,null,false,new UpdateListener());
					break;
				}
			}
		}, getLayoutInflater());
		mMenu.setHideOnSelect(true);
		mMenu.setItemsPerLineInPortraitOrientation(4);
		mMenu.setItemsPerLineInLandscapeOrientation(8);
		loadMenuItems();

		// Starts push registration with the api_key from the manifest metadata; loginDain starts
		// it again after each successful login.
		PushManager.startWork(getApplicationContext(),
                PushConstants.LOGIN_TYPE_API_KEY, 
                Utils.getMetaValue(this, "api_key"));
		// Queues the version check so it runs after onCreate returns, once the main loop processes
		// messages.
		handler.sendMessage(Message.obtain(handler, hc_get_version, false));
	}

	/**
	 * Builds the three icon-only items whose ids MenuItemSelectedEvent switches on. They are set
	 * only while the menu is hidden, and any failure is shown in an alert instead of crashing.
	 */
	private void loadMenuItems() {
		ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();

		CustomMenuItem cmi = new CustomMenuItem();
		cmi.setCaption("");
		cmi.setImageResourceId(R.drawable.help);
		cmi.setId(MENU_ITEM_HELP);
		menuItems.add(cmi);

		CustomMenuItem cmi1 = new CustomMenuItem();
		cmi1.setCaption("");
		cmi1.setImageResourceId(R.drawable.update);
		cmi1.setId(MENU_ITEM_UPDATE);
		menuItems.add(cmi1);

		cmi = new CustomMenuItem();
		cmi.setCaption("");
		cmi.setImageResourceId(R.drawable.exit);
		cmi.setId(MENU_ITEM_EXIT);
		menuItems.add(cmi);

		if (!mMenu.isShowing()) {
			try {
				mMenu.setMenuItems(menuItems);
			} catch (Exception ex) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Egads!");
				alert.setMessage(ex.getMessage());
				alert.show();
			}
		}
	}

	/**
	 * The menu key toggles the custom menu, anchored at the header image.
	 */
	private void doMenu() {
		if (mMenu.isShowing()) {
			mMenu.hide();
		} else {
			mMenu.show(findViewById(R.id.dimge));
		}
	}

	/**
	 * The receiver is registered before the WiFi refresh starts, so status broadcasts caused by it
	 * are not missed. wifiUtil.onResume runs on its own thread.
	 */
	protected void onResume() {
		super.onResume();

		registerReceiver(stateReceiver, recFilter);

		Thread t = new Thread() {
			public void run() {
				wifiUtil.onResume();
			}
		};
		t.start();

		// On the first resume the binding is usually still pending, so this is skipped then.
		if (wisprService != null)
			wisprService.requestSendBrocast(false);

	}

	@Override
	public void onPause() {
		super.onPause();
		wifiUtil.onPause();
		// Must pair with registerReceiver in onResume; unregistering a receiver that is not
		// registered throws.
		unregisterReceiver(stateReceiver);

	}

	/**
	 * All three timers are cancelled before unbinding, so none of their tasks call the service
	 * afterwards; the started service itself keeps running.
	 */
	@Override
	protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (heartTimer != null) {
			heartTimer.cancel();
			heartTimer = null;
		}
		if (myTimer != null) {
			myTimer.cancel();
			myTimer = null;
		}

		unbindService(wisprServiceConn);

		super.onDestroy();
	}

	/**
	 * 初始化当前设置
	 */
	private void initSetting() {

		settings = getSharedPreferences(LOGININFO, MODE_PRIVATE);
		editor = settings.edit();
	}

	/**
	 * 认证部分代码
	 */
	private void loginOutDain() {
		Thread t = new Thread() {
			public void run() {
				handler.sendMessage(Message.obtain(handler, MSG_STATUSTEXT_CHANGE,
						getString(R.string.logouting)));
				handler.sendMessage(Message.obtain(handler, MSG_BUTTON_STATE, false));
				wisprService.logout();
				handler.sendMessage(Message.obtain(handler,MSG_CHANGE_LAYOUT_VISIBLE, true));
				handler.sendMessage(Message.obtain(handler, MSG_BUTTON_STATE, true));
				handler.sendMessage(Message.obtain(handler, MSG_LOGINSTATE_CHANGE,
						false));
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				if (heartTimer != null) {
					heartTimer.cancel();
					heartTimer = null;
				}
				if (myTimer != null) {
					myTimer.cancel();
					myTimer = null;
				}
			}
		};
		t.start();

	}

	/**
	 * Runs the login off the UI thread with the account and password fields. A return of 0 means
	 * success; any other value goes through loginFailedMsg. Both paths end by re-enabling button5.
	 */
	private void loginDain() {

		Thread t = new Thread() {
			public void run() {
				handler.sendMessage(Message.obtain(handler, MSG_BUTTON_STATE, false));
				handler.sendMessage(Message.obtain(handler, MSG_STATUSTEXT_CHANGE,
						getString(R.string.startlogin)));
				Log.d("wifiUtil.getConnectedSSid()", wifiUtil.getConnectedSSid()
						+ "");
				int ret = wisprService.login(wifiUtil.getConnectedSSid(),
						account, password);

				Log.d("登录结果码", ret + "");

				if (ret == 0) {
					Log.i("login", "login success");

                    PushManager.startWork(getApplicationContext(),
                            PushConstants.LOGIN_TYPE_API_KEY, 
                            Utils.getMetaValue(MyMainActivity.this, "api_key"));
                    
					id = settings.getString("id", "");
					heartBeatInterval = settings.getLong("heartBeatInterval", 0);

					// The heartbeat needs a stored id and a non-zero interval, which the account
					// fetch stores in milliseconds; 300 seconds from the server becomes a 300000
					// ms period.
					if (!id.equals("") && heartBeatInterval != 0) {

						if (heartTimer != null)
							heartTimer.cancel();
						heartTimer = new Timer();
						// Each heartbeat asks MyHttp.getTimeLeft and, when the code is 1, stores
						// the server's systemTime under timesystemTime.
						heartTimer.schedule(new TimerTask() {
							public void run() {
								Log.d("timeTimer_run", "timeTimer_run");
								String getTimeLeft = MyHttp.getTimeLeft(id);
								if (!TextUtils.isEmpty(getTimeLeft)) {
									try {
										JSONObject jsonObject = new JSONObject(
												getTimeLeft);
										timeCode = jsonObject.optString("code");
										if (timeCode.equals("1")) {
											timesystemTime = jsonObject
													.optLong("systemTime");
											editor.putLong("timesystemTime",
													timesystemTime);
											editor.commit();

										}
									} catch (JSONException e) {
										e.printStackTrace();
									}

								}
							}
						}, heartBeatInterval, heartBeatInterval);
					}

					// Sent before the timer starts, so offset is reloaded on the first RefreshTask
					// tick of this session.
					handler.sendMessage(Message.obtain(handler,MSG_CHANGE_LAYOUT_VISIBLE, false));

					// 开始一个计时器刷新界面
					if (timer != null)
						timer.cancel();
					timer = new Timer();
					if (timer != null)
						timer.schedule(new RefreshTask(), 0, 1000);
					handler.sendMessage(Message.obtain(handler,
							MSG_LOGINSTATE_CHANGE, true));

					handler.sendMessage(Message.obtain(handler,
							MSG_STATUSTEXT_CHANGE, getString(R.string.loginsuc)));
					handler.sendMessage(Message.obtain(handler, MSG_UPDATE, null));
				} else {
					handler.sendMessage(Message.obtain(handler,
							MSG_STATUSTEXT_CHANGE, loginFailedMsg(ret)));
					Log.d("login", "login fail");
				}
				
				// Sends both messages so button5 ends enabled only while WiFi is connected.
				handler.sendMessage(Message.obtain(handler, MSG_BUTTON_STATE, true));
				handler.sendMessage(Message.obtain(handler, hc_setButton_enabled, false));

			}
		};
		t.start();

	}

	/**
	 * Toggles login state; nothing happens while the service is unbound.
	 */
	private void Dail() {
		if (wisprService != null) {
			if (!wisprService.isLogin()) {
				loginDain();
			} else
				loginOutDain();
		}
	}

	/**
	 * A return of 1 replaces the message entirely, the listed codes append a detail, and any other
	 * code gives the plain failure text. For example, 30100 yields the failure text plus the
	 * wrong-credentials suffix, which the status handler matches to schedule its 3-second reset.
	 */
	private String loginFailedMsg(int ret) {
		String msg = getString(R.string.loginfailed);

		// 消息处理
		if (ret == 1)
			msg = getString(R.string.conothers);
		else if (ret == 21000)
			msg += " 连接超时,请稍后重试";
		else if (ret == 30100)
			msg += " 手机号码或密码错误，帐号过期";
		else if (ret == 30102 || ret == 91002)
			msg += " radius出错或超时";
		else if (ret == 30255 || ret == 91005)
			msg += " 网关错误";
		else if (ret == 31000)
			msg += " 远程服务器无响应";

		return msg;

	}

	/**
	 * Exit asks for confirmation. On OK it logs out, clears the service notification, cancels the
	 * timers, stops the service, turns WiFi off and finishes.
	 */
	private void exit() {
		new AlertDialog.Builder(MyMainActivity.this).setTitle(R.string.squit)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialoginterface, int i) {

								if (wisprService != null && wisprService.isLogin())
									wisprService.logout();

								if (wisprService != null)
									wisprService.clearNofication();

								if (timer != null) {
									timer.cancel();
									timer = null;
								}

								stopService(new Intent(MyMainActivity.this,
										WisprService.class));

								if (wifiUtil.isWifiEnabled())
									wifiUtil.enableWifi(false);

								if (heartTimer != null) {
									heartTimer.cancel();
									heartTimer = null;
								}

								if (myTimer != null) {
									myTimer.cancel();
									myTimer = null;
								}
								MyMainActivity.this.finish();

							}
						})
				.setNegativeButton(android.R.string.cancel, null)
				.create().show();
	}

	@Override
	public void onClick(View v) {
		// A new ads dialog is made on every click, including for button5 and messagetext; only the
		// ad buttons show it.
		adsDlg = new AlertDialog.Builder(MyMainActivity.this).create();
		switch (v.getId()) {
		case R.id.button1:
		case R.id.button2:
		case R.id.button3:
		case R.id.button4:
			// Buttons 1 to 4 share one layout, and only the background image differs; tapping the
			// image closes the dialog.
			View view = getLayoutInflater().inflate(R.layout.ads, null);
			ImageView adsImg = (ImageView) view.findViewById(R.id.adsImage);
			adsImg.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					adsDlg.dismiss();
				}
			});

			if (v.getId() == R.id.button1)
				adsImg.setBackgroundResource(R.drawable.ads1);
			else if (v.getId() == R.id.button2)
				adsImg.setBackgroundResource(R.drawable.ads2);
			else if (v.getId() == R.id.button3)
				adsImg.setBackgroundResource(R.drawable.ads3);
			else if (v.getId() == R.id.button4)
				adsImg.setBackgroundResource(R.drawable.ads4);

			adsImg.setScaleType(ScaleType.CENTER_CROP);
			adsDlg.setView(view, 0, 0, 0, 0);
			adsDlg.setCanceledOnTouchOutside(true);
			adsDlg.show();
			break;
		case R.id.button5:
			Log.d("onClick", "button5");
			// button5 is disabled and shows a waiting text at once. Each exit path below sends
			// hc_setButton_enabled(false) to give it back, except the used-up dialog, which keeps
			// it disabled.
			handler.sendMessage(Message.obtain(handler, hc_setButton_enabled, true));
			handler.sendMessage(Message.obtain(handler, MSG_STATUSTEXT_CHANGE,"正在连接中，请等待一会。。。"));
			// 如果没有初始化服务则在下次登录时初始化
			if (wisprService == null)
			{
				handler.sendMessage(Message.obtain(handler, hc_setButton_enabled, false));
				return;
			}

			if (wisprService.isLogin()) {

				loginOutDain();
				handler.sendMessage(Message.obtain(handler, hc_setButton_enabled, false));
			} else {

				try {
					TelephonyManager mTelephonyMgr=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					// getLine1Number may return null or empty; the isEmpty checks before
					// isSZTelePhone cover that.
					phonenumber=mTelephonyMgr.getLine1Number();
					Log.d("phonenumber", "hc_"+phonenumber);
					
					String imsi = mTelephonyMgr.getSubscriberId();
					String imei = mTelephonyMgr.getDeviceId();
					String meid = "";
					String platform = Build.VERSION.SDK;
					PackageManager packageManager = MyMainActivity.this
							.getPackageManager();
					PackageInfo packInfo = packageManager.getPackageInfo(
							MyMainActivity.this.getPackageName(), 0);
					String version = packInfo.versionName;

					getAccountSystemTime=settings.getLong("getAccountSystemTime", 0);
					
					// A cached account applies only when it was fetched on today's calendar day.
					// Otherwise a new account is requested.
					if(getAccountSystemTime > 0 && DateUtils.formatDate(new Date(System.currentTimeMillis()),"yyyy-MM-dd").equals(DateUtils
							.formatDate(new Date(getAccountSystemTime),"yyyy-MM-dd"))){
							String tPreferenceName = "usetime_"
									+ DateUtils.formatDate(new Date(System.currentTimeMillis()),
											"yyyy-MM-dd");
							long time2 = settings.getLong(tPreferenceName, 0);
							totalTime = settings.getLong("totalTime", 0);

							// Example: totalTime 1800000 and today's usetime_ 1800000 give 0 left,
							// so the used-up dialog shows and no login starts.
							long timeLeft = totalTime - time2;
							if (timeLeft<=0) {
								Log.d("onClick1", "onClick1");
								Log.d("phonenumber", "hc_"+phonenumber);
								boolean tisSZTelePhone=false;
								if(!TextUtils.isEmpty(phonenumber)){
									Log.d("isSZTelePhone","hc_isSZTelePhone");
									tisSZTelePhone=wifiUtil.isSZTelePhone(phonenumber);
								}
								String showresult="";
								if(tisSZTelePhone){
									showresult="您今天获赠的3个小时时长已经用完，无法连接网络！";
								}else {
									showresult="您今天获赠的半个小时时长已经用完，无法连接网络！";
								}
								
								final AlertDialog tmpAlertDialog = new AlertDialog.Builder(MyMainActivity.this).setMessage(showresult)
								.create();
								tmpAlertDialog.setButton(getString(R.string.ok),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface arg0,
													int arg1) {

												tmpAlertDialog.dismiss();
												// Dismissing keeps button5 disabled and leaves the
												// used-up text in the status line.
												handler.sendMessage(Message.obtain(handler, hc_setButton_enabled, true));
												Log.d("phonenumber", "hc_"+phonenumber);
												boolean tisSZTelePhone=false;
												if(!TextUtils.isEmpty(phonenumber)){
													Log.d("isSZTelePhone","hc_isSZTelePhone");
													tisSZTelePhone=wifiUtil.isSZTelePhone(phonenumber);
												}
												String showresult="";
												if(tisSZTelePhone){
													showresult="您今天获赠的3个小时时长已经用完，无法连接网络！";
												}else {
													showresult="您今天获赠的半个小时时长已经用完，无法连接网络！";
												}
												handler.sendMessage(Message.obtain(handler,MSG_STATUSTEXT_CHANGE, showresult));
												tvStatus.setTextColor(Color.GRAY);											
											}
										});

								tmpAlertDialog.show();

								// This break leaves the whole switch, so the credential reload and
								// Dail below are skipped.
								break;
							}
							else {
								// Marks the account as served from today's cache, so it is
								// logged in below and MSG_CHANGE_LAYOUT_VISIBLE skips the welcome
								// dialog after this login.
								isGetAccount = true;
								Log.d("onClick2", "onClick2");
							}
					}else {
						isGetAccount = false;
						Log.d("onClick3", "onClick3");
						
						Log.d("imsi", imsi + "");
						Log.d("imei", imei + "");
						Log.d("meid", meid + "");
						Log.d("platform", platform + "");
						Log.d("version", version + "");
						// The id request runs on the calling thread, the UI thread, so the click
						// does not return until MyHttp.getId does.
						String getIdString = MyHttp.getId(imsi, imei, meid, platform,
								version);
						if (!TextUtils.isEmpty(getIdString)) {
							Log.d("getid", "notnull");
							JSONObject jsonObject = new JSONObject(getIdString);
							idCode = jsonObject.optString("code");
							// Only code "1" with a non-empty id continues; every other outcome
							// shows a toast and restores the first prompt and the button.
							if (idCode.equals("1")) {
								Log.d("getid", "idcode1");
								id = jsonObject.optString("id");
								if (!id.equals("")) {

									editor.putString("id", id);
									editor.commit();
									

									callnumber = "18900000000";
									if (PhoneNumberUtils.isGlobalPhoneNumber(callnumber)
											&& callnumber.length() > 0) {

										// doInBackground does nothing, so the SMS with the id
										// wrapped as #id# is sent from onPostExecute on the UI
										// thread.
										AsyncTask<Void, Void, String> as = new AsyncTask<Void, Void, String>() {

											@Override
											protected String doInBackground(
													Void... arg0) {
												return null;
											}

											@Override
											protected void onPostExecute(
													String result) {
												SmsManager smsManager = SmsManager
														.getDefault();
												smsManager
														.sendTextMessage(
																MyMainActivity.this.callnumber,
																null,
																"#" + id + "#",
																null, null);

												Log.d("短信发送", "hc_短信发送");
											}

											@Override
											protected void onPreExecute() {

											}

										};
										as.execute();

									}
									myTimer = new Timer();
									thetimes = 100;
									accountCode = "0";
									// Polls every 2 seconds, starting after 2 seconds. thetimes is
									// decremented before the check, so it reaches 1 on the 99th
									// poll, about 198 seconds in. Codes 0 and -1 keep polling, and
									// any other code stops at once.
									myTimer.schedule(new TimerTask() {
										public void run() {
											Log.d("myTimer_run", "myTimer_run");
											thetimes--;
											String getAccountsString = MyHttp
													.getAccount(id);
											if (!TextUtils
													.isEmpty(getAccountsString)) {
												try {
													JSONObject jsonObject = new JSONObject(
															getAccountsString);
													accountCode = jsonObject
															.optString("code");
													if (accountCode.equals("1")) {
														getAccountSystemTime = jsonObject
																.optLong("systemTime");
														// Server durations are in seconds. Example:
														// totalTime 1800 and timeLeft 1500 become 1800000
														// and 1500000 ms, so today's usetime_ is stored as
														// 300000 and the count resumes at five minutes used.
														totalTime = jsonObject
																.optLong("totalTime") * 1000L;
														timeLeft = jsonObject
																.optLong("timeLeft") * 1000L;
														heartBeatInterval = jsonObject
																.optLong("heartBeatInterval") * 1000L;

														account = jsonObject
																.optString("account");
														password = jsonObject
																.optString("password");

														editor.putLong(
																"getAccountSystemTime",
																getAccountSystemTime);
														editor.putLong(
																"totalTime",
																totalTime);
														String tPreferenceName = "usetime_"
																+ DateUtils.formatDate(
																		new Date(
																				System.currentTimeMillis()),
																		"yyyy-MM-dd");
														editor.putLong(
																tPreferenceName,
																totalTime
																		- timeLeft);
														editor.putLong(
																"heartBeatInterval",
																heartBeatInterval);
														editor.putString("account",
																account);
														editor.putString("password",
																password);
														editor.commit();

														Log.d("id1", id);
														Log.d("account1", account);
														Log.d("password1", "******");
														// Login starts from the timer thread only when id,
														// account and password are all non-empty. The timer
														// is cancelled afterwards in every case.
														if (!id.equals("")
																&& !account.equals("")
																&& !password
																		.equals("")) {
															
															if(wisprService==null){
																handler.sendMessage(Message.obtain(handler,MSG_STATUSTEXT_CHANGE, getString(R.string.firsttoast)));
																handler.sendMessage(Message.obtain(handler, hc_setButton_enabled, false));
															}else if (!wisprService.isLogin()) {
																Log.d("go1", "go1");
																loginDain();
															}
														}
														// Cancelling the Timer from inside its own task is
														// allowed and stops further polls.
														cancelMyTimer();
													} else if (thetimes == 1
															|| (!accountCode
																	.equals("-1") && !accountCode
																	.equals("0"))) {
														Log.d("thetimes=1",
																"thetimes=1");
														cancelMyTimer();
														handler.sendMessage(Message
																.obtain(handler,
																		MSG_STATUSTEXT_CHANGE,
																		getString(R.string.firsttoast)));
														handler.sendMessage(Message.obtain(handler, hc_setButton_enabled, false));
													}
												} catch (JSONException e) {
													e.printStackTrace();
													cancelMyTimer();
													handler.sendMessage(Message
															.obtain(handler,
																	MSG_STATUSTEXT_CHANGE,
																	getString(R.string.firsttoast)));
													handler.sendMessage(Message.obtain(handler, hc_setButton_enabled, false));
												}

											} else if (thetimes == 1) {
												cancelMyTimer();
												handler.sendMessage(Message.obtain(handler,
														MSG_STATUSTEXT_CHANGE, getString(R.string.firsttoast)));
												handler.sendMessage(Message.obtain(handler, hc_setButton_enabled, false));
											}

										}
									}, 2 * 1000, 2 * 1000);
								} else {
									Toast.makeText(this, "获取账号ID失败",
											Toast.LENGTH_LONG).show();
									handler.sendMessage(Message.obtain(handler,MSG_STATUSTEXT_CHANGE, getString(R.string.firsttoast)));
									handler.sendMessage(Message.obtain(handler, hc_setButton_enabled, false));
								}
							} else {
								Toast.makeText(this, "获取账号ID失败", Toast.LENGTH_LONG)
										.show();
								handler.sendMessage(Message.obtain(handler,MSG_STATUSTEXT_CHANGE, getString(R.string.firsttoast)));
								handler.sendMessage(Message.obtain(handler, hc_setButton_enabled, false));
							}

						} else {
							Toast.makeText(this, "获取账号ID失败", Toast.LENGTH_LONG)
									.show();
							handler.sendMessage(Message.obtain(handler,MSG_STATUSTEXT_CHANGE, getString(R.string.firsttoast)));
							handler.sendMessage(Message.obtain(handler, hc_setButton_enabled, false));
						}
					}

					// Logs in here only with the account fetched today. On the fetch path the stored
					// account is an earlier day's; the polling timer calls loginDain itself once new
					// credentials arrive.
					id = settings.getString("id", "");
					account = settings.getString("account", "");
					password = settings.getString("password", "");
					
					Log.d("id2", id+"2");
					Log.d("account2", account);
					Log.d("password2", "******");
					
					// Dail checks isLogin again, so this becomes a logout if a session is already
					// active.
					if (isGetAccount && !id.equals("") && !account.equals("") && !password.equals("")) {
						Log.d("go2", "go2");
						Dail();

					}

				} catch (Exception e) {
					e.printStackTrace();
					Log.d("Exception", "hc_"+e.getMessage());
					handler.sendMessage(Message.obtain(handler,MSG_STATUSTEXT_CHANGE, getString(R.string.firsttoast)));
					handler.sendMessage(Message.obtain(handler, hc_setButton_enabled, false));
				}
			}
			break;
		case R.id.messagetext:
			// The pushed message is shown in full in a dialog when the text is not empty.
			if (!messagetext.getText().equals("")) {
				new AlertDialog.Builder(MyMainActivity.this)
						.setTitle("极速飞Young")
						.setMessage(messagetext.getText().toString())
						.setPositiveButton("确定", null).show();
			}
			break;
		default:
			// Other views only close the ads dialog just created.
			adsDlg.dismiss();
			break;

		}

	}

	/**
	 * Called from the polling task itself as well as from the click path; clearing the field lets
	 * a later fetch start a fresh timer.
	 */
	public void cancelMyTimer() {
		if (myTimer != null) {
			myTimer.cancel();
			myTimer = null;
		}
	}

	/**
	 * Sends the user to the home screen in a new task instead of finishing, so the activity and
	 * its timers stay alive.
	 */
	public void minActivity() {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);

	}

	/**
	 * Every finish, including from the exit dialogs, tries to log out first. Exceptions, including
	 * a null service, are ignored so the activity still closes.
	 */
	public void finish() {
		try {
			wisprService.logout();
		} catch (Exception ex) {
		}
		super.finish();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back only minimises; leaving for good goes through the menu's exit item.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			minActivity();

			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			doMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// log输出处理（同时按下头像处快速按钮10次出发）
	private void logMoldeClick() {
		long tmp = System.currentTimeMillis();
		// Taps less than 250 ms apart raise the count, and a slower tap resets it to 0. Eleven
		// quick taps are needed: the first resets to 0 and the next ten reach 10. Only the exact
		// value 10 toggles, so a twelfth tap does nothing.
		if (tmp - tsForLog < 250) {
			tsForLog = tmp;
			counterForLog++;
		} else {
			tsForLog = tmp;
			counterForLog = 0;
		}

		// 快速点击10次
		if (counterForLog == 10) {
			// The toggle flips ChinaNetWifi.LOGENABLE and HttpUtil file logging together, and the
			// title suffix shows which mode is active.
			if (ChinaNetWifi.LOGENABLE) {
				setTitle(R.string.app_name);

				ChinaNetWifi.LOGENABLE = false;
				HttpUtil.EnableLogFile(false);
			} else {
				setTitle(getString(R.string.app_name) + "--Log-mode");
				ChinaNetWifi.LOGENABLE = true;
				HttpUtil.EnableLogFile(true);
				HttpUtil.SetLogFile("/wlanlog.txt");
			}
		}
	}

	/**
	 * Formats milliseconds as HH:MM:SS; example: 3723000 ms is 3723 s, giving 01:02:03. A negative
	 * duration makes hour or second negative and returns null. Hours above 99 print with more
	 * digits.
	 */
	public static String GetFormatDateFromLong(long duration) {
		long seconds = (int) (duration / 1000);
		int hour = (int) (seconds / 60 / 60);
		int min = (int) ((seconds - hour * 3600) / 60);
		long second = (seconds - hour * 3600) % 60;

		if (hour >= 0 && min >= 0 && second >= 0) {
			try {
				return String.format("%02d:%02d:%02d", hour, min, second);
			} catch (Exception e) {
				return null;
			}
		}

		return null;
	}

	/**
	 * Runs on the Timer's thread, so it only posts messages; the handler does the view work.
	 */
	class RefreshTask extends TimerTask {

		@Override
		public void run() {
			Log.d("timer_run", "timer_run");
			// 如果没有登录成功过就直接停止
			if (hasSign == 0) {
				cancel();
			} else {
				// 如果已经登录
				if (wisprService != null && wisprService.isLogin()) {
					handler.sendMessage(Message.obtain(handler,
							MSG_LOGINSTATE_CHANGE, true));
					// getLoginTime() - loseTs must be an int, because the handler casts obj to
					// Integer.
					handler.sendMessage(Message.obtain(handler,
							MSG_LOGINSTATE_CONN_TIME, wisprService.getLoginTime()
									- loseTs));
					// Re-asserts the success text each second only while button5 is usable, so it
					// does not overwrite a busy text shown while the button is disabled.
					if (button5.isEnabled())
						handler.sendMessage(Message.obtain(handler,
								MSG_STATUSTEXT_CHANGE, getString(R.string.loginsuc)));
				} else {
					handler.sendMessage(Message.obtain(handler,
							MSG_LOGINSTATE_CHANGE, false));
				}
			}
		}
	}

	public String getLocalIpAddress() {

		WifiManager wifiManager = (WifiManager) MyMainActivity.this
				.getSystemService(WIFI_SERVICE);

		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		// WifiInfo gives the address as an int; ChinaNetWifi.longToIP turns it into dotted text.
		int ipAddress = wifiInfo.getIpAddress();

		return ChinaNetWifi.longToIP(ipAddress);
	}

	/**
	 * APP消息分享
	 */
	private void sharePopupWindow() {

		// The help menu item opens this share dialog, with SMS, email and a third option handled
		// by MsnShare; each choice closes the dialog.
		final AlertDialog shareDlg = new AlertDialog.Builder(MyMainActivity.this).create();

		View view = getLayoutInflater().inflate(R.layout.popw, null);

		shareDlg.setTitle(R.string.friend);

		shareDlg.setView(view, 0, 0, 0, 0);
		shareDlg.setIcon(R.drawable.icon);
		// Showing before the lookups is fine, because the views belong to the inflated layout
		// either way.
		shareDlg.show();

		TextView txSms = (TextView) view.findViewById(R.id.smstx);
		TextView txEmail = (TextView) view.findViewById(R.id.emltx);
		TextView txMsn = (TextView) view.findViewById(R.id.msntx);

		txSms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// If no app handles smsto, startActivity throws, and the help tip dialog is shown
				// instead.
				try {
					Uri smsUri = Uri.parse("smsto:");
					Intent it = new Intent(Intent.ACTION_SENDTO, smsUri);

					it.putExtra("sms_body", getString(R.string.smsbody));
					startActivity(it);
				} catch (Exception ex) {
					new AlertDialog.Builder(MyMainActivity.this)
							.setIcon(R.drawable.icon)
							.setTitle(R.string.tip)
							.setMessage(R.string.helptip)
							.setPositiveButton(android.R.string.ok, null)
							.create().show();
				}
				shareDlg.cancel();
			}
		});
		txEmail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("message/rfc822");
				sendIntent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.smsbody));
				sendIntent.putExtra(Intent.EXTRA_SUBJECT,
						getString(R.string.friend)); // 主题
				startActivity(Intent.createChooser(sendIntent,
						getString(R.string.mails)));

				shareDlg.cancel();
			}
		});
		txMsn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new MsnShare(MyMainActivity.this).showMsnDlg();
				shareDlg.cancel();

			}
		});
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	    // setIntent makes getIntent return this newest intent. onCreate does not pass its own
	    // starting intent to handleIntent.
	    setIntent(intent);
	    handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
	    String action = intent.getAction();

	    
	    // Handles three actions: the push bind response, a login with an access token, and an
	    // incoming push message.
	    if ("bccsclient.action.RESPONSE".equals(action)) {

	        String method = intent.getStringExtra("method");

	        if ("method_bind".equals(method)) {

	            int errorCode = intent.getIntExtra("errcode", 0);

	            if (errorCode == 0) {

	                String content = intent.getStringExtra("content");

	                String appid = "";

	                String channelid = "";

	                String userid = "";

	                try {

	                    // On a parse error the catch only logs, so whatever was read before the
	                    // error, or empty strings, is still saved below.
	                    JSONObject jsonContent = new JSONObject(content);

	                    JSONObject params = jsonContent.getJSONObject("response_params");

	                    appid = params.getString("appid");

	                    channelid = params.getString("channel_id");

	                    userid = params.getString("user_id");

	                } catch (JSONException e) {

	                    Log.e("MyMainActivity", "Parse bind json infos error: " + e);

	                }

	                // Bind details go to the default preferences through a local editor that
	                // shadows the field; the pushed message below uses the field editor and the
	                // LOGININFO file.
	                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

	                SharedPreferences.Editor editor = sp.edit();

	                editor.putString("appid", appid);

	                editor.putString("channel_id", channelid);

	                editor.putString("user_id", userid);

	                editor.commit();

	            } else {

	                // Error 30607 is only logged.
	                if(errorCode == 30607){
	                	Log.d("Bind Fail", "update channel token-----!");
	                }                
	            }
	        }
	    } else if ("com.nordetra.android.mobilesz.action.LOGIN".equals(action)) {
	        String accessToken = intent.getStringExtra("access_token");

	        PushManager.startWork(getApplicationContext(), PushConstants.LOGIN_TYPE_ACCESS_TOKEN, accessToken);
	    } else if ("com.nordetra.android.mobilesz.action.MESSAGE".equals(action)) {
	        String message = intent.getStringExtra("message");
	        messagetext.setText(message);
	        // The message is persisted so onCreate can show it again on the next start.
	        editor.putString(PUSHMESSAGE, message);
			editor.commit();
	    } else {
	        Log.i("MyMainActivity", "Activity normally start!");
	    }
	}
	/**
	 * Every check callback returns true. After an update completes, onPostDoUpdate logs out and
	 * marks the state as logged out, with button5 disabled during the logout.
	 */
	class UpdateListener implements Update.IUpdateListener
	{

		@Override
		public boolean onPreCheckUpdate(Update update, String oldVersion, boolean silent) {
			return true;
		}

		@Override
		public boolean onPostCheckUpdate(Update update, String newVersion, boolean silent) {
			return true;
		}

		@Override
		public boolean onPreDoUpdate(Update update) {
			return true;
		}

		@Override
		public boolean onPostDoUpdate(Update update,Boolean takeUpdate,File downloadFile) {
			handler.sendMessage(Message.obtain(handler, MSG_BUTTON_STATE, false));
			wisprService.logout();
			handler.sendMessage(Message.obtain(handler, MSG_BUTTON_STATE, true));
			handler.sendMessage(Message.obtain(handler, MSG_LOGINSTATE_CHANGE, false));
			return true;
		}
		
	}
}

/*
 * Runs a single login screen for a Wi-Fi portal. WifiUtil callbacks and broadcasts from
 * WisprService are turned into Message objects for one Handler, which updates the status text,
 * signal icon, buttons, layouts and dialogs on the UI thread. Login and logout run on short-lived
 * threads that call the bound IService and report progress back through that Handler. After a
 * successful login, a RefreshTask on the shared Timer ticks every second; the Handler adds each
 * tick to a per-number, per-day usage total in SharedPreferences and logs out when the daily
 * allowance runs out. A password request posts a registration form, and an SMS receiver pulls the
 * returned password out of the incoming message.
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
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetra.android.common.HttpUtil;
import com.nordetra.android.common.update.Update;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * Ids given to the custom menu items in loadMenuItems and matched in the menu listener's
	 * switch.
	 */
	public static final int MENU_ITEM_HELP = 1;
	public static final int MENU_ITEM_EXIT = 2;
	public static final int MENU_ITEM_UPDATE = 3;

	/**
	 * Name of the SharedPreferences file that holds the saved password, the account-request time
	 * and the daily usage totals. Usage totals are keyed by phone number plus date.
	 */
	public static final String LOGININFO = "WLAN_LOGIN_INFOS";
	public static final String NAME = "NAME";
	public static final String PASSWORD = "PASSWORD";

	/**
	 * Key for the time of the last successful password request, stored in seconds. initSetting
	 * multiplies it by 1000 before comparing dates.
	 */
	public static final String GET_ACCOUNT_TIME = "GET_ACCOUNT_TIME";

	public static final String INTERNAL_ACCOUNT = "INTERNAL_ACCOUNT";
	public static final String DOMAIN = "DOMAIN";

	public static final String ISPWDCHECKED = "REMEMBERPWDISCHECKED";
	public static final String ISACCOUNTCHECKED = "REMEMBERACCOUNTISCHECKED";
	
	/**
	 * Passed to the HttpUtil constructor in GetPwdHandleTask. The request also sends its own
	 * User-Agent header.
	 */
	public static final String USERAGENT = "NORDETRA-mobilesz";

	/**
	 * Set by the MSG_WIFI_STATECHAGE handler case. Password requests are refused while it is
	 * false.
	 */
	public static boolean WIFI_SERVICE_READY = false;

	public static DbHelper dbHelper;

	/**
	 * Values of msg.what that the handler below switches on. Every background path reaches the
	 * views through one of these codes.
	 */
	private static final int MSG_WIFI_STATECHAGE = 1;
	private static final int MSG_LOGINSTATE_CONN_TIME = 2;
	private static final int MSG_PROGRESSBAR_CHANGE = 3;
	private static final int MSG_STATUSTEXT_CHANGE = 4;
	private static final int MSG_LOGINSTATE_CHANGE = 6;
	private static final int MSG_WIFI_RSSICHANGE = 8;
	private static final int MSG_BUTTON_STATE = 9;

	private static final int MSG_UPDATE = 10;
	private static final int MSG_SCAN_RESULT = 101;
	private static final int MSG_SCAN_CONFAILED = 102;
	private static final int MSG_SCAN_LOSE_SIGN = 103;
	private static final int MSG_SCAN_NOSIGN = 104;
	private static final int MSG_SCAN_AICENT = 105;
	private static final int MSG_GET_PASSWORD = 106;
	private static final int MSG_SHOW_MESSAGE = 107;
	private static final int MSG_CHANGE_GETPWD = 108;
	private static final int MSG_CHANGE_LAYOUT_VISIBLE = 109;

	private String timeLeft;
	private String totalTime;
	private String heartBeatInterval;
	private String systemTime;
	private String account;
	private String password;
	private String id;
	private String accountCode;
	private String idCode;
	private CustomMenu mMenu;

	private ProgressDialog mypDialog;
	private Button btConn;

	private Button btn_getPwd;
	private EditText edt_PhoneNum;
	private EditText edt_pwd;
	private TextView txtLoginAccount;

	/**
	 * False until the first password request of this activity instance. The first request shows an
	 * explanatory dialog and runs only after OK; later requests run at once.
	 */
	private boolean isFetched = false;

	private TextView tvStatus;
	private TextView tvConnTime;
	private TextView tvLeftTime;
	private ImageView ivRssi;
	private IService wisprService = null;

	private AlertDialog scanDialog;
	private AlertDialog noSignDlg;
	private AlertDialog failedDialog;

	/**
	 * Drives the 60-second wait shown on the get-password button. It is replaced on each countdown
	 * and cancelled when the count reaches zero.
	 */
	private Timer getPwdTimer = null;

	private LinearLayout lllayout_conn;
	private LinearLayout llayout_disconn;

	private SharedPreferences settings;

	private MySMSReceiver smsReceiver;

	/**
	 * Set to 1 when WifiUtil reports a connection. While it stays 0, RefreshTask cancels itself on
	 * its first run.
	 */
	private int hasSign = 0;
	/**
	 * Subtracted from the service's login time in every RefreshTask tick. It is reset to 0 when
	 * the signal is lost.
	 */
	private int loseTs = 0;
	/**
	 * Daemon timer shared by every RefreshTask. It is cancelled in onDestroy and on exit, after
	 * which nothing more can be scheduled on it.
	 */
	Timer timer = new Timer(true);
	private RefreshTask refreshTask;

	/**
	 * Usage already recorded today for the current number, read once per session while
	 * isFirstCouter is true. It is then added to each tick's elapsed time so the stored total
	 * keeps growing across sessions.
	 */
	private long offset = 0;
	private boolean isFirstCouter = true;

	/**
	 * Number captured when login starts. The background login thread uses it, and the logged-in
	 * layout displays it.
	 */
	String phonenum = "";

	/**
	 * The IService is available only after onServiceConnected runs, so until then wisprService is
	 * null. That is why most callers check it first.
	 */
	private ServiceConnection wisprServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			wisprService = (IService) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// startService runs before bindService, so the service is started, not only bound, and
		// unbindService in onDestroy does not by itself stop it.
		super.onCreate(savedInstanceState);

		wifiUtil.OnCreate();
		dbHelper = new DbHelper(this);

		startService(new Intent(this, WisprService.class));
		bindService(new Intent(this, WisprService.class), wisprServiceConn,
				Context.BIND_AUTO_CREATE);

		// Screens shorter than 330 pixels drop the title bar. requestWindowFeature has to run
		// before setContentView, which is why it sits here.
		if (getWindowManager().getDefaultDisplay().getHeight() < 330)
			requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main);

		findViewById(R.id.dimge).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						logMoldeClick();
					}
				});

		ivRssi = (ImageView) findViewById(R.id.sigRss);
		tvConnTime = (TextView) findViewById(R.id.conntime);
		tvLeftTime = (TextView) findViewById(R.id.lefttime);
		tvStatus = (TextView) findViewById(R.id.netState);

		tvStatus.setText(R.string.wifistatusscan);
		tvConnTime.setText(R.string.empty);
		tvLeftTime.setText(R.string.empty);

		btConn = (Button) findViewById(R.id.btconn);
		btConn.setOnClickListener(this);
		// Stays disabled until MSG_WIFI_STATECHAGE reports that Wi-Fi is ready.
		btConn.setEnabled(false);

		lllayout_conn = (LinearLayout) findViewById(R.id.linlayout_Conn);
		llayout_disconn = (LinearLayout) findViewById(R.id.linlayout_DisConn);

		btn_getPwd = (Button) findViewById(R.id.btn_getPassward);
		btn_getPwd.setOnClickListener(new OnGetPasswordClickListener());
		// AccountTextWatcher enables this button once the number field holds a valid number.
		btn_getPwd.setEnabled(false);

		// 监听手机号输入变化
		edt_PhoneNum = (EditText) findViewById(R.id.edt_phoneNum);
		edt_PhoneNum.addTextChangedListener(new AccountTextWatcher());

		edt_pwd = (EditText) findViewById(R.id.edt_pwd);

		txtLoginAccount = (TextView) findViewById(R.id.txt_loginAccount);

		// The filter is only built here. stateReceiver is registered with it in onResume and
		// unregistered in onPause.
		recFilter = new IntentFilter();
		recFilter.addAction("com.nordetra.android.intent.wlanstatus");
		recFilter
				.addAction("com.nordetra.android.mobilesz.WisprService.loseSignal");

		// Must run after both edit fields are found. Setting the number text fires
		// AccountTextWatcher, which clears the password field, so initSetting restores the
		// password after the number.
		initSetting();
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
					// The menu path passes false as the third argument, while the post-login
					// MSG_UPDATE path passes true.
					Update.RunUpdate(MainActivity.this, null, false, new UpdateListener());
					break;
				}
			}
		}, getLayoutInflater());
		mMenu.setHideOnSelect(true);
		mMenu.setItemsPerLineInPortraitOrientation(4);
		mMenu.setItemsPerLineInLandscapeOrientation(8);
		loadMenuItems();
	}

	/**
	 * Builds three image-only items (empty captions): help, update and exit. Their ids tie them to
	 * the switch in onCreate's menu listener.
	 */
	private void loadMenuItems() {
		ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();
		CustomMenuItem cmi = new CustomMenuItem();
		cmi.setCaption("");
		cmi.setImageResourceId(R.drawable.help);
		cmi.setId(MENU_ITEM_HELP);

		menuItems.add(cmi);

		cmi = new CustomMenuItem();
		cmi.setCaption("");
		cmi.setImageResourceId(R.drawable.update);
		cmi.setId(MENU_ITEM_UPDATE);

		menuItems.add(cmi);

		cmi = new CustomMenuItem();
		cmi.setCaption("");
		cmi.setImageResourceId(R.drawable.exit);
		cmi.setId(MENU_ITEM_EXIT);
		menuItems.add(cmi);

		// Items are replaced only while the menu is hidden. A failure is shown as an alert
		// carrying the exception message.
		if (!mMenu.isShowing()) {
			try {
				mMenu.setMenuItems(menuItems);
			} catch (Exception e) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Egads!");

				alert.setMessage(e.getMessage());
				alert.show();

			}
		}
	}

	/**
	 * The menu key toggles the custom menu, anchored to the login-account text view.
	 */
	private void doMenu() {
		if (mMenu.isShowing())
			mMenu.hide();
		else
			mMenu.show(findViewById(R.id.txt_loginAccount));
	}

	@Override
	protected void onResume() {
		Log.d("getLocalIpAddress()", getLocalIpAddress()+"");
		Log.d("time", System.currentTimeMillis()+"");
		
		super.onResume();
		// Registered on every resume to pair with the unregister in onPause. The framework throws
		// if a receiver is unregistered without being registered.
		registerReceiver(stateReceiver, recFilter);

		// wifiUtil.onResume runs on a separate thread rather than on the UI thread.
		new Thread() {
			@Override
			public void run() {
				wifiUtil.onResume();
			}
		}.start();

		// On the first resume the service is usually not bound yet, so this request is skipped
		// until a later resume.
		if (wisprService != null) {
			wisprService.requestSendBrocast(false);
		}
	}

	public void onPause() {
		super.onPause();

		wifiUtil.onPause();
		unregisterReceiver(stateReceiver);
	}

	protected void onDestroy() {
		timer.cancel();
		if (smsReceiver != null) {
			unregisterReceiver(smsReceiver);
		}
		unbindService(wisprServiceConn);
		super.onDestroy();
	}

	/**
	 * Restores the saved number and decides whether to restore the password. The password comes
	 * back only when the account was obtained today and today's usage is still under the limit.
	 */
	private void initSetting() {
		
		settings = getSharedPreferences(LOGININFO, MODE_PRIVATE);

		String Name = settings.getString(NAME, "");
		String Pass = settings.getString(PASSWORD, "");

		edt_PhoneNum.setText(Name);

		if (Name.length() > 0 && Pass.length() > 0) {
			// Key of the form "<number>_yyyy-MM-dd". It is the same key that the
			// MSG_LOGINSTATE_CONN_TIME case writes each second, so the usage read here is today's
			// total.
			String paramname = Name
					+ "_"
					+ DateUtils.formatDate(new Date(System.currentTimeMillis()),
							"yyyy-MM-dd");
			long getAccountTime = settings.getLong(GET_ACCOUNT_TIME, 0);
			// Stored in seconds, so it is converted to milliseconds. A value of 0 means no request
			// has been recorded, and the restore is skipped.
			getAccountTime *= 1000;
			if (getAccountTime > 0
					&& DateUtils.formatDate(
							new Date(System.currentTimeMillis()), "yyyy-MM-dd")
							.equals(DateUtils.formatDate(new Date(
									getAccountTime), "yyyy-MM-dd"))) {
				long timePass = settings.getLong(paramname, 0);

				// The daily limit in milliseconds is 1,800,000 (30 minutes), or 10,800,000 (180
				// minutes) when isSZTelePhone accepts the number. Example: a limit of 1,800,000
				// with 1,200,000 already used leaves 600,000 > 0, so the password is filled in.
				long TOTALTIME = 1000 * 60 * 30;
				boolean isSzPhone = wifiUtil.isSZTelePhone(Name);
				if (isSzPhone) {
					TOTALTIME = 1000 * 60 * 180;
				}

				if (TOTALTIME - timePass > 0) {
					edt_pwd.setText(Pass);
				}
			}
		}
	}

	/**
	 * Only the password is written here. commit() writes synchronously before exit continues.
	 */
	private void saveSetting() {
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PASSWORD, edt_pwd.getText().toString());
		editor.commit();
	}

	/**
	 * Posts its steps in order to the handler, which processes them in that order on the UI
	 * thread: status text, button disabled, logout, login layout shown, button re-enabled,
	 * logged-out state.
	 */
	private void loginOutDain() {
		new Thread() {
			public void run() {
				handler.sendMessage(Message.obtain(handler, MSG_STATUSTEXT_CHANGE,
						getString(R.string.logouting)));
				handler.sendMessage(Message.obtain(handler, MSG_BUTTON_STATE,
						false));
				wisprService.logout();
				handler.sendMessage(Message.obtain(handler,
						MSG_CHANGE_LAYOUT_VISIBLE, true));
				handler.sendMessage(Message.obtain(handler, MSG_BUTTON_STATE,
						true));
				handler.sendMessage(Message.obtain(handler,
						MSG_LOGINSTATE_CHANGE, false));
			};
		}.start();
	}

	/**
	 * Checks both fields on the UI thread before starting any work. An empty number or password
	 * shows a toast and returns.
	 */
	private void loginDain() {
		String tempAccount = edt_PhoneNum.getText().toString();
		phonenum = tempAccount;

		if (TextUtils.isEmpty(tempAccount)) {
			Toast.makeText(MainActivity.this,
					getString(R.string.notifyaccount), Toast.LENGTH_LONG)
					.show();
			return;
		}

		String tempPW = edt_pwd.getText().toString();

		if (TextUtils.isEmpty(tempPW)) {
			Toast.makeText(MainActivity.this,
					getString(R.string.notifypassword), Toast.LENGTH_LONG)
					.show();
			return;
		}

		// Once a login is attempted, the password SMS is no longer awaited, so the receiver is
		// dropped. A failed unregister is ignored.
		if (smsReceiver != null) {
			try {
				unregisterReceiver(smsReceiver);
			} catch (Exception e) {
			}
			smsReceiver = null;
		}

		new Thread() {
			public void run() {
				
				handler.sendMessage(Message.obtain(handler, MSG_BUTTON_STATE,
						false));
				handler.sendMessage(Message.obtain(handler, MSG_STATUSTEXT_CHANGE,
						getString(R.string.startlogin)));
				int ret = wisprService.login(wifiUtil.getConnectedSSid(),
						phonenum, edt_pwd.getText().toString());
				// A return value of 0 means success. Any other value is turned into text by
				// loginFailedMsg.
				if (ret == 0) {
					Log.i("test", "login success");
					handler.sendMessage(Message.obtain(handler,
							MSG_CHANGE_LAYOUT_VISIBLE, false));
					Integer lt = wisprService.getTimeLeft();
					if (lt != null && lt > 0) {
						// The service's time-left value is divided by 1000 before being passed to
						// setMaxTs.
						wisprService.setMaxTs(lt / 1000);
					}
					// Any earlier RefreshTask is cancelled before a new one is scheduled, so only
					// one ticks at a time. The new task runs immediately and then every 1000 ms.
					if (timer != null) {
						if (refreshTask != null) {
							refreshTask.cancel();
						}
						refreshTask = new RefreshTask();
						timer.schedule(refreshTask, 0, 1000);
					}
					
					handler.sendMessage(Message.obtain(handler,
							MSG_LOGINSTATE_CHANGE, true));
					handler.sendMessage(Message.obtain(handler,
							MSG_STATUSTEXT_CHANGE, getString(R.string.loginsuc)));
					handler.sendMessage(Message.obtain(handler, MSG_UPDATE, null));
				} else {
					handler.sendMessage(Message.obtain(handler,
							MSG_STATUSTEXT_CHANGE, loginFailedMsg(ret)));
				}

				// Re-enabled on both the success and failure paths.
				handler.sendMessage(Message.obtain(handler, MSG_BUTTON_STATE,
						true));
			};
		}.start();
	}

	/**
	 * Logs in or out depending on the service's state. It does nothing while the service is not
	 * yet bound.
	 */
	private void Dail() {
		if (wisprService != null) {
			if (!wisprService.isLogin()) {
				loginDain();

			} else {
				loginOutDain();
			}
		}

	}

	/**
	 * Code 1 replaces the whole message; the other known codes append a reason to the base failure
	 * text. Example: 30100 gives the base text plus "手机号码或验证码错误" (wrong phone number or code). An
	 * unknown code returns the base text alone.
	 */
	private String loginFailedMsg(int ret) {
		String msg = getString(R.string.loginfailed);
		if (ret == 1) {
			msg = getString(R.string.conothers);
		} else if (ret == 21000) {
			msg += "连接超时,请稍后重试";
		} else if (ret == 30100) {
			msg += " 手机号码或验证码错误";
		}
		else if (ret == 91005 || ret == 30255) {
			msg += " 网关错误";
		} else if (ret == 30102 || ret == 91002) {
			msg += " radius出错或超时";
		} else if (ret == 31000) {
			msg += " 远程服务器无响应";
		}

		return msg;
	}

	/**
	 * Asks for confirmation. On OK it logs out if logged in, clears the notification, saves the
	 * password, cancels the timer, stops the service, turns Wi-Fi off and finishes.
	 */
	private void exit() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.squit)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								if (wisprService != null && wisprService.isLogin()) {
									wisprService.logout();
								}
								if (wisprService != null) {
									wisprService.clearNofication();
								}

								saveSetting();
								if (timer != null) {
									timer.cancel();
								}

								stopService(new Intent(MainActivity.this,
										WisprService.class));
								if (wifiUtil.isWifiEnabled()) {
									wifiUtil.enableWifi(false);
								}
								finish();
							}
						}).setNegativeButton(android.R.string.cancel, null)
				.create().show();
	}

	/**
	 * Before dialing, the connect button checks today's stored usage against the daily limit. If
	 * the limit is reached, a dialog is shown and the break skips Dail. If the check itself
	 * throws, the exception is swallowed and Dail still runs.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btconn:

			try {
				SharedPreferences settings = getSharedPreferences(LOGININFO, MODE_PRIVATE);
				String name = edt_PhoneNum.getText().toString()
						+ "_"
						+ DateUtils.formatDate(
								new Date(System.currentTimeMillis()),
								"yyyy-MM-dd");
				long timeHavePass = settings.getLong(name, 0);

				long TOTALLIMIT = 1000 * 60 * 30;
				boolean isSzPhone = wifiUtil.isSZTelePhone(edt_PhoneNum
						.getText().toString());
				if (isSzPhone) {
					TOTALLIMIT = 1000 * 60 * 180;
				}

				// Example: a number that isSZTelePhone rejects, with 1,800,000 ms stored, gives
				// 1,800,000 - 1,800,000 = 0 ≤ 0, so connecting is blocked.
				if (TOTALLIMIT - timeHavePass <= 0) {
					String s = "您今天获赠的" + (isSzPhone ? "3个" : "半个")
							+ "小时时长已经用完，无法连接网络";
					final AlertDialog tmpAlertDialog = new AlertDialog.Builder(
							this).setMessage(s).create();
					tmpAlertDialog.setButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg,
										int sumthin) {
									tmpAlertDialog.dismiss();
								}
							});
					tmpAlertDialog.show();
					break;
				}

			} catch (Exception e) {
			}

			Dail();
			break;

		default:
			break;

		}
	}

	/**
	 * Brings up the home screen instead of finishing this activity, so the back key leaves the
	 * activity alive.
	 */
	public void minActivity() {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
	}

	/**
	 * Every finish attempts a logout first. Any exception, including one from an unbound service,
	 * is ignored so the activity still closes.
	 */
	@Override
	public void finish() {
		try {
			wisprService.logout();
		} catch (Exception e) {
		}

		super.finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back and menu are consumed (the method returns true); other keys get the default
		// handling.
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			minActivity();
			break;

		case KeyEvent.KEYCODE_MENU:
			doMenu();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * Tap state for the hidden log toggle on the dimge view.
	 */
	long tsForLog = System.currentTimeMillis();
	int counterForLog = 0;

	/**
	 * A tap less than 250 ms after the previous one raises the counter; a slower tap resets it to
	 * 0. The counter reaches 10 on the eleventh quick tap, and logging is toggled only at exactly
	 * 10, so one fast streak toggles it once.
	 */
	private void logMoldeClick() {
		long tmp = System.currentTimeMillis();
		if ((tmp - tsForLog) < 250) {
			tsForLog = tmp;
			counterForLog++;
		} else {
			tsForLog = tmp;
			counterForLog = 0;
		}
		if (counterForLog == 10) {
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
	 * Converts milliseconds to "HH:MM:SS", with hours not wrapped at 24. Example: 3,725,000 ms is
	 * 3725 s, which is 1 hour, (3725 - 3600) / 60 = 2 minutes and 5 seconds, giving "01:02:05".
	 * Example: -61,000 ms gives -1 minutes, so null is returned; -500 ms truncates to 0 s and
	 * gives "00:00:00".
	 */
	public static String GetFormatDateFromLong(long duration) {
		final int ms = 1000;

		int secondPast = (int) (duration / ms);

		int hourCount = secondPast / 60 / 60;

		int minuteCount = (secondPast - hourCount * 3600) / 60;
		long secondCount = secondPast % 60;

		String ts = null;
		if (hourCount < 0 || minuteCount < 0 || secondCount < 0) {
			return ts;
		}

		try {
			ts = String.format("%02d:%02d:%02d", hourCount, minuteCount, secondCount);
		} catch (Exception e) {
		}

		return ts;
	}

	/**
	 * Clears the password field, disables the button, and starts a new timer that posts a
	 * decreasing count each second, starting at once. Example: c = 60 posts 59, 58 and so on; the
	 * post of 0 makes the handler restore the label and re-enable the button.
	 */
	private void setBtnGtePwditle(View v, final int c) {

		edt_pwd.setText("");

		getPwdTimer = new Timer();

		getPwdTimer.schedule(new TimerTask() {
			int counter = c;

			public void run() {
				handler.sendMessage(Message.obtain(handler, MSG_CHANGE_GETPWD,
						--counter));
			}
		}, 0, 1000);

		v.setEnabled(false);
	}

	/**
	 * Handles two broadcasts. A loseSignal broadcast resets the state to logged out and offers a
	 * rescan; a wlanstatus broadcast maps its STATE extra to status text.
	 */
	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context,
				Intent intent) {
			String action = intent.getAction();

			if (action
					.equals("com.nordetra.android.mobilesz.WisprService.loseSignal")) {
				loseTs = 0;

				if (wisprService != null) {
					wisprService.requestSendBrocast(true);
				}

				handler.sendMessage(Message.obtain(handler, MSG_WIFI_STATECHAGE,
						false));
				handler.sendMessage(Message.obtain(handler,
						MSG_LOGINSTATE_CHANGE, false));

				// noSignDlg is shared with the MSG_SCAN_LOSE_SIGN case. Whichever path creates it
				// first fixes its title, message and cancelable flag.
				if (noSignDlg == null) {
					noSignDlg = new AlertDialog.Builder(MainActivity.this)
							.create();
					noSignDlg.setTitle(R.string.spotrec);
					noSignDlg.setIcon(R.drawable.icon);
					noSignDlg.setMessage(getString(R.string.failedconn));
					noSignDlg.setButton("重新搜索",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									new Thread() {
										@Override
										public void run() {
											wifiUtil.wifiStartFirstScan(1);
											super.run();
										}
									}.start();
									noSignDlg.dismiss();
								}
							});

					noSignDlg.setButton2("退出程序",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									if (wisprService != null) {
										stopService(new Intent(MainActivity.this,
												WisprService.class));
									}
									if (wifiUtil.isWifiEnabled()) {
										wifiUtil.enableWifi(false);
									}
									MainActivity.this.finish();
								}
							});
				}

				// The same guard appears for every shared scan dialog, so at most one of
				// noSignDlg, scanDialog and failedDialog is shown at a time.
				if (((noSignDlg == null) || (!noSignDlg.isShowing()))
						&& (scanDialog == null
								|| (!scanDialog.isShowing()))
						&& ((failedDialog == null) || (!failedDialog
								.isShowing()))) {
					noSignDlg.show();
				}
			} else if (action != null
					&& action.equals("com.nordetra.android.intent.wlanstatus")) {
				// A missing STATE extra becomes 0, which falls to default unless it matches one of
				// the two constants.
				int state = intent.getIntExtra("STATE", 0);

				switch (state) {
				case ChinaNetWifi.LOGIN_STATE_LOGINING:
					handler.sendMessage(Message.obtain(MainActivity.this.handler,
							MSG_STATUSTEXT_CHANGE,
							getString(R.string.logining)));
					break;
				case ChinaNetWifi.LOGIN_STATE_FINDENTRY:

					handler.sendMessage(Message.obtain(MainActivity.this.handler,
							MSG_STATUSTEXT_CHANGE,
							getString(R.string.resquestlogin)));
					break;

				default:
					break;
				}
			}
		}
	};

	private IntentFilter recFilter;

	/**
	 * Created as a field of the activity, so it is bound to the main looper. Background threads
	 * and timer tasks reach the views only through these messages.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WIFI_STATECHAGE:
				boolean isReady = (Boolean) msg.obj;

				WIFI_SERVICE_READY = isReady;

				// The controls are greyed out only when the service exists, is logged out and
				// Wi-Fi is not ready. While the service is unbound, the else branch enables the
				// button.
				if (wisprService != null
						&& !wisprService.isLogin() && !isReady) {
					ivRssi.setImageResource(R.drawable.lb_sig_0);
					tvStatus.setTextColor(Color.GRAY);
					btConn.setEnabled(false);
				} else {
					if (wisprService != null && !wisprService.isLogin()) {
						handler.sendMessage(Message.obtain(handler,
								MSG_STATUSTEXT_CHANGE, getString(R.string.welcome)));
					}
					tvStatus.setTextColor(0xff054c63);
					btConn.setEnabled(true);
				}
				break;
			case MSG_LOGINSTATE_CHANGE:
				boolean isLogin = (Boolean) msg.obj;
				// On logout the times are cleared and the login layout returns. The welcome text
				// is posted only when the button is enabled, so it does not overwrite a status
				// while an operation is in progress.
				if (!isLogin) {
					btConn.setBackgroundResource(R.drawable.btn_conn);
					tvConnTime.setText(R.string.empty);
					tvLeftTime.setText(R.string.empty);

					handler.sendMessage(Message.obtain(handler,
							MSG_CHANGE_LAYOUT_VISIBLE, true));

					if (wisprService != null
							&& (!wisprService.isLogin())
							&& (btConn.isEnabled())) {
						handler.sendMessage(Message.obtain(handler,
								MSG_STATUSTEXT_CHANGE,
								getString(R.string.welcome)));
					}
				} else {
					btConn.setBackgroundResource(R.drawable.btn_disconn);
				}
				break;
			case MSG_PROGRESSBAR_CHANGE:

				final Integer rt = (Integer) msg.obj;
				// Posted each second by RefreshTask with the service's time left. A value of zero
				// or less forces a logout and shows the cardtime message.
				if (rt < 0 || rt == 0) {
					wisprService.logout();
					handler.sendMessage(Message.obtain(handler,
							MSG_LOGINSTATE_CHANGE, false));
					new AlertDialog.Builder(MainActivity.this)
							.setIcon(R.drawable.icon).setTitle(R.string.app_name)
							.setMessage(R.string.cardtime)
							.setPositiveButton(android.R.string.ok, null)
							.show();
				}

				break;
			// The incoming value is the service's login time minus loseTs. On the first tick of a
			// session, the stored usage is loaded into offset; after that the sum is written back
			// under the same daily key on every tick.
			case MSG_LOGINSTATE_CONN_TIME:
				SharedPreferences settings = getSharedPreferences(LOGININFO, MODE_PRIVATE);
				String name = edt_PhoneNum.getText().toString() + "_"
						+ DateUtils.formatDate(new Date(System.currentTimeMillis()), "yyyy-MM-dd");

				if (isFirstCouter) {
					offset = settings.getLong(name, 0);
					isFirstCouter = false;
				}

				// Example: offset 600,000 plus elapsed 300,000 gives timePass 900,000. With the
				// 1,800,000 limit, 900,000 is left, so the view shows "00:15:00".
				long timePass = (Integer) msg.obj + offset;

				SharedPreferences.Editor editor = settings
						.edit();
				editor.putLong(name, timePass);
				editor.commit();

				tvConnTime.setText(GetFormatDateFromLong(timePass));

				long TOTALTIME = 1000 * 60 * 30;
				boolean isSzPhone = wifiUtil.isSZTelePhone(
						edt_PhoneNum.getText().toString());

				if (isSzPhone) {
					TOTALTIME = 1000 * 60 * 180;
				}

				long leftTime = TOTALTIME - timePass;
				tvLeftTime.setText(GetFormatDateFromLong(leftTime));

				// Integer division makes this true for any leftTime from 600,000 to 600,999 ms.
				// With one tick per second, the 10-minute warning normally appears once.
				if (!isFinishing() && (leftTime) / 1000 == 10 * 60 * 1) {
					final AlertDialog tmpAlertDialog1 = new AlertDialog.Builder(
							MainActivity.this).setMessage("您的时长已不足10分钟!")
							.create();
					tmpAlertDialog1.setButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg,
										int sumthin) {
									tmpAlertDialog1.dismiss();
								}
							});
					tmpAlertDialog1.show();
				}

				// When the allowance is used up, the same logout path as a manual disconnect is
				// used.
				if (!isFinishing() && (leftTime) <= 0) {
					loginOutDain();
				}
				break;

			case MSG_WIFI_RSSICHANGE:
				// 信号强度图标按资源号顺序排列
				ivRssi.setImageResource(R.drawable.lb_sig_0 + ((Integer) msg.obj).intValue() + 1);

				break;
			case MSG_STATUSTEXT_CHANGE:
				String stateStr = (String) msg.obj;

				// These five in-progress texts get a rotating animation as the right compound
				// drawable (index 2). Any other text removes it.
				if (stateStr.equals(getString(R.string.wifistatusscan))
						|| stateStr.equals(getString(R.string.resquestlogin))
						|| stateStr.equals(getString(R.string.isconnecting))
						|| stateStr.equals(getString(R.string.logining))
						|| stateStr.equals(getString(R.string.logouting))) {

					tvStatus.setCompoundDrawablesWithIntrinsicBounds(null,
							null, getResources().getDrawable(
									R.drawable.rotate_anim), null);
					tvStatus.setCompoundDrawablePadding(5);

					AnimationDrawable drawable = (AnimationDrawable) tvStatus
							.getCompoundDrawables()[2];

					drawable.start();
				} else {

					tvStatus.setCompoundDrawablesWithIntrinsicBounds(null,
							null, null, null);
				}
				tvStatus.setText(stateStr);
				break;

			case MSG_BUTTON_STATE:
				btConn.setEnabled(((Boolean) msg.obj).booleanValue());
				break;

			// Posted when WifiUtil reports that no network was found. The dialog is created once,
			// cannot be cancelled, and its retry button rescans on a new thread.
			case MSG_SCAN_RESULT:

				if (scanDialog == null) {

					scanDialog = new AlertDialog.Builder(MainActivity.this)
							.create();
					scanDialog.setTitle(R.string.spotrec);
					scanDialog.setIcon(R.drawable.icon);
					scanDialog.setCancelable(false);
					scanDialog.setMessage(getString(R.string.nocw));
					scanDialog.setButton("继续搜索",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									new Thread() {
										@Override
										public void run() {
											wifiUtil.wifiStartFirstScan(1);
											super.run();
										}
									}.start();
									scanDialog.dismiss();
								}
							});
					scanDialog.setButton2("退出程序",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									if (wisprService != null) {
										stopService(new Intent(MainActivity.this,
												WisprService.class));
									}
									if (wifiUtil.isWifiEnabled()) {
										wifiUtil.enableWifi(false);
									}
									finish();
								}
							});
				}

				if (((noSignDlg == null) || (!noSignDlg.isShowing()))
						&& ((scanDialog == null) || (!scanDialog.isShowing()))
						&& ((failedDialog == null) || (!failedDialog
								.isShowing()))) {
					scanDialog.show();
				}

				break;
			// Posted when WifiUtil reports a failed connection. It uses the same create-once,
			// show-if-none-showing pattern as scanDialog.
			case MSG_SCAN_CONFAILED:

				if (failedDialog == null) {

					failedDialog = new AlertDialog.Builder(MainActivity.this)
							.create();
					failedDialog.setTitle(R.string.app_name);
					failedDialog.setIcon(R.drawable.icon);
					failedDialog.setCancelable(false);
					failedDialog.setMessage(getString(R.string.failedconn));
					failedDialog.setButton("重新尝试",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									new Thread() {
										@Override
										public void run() {
											wifiUtil.wifiStartFirstScan(1);
											super.run();
										}
									}.start();
									failedDialog.dismiss();
								}
							});
					failedDialog.setButton2("退出程序",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									if (wisprService != null) {
										stopService(new Intent(MainActivity.this,
												WisprService.class));
									}
									if (wifiUtil.isWifiEnabled()) {
										wifiUtil.enableWifi(false);
									}
									finish();
								}
							});
				}

				if (((noSignDlg == null) || (!noSignDlg.isShowing()))
						&& ((scanDialog == null) || (!scanDialog.isShowing()))
						&& ((failedDialog == null) || (!failedDialog
								.isShowing()))) {
					failedDialog.show();
				}

				break;
			case MSG_SCAN_LOSE_SIGN:

				// A lost signal raises a dialog only while logged out.
				if (wisprService != null && !wisprService.isLogin()) {

					if (noSignDlg == null) {
						noSignDlg = new AlertDialog.Builder(MainActivity.this)
								.create();

						noSignDlg.setCancelable(false);
						noSignDlg.setTitle(R.string.app_name);
						noSignDlg.setIcon(R.drawable.icon);

						noSignDlg.setMessage(getString(R.string.badnet));
						noSignDlg.setButton("重新搜索",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										new Thread() {
											@Override
											public void run() {
												wifiUtil.wifiStartFirstScan(1);
												super.run();
											}
										}.start();
										noSignDlg.dismiss();
									}
								});
						noSignDlg.setButton2("退出程序",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										if (wisprService != null) {
											stopService(new Intent(MainActivity.this,
													WisprService.class));
										}
										if (wifiUtil.isWifiEnabled()) {
											wifiUtil.enableWifi(false);
										}
										finish();
									}
								});

					}

					if (((noSignDlg == null) || (!noSignDlg.isShowing()))
							&& ((scanDialog == null) || (!scanDialog
									.isShowing()))
							&& ((failedDialog == null) || (!failedDialog
									.isShowing()))) {
						noSignDlg.show();
					}
				}

				break;
			// Unlike the other scan dialogs, a new dialog is built on every message, without the
			// one-at-a-time guard. Its retry button logs out and resets loseTs before rescanning.
			case MSG_SCAN_NOSIGN:

				final AlertDialog noSignDlg2 = new AlertDialog.Builder(
						MainActivity.this).create();
				noSignDlg2.setTitle(R.string.spotrec);
				noSignDlg2.setIcon(R.drawable.icon);
				noSignDlg2.setMessage(getString(R.string.failedconn));
				noSignDlg2.setButton("重新搜索",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								wisprService.logout();
								loseTs = 0;
								handler.sendMessage(Message.obtain(handler,
										MSG_LOGINSTATE_CHANGE, false));
								new Thread() {
									@Override
									public void run() {
										wifiUtil.wifiStartFirstScan(1);
										super.run();
									}
								}.start();

								noSignDlg2.dismiss();
							}
						});
				noSignDlg2.setButton2("退出程序",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								if (wisprService != null) {
									stopService(new Intent(MainActivity.this,
											WisprService.class));
								}
								if (wifiUtil.isWifiEnabled()) {
									wifiUtil.enableWifi(false);
								}
								finish();
							}
						});
				noSignDlg2.show();

				break;

			case MSG_GET_PASSWORD:
				edt_pwd.setText((String) msg.obj);
				// The password extracted from the SMS is shown as visible text so the user can
				// read it.
				edt_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

				Toast.makeText(MainActivity.this,
						getText(R.string.prompt_getpassword), Toast.LENGTH_LONG)
						.show();
				break;
			case MSG_SHOW_MESSAGE:

				// Only the success text starts the 60-second wait. getPWTime records the start so
				// AccountTextWatcher can resume the countdown later.
				if (((String) msg.obj).equals(getString(R.string.requir))) {
					getPWTime = System.currentTimeMillis();
					setBtnGtePwditle(btn_getPwd, 60);
				}

				final AlertDialog tmpAlertDialog = new AlertDialog.Builder(
						MainActivity.this).setIcon(R.drawable.icon)
						.setTitle(R.string.app_name)
						.setMessage((String) msg.obj).create();

				tmpAlertDialog.setButton(getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int sumthin) {
								tmpAlertDialog.dismiss();

							}
						});
				tmpAlertDialog.show();
				break;

			case MSG_CHANGE_GETPWD:

				int couter = (Integer) msg.obj;

				// A positive count shows the remaining seconds on the button. Zero or less
				// restores the label, stops the timer and re-enables the button.
				if (couter > 0) {

					btn_getPwd.setText(String.format("稍等%02d秒", couter));

				} else {

					btn_getPwd.setText(R.string.getpw);
					if (getPwdTimer != null) {
						getPwdTimer.cancel();
					}
					btn_getPwd.setEnabled(true);

				}

				break;
			case MSG_CHANGE_LAYOUT_VISIBLE:

				// true shows the login form; false shows the logged-in view. Resetting
				// isFirstCouter makes the next tick reload today's stored usage into offset.
				boolean visible = (Boolean) (msg.obj);
				if (visible) {
					lllayout_conn.setVisibility(View.VISIBLE);
					llayout_disconn.setVisibility(View.GONE);
				} else {
					lllayout_conn.setVisibility(View.GONE);
					llayout_disconn.setVisibility(View.VISIBLE);
					txtLoginAccount.setText(phonenum);

					isFirstCouter = true;
				}
				break;

			case MSG_UPDATE:
				Update.RunUpdate(MainActivity.this, null, true, new UpdateListener());
				break;
			}
		}
	};
	/**
	 * Forwards WifiUtil events to the handler. MSG_CONNECTED also sets hasSign and recolors the
	 * time views directly, and link-speed reports are ignored.
	 */
	private WifiUtil.IWifiListener iWifiListener = new WifiUtil.IWifiListener() {

		@Override
		public void onStateChange(boolean isReady) {
			handler.sendMessage(Message.obtain(handler, MSG_WIFI_STATECHAGE,
					isReady));

		}

		@Override
		public void OnLinkSpeed(int ls) {

		}

		@Override
		public void OnSetRSSI(int rssi) {
			handler.sendMessage(Message.obtain(handler, MSG_WIFI_RSSICHANGE,
					rssi));

		}

		@Override
		public void OnMsgRet(int type) {

			switch (type) {
			case WifiUtil.MSG_SCANNING:

				handler.sendMessage(Message.obtain(handler,
						MSG_STATUSTEXT_CHANGE,
						getString(R.string.wifistatusscan)));

				break;
			case WifiUtil.MSG_CONNECTING:

				handler.sendMessage(Message.obtain(handler,
						MSG_STATUSTEXT_CHANGE, getString(R.string.isconnecting)));

				break;
			case WifiUtil.MSG_CONNECTED:
				hasSign = 1;

				tvConnTime.setTextColor(Color.BLACK);
				tvLeftTime.setTextColor(Color.BLACK);

				handler.sendMessage(Message.obtain(handler,
						MSG_STATUSTEXT_CHANGE, getString(R.string.welcome)));
				break;

			case WifiUtil.MSG_CONNECT_FAILED:
				handler.sendMessage(Message.obtain(handler, MSG_SCAN_CONFAILED));
				break;

			case WifiUtil.MSG_LOST:
				handler.sendMessage(Message.obtain(handler, MSG_SCAN_LOSE_SIGN));
				break;

			case WifiUtil.MSG_NOT_FOUND:
				handler.sendMessage(Message.obtain(handler, MSG_SCAN_RESULT));
				break;

			default:
				break;
			}

		}

	};
	/**
	 * Declared after iWifiListener because field initializers run in textual order. Declared
	 * earlier, it would receive a null listener.
	 */
	private WifiUtil wifiUtil = new WifiUtil(this, iWifiListener);

	/**
	 * 每秒刷新登录状态与计时
	 */
	class RefreshTask extends TimerTask {
		/**
		 * Stops itself while no connection has been reported. Otherwise, while logged in, each
		 * tick posts the login state, the elapsed time, the success text (only if the button is
		 * enabled) and the time left; while logged out it posts the logged-out state.
		 */
		@Override
		public void run() {
			if (hasSign == 0) {
				cancel();
				return;
			}
			if (wisprService != null && wisprService.isLogin() ) {

				handler.sendMessage(Message.obtain(handler,
						MSG_LOGINSTATE_CHANGE, true));

				handler.sendMessage(Message.obtain(handler,
						MSG_LOGINSTATE_CONN_TIME, wisprService.getLoginTime()
								- loseTs));
				if (btConn.isEnabled()) {
					handler.sendMessage(Message.obtain(handler,
							MSG_STATUSTEXT_CHANGE, getString(R.string.loginsuc)));
				}
				Integer lt = wisprService.getTimeLeft();
				if (lt != null) {
					handler.sendMessage(Message.obtain(handler,
							MSG_PROGRESSBAR_CHANGE, lt));
				}

			} else {
				handler.sendMessage(Message.obtain(handler,
						MSG_LOGINSTATE_CHANGE, false));
			}

		}
	}

	/**
	 * The integer IPv4 address from WifiInfo is turned into text by ChinaNetWifi.longToIP.
	 */
	public String getLocalIpAddress() {

		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		return ChinaNetWifi.longToIP(ipAddress);
	}

	/**
	 * Opens a share dialog with SMS, email and MsnShare options. Each option closes the dialog
	 * after acting.
	 */
	private void sharePopupWindow() {

		final AlertDialog shareDlg = new AlertDialog.Builder(this).create();

		View view = getLayoutInflater().inflate(R.layout.popw, null);
		shareDlg.setTitle(R.string.friend);
		shareDlg.setView(view, 0, 0, 0, 0);
		shareDlg.setIcon(R.drawable.icon);
		shareDlg.show();

		TextView txSms = (TextView) view.findViewById(R.id.smstx);
		TextView txEmail = (TextView) view.findViewById(R.id.emltx);
		TextView txMsn = (TextView) view.findViewById(R.id.msntx);

		txSms.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				// If no app can take the smsto: intent, the help tip is shown instead.
				try {
					Uri smsUri = Uri.parse("smsto:");
					Intent it = new Intent(Intent.ACTION_SENDTO, smsUri);
					it.putExtra("sms_body", getString(R.string.smsbody));
					startActivity(it);
				} catch (Exception e) {

					new AlertDialog.Builder(MainActivity.this)
							.setIcon(R.drawable.icon).setTitle(R.string.tip)
							.setMessage(R.string.helptip)
							.setPositiveButton(android.R.string.ok, null)
							.create().show();

				}
				shareDlg.cancel();
			}
		});

		txEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);

				sendIntent.setType("message/rfc822");
				sendIntent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.smsbody));
				sendIntent.putExtra(Intent.EXTRA_SUBJECT,
						getString(R.string.friend));

				startActivity(Intent.createChooser(sendIntent,
						getString(R.string.mails)));

				shareDlg.cancel();
			}
		});

		txMsn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				MsnShare msnShare = new MsnShare(MainActivity.this);
				msnShare.showMsnDlg();

				shareDlg.cancel();
			}
		});

	}

	/**
	 * Any edit to the number clears the password and disables the get-password button.
	 */
	class AccountTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			edt_pwd.setText(null);
			btn_getPwd.setEnabled(false);

			String match = edt_PhoneNum.getText().toString();
			// The button is enabled only for 11 characters that start with "1". If a request was
			// made less than 60 seconds ago, the countdown resumes with the remaining seconds.
			if ((match.length() == 11) && (match.indexOf("1") == 0)) {
				btn_getPwd.setEnabled(true);
				if (getPWTime != -1
						&& ((System.currentTimeMillis() - getPWTime) / 1000) < 60) {
					// The cast applies before the division, so the milliseconds are converted to
					// whole seconds. Example: a request 25,000 ms ago gives 60 - 25 = 35.
					int counter = 60 - (int) (System.currentTimeMillis() - getPWTime)
							/ 1000;
					Log.i("test", "currentTimeMillis="
							+ System.currentTimeMillis() + ";getPWTime="
							+ getPWTime + ";counter=" + counter);
					if (getPwdTimer != null) {
						getPwdTimer.cancel();
					}

					setBtnGtePwditle(btn_getPwd, counter);

				}
			}

		}

	}

	/**
	 * Requests an account password over HTTP. The spinner appears before the work, the result text
	 * is produced off the UI thread, and onPostExecute hands that text to MSG_SHOW_MESSAGE.
	 */
	class GetPwdHandleTask extends AsyncTask<String, Object, String> {

		protected void onPostExecute(String result) {
			handler.sendMessage(Message.obtain(handler, MSG_SHOW_MESSAGE, result));
			// The success text also disables the button here, and the MSG_SHOW_MESSAGE case starts
			// the countdown.
			if (mypDialog.isShowing()) {
				mypDialog.dismiss();
				if (result.equals(getString(R.string.requir))) {
					btn_getPwd.setEnabled(false);
				}
			}
		};

		protected void onPreExecute() {
			// The spinner dialog is built once and reused for later requests.
			if (mypDialog == null) {
				mypDialog = new ProgressDialog(MainActivity.this);
				mypDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mypDialog.setMessage(getString(R.string.gettingpw));

			}
			mypDialog.show();
		};

		@Override
		protected String doInBackground(String... params) {
			String msgRet;

			// Without Wi-Fi ready, no request is made and the getpswTip text is returned.
			if (WIFI_SERVICE_READY) {
				try {
					HttpUtil httpUtil = new HttpUtil(
							USERAGENT, 5000, 5000);

					BasicNameValuePair bn1 = new BasicNameValuePair(
							"username", params[0]);
					BasicNameValuePair bn2 = new BasicNameValuePair(
							"expire_after", "2");
					BasicNameValuePair bn3 = new BasicNameValuePair("role_id",
							"21");
					BasicNameValuePair bn4 = new BasicNameValuePair(
							"auto_update_account", "1");

					BasicNameValuePair bn5 = new BasicNameValuePair(
							"remote_addr", getLocalIpAddress());

					BasicNameValuePair bn6 = new BasicNameValuePair(
							"create_time", DateUtils.formatDate(
									new Date(System.currentTimeMillis()),
									"yyyy-MM-dd HH:mm:ss"));

					BasicNameValuePair bn7 = new BasicNameValuePair(
							"creator_accept_terms", "true");
					// The list order is the order of the form fields in the encoded body, so
					// create_time is sent before remote_addr.
					List<NameValuePair> fromlist = new ArrayList<NameValuePair>();
					fromlist.add(bn1);
					fromlist.add(bn2);
					fromlist.add(bn3);
					fromlist.add(bn4);
					fromlist.add(bn6);
					fromlist.add(bn5);
					fromlist.add(bn7);

					HttpEntity entity = new UrlEncodedFormEntity(fromlist);

					List<Header> headers = new ArrayList<Header>();

					headers.add(new BasicHeader(
							"Accept",
							"image/jpeg, application/x-ms-application, image/gif,"
						+ " application/xaml+xml, image/pjpeg,"
						+ " application/x-ms-xbap,"
						+ " application/vnd.ms-excel,"
						+ " application/vnd.ms-powerpoint,"
						+ " application/msword, */*"));

					headers.add(new BasicHeader("Referer",
							"http://203.0.113.10/sz-telecom-freeQNGS-selfregist.php"));

					headers.add(new BasicHeader("Accept-Language", "zh-CN"));

					headers.add(new BasicHeader(
							"User-Agent",
							"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0;"
					+ " SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729;"
					+ " Media Center PC 6.0; InfoPath.2)"));

					headers.add(new BasicHeader("Content-Type",
							"application/x-www-form-urlencoded"));

					headers.add(new BasicHeader("Accept-Encoding",
							"gzip, deflate"));

					headers.add(new BasicHeader("Connection", "Keep-Alive"));

					headers.add(new BasicHeader("Cache-Control", "no-cache"));
					HttpUtil.HttpResponseData reData = httpUtil.doHttpRequest(
							HttpUtil.METHOD_POST,
							"http://203.0.113.10/sz-telecom-freeQNGS-selfregist.php",
							headers, entity, true);
					Log.i("test", "reData = " + reData);
					// Only an HTTP 200 body is examined. Any other status, or any exception,
					// yields the failedconn text.
					if (HttpURLConnection.HTTP_OK == reData.getCode()) {
						Log.i("ret", "reData = " + reData.getDataString());

						String res = reData.getDataString();

						int code = -1;
						// The body is searched for two phrases. "已经拥有帐号" (already has an account)
						// gives code 5; the account-sent-by-SMS phrase gives code 0; anything else
						// keeps -1 and becomes a failure text.
						if (res.indexOf("已经拥有帐号") >= 0) {
							code = 5;
						} else if (res.indexOf("您的账号已经通过短信发到您的手机上") >= 0) {
							code = 0;
						}

						if (code == 0) {

							SharedPreferences.Editor editor = settings
									.edit();

							// Stored in seconds. initSetting reads it back to decide whether to
							// restore the password on the next launch.
							editor.putLong(GET_ACCOUNT_TIME,
									System.currentTimeMillis() / 1000);
							editor.commit();
							msgRet = getString(R.string.requir);
						} else if (5 == code) {
							msgRet = "您已经拥有帐号";
						} else {
							msgRet = "获取验证码失败";

						}

					} else {
						msgRet = getString(R.string.failedconn);
					}
				} catch (Exception e) {
					Log.i("test", "exception = " + e.getMessage());
					msgRet = getString(R.string.failedconn);
					e.printStackTrace();
				}
			} else {
				msgRet = getString(R.string.getpswTip);
			}
			return msgRet;
		}

	}

	class OnGetPasswordClickListener implements
			View.OnClickListener {

		/**
		 * Checks, in order: an empty number shows a toast; Wi-Fi not ready shows getpswTip;
		 * today's allowance used up shows a dialog and returns. Only after these checks is the
		 * request sent and the SMS receiver armed.
		 */
		@Override
		public void onClick(View v) {

			final String tempAccount = edt_PhoneNum.getText().toString();

			if (TextUtils.isEmpty(tempAccount)) {
				Toast.makeText(MainActivity.this,
						getString(R.string.notifyaccount), Toast.LENGTH_LONG)
						.show();
			} else {

				if (WIFI_SERVICE_READY) {

					SharedPreferences settings = getSharedPreferences(LOGININFO,
							MODE_PRIVATE);
					String name = edt_PhoneNum.getText().toString()
							+ "_"
							+ DateUtils.formatDate(
									new Date(System.currentTimeMillis()),
									"yyyy-MM-dd");
					long timeHavePass = settings.getLong(name, 0);

					long TOTALTIME = 1000 * 60 * 30;
					boolean isSzPhone = wifiUtil.isSZTelePhone(edt_PhoneNum
							.getText().toString());
					if (isSzPhone) {
						TOTALTIME = 1000 * 60 * 180;
					}

					if (TOTALTIME - timeHavePass <= 0) {
						String s = "您今天获赠的" + (isSzPhone ? "3个" : "半个")
								+ "小时时长已经用完，无法连接网络";
						final AlertDialog tmpAlertDialog = new AlertDialog.Builder(
								MainActivity.this).setMessage(s)
								.create();
						tmpAlertDialog.setButton(
								getString(android.R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dlg,
											int sumthin) {
										tmpAlertDialog.dismiss();
									}
								});
						tmpAlertDialog.show();
						return;
					}


					// The first request explains the daily allowance and sends the request only
					// when OK is pressed. Later requests are sent at once.
					if (!isFetched) {
						String s1 = "";
						boolean isSzPhone1 = wifiUtil
								.isSZTelePhone(tempAccount);
						if (isSzPhone1) {
							s1 = "请求已经发送,苏州电信用户可每天获赠3个小时免费上网时长,欢迎使用";
						} else {
							s1 = "请求已经发送,非苏州电信用户可每天获赠半个小时免费上网时长,欢迎使用";
						}

						final AlertDialog tmpAlertDialog1 = new AlertDialog.Builder(
								MainActivity.this).setMessage(s1)
								.create();

						tmpAlertDialog1.setButton(
								getString(android.R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dlg,
											int sumthin) {
										tmpAlertDialog1.dismiss();
										new GetPwdHandleTask()
												.execute(new String[] { tempAccount });
									}
								});

						tmpAlertDialog1.show();
						isFetched = true;
					} else {
						new GetPwdHandleTask()
								.execute(new String[] { tempAccount });
					}

					edt_pwd.setText(null);

					// Any previous receiver is replaced, so only one waits for the password SMS.
					if (smsReceiver != null) {
						unregisterReceiver(smsReceiver);
					}
					smsReceiver = new MySMSReceiver();
					IntentFilter filter = new IntentFilter();
					filter.addAction("android.provider.Telephony.SMS_RECEIVED");
					// Priority 1000 puts this receiver early in ordered SMS delivery. The
					// BROADCAST_SMS permission argument accepts broadcasts only from senders
					// holding that permission.
					filter.setPriority(1000);

					registerReceiver(smsReceiver, filter,
							android.Manifest.permission.BROADCAST_SMS, null);

				} else {

					handler.sendMessage(Message.obtain(handler,
							MSG_SHOW_MESSAGE, getString(R.string.getpswTip)));

				}

			}

		}
	}

	/**
	 * -1 means no request in this process. It is static, so the countdown start survives a
	 * recreated activity.
	 */
	public static long getPWTime = -1;

	class MySMSReceiver extends BroadcastReceiver {

		/**
		 * Each PDU in the bundle is decoded and searched. The first body that matches posts the
		 * digits to MSG_GET_PASSWORD and stops; a PDU that fails is logged and skipped.
		 */
		public void onReceive(Context context,
				Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				Object[] pdus = (Object[]) bundle.get("pdus");

				for (int i = 0; i < pdus.length; i++) {
					try {
						byte[] data = (byte[]) pdus[i];

						SmsMessage msg = SmsMessage.createFromPdu(data);

						// Captures a run of six or more digits after "密码为:" (password is) and
						// before "密码到期时间" (password expiry time). Example: "…密码为:123456,密码到期时间…"
						// yields "123456".
						Pattern p = Pattern
								.compile("密码为:.*?(\\d{6,}+).*密码到期时间");

						Matcher m = p.matcher(msg
								.getMessageBody());

						if (m.find()) {

							handler.sendMessage(Message.obtain(handler,
									MSG_GET_PASSWORD, m.group(1)));

							return;
						}
					} catch (Throwable e) {
						Log.v("NORDETRA", "MSG", e);
					}
				}

			}
		}

	};

	/**
	 * Approves every update step by returning true.
	 */
	class UpdateListener implements Update.IUpdateListener {

		public boolean onPreCheckUpdate(Update u, String oldVersion, boolean isBackground) {
			return true;
		}
		
		public boolean onPostCheckUpdate(Update u, String newVersion, boolean isBackground) {
			return true;
		}

		public boolean onPreDoUpdate(Update u) {
			return true;
		}

		/**
		 * After an update attempt, downloaded or not, the user is logged out and the UI is reset
		 * to the logged-out state.
		 */
		public boolean onPostDoUpdate(Update u, Boolean isDownloaded,
				File apkFile) {

			handler.sendMessage(Message.obtain(handler, MSG_BUTTON_STATE,
					false));
			wisprService.logout();
			handler.sendMessage(Message.obtain(handler, MSG_BUTTON_STATE,
					true));
			handler.sendMessage(Message.obtain(handler,
					MSG_LOGINSTATE_CHANGE, false));

			return true;
		}

	}

}

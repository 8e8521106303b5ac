/*
 * Runs as a foreground Android service that keeps a status notification, logs in to Wi-Fi through
 * an IWifiDialer when bound clients ask, and watches for loss of that link. After a successful
 * login, a repeating timer task probes an HTTP address. Depending on the status class, it either
 * logs out and shows a no-signal notification or polls a server for messages, which are stored in
 * a database and announced separately. A broadcast receiver turns Wi-Fi disable, disconnect or a
 * move to another SSID into a delayed logout task, which a later connect to an SSID accepted by
 * ChinaNetWifi.isTheWifi cancels. The binder, tasks and receiver share mWifiDialer, timer, task,
 * logintask and sendBroadcast, and the last message timestamp persists in shared preferences.
 */
package com.nordetra.android.mobilesz;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.nordetra.android.common.HttpUtil;
import com.nordetra.android.common.update.Update;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;

public class WisprService extends Service {
	public static final String LOSE_SIGNAL = "com.nordetra.android.mobilesz.WisprService.loseSignal";
	public static final String MSGINFO = "MESSAGEINFO";
	public static final String MSGTIME = "MSGTIME";
	private ServiceBinder sbind = new ServiceBinder();
	private IWifiDialer mWifiDialer;
	private int maxTs = -1;
	/**
	 * Holds at most one pending link-loss logout; only a CONNECTED event that cancels it sets it
	 * back to null, so after it fires no new one is scheduled until such an event.
	 */
	TimerTask task;
	/**
	 * The repeating probe task, started by login and cancelled by logout.
	 */
	TimerTask logintask;
	/**
	 * Set true only by a link-loss task, so requestSendBrocast can resend LOSE_SIGNAL to clients
	 * that missed it; each login clears it.
	 */
	private boolean sendBroadcast = false;
	/**
	 * One timer runs every task; onDestroy cancels it and sets it to null, which is why each
	 * schedule call checks for null.
	 */
	private Timer timer = new Timer();
	private SharedPreferences settings;
    /**
     * Server timestamp of the last message poll, sent as LASTMESSAGETS; it stays "0" until a reply
     * or a saved preference supplies one.
     */
    private String updateMsgtime = "0";
	
	/**
	 * The ongoing status notification uses NOTIFY_ID; message notifications use NOTIFY_ID + 1 so
	 * they do not replace it.
	 */
	private static final int NOTIFY_ID = 315435;
	private NotificationManager _nm;
	public void clearNofication(){
		_nm.cancel(NOTIFY_ID);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sbind;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
	
    @Override
	public void onCreate() {
       _nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
       try {
           // startForeground is looked up by reflection so the code also runs where it is missing.
           // On failure, the older setForeground call is used and a blank notification is posted
           // under id 0, which onDestroy cancels on the same fallback path.
           Method mStartForeground = getClass().getMethod("startForeground",
                   new Class[] { int.class, Notification.class });
           mStartForeground.invoke(this, new Object[] { Integer.valueOf(NOTIFY_ID), new Notification() });
       } catch (Exception e) {
           setForeground(true);
           _nm.notify(0, new Notification());
       }
       // Replaces the blank foreground notification under NOTIFY_ID with the disconnected status.
       showNotification(false);

       IntentFilter iFilter = new IntentFilter();
       iFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
       iFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
       registerReceiver(bReceiver, iFilter);
       settings = getSharedPreferences(MSGINFO, Context.MODE_PRIVATE);
       // Restores the timestamp saved by onDestroy, so a new instance sends the last stored value
       // instead of "0".
       updateMsgtime = settings.getString(MSGTIME, "0");
    }

    @Override
	public void onDestroy() {
       unregisterReceiver(bReceiver);
       _nm.cancel(NOTIFY_ID);
       // Cancelling and nulling the timer stops the probe and any pending loss task; the receiver
       // is unregistered first, so no event can schedule a new task in between.
       timer.cancel();
 	   timer = null;
       // commit writes the timestamp synchronously before the service goes away.
       SharedPreferences.Editor editor = settings.edit();
       editor.putString(MSGTIME, updateMsgtime);
       editor.commit();
       try {
           Method mStopForeground = getClass().getMethod("stopForeground",
                   new Class[] { boolean.class });
           mStopForeground.invoke(this, new Object[] { true });
       } catch (Exception e) {
           _nm.cancel(0);
           setForeground(false);
       }
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return false;
	}
	
    private void DoOnConnected(){
     	showNotification(true);
    }
    
    private void DoOnDisconnected(){
    	showNotification(false);
    }

    private void showNoSignalNotification() {
        Notification notification = new Notification(R.drawable.notify_gray,
                getString(R.string.failedconn), System.currentTimeMillis());
        Intent it = new Intent(this, MyMainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.setLatestEventInfo(this, getString(R.string.app_name), 
        		getString(R.string.confalse), contentIntent);
        _nm.notify(NOTIFY_ID, notification);
    }

    private void showNotification(boolean isconnect) {
        Notification notification = new Notification(
				isconnect ? R.drawable.notify : R.drawable.notify_gray,
				isconnect ?  getString(R.string.connOk): getString(R.string.welcome),
				System.currentTimeMillis());
        Intent it = new Intent(this, MyMainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.setLatestEventInfo(this, getString(R.string.app_name),
        		isconnect ?  getString(R.string.contrue): getString(R.string.confalse),
                contentIntent);
        _nm.notify(NOTIFY_ID, notification);
    }

    private void showMessageNotification(int count) {
        Notification notification = new Notification(R.drawable.notify_gray,
        		getText(R.string.notifyGetMsg).toString().replace("#count", String.valueOf(count)), 
        		System.currentTimeMillis());
        Intent it = new Intent(this, MyMainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
        // Plain assignment drops the ongoing flag, so this notification clears itself when tapped;
        // "#count" in the ticker template becomes the number, e.g. 3.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(this, getString(R.string.app_name),
        		"您有新的消息，请查看！",
                contentIntent);
        _nm.notify(NOTIFY_ID + 1, notification);
    }
    
    private void getMessages() {
    	List<Header> headers = new ArrayList<Header>();
    	Update update = new Update(this, null, null, null);
    	// The update configuration supplies the APID header; LASTMESSAGETS carries the stored
    	// timestamp of the previous poll.
    	headers.add(new BasicHeader("APID",update.getUpdateConfig().getApid()));
    	headers.add(new BasicHeader("LASTMESSAGETS",updateMsgtime));
    	ChinaNetWifi.HttpResInfo hret= ChinaNetWifi.doHttpRequest("POST", 
    			"http://update.vendor.example:8080/Update/capi?akaction=getMessages", headers, null);
    	Log.i("test", "href="+hret);
    	if (hret != null) {
			try {
				if (hret.mResCode==HttpStatus.SC_OK) {
					JSONObject result = new JSONObject(hret.mContent);
					// reqts defaults to 0 when absent, but count is required: a reply without it
					// throws and leaves updateMsgtime unchanged.
					long ts = result.optLong("reqts");
					int count = result.getInt("count");
					if (count > 0) {
				        showMessageNotification(count);

						JSONArray array = result.getJSONArray("messages");
						Log.i("test", "ts="+ts);
						Log.i("test", "count="+count);
						for (int i = 0; i < array.length(); i++) {
							JSONObject jo = (JSONObject) array.get(i);
							// Each message is stored with its endtime behind a fixed label, its
							// name and its content, through the static MyMainActivity.dbHelper.
							MyMainActivity.dbHelper.insert_message("有效期至"+jo.getString("endtime"), 
									jo.getString("name"), jo.getString("content"));
						}
					}
					// Reached only after a 200 reply parsed without error, including when count is
					// 0; any exception above skips it, and the next poll sends the old timestamp
					// again.
					updateMsgtime = String.valueOf(ts);
				}
			} catch (Exception e) {
				Log.v("NORDETRA", "getMessages", e);
			}
		}
	}
    
	public class ServiceBinder extends Binder implements IService {

		@Override
		public int login(final String ssid, final String name,
				final String password) {
			// Each login builds a new dialer whose listener rebroadcasts every state change as an
			// intent with a STATE extra.
			mWifiDialer = new ChinaNetWifi(WisprService.this,
					new ChinaNetWifi.LoginListener() {
						@Override
						public void OnLoginStateMessage(int state, int errcode) {
							Intent intent = new Intent("com.nordetra.android.intent.wlanstatus");
							intent.putExtra("STATE", state);
							sendBroadcast(intent);
						}

					});
			int loginRet = mWifiDialer.login(ssid, name, password);
			// A return of 0 is treated as success; any value is passed back to the caller
			// unchanged.
			if(loginRet == 0){
				DoOnConnected();
			}
			sendBroadcast = false;
			// The null check keeps a second login from starting a second probe; the first probe
			// runs 30 s after login and then every 30 s.
			if (loginRet == 0 && logintask == null){
				logintask = new TimerTask() {
					@Override
					public void run() {
						// A 4xx reply means the connection still works; anything else counts as lost
						HttpUtil.HttpResponseData hret = HttpUtil.DoHttpGet("http://www.google.cn/ppp.png", false);
						// Status codes are compared by class: 404/100 = 4 matches 400/100 = 4 and
						// polls messages, while 200/100 = 2 leads to logout.
						if(hret.getCode()/100 != HttpStatus.SC_BAD_REQUEST/100){
							sbind.logout();
							showNoSignalNotification();
						} else {
							getMessages();
						}
					}
		    	};
		    	if (timer != null) {
		    		timer.schedule(logintask, 30*1000, 30*1000);					
				}
			}		    	

			return loginRet;
		}

		@Override
		public void logout() {
			// Cancelling logintask stops the probe even when logout runs inside it; the dialer is
			// kept, so isLogin still queries it afterwards.
			if (logintask != null) {
				logintask.cancel();
				logintask = null;
			}
			if (mWifiDialer != null) {
				mWifiDialer.logout();
				DoOnDisconnected();
			}
		}

		@Override
		public int getLoginTime() {
			return mWifiDialer.getLoginTime();
		}

		@Override
		public Integer getTimeLeft() {
			return mWifiDialer.getTimeLeft();
		}

		@Override
		public boolean isLogin() {
			if (mWifiDialer == null) {
				return false;
			}
			return mWifiDialer.isLogin();
		}

		@Override
		public int getMaxTs() {
			return maxTs;
		}

		@Override
		public void setMaxTs(int ts) {
			maxTs = ts;
		}

		@Override
		public void requestSendBrocast(boolean clear) {
			// With clear set, this only resets the flag; otherwise it resends LOSE_SIGNAL only
			// while a loss task's flag remains set.
			if (clear) {
				sendBroadcast = false;
				return;
			}
			if (sendBroadcast) {
				sendBroadcast(new Intent(LOSE_SIGNAL));
			}
		}

		@Override
		public void clearNofication() {
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.cancel(NOTIFY_ID);
		}

	}

	private BroadcastReceiver bReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				// Defaulting to WIFI_STATE_ENABLED means an intent without the extra never
				// triggers a logout.
				int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
						WifiManager.WIFI_STATE_ENABLED);
				if (WifiManager.WIFI_STATE_DISABLED == state
						&& sbind.isLogin()) {
					// The 4500 ms delay gives a reconnect time to cancel the task before it logs
					// out; the null check keeps repeated events from stacking tasks.
					if (task == null) {
						task = new TimerTask() {
							@Override
							public void run() {
								// The flag is set before broadcasting so requestSendBrocast can
								// repeat LOSE_SIGNAL later.
								sendBroadcast = true;
								sbind.logout();
								showNoSignalNotification();
								sendBroadcast(new Intent(LOSE_SIGNAL));
							}
						};
						if (timer != null) {
							timer.schedule(task, 4500);
						}
					}
				}
			} else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo.DetailedState state = ((NetworkInfo) intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO))
						.getDetailedState();
				if (NetworkInfo.DetailedState.DISCONNECTED == state) {
					if (sbind.isLogin()) {
						if (task == null) {
							task = new TimerTask() {
								@Override
								public void run() {
									sendBroadcast = true;
									sbind.logout();
									showNoSignalNotification();
									sendBroadcast(new Intent(LOSE_SIGNAL));
								}
							};
							if (timer != null) {
								timer.schedule(task, 4500);
							}
						}
					}
				} else if(NetworkInfo.DetailedState.OBTAINING_IPADDR == state){
		    		WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
		    		WifiInfo wi  = wifiMgr.getConnectionInfo();
		    		// Obtaining an address on an SSID that ChinaNetWifi.isTheWifi rejects, while
		    		// logged in, counts as leaving the network.
		    		if(!ChinaNetWifi.isTheWifi(wi.getSSID()) && sbind.isLogin()){
		    			if(task == null){
							task = new TimerTask() {
								@Override
								public void run() {
									sendBroadcast = true;
									sbind.logout();
									showNoSignalNotification();
									sendBroadcast(new Intent(LOSE_SIGNAL));
								}
							};
							if (timer != null) {
								timer.schedule(task, 4500);
							}
		    			}
		    		}
				} else if(NetworkInfo.DetailedState.CONNECTED == state){
		    		WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
		    		WifiInfo wi  = wifiMgr.getConnectionInfo();
		    		// A connect to an accepted SSID cancels any pending loss task and clears task,
		    		// so a later loss can schedule a new one.
		    		if(ChinaNetWifi.isTheWifi(wi.getSSID())){
		    			if(task != null){
		    				task.cancel();
		    				task = null;
		    			}
		    		}					
				}
			}
		}
	};
}

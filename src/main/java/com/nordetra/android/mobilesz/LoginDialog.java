/*
 * Shows a login dialog that takes a mobile number and a password. It fetches a server-assigned
 * account for that number over HTTP, reads a password out of an incoming SMS, and passes
 * account@domain and the password to an ISetListener. ShowLoginDialog must run before the
 * listeners, the receiver or the handler touch the view fields, because it assigns them. The
 * get-password button registers SMSReceiver and starts HandleTask, and both report back only
 * through mHandler, which also drives a 60-second button countdown fed by a Timer. The fetched
 * account, domain and fetch time are saved in SharedPreferences so that OK can reuse them after
 * the dialog is reopened.
 */
package com.nordetra.android.mobilesz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.nordetra.android.common.HttpUtil;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginDialog {
	 
    private Context mContext;
   	private AlertDialog mSetDialog=null;
   	/**
   	 * Holds the saved mobile number and remember flag, plus the fetched account, domain and fetch
   	 * time in seconds.
   	 */
   	private SharedPreferences settings ;
   	public static final String LOGININFO = "WLAN_LOGIN_INFOS";
   	public static final String NAME = "NAME";
   	public static final String PASSWORD = "PASSWORD";
   	public static final String ISCHECKED = "REMEMBERPWISCHECKED";	
   	public static final String CITY = "City";
    private EditText account ; 
    private EditText internalaccount ;
    public static final String INTERNAL_ACCOUNT="INTERNAL_ACCOUNT";//种子账号，服务器分配的
    public static final String DOMAIN = "DOMAIN";
    public static final String GET_ACCOUNT_TIME = "GET_ACCOUNT_TIME";
    private EditText pw ;
    private CheckBox cb ;
	private Button btnGetPSW;
    private SMSReceiver smsReceiver;
    /**
     * Set by HandleTask on success, or by OK's fallback from preferences; OK joins them as
     * account@domain.
     */
    private String iAccount="",domain="";
	private ProgressDialog mypDialog;

    Timer timer = null;
    /**
     * Millisecond time of the last successful fetch, or -1 before any; being static, it is shared
     * across dialog instances, so a new dialog can resume the countdown.
     */
    public static long getPWTime = -1;
    
    public static final String USERAGENT = "NORDETRA-mobilesz";
    public static final int SMS_RECEIVER_MSG = 0;		
	public static final String SMS_RECEIVER = "SMS_RECEIVER"; 
    public static final String FETCH_ACCOUNT_URL = "http://203.0.113.59:8180/mobilesz/fetchAccount";
    
        
    private static final int MSG_GET_PASSWORD = 0;
    private static final int MSG_SHOW_MESSAGE = 1;
    
    /**
     * Written by SMSReceiver just before it posts MSG_GET_PASSWORD.
     */
    private String sms_password="";
    
    /**
     * Runs on the looper of the thread that builds this object and handles three message kinds: a
     * result text to show, an SMS password to fill in, and what 111, a countdown tick whose obj is
     * the remaining seconds.
     */
    public Handler	mHandler = new Handler(Looper.myLooper())
	{
	    public void handleMessage( Message  msg )
	    {
	    	if (msg.what == MSG_SHOW_MESSAGE) {
	    		// Only the success text starts the lockout; the recorded time lets
	    		// AccountTextWatcher resume it later.
	    		if (((String)msg.obj).equals(mContext.getString(R.string.requir))) {
	    			getPWTime = System.currentTimeMillis();
	    			setBtnGtePwditle(btnGetPSW, 60);
	    		}
	    		final AlertDialog tmpAlertDialog = new AlertDialog.Builder(mContext)
	    		.setIcon(R.drawable.icon)
	    		.setTitle(R.string.app_name)
	    		.setMessage((String)msg.obj)
	    		.create();
	    		tmpAlertDialog.setButton(mContext.getString(android.R.string.ok), 
	    		new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				tmpAlertDialog.dismiss();
	    			}
	    		});
	    		tmpAlertDialog.show();
	    		// On failure iAccount is still the empty string set by the click listener, so the
	    		// field ends up empty.
	    		internalaccount.setText(iAccount);
	    	} else if (msg.what == MSG_GET_PASSWORD) {
	    		pw.setText(sms_password);
	    		// A visible variation, so the user can see the password taken from the SMS.
	    		pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
	    		Toast.makeText(mContext, mContext.getText(R.string.prompt_getpassword),Toast.LENGTH_LONG).show();
	    	} else if (msg.what == 111) {
	    		// Ticks start at one below the count, e.g. from 60 the first tick carries 59 and
	    		// the tick carrying 0 arrives about 59 seconds later, which restores the label,
	    		// stops the timer and re-enables the button.
	    		int couter = (Integer)msg.obj;
	    		if (couter > 0) {
	    			btnGetPSW.setText(String.format("稍等%02d秒", couter));
	    		} else {
	    			btnGetPSW.setText(R.string.getpw);
	    			if (timer != null) {
	    				timer.cancel();
	    			}
	    			btnGetPSW.setEnabled(true);
	    		}
	    	}
	        super.handleMessage(msg);
	    }
	};
	
    
    private ISetListener mISetListener=null;
    public interface ISetListener
    {
    	 public void login( final String account, final String pw );
    }
    
    /**
     * Only opens preferences; no views exist until ShowLoginDialog runs.
     */
    LoginDialog( Context context ,ISetListener listener )    {
		mContext = context;
		settings = context.getSharedPreferences(LOGININFO, Context.MODE_PRIVATE);
		mISetListener = listener;
    }
	
	public String GetAccount()
	{
		return settings.getString(NAME, "");
	}
	
    public void ShowLoginDialog()
    {
    	// load the layout
    	View loginSetView = LayoutInflater.from( mContext )
		.inflate( R.layout.accountset , null );

    	account = ( EditText )loginSetView.findViewById(R.id.username_edit);
    	internalaccount = ( EditText )loginSetView.findViewById(R.id.username_edit2);
    	pw = ( EditText )loginSetView.findViewById(R.id.password_edit);
    	cb = ( CheckBox )loginSetView.findViewById(R.id.rememberAccount);
    	
    	btnGetPSW = ( Button )loginSetView.findViewById(R.id.btnpsw);
    	btnGetPSW.setOnClickListener(	new OnGetPasswordClickListener());
    	// Starts disabled; only AccountTextWatcher enables it, once the number looks valid.
    	btnGetPSW.setEnabled(false);
    	
    	Button bOK = ( Button )loginSetView.findViewById(R.id.ButtonOK);
    	bOK.setOnClickListener( new OnOkClickListener());
    	Button bCancel = ( Button )loginSetView.findViewById(R.id.ButtonCancel);
    	bCancel.setOnClickListener(	new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSetDialog.cancel();
			}
    	});
    	// Attached before the saved name is restored, so setText runs the watcher, which can
    	// enable the button and resume a running countdown.
    	account.addTextChangedListener(new AccountTextWatcher());
    	
    	String name = settings.getString(NAME, "");
    	boolean isChecked = settings.getBoolean(ISCHECKED, false);
    	account.setText(name);
    	cb.setChecked(isChecked);
    	
    	mSetDialog = new AlertDialog.Builder( mContext )
    	.setIcon(R.drawable.icon)
    	.setTitle(R.string.loginaccountset)
    	.setView(loginSetView)
    	.create();
    	// Runs for Cancel, back and OK alike; the error is ignored because OK may already have
    	// unregistered the receiver.
    	mSetDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {  
            @Override  
            public void onCancel(DialogInterface dialog) {  
            	if(smsReceiver != null){
            		try {
            			mContext.unregisterReceiver(smsReceiver);
            		}catch (Exception e) {
            		}
            	}
            }  
        });
    	mSetDialog.show();
    }    
    
    /**
     * Replaces the timer field without cancelling the old timer, which is why AccountTextWatcher
     * cancels first; the task fires at once and then every 1000 ms.
     */
    private void setBtnGtePwditle(View view, int count) {
    	pw.setText("");
    	final int fcount = count;
		 timer = new Timer();  
		 timer.schedule(new TimerTask() {  
		     int counter = fcount;
		     public void run() {  
	    		 mHandler.sendMessage(Message.obtain(mHandler, 111, --counter));
		     }  
		 }, 0, 1000);
		view.setEnabled(false);
    }
    
    class AccountTextWatcher implements TextWatcher  {
    	@Override
    	public void onTextChanged(CharSequence s, int start, int before,
    			int count) {
    		// Any edit drops the password and locks the button until the new number is checked.
    		pw.setText(null);
    		btnGetPSW.setEnabled(false);
    		String match = account.getText().toString();
    		// Accepts exactly 11 characters that begin with "1"; the characters themselves are not
    		// checked to be digits.
    		if (match.length() == 11 && match.indexOf("1") == 0) {
    			btnGetPSW.setEnabled(true);
    			if (getPWTime != -1 && (System.currentTimeMillis()-getPWTime)/1000 < 60) {
    				// Example: a fetch 25,400 ms ago gives 25 elapsed seconds, so the countdown
    				// restarts at 35.
    				int counter = 60-(int)(System.currentTimeMillis()-getPWTime)/1000;
    				Log.i("test", "currentTimeMillis=" + System.currentTimeMillis() +";getPWTime=" + 
    				getPWTime + ";counter=" + counter);
    				if (timer != null) {
    					timer.cancel();
    				}
    				setBtnGtePwditle(btnGetPSW, counter); 
    			}
    		}
    	}

    	@Override
    	public void afterTextChanged(Editable s) {
    	}

    	@Override
    	public void beforeTextChanged(CharSequence s, int start, int count,
    			int after) {
    	}   	        
    }
    
    
    class OnGetPasswordClickListener implements View.OnClickListener
    {
    	@Override
		public void onClick( View v )
		{
    		String tempAccount = account.getText().toString();
    		if (  TextUtils.isEmpty(tempAccount))
    		{
    			Toast.makeText(mContext,mContext.getString(R.string.notifyaccount),Toast.LENGTH_LONG).show();
    			return;
    		}
    		
    		// Clears the previous account so that a failed fetch leaves nothing behind.
    		internalaccount.setText(null);
    		iAccount = "";
    		
    		// Only one receiver listens at a time; the old one is removed before the new one is
    		// registered.
    		if (smsReceiver != null) {
    			try {
    				mContext.unregisterReceiver(smsReceiver);
    			}catch (Exception e) {
    			}
    		}
    		smsReceiver = new SMSReceiver(); 
    		IntentFilter filter = new IntentFilter();
    		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
    		mContext.registerReceiver(smsReceiver, filter);

    		// The same flag is checked again inside doInBackground.
    		if (MainActivity.WIFI_SERVICE_READY) {
    			pw.setText("");
    			new HandleTask().execute(tempAccount);
    		} else {
    			mHandler.sendMessage(Message.obtain(mHandler, MSG_SHOW_MESSAGE,
					 mContext.getString(R.string.getpswTip)));
    		}
		}
    };
    
    
    class OnOkClickListener implements	View.OnClickListener
    {
    	@Override
		public void onClick( View v )
		{

    		String tempAccount = account.getText().toString();
    		if (  TextUtils.isEmpty(tempAccount))
    		{
    			Toast.makeText(mContext,mContext.getString(R.string.notifyaccount),Toast.LENGTH_LONG).show();
    			return;
    		}
    		
    		String tempPW = pw.getText().toString();
    		if ( TextUtils.isEmpty(tempPW))
    		{
    			Toast.makeText(mContext,mContext.getString(R.string.notifypassword),Toast.LENGTH_LONG).show();
    			return;
    		}
    		
    		SharedPreferences.Editor editor = settings.edit();

    		String tempIAccount = internalaccount.getText().toString();
    		// An empty field means no fetch happened in this dialog, so it falls back to saved
    		// values; a missing time defaults to now, so the elapsed time is 0 and the branch
    		// below rejects the empty account.
    		if (TextUtils.isEmpty(tempIAccount)) {
    			long accountTime = settings.getLong(GET_ACCOUNT_TIME, System.currentTimeMillis()/1000);
    			//3小时后自动删除种子账号
    			if (System.currentTimeMillis()/1000-accountTime > 60*60*3) {
    				editor.remove(INTERNAL_ACCOUNT);
    				editor.remove(DOMAIN);
    				editor.remove(GET_ACCOUNT_TIME);
    				editor.commit();
    				Toast.makeText(mContext,mContext.getString(R.string.notifyfetchaccountagain),Toast.LENGTH_LONG).show();
    				return;
    			} else {
    				tempIAccount = settings.getString(INTERNAL_ACCOUNT, "");
    				domain = settings.getString(DOMAIN, "");
    				if (TextUtils.isEmpty(tempIAccount) || TextUtils.isEmpty(domain)) {
    					Toast.makeText(mContext,mContext.getString(R.string.notifyfetchaccount),Toast.LENGTH_LONG).show();
        				return;
    				}
    			}
    		}
    		
    		// Unchecking also erases any previously saved number.
    		if (cb.isChecked())
    		{
        		editor.putString(NAME, tempAccount);
        		editor.putBoolean(ISCHECKED, true);
    		}
    		else
    		{
        		editor.remove(NAME);
            	editor.remove(ISCHECKED);
    		}
    		
    		editor.commit();
    		
    		// Unregistered here as well, then the cancel listener tries again and swallows the
    		// error.
    		if(smsReceiver != null){
        		try {
        			mContext.unregisterReceiver(smsReceiver);
        		}catch (Exception e) {}
        	}
    		
    		mSetDialog.cancel();
    		if ( mISetListener != null )
    		{
    			mISetListener.login( tempIAccount+"@"+domain, tempPW );
    		}
		}
    }
	
	/**
	 * Scans the "pdus" extra one message at a time; the regex captures the first run of six or
	 * more digits between the password label and the expiry-time label, and the first match ends
	 * the loop.
	 */
	class SMSReceiver extends BroadcastReceiver{   
		@Override
		public void onReceive(Context context, Intent intent){
			Bundle bundle = intent.getExtras();

			if (bundle != null)   
			{ 
				Object[] pdus = (Object[])bundle.get("pdus");   

				for (int i=0; i<pdus.length; i++)
				{
					try { 
						byte[] data = (byte[])pdus[i];   

						SmsMessage msg = SmsMessage.createFromPdu(data);
						Pattern pattern = Pattern.compile("密码为:.*?(\\d{6,}+).*密码到期时间");
						Matcher m = pattern.matcher(msg.getMessageBody());
						if (m.find()) {
							sms_password = m.group(1);
							mHandler.sendEmptyMessage(MSG_GET_PASSWORD);
							break;
						}
					}
					catch (Throwable e) {
						Log.v("NORDETRA", "MSG",e);
					}
				}   
			}   
		}
	}  
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread around doInBackground; the spinner is
	 * created once and reused for later fetches.
	 */
	class HandleTask extends AsyncTask<String, Object, String> {
		@Override
		protected void onPostExecute(String result) {
			// Posted through the handler, which shows the text and starts the countdown on
			// success.
			mHandler.sendMessage(Message.obtain(mHandler, MSG_SHOW_MESSAGE,
					result));
			if (mypDialog.isShowing()) {
				mypDialog.dismiss();
				// Disables the button on success; the countdown also disables it.
				if (result.equals(mContext.getString(R.string.requir))) {
					btnGetPSW.setEnabled(false);
				}
			}
		}

		@Override
		protected void onPreExecute() {

			if (mypDialog == null) {
				mypDialog = new ProgressDialog(mContext);
				mypDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mypDialog.setMessage(mContext
						.getString(R.string.gettingpw));
			}
			mypDialog.show();
		}

		protected String doInBackground(String... args) {
			String msgRet = null;
			if (MainActivity.WIFI_SERVICE_READY) {
	    		try{
		    		HttpUtil httpUtil = new HttpUtil(USERAGENT, 5000, 5000);
		    		HttpUtil.HttpResponseData reData = httpUtil.doHttpGet(FETCH_ACCOUNT_URL +
		    				"?mobile=" + URLEncoder.encode(account.getText().toString(), "UTF-8"), false);
					Log.i("test", "reData = " + reData);
					// Only HTTP 200 bodies are parsed as JSON: code 0 carries the account and
					// domain, 5 has its own text, and any other code is shown as 10000+code, e.g.
					// 3 becomes (10003).
					if (HttpURLConnection.HTTP_OK == reData.getCode()) {
						JSONObject jo = new JSONObject(new JSONTokener(reData.getDataString()));
						int code = jo.getInt("code");
						if (code == 0) {
							iAccount = jo.getString("account");
							domain = jo.getString("domain");
							SharedPreferences.Editor editor = settings.edit();
							editor.putString(INTERNAL_ACCOUNT, iAccount);
							editor.putString(DOMAIN, domain);
							editor.putLong(GET_ACCOUNT_TIME, System.currentTimeMillis()/1000);
							editor.commit();
							msgRet = mContext.getString(R.string.requir);
						} else if (5 == code) {
							msgRet = mContext.getString(R.string.notifycode5);
						} else {
							msgRet = mContext.getString(R.string.fetchaccountfail)+"("+(10000+code)+")";
						}					
					} else {
						msgRet = mContext.getString(R.string.failedconn);
					}
	    		} catch (Exception e) {
	    			Log.i("test", "exception = " + e.getMessage());
					// A JSON, I/O or encoding exception is reported as a connection failure, the
					// same as a non-200 reply.
					msgRet = mContext.getString(R.string.failedconn);
					e.printStackTrace();
				}	    		
			} else {
				msgRet = mContext.getString(R.string.getpswTip);
			}	
			return msgRet;
		}
	}

}

package com.nordetra.android.mobilesz;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class MsnShare{
	public static final String msnUrl = "http://203.0.113.10:2010/wlanapi/share";
	private Context mContext;
	private EditText account,pw;
	private TextView tvSetInfo;
	
	public MsnShare(Context cxt){
		mContext = cxt;
	}
	
	public void showMsnDlg(){
        LayoutInflater factory = LayoutInflater.from(mContext);
        final View msnView = factory.inflate(R.layout.msn, null);
        account = (EditText)msnView.findViewById(R.id.msnaccount);
        pw = (EditText)msnView.findViewById(R.id.msnpw);
        tvSetInfo = (TextView)msnView.findViewById(R.id.tvinfo);
		new AlertDialog.Builder(mContext).setIcon(R.drawable.icon).setTitle(R.string.friend).setView(msnView)
        .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {

        	
            public void onClick(DialogInterface dialog, int which) {            	 
            	String msg = sendShareInfo();
                if(!msg.equals("1")){
                	Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
                }
            }
        })
        .setNegativeButton(R.string.back, null).show();		
	}
    private String sendShareInfo(){
    	String msg = "1";
    	String tempAccount = account.getText().toString();
		String tempPW = pw.getText().toString();
		HttpURLConnection connection = null;
    	try{
    		
			if (TextUtils.isEmpty(tempAccount)){
				tvSetInfo.setVisibility(View.VISIBLE);
				tvSetInfo.setText(R.string.accountedithint);
				msg = mContext.getString(R.string.accountedithint);
				
			}else if(TextUtils.isEmpty(tempPW)){
				tvSetInfo.setVisibility(View.VISIBLE);
				tvSetInfo.setText(R.string.pwedithint);
				msg = mContext.getString(R.string.pwedithint);
			}else{
	    		String postdata = "user="+URLEncoder.encode(tempAccount,"UTF-8")+"&pass="+URLEncoder.encode(tempPW,"UTF-8")+
	    			"&content="+URLEncoder.encode(mContext.getString(R.string.smsbody),"UTF-8");
				URL url = new URL(msnUrl);
				connection = (HttpURLConnection)url.openConnection();
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty
		 			("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

	            //建立连接
				connection.connect();
				DataOutputStream out = new DataOutputStream(connection.getOutputStream());
				out.writeBytes(postdata);

	            //刷新输出流
				out.flush();
	            //关闭输出流
				out.close();			
				//根据响应码设置提示信息
				if(HttpURLConnection.HTTP_OK==connection.getResponseCode()){					
					msg = mContext.getString(R.string.msnsend);
				}else{
					msg = mContext.getString(R.string.msninfoerr);
				}	
	    	}
    	}catch (IOException e) {
    		Log.v("NORDETRA", "sendShareInfo", e);
    		msg = mContext.getString(R.string.failedconn);
    	}finally{
    		if(connection!=null){
    			connection.disconnect();
    		}
    	}
		return msg;
    } 
	
}

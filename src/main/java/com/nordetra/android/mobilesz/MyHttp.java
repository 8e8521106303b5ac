package com.nordetra.android.mobilesz;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyHttp {

	public static final String urlPath = "http://203.0.113.20:9090/AccountServer/service?";
	
	public static String getId(String imsi, String imei, String meid, String platform,
	        String version){
        HttpURLConnection httpURLConnection = null;
        try{
	    	URL url = new URL(urlPath+"method=" + "getId"+"&imsi="+imsi+"&imei="+imei+
        	"&meid="+meid+"&platform="+platform+"&version="+version);            
            Log.d("getId","hc_getId");
            StringBuffer sb = new StringBuffer();
            
            // 打开连接
            httpURLConnection = (HttpURLConnection) url.openConnection();
            Log.d("getId","1");
            // 设定请求的方法为GET
            httpURLConnection.setRequestMethod("GET"); 
            if(httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                Log.d("getId","2");
                InputStream inputStream = httpURLConnection.getInputStream();
                InputStreamReader isr = new InputStreamReader(inputStream);
                BufferedReader br = new BufferedReader(isr);
                String temp = null;
                while((temp = br.readLine()) != null){
                    sb.append(temp);
                }
                Log.d("getId","hc_"+sb.toString());
                inputStream.close();
                isr.close();
                br.close();
            }
            return sb.toString();
        }catch(Exception e){
            e.printStackTrace();
            Log.d("getId","exception_hc_"+e.getMessage());
        }finally{
            if(httpURLConnection != null){
                httpURLConnection.disconnect();
            }
        }
        return null;
	    
	}
	
	public static String getAccount(String id){
		HttpURLConnection httpURLConnection = null;
		try{
	    	URL url = new URL(urlPath+"method="+"getAccount&"+"id="+id);            
            Log.d("getAccount","hc_getAccount");
            StringBuffer sb = new StringBuffer();
            
            // 打开连接
            httpURLConnection = (HttpURLConnection) url.openConnection();

            // 设定请求的方法为GET
            httpURLConnection.setRequestMethod("GET"); 
            if(httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                InputStream inputStream = httpURLConnection.getInputStream();
                InputStreamReader isr = new InputStreamReader(inputStream);
                BufferedReader br = new BufferedReader(isr);
                String temp = null;
                while((temp = br.readLine()) != null){
                    sb.append(temp);
                }
                Log.d("getAccount","hc_"+sb.toString());
                inputStream.close();
                isr.close();
                br.close();
            }
            return sb.toString();
        }catch(Exception e){
            e.printStackTrace();
            Log.d("getAccount","hc_exception"+e.getMessage());
        }finally{
            if(httpURLConnection != null){
                httpURLConnection.disconnect();
            }
        }
        return null;
	}
	
	public static String getTimeLeft(String id){
		HttpURLConnection httpURLConnection = null;
		try{
	    	URL url = new URL(urlPath+"method="+"updateAccountTimeLeft&"+"id="+id);            
            Log.d("getTimeLeft","hc_getTimeLeft");
            StringBuffer sb = new StringBuffer();
            
            // 打开连接
            httpURLConnection = (HttpURLConnection) url.openConnection();

            // 设定请求的方法为GET
            httpURLConnection.setRequestMethod("GET"); 
            if(httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                InputStream inputStream = httpURLConnection.getInputStream();
                InputStreamReader isr = new InputStreamReader(inputStream);
                BufferedReader br = new BufferedReader(isr);
                String temp = null;
                while((temp = br.readLine()) != null){
                    sb.append(temp);
                }
                Log.d("getTimeLeft","hc_"+sb.toString());
                inputStream.close();
                isr.close();
                br.close();
            }
            return sb.toString();
        }catch(Exception e){
            e.printStackTrace();
            Log.d("getTimeLeft","hc_"+e.getMessage());
        }finally{
            if(httpURLConnection != null){
                httpURLConnection.disconnect();
            }
        }        
        return null;
	}
	

}

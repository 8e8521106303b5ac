/*
 * Signs a device in and out of a captive-portal Wi-Fi network, queries the account's remaining
 * online time, and runs a two-step free-trial signup that uses a captcha. login posts form fields
 * with jsoup and, on success, sets loginTs and saves the credentials to the WLAN_LOGIN_INFOS
 * preferences. isLogin, getLoginTime and logout share loginTs, and getTimeLeft reads the saved
 * NAME to fetch and cache the balance. The static doHttpRequest and doHttpRequestGet wrap a fresh
 * Apache HttpClient for each call, and writeLog mirrors request traces to a file when LOGENABLE is
 * set. freeExpr must first be called with null to get a FreeExprState, then again with that same
 * object to submit the code.
 */
package com.nordetra.android.mobilesz;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.text.Html;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.ProxySelector;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class ChinaNetWifi implements IWifiDialer {
    private static final String myLogin = "my_login";
    public static final String LOGIN_URL = "http://securelogin.arubanetworks.com/cgi-bin/login";
    public static final String LOGOUT_URL = "http://securelogin.arubanetworks.com/auth/logout.html";
    /** 购买地址 */
    public static final String BUY_URL = "http://203.0.113.10/v3/workbench/tyt/tytExplain.jsp";
    /** 获取校园注册登录信息（账号密码）的地址 */
    public static final String FETCH_ACCOUNT_URL = "http://203.0.113.11/sz-telecom-freeQNGS-selfregist.php";
    public static final String CHINANETFREE = "ChinaNet-free-QingNianGongShe";
    public static final String GET_REMAIN_TIME = "http://203.0.113.12:7001/services/GetChcardUserBalance";
    public static final String FREE_EXPR_URL = "http://203.0.113.13:9010/wlan/regUser.jsp?flag=1&userNum=";

    public static final String USERAGENT = "NORDETRA-mobilesz";
    /**
     * Matches lazily from an XML declaration to the first closing WISPAccessGatewayParam tag;
     * FixWisprData uses it to cut that block out of a portal page.
     */
    private static final String REGEXP_WISPR = "<\\?xml\\s+[\\s\\S]+?</WISPAccessGatewayParam>";
    private final static String REGEXP_META_REDIR = "<meta\\s+http-equiv\\s*=\\s*\"\\s*refresh\\s*\"\\s*content\\s*=\\s*\".+?url=(.+?)\\s*\"";
    /**
     * Controls only whether writeLog appends to the file; the message is still formatted when this
     * is false.
     */
    public static boolean LOGENABLE = false;
    /**
     * Codes sent to LoginListener: login sends LOGINING before its blocking post and FINISH with
     * the result code afterwards.
     */
    public static final int LOGIN_STATE_FINDENTRY = 101;
    public static final int LOGIN_STATE_LOGINING = 102;
    public static final int LOGIN_STATE_FINISH = 103;
    /**
     * Milliseconds at the last successful login, or -1 while logged out; isLogin and getLoginTime
     * read it.
     */
    private long loginTs = -1;
    private Context mContext = null;
    /**
     * The last WISPr XML block extracted by findEntryPoint, or null when the page had none.
     */
    private String mWispStr = null;
    private LoginListener mLListener;
    private String loginUser = "";
    /**
     * Cached result of getRemainTime: null until first fetched, -1 if that fetch failed.
     * leftTimeTs records when it was fetched, so later reads can subtract the elapsed time.
     */
    private Integer leftTime;
    private long leftTimeTs;
    public static interface LoginListener {
        /** 当登陆的状态变化时通知客户端 */
        public void OnLoginStateMessage(int state, int errcode);
    }

    /**
     * Removes every double quote before the prefix test, so an SSID reported as
     * "\"ChinaNet-free-QingNianGongShe\"" still matches. A null SSID returns false.
     */
    public static boolean isTheWifi(String sid) {
        if (sid != null) {
            sid = sid.replaceAll("\"", "");
            return sid.startsWith(CHINANETFREE);
        } else {
            return false;
        }
    }

    /** 从页面的 meta 标签中提取字符集 */
    static final Pattern ENCODING_PATTERN_META = Pattern.compile(
            "<meta.+?\\s*?;\\s*?charset=(.+?)(\\\"|')", Pattern.CASE_INSENSITIVE);
    /**
     * Starts the redirect chain with an empty list of visited URLs.
     */
    public static HttpResInfo doHttpRequestGet(String url) {
        return doHttpRequestGet(url, new ArrayList<String>());
    }

    /**
     * Records url as visited, fetches it, then recurses into a meta-refresh target only if that
     * target is not yet in seen. A chain A→B→A therefore stops at B, and the last response reached
     * is returned. The result is null if any fetch in the chain fails.
     */
    private static HttpResInfo doHttpRequestGet(String url, List<String> seen) {
        seen.add(url);
        HttpResInfo hri = doHttpRequest("GET", url, null, null);
        if (hri != null) {
            Pattern pMeta = Pattern.compile(REGEXP_META_REDIR,
                    Pattern.CASE_INSENSITIVE);
            Matcher m1 = pMeta.matcher(hri.mContent);
            if (m1.find() && !seen.contains(m1.group(1))) {
                hri = doHttpRequestGet(m1.group(1), seen);
            }
        }
        return hri;
    }

    /**
     * Builds a new client on each call with a 10 s connect timeout, a 60 s read timeout and
     * automatic HTTP redirects. A method of "Get" in any letter case sends a GET; every other
     * value sends a POST carrying httpEntity and heads, so heads is ignored for GET. Returns the
     * status code and the decoded body. Returns null when an exception is caught or the response
     * has no entity.
     */
    public static HttpResInfo doHttpRequest(String method, String url,
            List<Header> heads, HttpEntity httpEntity) {
        writeLog("Requesting :[%s] %s ...", method, url);
        HttpClient httpClient = null;
        try {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpConnectionParams.setSoTimeout(params, 60000);
            HttpClientParams.setRedirecting(params, true);
            HttpProtocolParams.setUserAgent(params, "CDMA+WLAN");

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry
                    .register(new Scheme("http", PlainSocketFactory
                            .getSocketFactory(), 80));

            schemeRegistry.register(new Scheme("https",
                    SSLSocketFactory.getSocketFactory(), 443));

            ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
                    params, schemeRegistry);
            httpClient = new DefaultHttpClient(cm, params);
            ((DefaultHttpClient) httpClient).setRoutePlanner(new ProxySelectorRoutePlanner(schemeRegistry, ProxySelector.getDefault()));
            HttpUriRequest req = null;
            if ("Get".equalsIgnoreCase(method)) {
                req = new HttpGet(url);
            } else {
                HttpPost post = new HttpPost(url);
                post.setEntity(httpEntity);
                if (heads != null) {
                    for (Header head : heads) {
                        post.addHeader(head);
                    }
                }
                req = post;
            }

            // Execution exceptions are caught below, logged, and turn into a null return.
            HttpResponse res = httpClient.execute(req);

            if (null != res) {
                HttpResInfo hri = new HttpResInfo();
                hri.mResCode = res.getStatusLine().getStatusCode();
                HttpEntity entity = res.getEntity();
                if (entity != null) {
                    byte[] buffer = EntityUtils.toByteArray(entity);
                    // Charset lookup order: the Content-Type header first, then a meta tag found
                    // in the body decoded with the platform default charset, then UTF-8.
                    String encoding = EntityUtils.getContentCharSet(entity);
                    if (encoding == null) {
                        Matcher m = ENCODING_PATTERN_META.matcher(new String(
                                buffer));
                        if (m.find()) {
                            encoding = m.group(1);
                        } else {
                            encoding = "UTF-8";
                        }
                    }
                    // The body is already buffered in memory, so the entity is released before
                    // decoding.
                    entity.consumeContent();
                    hri.mContent = new String(buffer, encoding);
                    writeLog("Response:%s", hri.toString());
                    return hri;
                }
            }
        } catch (Exception e) {
            Log.v("NORDETRA", "GetURLContent", e);
            // The stack trace is rendered to text so writeLog can put it in the log file.
            StringWriter sWriter = new StringWriter();
            PrintWriter pWriter = new PrintWriter(sWriter);
            e.printStackTrace(pWriter);
            writeLog("doHttpRequest:[%s] %s failed:%s", method, url, sWriter.toString());
        } finally {
            // Each call owns its connection manager and shuts it down here, so no pooled
            // connections outlive the request.
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }

    /**
     * The context supplies the Wi-Fi service, preferences, assets and strings. The listener is
     * called by login without a null check, so it must be non-null before login runs.
     */
    public ChinaNetWifi(Context context, LoginListener llistener) {
        mContext = context;
        mLListener = llistener;
    }

    /**
     * Status code and decoded body of one response, as filled by doHttpRequest.
     */
    public static class HttpResInfo {
        public int mResCode;
        public String mContent;

        public String toString() {
            return "Code:" + mResCode + ",Content:" + mContent;
        }
    }

    /**
     * Calls logout first, then posts the credentials, MAC, IP, SSID and fixed form fields to
     * LOGIN_URL with browser-like headers. The result is 0 if the body contains "welcome" and
     * 30100 if it contains "errmsg=Authentication". It is -1 for any other body or a non-200
     * status, and 21000 when an exception is caught. The listener receives FINISH with that code
     * on every path that returns.
     */
    @Override
    public int login(String ssid, String username, String pass) {
        int result = -1;
        logout();
        try {
            // MAC and IP come from the currently connected network; a missing Wi-Fi service or
            // connection info ends in the catch with 21000.
            WifiInfo wifiinfo= ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            NameValuePair user = new BasicNameValuePair("user",username);
            NameValuePair password = new BasicNameValuePair("password",pass);
            NameValuePair cmd = new BasicNameValuePair("cmd","authenticate");
            NameValuePair mac = new BasicNameValuePair("mac",wifiinfo.getMacAddress());
            // getIpAddress returns the address packed into an int with the first octet in the low
            // byte; longToIP unpacks it.
            NameValuePair ip = new BasicNameValuePair("ip",longToIP(wifiinfo.getIpAddress()));
            NameValuePair essid = new BasicNameValuePair("essid",ssid); 
            NameValuePair url = new BasicNameValuePair("url","http://www.home.example");
            NameValuePair login = new BasicNameValuePair("Login","&quot;Log In&quot;");
            Document doc;
            List<NameValuePair> values = new ArrayList<NameValuePair>();
            values.add(user);
            values.add(password);
            values.add(cmd);
            values.add(mac);
            values.add(ip);
            values.add(essid);
            values.add(url);
            values.add(login);
            List<Header> heads = new ArrayList<Header>();
            heads.add(new BasicHeader("Accept","image/jpeg, application/x-ms-application, image/gif, application/xaml+xml, image/pjpeg, application/x-ms-xbap, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*"));
            heads.add(new BasicHeader("Referer", "http://203.0.113.11/sz-telecom-freeQNGS-selfregist.php"));
            heads.add(new BasicHeader("Accept-Language", "zh-CN"));
            heads.add(new BasicHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; InfoPath.2)"));
            heads.add(new BasicHeader("Content-Type","application/x-www-form-urlencoded"));
            heads.add(new BasicHeader("Accept-Encoding", "gzip, deflate"));
            heads.add(new BasicHeader("Connection", "Keep-Alive"));
            heads.add(new BasicHeader("Cache-Control", "no-cache"));
            // Each form pair and header is copied onto the jsoup connection.
            Connection conn = Jsoup.connect(LOGIN_URL);
            for (int i = 0; i < values.size(); i++) {
                conn.data(values.get(i).getName(), values.get(i).getValue());
            }
            for (int i = 0; i < heads.size(); i++) {
                conn.header(heads.get(i).getName(), heads.get(i).getValue());
            }
            conn.timeout(10000);
            mLListener.OnLoginStateMessage(LOGIN_STATE_LOGINING, -1);
            doc = conn.followRedirects(true).post();
            // Only a 200 response is inspected, so any other status leaves result at -1.
            if(HttpURLConnection.HTTP_OK == conn.response().statusCode()) {
                Log.i("login", "reData = " + doc.toString());
                String resultStr = doc.toString();
                result = -1;
                // Plain substring checks on the whole rendered document; "welcome" is tested
                // first, so it wins if both strings appear.
                if(resultStr.indexOf("welcome") >= 0) {
                    result = 0;
                }else if(resultStr.indexOf("errmsg=Authentication") >= 0) {
                    result = 30100;
                }
                if(result == 0) {
                    // A successful login starts the clock for getLoginTime and makes isLogin true.
                    loginTs = System.currentTimeMillis();
                    SharedPreferences.Editor editor = mContext.getSharedPreferences(
                            "WLAN_LOGIN_INFOS", Context.MODE_PRIVATE).edit();
                    editor.putString("NAME", username);
                    editor.putString("PASSWORD", pass);
                    // Saved in seconds, whereas loginTs is in milliseconds. NAME is what
                    // getTimeLeft later sends to the balance service.
                    editor.putLong("GET_ACCOUNT_TIME", System
                            .currentTimeMillis() / 1000);
                    editor.commit();
                }
            }
        } catch (Exception e) {
            Log.i("login", "exception = " + e.toString());
            result = 21000;
            e.printStackTrace();
        }
        mLListener.OnLoginStateMessage(LOGIN_STATE_FINISH, result);
        return result;
    }

    /**
     * Clears loginTs before contacting the server, so isLogin turns false whatever the portal
     * answers. It then makes up to three GETs to LOGOUT_URL with the same browser-like headers and
     * stops at the first 200. A non-200 or an IOException moves on to the next attempt. The
     * outcome is not reported to the caller.
     */
    @Override
    public void logout() {
        loginTs = -1;
        List<Header> heads = new ArrayList<Header>();
        heads.add(new BasicHeader("Accept",
                "image/jpeg, application/x-ms-application, image/gif, application/xaml+xml, image/pjpeg, application/x-ms-xbap, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*"));
        heads.add(new BasicHeader("Referer",
                "http://203.0.113.11/sz-telecom-freeQNGS-selfregist.php"));
        heads.add(new BasicHeader("Accept-Language", "zh-CN"));

        heads.add(new BasicHeader(
                "User-Agent",
                "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; InfoPath.2)"));
        heads.add(new BasicHeader("Content-Type",
                "application/x-www-form-urlencoded"));
        heads.add(new BasicHeader("Accept-Encoding", "gzip, deflate"));
        heads.add(new BasicHeader("Connection", "Keep-Alive"));
        heads.add(new BasicHeader("Cache-Control", "no-cache"));
        for (int i = 0; i < 3; ++i) {
            try {
                Connection conn = Jsoup.connect(LOGOUT_URL);
                for (int j = 0; j < heads.size(); ++j) {
                    conn.header(heads.get(j).getName(), heads.get(j).getValue());
                }
                conn.get();
                if (HttpURLConnection.HTTP_OK == conn.response().statusCode()) {
                    break;
                }
            } catch (IOException e) {
                continue;
            }
        }
    }

    @Override
    public boolean isLogin() {
        // Depends only on loginTs, not on asking the portal.
        if (loginTs == -1) {
            return false;
        }
        return true;
    }

    /**
     * Milliseconds since the last successful login. The int cast wraps after about 24.8 days
     * (2,147,483,647 ms).
     */
    @Override
    public int getLoginTime() {
        return (int)(System.currentTimeMillis() - loginTs);
    }

    /**
     * On the first call, reads NAME from WLAN_LOGIN_INFOS, queries getRemainTime, and caches the
     * value with its timestamp. Later calls subtract the elapsed time and clamp at 0: a cached
     * 3,600,000 read 600,000 ms later gives 3,000,000. A cached -1 maps to null, and in this class
     * nothing resets leftTime, so the cache lasts for the object's lifetime.
     */
    @Override
    public Integer getTimeLeft() {
        if (leftTime == null) {
            leftTimeTs = System.currentTimeMillis();
            loginUser = mContext.getSharedPreferences("WLAN_LOGIN_INFOS", Context.MODE_PRIVATE).getString("NAME", "");
            leftTime = getRemainTime(loginUser);
            if (leftTime == -1) {
                return null;
            } else {
                return leftTime;
            }
        } else if (leftTime == -1) {
            return null;
        } else {
            // Elapsed milliseconds since the value was fetched.
            int tmp = (int) (System.currentTimeMillis() - leftTimeTs);
            tmp = leftTime - tmp;
            tmp = tmp > 0 ? tmp : 0;
            return tmp;
        }
    }

    /**
     * Holds the trial session between the two freeExpr calls: the session cookie, the resolved
     * form and image URLs, the captcha bitmap and the result message. It is non-static so it can
     * read mContext, and its constructor is private so only freeExpr creates it.
     */
    public class FreeExprState {
        private Bitmap bitmap;
        private String msg;
        private String postURL = null;
        private String imageURL = null;
        private String jsessionid = "";

        private FreeExprState() {

        }

        /**
         * 获取体验成功或者失败的消息
         * 
         * */
        public String getMessage() {
            return msg;
        }

        /**
         * 获取随机校验码图片
         * 
         * */
        public Bitmap getValidateImage() {
            return bitmap;
        }

        /**
         * 获取session和当前的随机校验码
         * 
         * */
        private void initData() {
            HttpURLConnection urlConn;
            try {
                URL url = new URL(FREE_EXPR_URL);
                urlConn = (HttpURLConnection) url.openConnection();
                urlConn.setConnectTimeout(6000);
                String cookieVal = urlConn.getHeaderField("Set-Cookie");

                if (cookieVal != null) {
                    jsessionid = cookieVal.substring(0, cookieVal.indexOf(";"));
                    urlConn.disconnect();
                }

                urlConn = (HttpURLConnection) url.openConnection();
                urlConn.setConnectTimeout(6000);

                if (jsessionid != null) {
                    urlConn.setRequestProperty("Cookie", jsessionid);
                }

                urlConn.setRequestProperty("Charset", "UTF-8");
                urlConn.setRequestMethod("GET");
                urlConn.connect();

                if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = urlConn.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();

                    // Reads one byte at a time until end of stream; the full page is then parsed
                    // and the loop exits.
                    for (;;) {
                        int i = in.read();

                        if (i == -1) {
                            String src = baos.toString();
                            baos.close();
                            String rexp = "action=(.+?)\"";
                            String reximg = "<img src=\"(.+?)\"";

                            Pattern post = Pattern.compile(rexp);
                            Pattern pimg = Pattern.compile(reximg);
                            String pUrl = null, imgURL = null;

                            Matcher mp = post.matcher(src);
                            Matcher mg = pimg.matcher(src);

                            // group() is the whole match, including the closing quote, which
                            // SetUrl needs because it cuts at the last quote.
                            if (mg.find()) {
                                    imgURL = mg.group();
                            }

                            if (mp.find()) {
                                pUrl = mp.group();
                            }

                            imageURL = SetUrl(FREE_EXPR_URL, imgURL);
                            postURL = SetUrl(FREE_EXPR_URL, pUrl);

                            break;
                        }

                        baos.write(i);
                    }
                }
                urlConn.disconnect();

                urlConn = (HttpURLConnection) (new URL(imageURL)).openConnection();
                urlConn.setConnectTimeout(6000);

                if (jsessionid != null) {
                    urlConn.setRequestProperty("Cookie", jsessionid);
                }

                urlConn.setRequestProperty("Charset", "UTF-8");
                urlConn.setRequestMethod("GET");

                urlConn.connect();
                BufferedInputStream bis = new BufferedInputStream(urlConn.getInputStream());
                bitmap = BitmapFactory.decodeStream(bis);

                bis.close();
                urlConn.disconnect();
            } catch (Exception e) {
                msg = mContext.getString(R.string.failedconn);
            }
        }

        /**
         * 拼接出正确的URL
         * 
         * */
        private String SetUrl(String headUrl, String endUrl) {
            String tmps = endUrl.substring(endUrl.indexOf("/"), endUrl.lastIndexOf("\""));
            String[] str = headUrl.split("/");
            int tmp = str.length;
            
            for(int i=0; i<str.length; i++)
                if(tmps.contains(str[i]))
                    tmp = i;
            
            String s = headUrl.substring(0,headUrl.indexOf(str[tmp])-1);
            s = s + tmps;
            
            return s;
        }

        /**
         * 向服务器提交账号和验证码，获取体验结果
         *
         * @param imsi         账号
         * @param validateCode 验证码
         * */
        private void postFreeExprData(final String imsi, final String validateCode) {
            try {
                URL url = new URL(postURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(6000);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestMethod("POST");
            
                connection.setRequestProperty("Cookie", jsessionid);
                connection.connect();
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                // The URL-encoded contend
                String content = "flag=1"  
                        + "&userAccount=" + URLEncoder.encode(imsi, "UTF-8")  
                        + "&validateCode=" + URLEncoder.encode(validateCode, "UTF-8");
            
                out.writeBytes(content);
                out.flush();
                out.close(); // flush and close
            
                InputStream in = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuffer buffer = new StringBuffer();
                String line = "";
            
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
            
                reader.close();  
            
                // Removes &nbsp;, both quote kinds and all whitespace. That is why the pattern
                // below has no quotes or spaces: <span
                // style="margin-right:15px;">OK</div></strong> becomes
                // <spanstyle=margin-right:15px;>OK</div></strong>, and group 1 is OK. Spaces
                // inside the message itself are removed too.
                content = buffer.toString().replace("&nbsp;", "").replace("\"", "").replace("'", "").replaceAll("\\s*|\t|\r|\n","");
                String rex = "margin-right:15px;>(.+?)</div></strong>";
                Pattern p = Pattern.compile(rex);

                Matcher ma = p.matcher(content);
                if(ma.find())
                    msg = Html.fromHtml(ma.group(1)).toString();
            }
            catch (IOException e) {
                msg = mContext.getString(R.string.failedconn);
            }
        }
    }

    /**
     * 获取当前账号的剩余在线时长
     * 
     * @param userName 账号
     */
    public int getRemainTime(String userName) {
        int ret = -1;

        try {
            InputStream is = mContext.getAssets().open("ws_timecard.xml");

            // Sizes the buffer from available() and reads once, taking that as the whole asset.
            byte[] data = new byte[is.available()];
            is.read(data);
            is.close();
            String srcfile = new String(data, "UTF-8");
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String time = sdf.format(date);
            srcfile = srcfile.replace("#TIMESTAMP#", time);
            srcfile = srcfile.replace("#ACCOUNT#", userName);

            List<Header> heads = new ArrayList<Header>();
            heads.add(new BasicHeader("Content-Type", "text/html; charset=utf-8"));
            heads.add(new BasicHeader("SOAPAction", "\"\""));
            HttpResInfo rsp = doHttpRequest("POST",
                    GET_REMAIN_TIME, heads,
                    new StringEntity(srcfile, "UTF-8"));

            if (rsp != null && rsp.mResCode == HttpURLConnection.HTTP_OK) {
                String res = rsp.mContent;
                Pattern p = Pattern.compile("<resultCode .+?>(\\d+?)</resultCode>");
                Matcher m = p.matcher(res);

                if (m != null && m.find() && m.group(1).equals("0")) {
                    p = Pattern.compile("<balance .+?>([\\d.\\-+]+?)</balance>");
                    m = p.matcher(res);

                    if (m != null && m.find()) {
                        ret = (int) (Float.parseFloat(m.group(1)) * -3600 * 1000);
                    }
                }
            }
        } catch (Exception e) {
            Log.v("NORDETRA", "balance:" + ret, e);
            ret = -1;
        }

        return ret;
    }

    /**
     * With data null, creates a state and runs initData, after which the caller shows
     * getValidateImage. Called again with that state, it submits imsi and the typed numCode. In
     * both cases the caller reads getMessage on the returned object.
     */
    public FreeExprState freeExpr(String imsi, String numCode, FreeExprState data) {
        FreeExprState freeState;
        
        if (null != data) {
            freeState = data;
            freeState.postFreeExprData(imsi, numCode);
        }
        else {
            freeState = new FreeExprState();
            freeState.initData();
        }

        return freeState;
    }

    /**
     * Fetches entry, following meta refreshes. It returns 0 when the status class matches
     * statusClass, 1 when the page holds a WISPr block whose message type is a redirect, and -1
     * otherwise, including when the request fails. As a side effect it stores the extracted block
     * in mWispStr.
     */
    private int findEntryPoint(String entry, int statusClass) {
        HttpResInfo hri = doHttpRequestGet(entry);
        if (hri != null) {
            // Integer division yields the status class, for example 302 / 100 = 3.
            if (hri.mResCode / 100 == statusClass) {
                return 0;
            } else {
                mWispStr = FixWisprData(hri.mContent);
                if (mWispStr != null) {
                    WisprReply reply = new WisprReply(mWispStr);
                    if (reply.GetMessageType() == WisprReply.MSG_REDIRECT) {
                        return 1;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first WISPr XML block in the page, or null when there is none.
     */
    private String FixWisprData(String str) {
        Pattern p = Pattern.compile(REGEXP_WISPR, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(str);
        if (m.find()) {
            int s = m.start();
            int e = m.end();
            if (s >= 0 && e >= 0) {
                return str.substring(s, e);
            }
        }
        return null;
    }

    /**
     * Formats first, then, only when LOGENABLE is set and external storage is mounted, appends a
     * timestamped line to wlanlog.txt at the storage root. Write errors are logged and dropped.
     */
    private static void writeLog(String format, Object... args) {
        String info = String.format(format, args);
        if (LOGENABLE) {
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss ");
            String time = sdf.format(new Date());
            info = time + " " + info + "\n";
            FileOutputStream fos = null;
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                try {
                    String path = Environment.getExternalStorageDirectory()
                            + "/wlanlog.txt";
                    File file = new File(path);
                    // Creates the parent directory if needed, so the append cannot fail on a
                    // missing folder.
                    file.getParentFile().mkdirs();
                    fos = new FileOutputStream(file, true);
                    fos.write(info.getBytes());
                } catch (Exception e) {
                    Log.i("AKA", "Failed saving image file.", e);
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
    public static String longToIP(long longIp){  
        long ipv4num = longIp;  
        //因为java没有unsigned int类型，所以这里使用long存储原始的IPv4数值  
        int[] segment = new int[4];  
        for(int i=0;i<4;i++){  
            //获取每一位的数值（WifiInfo.getIpAddress 的最低字节是第一段）  
            segment[i] = (int)(ipv4num - (ipv4num>>8<<8));  
            ipv4num = ipv4num>>8;  
        }  
          
        return new StringBuilder()  
                        .append(segment[0])  
                        .append(".")  
                        .append(segment[1])  
                        .append(".")  
                        .append(segment[2])  
                        .append(".")  
                        .append(segment[3]).toString();  
    }  
}

/*
 * Sends one GET or POST through HttpURLConnection and packs the status code, the first value of
 * each response header, the charset and the whole body into an HttpResponseData. User agent and
 * both timeouts are fixed per instance, while the log switch and log path are static and shared by
 * every instance. doHttpGet and doHttpPost both go through doHttpRequest, which never throws: a
 * failure leaves code -1 unless a status was already read. After each request the connection is
 * closed and, when logging is on, one line is appended to a file on external storage.
 */
package com.nordetra.android.common;

import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * HTTP请求工具类，基于HttpURLConnection，因而遵循JVM的代理设置
 */
public class HttpUtil {
	public static final int METHOD_GET = 1;
	public static final int METHOD_POST = 2;

	/**
	 * Shared by all instances; writeLog returns at once until EnableLogFile(true) is called.
	 */
	private static boolean logEnabled = false;
	/**
	 * Concatenated directly onto the external storage directory path, so it needs a leading
	 * separator.
	 */
	private static String logFile = "/wlanlog.txt";

	private String userAgent;
	private int connectTimeout;
	private int readTimeout;

	public HttpUtil(String userAgent, int connectTimeout, int readTimeout) {
		this.userAgent = userAgent;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	/**
	 * Convenience call with no user agent and 10000 ms for both the connect and read timeouts.
	 */
	public static HttpResponseData DoHttpGet(String url, boolean followRedirects) {
		return new HttpUtil(null, 10000, 10000).doHttpGet(url, followRedirects);
	}

	/**
	 * 打开或关闭请求日志
	 */
	public static void EnableLogFile(boolean enable) {
		logEnabled = enable;
	}

	/**
	 * 日志文件的路径，相对于外部存储
	 */
	public static void SetLogFile(String path) {
		logFile = path;
	}

	public HttpResponseData doHttpGet(String url, boolean followRedirects) {
		return doHttpRequest(METHOD_GET, url, null, null, followRedirects);
	}

	public HttpResponseData doHttpPost(String url, HttpEntity entity, boolean followRedirects) {
		return doHttpRequest(METHOD_POST, url, null, entity, followRedirects);
	}

	public HttpResponseData doHttpRequest(int method, String url, List<Header> headers, HttpEntity entity,
			boolean followRedirects) {
		HttpResponseData data = new HttpResponseData();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.setInstanceFollowRedirects(followRedirects);
			// Any method value other than METHOD_POST is sent as GET.
			conn.setRequestMethod(method == METHOD_POST ? "POST" : "GET");
			if (userAgent != null) {
				conn.setRequestProperty("User-Agent", userAgent);
			}
			// Caller headers are set after User-Agent, so a "User-Agent" entry in the list
			// replaces the instance value.
			if (headers != null) {
				for (Header h : headers) {
					conn.setRequestProperty(h.getName(), h.getValue());
				}
			}
			if (method == METHOD_POST) {
				conn.setDoOutput(true);
				// The entity's content type is only applied when the caller's headers have not
				// already set Content-Type.
				if (entity != null && entity.getContentType() != null && conn.getRequestProperty("Content-Type") == null) {
					conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
				}
				// The stream is opened even with a null entity, so a POST without an entity sends
				// an empty body.
				OutputStream os = conn.getOutputStream();
				if (entity != null) {
					entity.writeTo(os);
				}
				os.close();
			}
			// getResponseCode sends the request; from here data.code is nonzero, so a later
			// exception keeps this code instead of -1.
			data.code = conn.getResponseCode();
			// The status line comes back under a null key and is skipped, and for a repeated
			// header only its first value is kept.
			for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
				if (e.getKey() != null && !e.getValue().isEmpty()) {
					data.headers.put(e.getKey(), e.getValue().get(0));
				}
			}
			// Read from the Content-Type header, with UTF-8 when none is given.
			data.charset = charsetOf(conn.getContentType());
			// For 4xx and 5xx the body comes from the error stream, which may be null and then
			// leaves body null.
			InputStream is = data.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (is != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = is.read(buf)) != -1) {
					bos.write(buf, 0, n);
				}
				is.close();
				data.body = bos.toByteArray();
			}
		} catch (Exception e) {
			Log.v("NORDETRA", "doHttpRequest " + url, e);
			// Code 0 means no status was received; -1 marks that case for callers.
			if (data.code == 0) {
				data.code = -1;
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		writeLog((method == METHOD_POST ? "POST " : "GET ") + url + " -> " + data.code);
		return data;
	}

	private static String charsetOf(String contentType) {
		if (contentType != null) {
			// Example: "text/html; charset=\"GBK\"" splits into "text/html" and "charset=\"GBK\"";
			// the name matches ignoring case, the eight characters of "charset=" are cut and the
			// quotes removed, giving GBK.
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					return part.substring(8).replace("\"", "");
				}
			}
		}
		return "UTF-8";
	}

	private static void writeLog(String info) {
		// Also skips silently when external storage is not mounted.
		if (!logEnabled || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return;
		}
		FileOutputStream fos = null;
		try {
			File file = new File(Environment.getExternalStorageDirectory() + logFile);
			file.getParentFile().mkdirs();
			fos = new FileOutputStream(file, true);
			// Each line starts with the local time and is written as UTF-8 after the earlier
			// lines.
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date());
			fos.write((time + info + "\n").getBytes("UTF-8"));
		} catch (Exception e) {
			Log.v("NORDETRA", "writeLog", e);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 一次请求的结果；code为-1表示没有收到应答
	 */
	public static class HttpResponseData {
		private int code;
		private byte[] body;
		/**
		 * Overwritten by charsetOf on every request and used by getDataString to decode the body.
		 */
		private String charset = "UTF-8";
		/**
		 * Case-insensitive ordering lets getHeaderValue("content-type") find "Content-Type".
		 */
		private Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

		public int getCode() {
			return code;
		}

		/**
		 * Returns null when no body was read; an unknown charset name falls back to the platform
		 * default charset.
		 */
		public String getDataString() {
			if (body == null) {
				return null;
			}
			try {
				return new String(body, charset);
			} catch (Exception e) {
				return new String(body);
			}
		}

		public String getHeaderValue(String name) {
			return headers.get(name);
		}

		/**
		 * Drops only the body bytes; code and headers stay readable.
		 */
		public void close() {
			body = null;
		}
	}
}

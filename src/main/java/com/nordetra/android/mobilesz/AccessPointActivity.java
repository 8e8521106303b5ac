/*
 * Shows the details of one access point: onCreate starts HandleTask with the URL from the
 * "ACCESSPOINT" extra, the task fetches it with 6000 ms connect and read timeouts and parses the
 * body as a JSON object, and onPostExecute copies fifteen string fields into their TextViews or
 * shows a failure toast.
 */
package com.nordetra.android.mobilesz;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetra.android.common.HttpUtil;
import com.nordetra.android.common.HttpUtil.HttpResponseData;

import java.net.HttpURLConnection;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 热点详情，ACCESSPOINT为地图服务器上该热点的地址
 */
public class AccessPointActivity extends Activity {
	/**
	 * Paired by index with FIELD_NAMES, so both arrays must keep the same length and order.
	 */
	private static final int[] FIELD_IDS = { R.id.name, R.id.type, R.id.province, R.id.city, R.id.district,
			R.id.address, R.id.landmark, R.id.coverage, R.id.open_mon, R.id.open_tue, R.id.open_wed, R.id.open_thu,
			R.id.open_fri, R.id.open_sat, R.id.open_sun };
	private static final String[] FIELD_NAMES = { "name", "type", "province", "city", "district", "address",
			"landmark", "coverage", "open_mon", "open_tue", "open_wed", "open_thu", "open_fri", "open_sat", "open_sun" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accessp);
		new HandleTask().execute(getIntent().getStringExtra("ACCESSPOINT"));
	}

	class HandleTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... url) {
			HttpResponseData ret = new HttpUtil(null, 6000, 6000).doHttpGet(url[0], true);
			try {
				// Any status other than 200, and any parse error, ends in null, which
				// onPostExecute reports as a failed connection.
				if (ret.getCode() == HttpURLConnection.HTTP_OK) {
					return new JSONObject(new JSONTokener(ret.getDataString()));
				}
			} catch (Exception e) {
			} finally {
				// Drops the body bytes whether or not parsing succeeded.
				ret.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject jo) {
			if (jo == null) {
				Toast.makeText(AccessPointActivity.this, R.string.failedconn, Toast.LENGTH_LONG).show();
				return;
			}
			// optString gives "" for a missing key, so an absent field clears its view instead of
			// failing.
			for (int i = 0; i < FIELD_IDS.length; i++) {
				((TextView) findViewById(FIELD_IDS[i])).setText(jo.optString(FIELD_NAMES[i]));
			}
		}
	}
}

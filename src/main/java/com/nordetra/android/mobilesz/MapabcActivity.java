package com.nordetra.android.mobilesz;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetra.android.common.HttpUtil;
import com.nordetra.android.common.LocationUtil;
import com.autonavi.mapapi.GeoPoint;
import com.autonavi.mapapi.ItemizedOverlay;
import com.autonavi.mapapi.MapView;
import com.autonavi.mapapi.OverlayItem;
import com.autonavi.mapapi.Projection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MapabcActivity extends com.autonavi.mapapi.MapActivity {

    private static final String MAP_URL="http://map-service.example:8080/wlansipapi/map?";

    private LocationUtil locUtil;

    private MapView mapView = null;

    private View popView;

    private SitesOverlay mOverlay;

    private HttpUtil httpUtil = new HttpUtil(null, 6000, 6000);

    private List<String> sidList =new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aimap);
        locUtil = new LocationUtil(this);
        mapView = (MapView) findViewById(R.id.amapview);
        mapView.getController().setZoom(15);
        mapView.setBuiltInZoomControls(true);
        Drawable marker = getResources().getDrawable(R.drawable.map_pin);
        marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker
                .getIntrinsicHeight());
        mOverlay = new SitesOverlay(marker);
        mOverlay.setOnFocusChangeListener(onFocusChangeListener);
        mapView.getOverlays().add(mOverlay);
        locUtil.requestLocationUpdates(null, 500, 0,
                locationListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        new HandleTask().execute(500);
    }

    @Override
    protected void onDestroy() {
        locUtil.destory();
        super.onDestroy();
    }

    public List<BriefInfo> getRefreshMapData() {
        if (mapView.getZoomLevel() >= 15) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            Projection proj = mapView.getProjection();
            GeoPoint ptop = proj.fromPixels(0, 0);
            GeoPoint pbottom = proj.fromPixels(dm.widthPixels, dm.heightPixels);
            return getMapData(ptop.getLongitudeE6() / 1E6,
                    ptop.getLatitudeE6() / 1E6, pbottom.getLongitudeE6() / 1E6,
                    pbottom.getLatitudeE6() / 1E6);
        } else {
            return null;
        }
    }

    public void updateMapOverly(List<BriefInfo> ret) {
        for (BriefInfo bInfo : ret) {
            if(!sidList.contains(bInfo.getSid())){
                sidList.add(bInfo.getSid());
                GeoPoint gp = getPoint(bInfo.getLatitude(), bInfo.getLongitude());
                mOverlay.addOverlay(new OverlayItem(gp, bInfo.getName()+"$"+bInfo.getSid(), bInfo.getAddress()));
            }


        }
        mapView.setSelected(true);
        mapView.invalidate();
    }

    private List<BriefInfo> getMapData(double nwlo,double nwla,double selo,double sela) {
        List<BriefInfo> list=null;
        HttpUtil.HttpResponseData ret = null;
        try {
            String upload = "nw_longitude=" + nwlo + "&nw_latitude=" + nwla
                    + "&se_longitude=" + selo + "&se_latitude=" + sela;
            ret = httpUtil.doHttpGet(MAP_URL + upload, true);
            JSONArray jArray = new JSONArray(new JSONTokener(ret.getDataString()));
            list=new ArrayList<BriefInfo>();
            if (jArray.length() >= 1) {
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jo = (JSONObject) jArray.get(i);
                    list.add(new BriefInfo(jo.getString("sid"),jo.getString("name"), jo.getDouble("longitude"), jo
                            .getDouble("latitude"), jo.isNull("address") ? "" : jo.getString("address")));
                }
            }
        } catch (Exception ex) {
            if (list != null) {
                list.clear();
                list = null;
            }
        } finally {
            if (ret != null) {
                ret.close();
            }
        }
        return list;
    }


    private void findWhereYou(Location loc) {
        GeoPoint gp = getPoint(loc.getLatitude(), loc.getLongitude());
        OverlayItem item = new OverlayItem(gp, "您的当前位置", "null");
        Drawable marker = getResources().getDrawable(R.drawable.map_pin_me);
        marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker
                .getIntrinsicHeight());
        item.setMarker(marker);
        if(mOverlay.size()>0 && "null".equals(mOverlay.getItem(0).getSnippet())){
            mOverlay.removeOverlay(0);
        }
        mOverlay.addOverlay(0, item);
        mapView.getController().animateTo(gp, new Runnable() {
            public void run() {
                new HandleTask().execute();
            }
        });
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    class SitesOverlay extends ItemizedOverlay<OverlayItem> {
        private List<OverlayItem> items = Collections
                .synchronizedList(new ArrayList<OverlayItem>());

        public SitesOverlay(Drawable marker) {
            super(boundCenterBottom(marker));
            populate();
        }

        private float startX = 0;
        private float startY = 0;

        @Override
        public boolean onTouchEvent(MotionEvent event, MapView mapView) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getX();
                    startY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    float dX = event.getX() - startX;
                    float dY = event.getY() - startY;
                    if (Math.abs(dX) > 30 || Math.abs(dY) > 30) {
                        new HandleTask().execute();
                    }
                    break;
            }
            return false;
        }
        public void addOverlay(OverlayItem overlay) {
            items.add(overlay);
            setLastFocusedIndex(-1);
            populate();
        }

        public void addOverlay(int id, OverlayItem overlay) {
            items.add(id, overlay);
            setLastFocusedIndex(-1);
            populate();
        }

        public void removeOverlay(int id) {
            items.remove(id);
            setLastFocusedIndex(-1);
            populate();
        }
        @Override
        protected OverlayItem createItem(int i) {
            return (items.get(i));
        }
        @Override
        public int size() {
            return (items.size());
        }
    }

    private GeoPoint getPoint(double lat, double lon) {
        return (new GeoPoint((int) (lat * 1000000.0), (int) (lon * 1000000.0)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        menu.add(0, 1, 1, "我的位置");
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                if(!locUtil.requestLocationUpdates(null, 500, 0,
                        locationListener)){
                    Toast.makeText(this, R.string.maptip, Toast.LENGTH_LONG).show();
                }
                break;
        }
        return false;
    }

    private LocationListener locationListener = new LocationListener() {

        public void onLocationChanged(Location location) {
            if (location != null) {
                setProgressBarIndeterminateVisibility(false);
                if ("NORDETRA_WIFI".equals(location
                        .getProvider())) {
                    locUtil.removeNordetraUpdate(locationListener);
                } else {
                    locUtil.removeUpdates(locationListener);
                }
                findWhereYou(location);
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
        }
    };

    class HandleTask extends
            AsyncTask<Integer, Void, List<BriefInfo>> {

        @Override
        protected void onPostExecute(List<BriefInfo> result) {
            if(result!=null){
                updateMapOverly(result);
            }

        }

        @Override
        protected List<BriefInfo> doInBackground(Integer... arg) {
            if (arg != null) {
                try {
                    Thread.sleep(arg[0]);
                } catch (Exception e) {
                }

            }
            return getRefreshMapData();
        }
    }

    private final ItemizedOverlay.OnFocusChangeListener onFocusChangeListener = new ItemizedOverlay.OnFocusChangeListener() {
        public void onFocusChanged(
                @SuppressWarnings("rawtypes") ItemizedOverlay itemizedOverlay,
                OverlayItem overlayItem) {
            if(popView!=null){
                popView.setVisibility(View.GONE);
                mapView.removeView(popView);
            }
            if (overlayItem != null) {
                if (overlayItem.getSnippet().equals("null")) {
                    popView = getLayoutInflater()
                            .inflate(R.layout.pme, null);
                    mapView.addView(popView, new MapView.LayoutParams(
                                    MapView.LayoutParams.WRAP_CONTENT,
                                    MapView.LayoutParams.WRAP_CONTENT, null,
                                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
                    MapView.LayoutParams geoLP = (MapView.LayoutParams) popView
                            .getLayoutParams();
                    geoLP.point = overlayItem.getPoint();
                    TextView info = (TextView) popView
                            .findViewById(R.id.map_bubble);
                    info.setText(overlayItem.getTitle());
                    mapView.updateViewLayout(popView, geoLP);
                } else {
                    popView = getLayoutInflater().inflate(
                            R.layout.popup, null);
                    mapView.addView(popView, new MapView.LayoutParams(
                            MapView.LayoutParams.WRAP_CONTENT,
                            MapView.LayoutParams.WRAP_CONTENT, null,
                            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
                    MapView.LayoutParams geoLP = (MapView.LayoutParams) popView
                            .getLayoutParams();
                    geoLP.point = overlayItem.getPoint();
                    TextView info = (TextView) popView
                            .findViewById(R.id.map_bubble);
                    String title=overlayItem.getTitle();
                    if(title.contains("$")){
                        int t=title.indexOf("$");
                        info.setText(title.substring(0,t));
                        final String sid=title.substring(t+1);
                        popView.findViewById(R.id.linear).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Intent it=new Intent();
                                if(!TextUtils.isEmpty(sid)){
                                    it.putExtra("ACCESSPOINT", MAP_URL+"sid="+sid);
                                    it.setClass(MapabcActivity.this, AccessPointActivity.class);
                                    startActivity(it);
                                }
                            }});
                    }else{
                        info.setText(title);
                    }
                    TextView addInfo = (TextView) popView
                            .findViewById(R.id.map_add);
                    addInfo.setText(overlayItem.getSnippet());
                    mapView.updateViewLayout(popView, geoLP);
                }
                popView.setVisibility(View.VISIBLE);
            }
        }
    };

}

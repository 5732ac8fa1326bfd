/*
 * Shows a map centred on the application's stored position. Each time the map finishes loading or
 * moving, it takes a centre and radius from the visible bounds, sends a nearby-enterprise request
 * and places a marker for each returned enterprise whose coordinates parse. Markers are collected
 * in overlayList, which MyOverlayManager hands to the overlay helper, so clearing that list and
 * the map before each request resets what is drawn. A request counter lets only the latest reply
 * touch the map and the summary text. The underlined link opens an enterprise list for the same
 * centre and radius.
 */
package com.tornevel.cloud.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.baidu.mapapi.utils.DistanceUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryApplication;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.common.RegulatoryApi;
import com.tornevel.cloud.model.Enterprise;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.ui.WinToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 周边企业管理
 */
public class TornevelMyNearEnterpriseManagerActivity extends TornevelBaseActivity {


    /**
     * The view's lifecycle is forwarded from onResume, onPause and onDestroy below.
     */
    private MapView mMapView = null;
    private BaiduMap mBaiduMap;

    /**
     * The centre starts from the application's stored position and is replaced by the visible
     * map's centre after every load or move; no request is sent while either coordinate is 0.
     */
    private double longitude;
    private double latitude;
    private RegulatoryApplication application;
    private RegulatoryApi api;
    private User userGlobal;
    private TextView tip_msg;
    private TextView view_msg;
    /**
     * Metres from the visible centre to the north-east corner, so half the diagonal of the shown
     * area, truncated to a whole number.
     */
    private long distance;
    private ImageView btn_back;
    /**
     * Filled by the success callback, read live by MyOverlayManager.getOverlayOptions and emptied
     * before every new request.
     */
    private ArrayList<OverlayOptions> overlayList = new ArrayList<OverlayOptions>();
    MyOverlayManager mom;
    BitmapDescriptor bitmap;
    private boolean fitted;// 视野已按标记调整过
    private int loadNo;// 最新请求的序号，旧请求的回复不再处理

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_near_enterprise_manager);

        application = (RegulatoryApplication) getApplication();
        longitude = application.longitude;
        latitude = application.latitude;
        api = new RegulatoryApi(this, 5000);
        userGlobal = RegulatoryContext.getInstance().getCurrentUser();

        tip_msg = (TextView) findViewById(R.id.tip_msg);
        view_msg = (TextView) findViewById(R.id.view_msg);
        mMapView = (MapView) findViewById(R.id.bmapView);

        btn_back = (ImageView) findViewById(R.id.btn_back);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        mom = new MyOverlayManager(mBaiduMap);
        bitmap = BitmapDescriptorFactory
                .fromResource(R.drawable.location_icon);
        // The zoom-17 view around the stored position gives the first bounds from which
        // onMapLoaded takes the search radius.
        MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngZoom(new LatLng(
                latitude, longitude), 17.0f);
        mBaiduMap.setMapStatus(msu);

        // 设置下划线
        view_msg.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // The extras carry the centre and radius of the latest finished map status, so the list
        // matches the area on screen.
        view_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        TornevelMyNearEnterpriseManagerActivity.this,
                        TornevelEnterpriseInformationManagerActivity.class);
                intent.putExtra("type", 2);
                intent.putExtra("longitude", longitude);
                intent.putExtra("latitude", latitude);
                intent.putExtra("distance", distance);
                startActivity(intent);
            }
        });
        mBaiduMap
                .setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {

                    @Override
                    public void onMapLoaded() {
                        // If the north-east corner is 1500.7 m from the centre, distance becomes
                        // 1500, and the label later reads 1km内 because of integer division.
                        LatLngBounds llb = mBaiduMap.getMapStatus().bound;
                        longitude = llb.getCenter().longitude;
                        latitude = llb.getCenter().latitude;
                        distance = (long) DistanceUtil.getDistance(llb.northeast, llb.getCenter());
                        RefreshDataInBackProcess();
                    }
                });

        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

            @Override
            public void onMapStatusChangeStart(MapStatus arg0) {

            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                // Every finished pan or zoom starts a new request, including the change caused by
                // zoomToSpan.
                LatLngBounds llb = mapStatus.bound;
                longitude = llb.getCenter().longitude;
                latitude = llb.getCenter().latitude;
                distance = (long) DistanceUtil.getDistance(llb.northeast, llb.getCenter());
                RefreshDataInBackProcess();
            }

            @Override
            public void onMapStatusChange(MapStatus arg0) {

            }
        });
        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The count is the number of markers added, so enterprises without usable coordinates are left
     * out. The label uses integer division: 2600 m gives 2km内, and anything up to 1000 m gives
     * 1km内.
     */
    private void refreshUI(boolean flag) {
        int count = overlayList.size();
        String dis;
        if (distance > 1000) {
            dis = distance / 1000 + "km内";
        } else
            dis = "1km内";
        // zoomToSpan is called only for the first answer with markers, which keeps an empty list
        // from refitting the map, and the query that the fitted view sends from refitting it again.
        if (count > 0) {
            // This draws the options now in overlayList through getOverlayOptions.
            mom.addToMap();
            if (!fitted) {
                fitted = true;
                mom.zoomToSpan();
            }
        }
        tip_msg.setText(dis + "帮您找到" + count + "家企业,点击");
    }

    /**
     * A zero coordinate or radius counts as not yet known, which skips the request.
     */
    private void RefreshDataInBackProcess() {
        if (longitude != 0 && latitude != 0 && distance != 0) {
            // Old markers are cleared before the request, and only the latest request's reply is
            // used, so results from the previous area are not mixed in.
            overlayList.clear();
            mBaiduMap.clear();
            mom.removeFromMap();
            // Each callback keeps its own number. A newer request raises loadNo, so earlier
            // replies fail the check below and are dropped.
            final int no = ++loadNo;
            // The current user's token, the fixed arguments 1 and 100, and the centre and radius
            // are sent.
            api.nearEntityList(userGlobal.getToken(), 1, 100, longitude, latitude, distance, new RequestCallBack<Object>() {

                @Override
                public void onFailure(HttpException arg0, String arg1) {
                    if (no != loadNo) return;
                    refreshUI(false);
                }

                @Override
                public void onSuccess(ResponseInfo<Object> responseInfo) {
                    if (no != loadNo) return;
                    boolean flag = false;
                    try {
                        JSONObject obj = new JSONObject(responseInfo.result.toString());
                        String statusCode = obj.getString("statusCode");
                        // Only statusCode 0 yields markers. Code 1 and unknown codes do nothing,
                        // 500 and 3 show a toast, and every path still reaches refreshUI through
                        // the finally block.
                        if (statusCode.equals("0")) {
                            String result = obj.getString("result");
                            Gson gson = new Gson();
                            JsonParser parser = new JsonParser();
                            JsonElement el = parser.parse(result);
                            if (el.isJsonArray()) {
                                JsonArray jsonArray = el.getAsJsonArray();
                                Iterator it = jsonArray.iterator();
                                try {
                                    while (it.hasNext()) {
                                        JsonElement e = (JsonElement) it.next();

                                        Enterprise item = gson.fromJson(e,
                                                Enterprise.class);
                                        // An entry missing either coordinate is skipped. A number
                                        // that fails to parse only drops that entry, through the
                                        // inner catch.
                                        if (!TextUtils.isEmpty(item
                                                .getLongitude())
                                                && !TextUtils
                                                .isEmpty(item.getLatitude())) {
                                            try {
                                                // LatLng takes latitude first, then longitude.
                                                LatLng ll = new LatLng(Double.valueOf(item
                                                        .getLatitude()),
                                                        Double.valueOf(item
                                                                .getLongitude()));
                                                OverlayOptions oo = new MarkerOptions()
                                                        .icon(BitmapDescriptorFactory
                                                                .fromResource(R.drawable.location_icon))
                                                        .position(ll);
                                                overlayList.add(oo);
                                            } catch (Exception e2) {
                                                e2.printStackTrace();
                                            }

                                        }
                                    }
                                    flag = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    flag = false;
                                }
                            }
                        } else if (statusCode.equals("1")) {

                        } else if (statusCode.equals("500")) {
                            WinToast.toast(
                                    TornevelMyNearEnterpriseManagerActivity.this,
                                    R.string.system_error);
                        } else if (statusCode.equals("3")) {
                            WinToast.toast(
                                    TornevelMyNearEnterpriseManagerActivity.this,
                                    R.string.token_error);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    } finally {
                        // Running in finally means the label is updated even when the body is not
                        // valid JSON.
                        refreshUI(flag);
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    /**
     * The overlay helper reads the activity's overlayList directly. Returning false from
     * onMarkerClick leaves marker taps unhandled here.
     */
    class MyOverlayManager extends OverlayManager {
        public MyOverlayManager(BaiduMap map) {
            super(map);
        }

        @Override
        public List<OverlayOptions> getOverlayOptions() {
            return overlayList;
        }

        @Override
        public boolean onMarkerClick(Marker arg0) {
            return false;
        }

    }

}

/*
 * Either shows a received location read-only or lets the user pick one to send. With a
 * LocationMessage extra, its coordinates and POI are shown and the send button is hidden.
 * Otherwise the application's last known position and address seed a draggable marker, and
 * dragging it updates the fields. A send click answers the LocationCallback stored in
 * RegulatoryContext and then clears it. The MapView gets the activity's resume, pause and destroy
 * calls.
 */
package com.tornevel.cloud.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryApplication;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.ui.WinToast;

import io.rong.imkit.RongIM;
import io.rong.message.LocationMessage;

/**
 * 融云地理位置：带 "location"（LocationMessage）时显示该位置；否则以当前位置为起点选点（点地图移动标记），
 * 发送时交给 RegulatoryContext 保存的 LocationCallback。
 */
public class SOSOLocationActivity extends TornevelBaseActivity implements View.OnClickListener, BaiduMap.OnMarkerDragListener {

	private MapView mMapView;
	private TextView address;
	/**
	 * Latitude and longitude stay 0,0 when no position is known, and both onCreate and onClick
	 * treat 0,0 as a failed fix.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Text shown under the map; after a drag it becomes plain "lat,lng".
	 */
	private String poi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_soso_location);
		mMapView = (MapView) findViewById(R.id.bmapView);
		address = (TextView) findViewById(R.id.address);
		findViewById(R.id.btn_back).setOnClickListener(this);
		View send = findViewById(R.id.send);
		LocationMessage location = getIntent().getParcelableExtra("location");
		if (location != null) {
			latitude = location.getLat();
			longitude = location.getLng();
			poi = location.getPoi();
			send.setVisibility(View.GONE);
		} else {
			RegulatoryApplication application = (RegulatoryApplication) getApplication();
			latitude = application.latitude;
			longitude = application.longitude;
			poi = application.address;
			send.setOnClickListener(this);
		}
		address.setText(poi);
		// 0,0 means no fix: the address text is still set, but the map gets no marker and no
		// centering, and onMarkerDragEnd can never run.
		if (latitude == 0 && longitude == 0) {
			WinToast.toast(this, "定位失败");
			return;
		}
		BaiduMap baiduMap = mMapView.getMap();
		LatLng point = new LatLng(latitude, longitude);
		baiduMap.addOverlay(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.de_tencent))
				.position(point).draggable(location == null));
		// Centers on the point at zoom level 17.
		baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(point, 17));
		baiduMap.setOnMarkerDragListener(this);
	}

	@Override
	public void onClick(View v) {
		RongIM.LocationProvider.LocationCallback callback = RegulatoryContext.getInstance().getLastLocationCallback();
		// The back button also lands here, but it only finishes; the stored callback is neither
		// answered nor cleared.
		if (v.getId() == R.id.send && callback != null) {
			if (latitude == 0 && longitude == 0) {
				callback.onFailure("定位失败");
			} else {
				callback.onSuccess(LocationMessage.obtain(latitude, longitude, poi));
			}
			// Cleared so that the same request is not answered a second time.
			RegulatoryContext.getInstance().setLastLocationCallback(null);
		}
		finish();
	}

	@Override
	public void onMarkerDrag(Marker marker) {
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		latitude = marker.getPosition().latitude;
		longitude = marker.getPosition().longitude;
		// For example, a drag ending at 30.5, 114.3 sets the text to "30.5,114.3", replacing the
		// original address.
		poi = latitude + "," + longitude;
		address.setText(poi);
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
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
}

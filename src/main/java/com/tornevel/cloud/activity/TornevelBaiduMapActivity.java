/*
 * Map screen that places a draggable marker at a starting point and returns the marker's last
 * position to the caller. The starting point comes from the intent's "longitude" and "latitude"
 * extras or from the application's last location. Dragging updates the two coordinate fields, and
 * the button writes them back into the launch intent with RESULTCODE. MapView lifecycle calls are
 * forwarded from the activity.
 */
package com.tornevel.cloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryApplication;
import com.tornevel.cloud.ui.WinToast;

/**
 * 描述 : 展示地图的类
 */
public class TornevelBaiduMapActivity extends TornevelBaseActivity {

	private MapView mMapView = null;
	private BaiduMap mBaiduMap;
	/**
	 * Result code passed to setResult when the button is pressed.
	 */
	public static final int RESULTCODE = 1234;
	
	private RegulatoryApplication application;
	private Button button;
	/**
	 * Current coordinates. Only a finished drag changes them, and the button click reads them.
	 */
	private double longitude;
	private double latitude;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baidu_map);
		initView();
		initData();
	}

	protected void initView(){
		application = (RegulatoryApplication) getApplication();
		button = (Button) findViewById(R.id.button);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
	}

	protected void initData(){
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		intent = getIntent();
		// The extras are used only as a pair. If either is 0 or absent, both come from the
		// application. For example, longitude 116.4 with latitude 0 gives the application's pair.
		if( intent.getDoubleExtra("longitude", 0) == 0 || intent.getDoubleExtra("latitude", 0) == 0){
			longitude = application.longitude;
			latitude = application.latitude;
		} else {
			longitude = getIntent().getDoubleExtra("longitude", 0);
			latitude =getIntent().getDoubleExtra("latitude", 0);
		}
		// A coordinate of exactly 0 means no location. A toast is shown, no marker is added, and
		// the button then returns whatever pair was chosen above.
		if( longitude == 0 || latitude == 0 ){
			WinToast.toast(this, "定位失败");
		} else{
			//定义Maker坐标点
			LatLng point = new LatLng(latitude, longitude);
			//构建Marker图标
			BitmapDescriptor bitmap = BitmapDescriptorFactory
					.fromResource(R.drawable.de_tencent);
			//构建MarkerOption，用于在地图上添加Marker
			MarkerOptions option = new MarkerOptions()
			.icon(bitmap)
			.position(point)
			.draggable(true);
			//在地图上添加Marker，并显示
			mBaiduMap.addOverlay(option);
			// The map is centred on the marker at zoom level 17.
			MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngZoom(point, 17);
			mBaiduMap.setMapStatus(msu);
			mBaiduMap.setOnMarkerDragListener( new BaiduMap.OnMarkerDragListener(){

				@Override
				public void onMarkerDrag(Marker marker) {

				}

				@Override
				public void onMarkerDragEnd(Marker marker) {
					// Only the final drop position is kept; intermediate drag positions are
					// ignored.
					longitude = marker.getPosition().longitude;
					latitude = marker.getPosition().latitude;
				}

				@Override
				public void onMarkerDragStart(Marker marker) {

				}
			}
					);
		}
		button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// The launch intent is reused, so any other extras the caller passed are returned
				// along with the new coordinates.
				intent.putExtra("longitude", longitude);
				intent.putExtra("latitude", latitude);
				setResult(RESULTCODE, intent);
				finish();
			}

		});
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		//在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
		mMapView.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		//在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
		mMapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		//在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
		mMapView.onPause();
	}

}

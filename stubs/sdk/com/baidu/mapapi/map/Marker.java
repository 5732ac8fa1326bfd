// Stand-in for the Baidu map SDK's Marker.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {

	LatLng position;
	final BitmapDescriptor icon;
	final boolean draggable;

	Marker(BaiduMap map, LatLng position, BitmapDescriptor icon, boolean draggable) {
		super(map);
		this.position = position;
		this.icon = icon;
		this.draggable = draggable;
	}

	public LatLng getPosition() {
		return position;
	}
}

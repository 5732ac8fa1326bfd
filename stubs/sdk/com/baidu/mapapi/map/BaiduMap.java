// Stand-in for the Baidu map SDK's BaiduMap: keeps the overlays, the centre and zoom (a plain 256-pixel-tile
// projection), and calls the app's listeners. A tap on the MapView moves the draggable marker there, or else
// centres the map there.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMarkerDragListener {
		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);

		void onMarkerDragStart(Marker marker);
	}

	private final MapView view;
	final List<Overlay> overlays = new ArrayList<Overlay>();
	private LatLng target = new LatLng(0, 0);
	private float zoom = 12;
	private OnMapLoadedCallback loadedCallback;
	private OnMapStatusChangeListener statusListener;
	private OnMarkerDragListener dragListener;

	BaiduMap(MapView view) {
		this.view = view;
	}

	// only the normal map type exists here
	public void setMapType(int mapType) {
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.build(this);
		overlays.add(overlay);
		view.invalidate();
		return overlay;
	}

	void remove(Overlay overlay) {
		overlays.remove(overlay);
		view.invalidate();
	}

	public void clear() {
		overlays.clear();
		view.invalidate();
	}

	public MapStatus getMapStatus() {
		LatLng ne = fromScreen(view.mapWidth(), 0);
		LatLng sw = fromScreen(0, view.mapHeight());
		return new MapStatus(target, zoom, new LatLngBounds.Builder().include(ne).include(sw).build());
	}

	public void setMapStatus(MapStatusUpdate update) {
		float z = update.bounds == null ? update.zoom : fit(update.bounds);
		if (z == zoom && update.target.latitude == target.latitude && update.target.longitude == target.longitude) {
			return;
		}
		target = update.target;
		zoom = z;
		view.invalidate();
		if (statusListener != null) {
			MapStatus status = getMapStatus();
			statusListener.onMapStatusChangeStart(status);
			statusListener.onMapStatusChange(status);
			statusListener.onMapStatusChangeFinish(status);
		}
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		loadedCallback = callback;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener) {
		dragListener = listener;
	}

	void loaded() {
		if (loadedCallback != null) {
			loadedCallback.onMapLoaded();
		}
	}

	/**
	 * A single tap moves the first draggable marker there and fires drag start, drag and end at
	 * once, or else recentres the map. On the Baidu map a marker is dragged only after a long
	 * press, and a tap does not recentre.
	 */
	void tap(float x, float y) {
		LatLng p = fromScreen(x, y);
		for (Overlay o : overlays) {
			if (o instanceof Marker && ((Marker) o).draggable) {
				Marker m = (Marker) o;
				if (dragListener != null) {
					dragListener.onMarkerDragStart(m);
				}
				m.position = p;
				view.invalidate();
				if (dragListener != null) {
					dragListener.onMarkerDrag(m);
					dragListener.onMarkerDragEnd(m);
				}
				return;
			}
		}
		setMapStatus(MapStatusUpdateFactory.newLatLngZoom(p, zoom));
	}

	// degrees of longitude per pixel; latitude degrees per pixel are this times cos(latitude)
	private double degreesPerPixel(float z) {
		return 360 / (256 * Math.pow(2, z));
	}

	private double latScale() {
		return Math.cos(Math.toRadians(target.latitude));
	}

	private float fit(LatLngBounds b) {
		double lngSpan = b.northeast.longitude - b.southwest.longitude;
		double latSpan = (b.northeast.latitude - b.southwest.latitude) / Math.cos(Math.toRadians(b.getCenter().latitude));
		double z = Math.min(Math.log(360 * view.mapWidth() / (256 * lngSpan)), Math.log(360 * view.mapHeight() / (256 * latSpan))) / Math.log(2);
		return (float) Math.max(3, Math.min(19, Math.floor(z)));
	}

	float[] toScreen(LatLng p) {
		double dpp = degreesPerPixel(zoom);
		return new float[] { (float) (view.mapWidth() / 2 + (p.longitude - target.longitude) / dpp),
				(float) (view.mapHeight() / 2 - (p.latitude - target.latitude) / (dpp * latScale())) };
	}

	private LatLng fromScreen(float x, float y) {
		double dpp = degreesPerPixel(zoom);
		return new LatLng(target.latitude - (y - view.mapHeight() / 2) * dpp * latScale(),
				target.longitude + (x - view.mapWidth() / 2) * dpp);
	}
}

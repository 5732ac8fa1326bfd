// Stand-in for the Baidu map SDK's MapView: a plain View that draws the markers of its BaiduMap on a blank map,
// reports the map loaded on the first onResume, and passes taps to the BaiduMap.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MapView extends View {

	private final BaiduMap map = new BaiduMap(this);
	private boolean loaded;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	public void onResume() {
		if (!loaded) {
			loaded = true;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					map.loaded();
				}
			});
		}
	}

	/**
	 * Empty here, unlike the SDK's MapView, which pauses and frees its map in these.
	 */
	public void onPause() {
	}

	public void onDestroy() {
	}

	float mapWidth() {
		return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
	}

	float mapHeight() {
		return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFEAE6DC);
		for (Overlay o : map.overlays) {
			if (o instanceof Marker && ((Marker) o).icon != null) {
				Drawable d = getContext().getDrawable(((Marker) o).icon.resId);
				float[] p = map.toScreen(((Marker) o).position);
				int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 48;
				int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 48;
				d.setBounds((int) p[0] - w / 2, (int) p[1] - h, (int) p[0] + w / 2, (int) p[1]);
				d.draw(canvas);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a lifted finger counts, as a tap; unlike the SDK's map, drags and pinches do
		// nothing.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			map.tap(event.getX(), event.getY());
		}
		return true;
	}
}

/*
 * Wraps `ViewPager` touch handling so any exception thrown by `onTouchEvent` or
 * `dispatchTouchEvent` is caught and its stack trace printed. The method then returns false,
 * reporting the event as not consumed, instead of letting the exception propagate.
 */
package com.tornevel.cloud.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class BigViewPager extends ViewPager {

	public BigViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BigViewPager(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean isTouch = false;
		try {
			isTouch = super.onTouchEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isTouch;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean isDispatch = false;
		try {
			isDispatch = super.dispatchTouchEvent(ev);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isDispatch;
	}
}

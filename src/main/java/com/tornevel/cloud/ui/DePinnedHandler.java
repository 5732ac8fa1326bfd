/*
 * Callback contract for code that acts on a pinned view passed to it.
 */
package com.tornevel.cloud.ui;

import android.view.View;

public interface DePinnedHandler {
	/**
	 * 操作锁定的视图 
	 * 
	 * @param v
	 */
	public abstract void handlerPinnedView(View v);
}

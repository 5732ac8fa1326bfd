/*
 * Applies one fixed set of WebView settings: JavaScript on, zoom with built-in controls, DOM
 * storage, and a wide viewport loaded zoomed out to fit the screen.
 */
package com.tornevel.cloud.utils;

import android.webkit.WebSettings;
import android.webkit.WebView;

public class HelpUtils {

	/**
	 * WebView的通用设置（js、缩放、DOM存储、自适应屏幕）
	 */
	public static void setParas(WebView webView) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);// 开启js
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
	}
}

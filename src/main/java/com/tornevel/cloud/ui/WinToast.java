/*
 * Shows a short toast from either literal text or a string resource id; both overloads use the
 * same short duration.
 */
package com.tornevel.cloud.ui;

import android.content.Context;
import android.widget.Toast;

public class WinToast {

	public static void toast(Context context, CharSequence text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void toast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}

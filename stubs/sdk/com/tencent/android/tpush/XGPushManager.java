// Stand-in for Tencent XG push's XGPushManager: keeps the registration, tags and notification callback (no push
// service is reachable, so no push arrives).
package com.tencent.android.tpush;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class XGPushManager {

	private static XGPushNotifactionCallback notifactionCallback;
	private static String token;
	private static final Set<String> tags = new HashSet<String>();

	public static void setNotifactionCallback(XGPushNotifactionCallback callback) {
		notifactionCallback = callback;
	}

	/**
	 * This never fails, unlike XG: the token is a random UUID kept until unregisterPush, not one
	 * issued by a push service.
	 */
	public static void registerPush(Context context, final XGIOperateCallback callback) {
		if (token == null) {
			token = UUID.randomUUID().toString();
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(token, 0);
			}
		});
	}

	public static void unregisterPush(Context context) {
		token = null;
		tags.clear();
	}

	public static void setTag(Context context, String tag) {
		tags.add(tag);
	}

	public static void deleteTag(Context context, String tag) {
		tags.remove(tag);
	}

	public static Set<String> getTags() {
		return new HashSet<String>(tags);
	}

}

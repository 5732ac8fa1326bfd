// Stand-in for Umeng social share's UMSocialService: openShare shows a panel of the configured platforms; no share
// service is reachable, so picking one reports the share as started and then not made to the registered listeners.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;

import java.util.ArrayList;
import java.util.List;

public class UMSocialService {

	public static final int ST_CODE_ERROR = 40000;
	private final SocializeConfig config = new SocializeConfig();
	private final List<SnsPostListener> listeners = new ArrayList<SnsPostListener>();

	UMSocialService() {
	}

	public SocializeConfig getConfig() {
		return config;
	}

	public void registerListener(SnsPostListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * forceLogin is ignored here; Umeng's openShare can require a platform login first.
	 */
	public void openShare(Activity activity, boolean forceLogin) {
		final SHARE_MEDIA[] platforms = config.getPlatforms();
		String[] names = new String[platforms.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = platforms[i].toString();
		}
		new AlertDialog.Builder(activity).setTitle("分享到").setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				for (SnsPostListener l : new ArrayList<SnsPostListener>(listeners)) {
					l.onStart();
					l.onComplete(platforms[which], ST_CODE_ERROR, new SocializeEntity());
				}
			}
		}).show();
	}
}

// Stand-in for Tencent XG push's XGNotifaction: a received push; doNotify shows it as a system notification.
package com.tencent.android.tpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class XGNotifaction {

	private final Context context;
	private final String title;
	private final String content;
	private final String customContent;

	public XGNotifaction(Context context, String title, String content, String customContent) {
		this.context = context;
		this.title = title;
		this.content = content;
		this.customContent = customContent;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getCustomContent() {
		return customContent;
	}

	public void doNotify() {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.createNotificationChannel(new NotificationChannel("xg", "XG", NotificationManager.IMPORTANCE_DEFAULT));
		nm.notify((title + content).hashCode(), new Notification.Builder(context, "xg").setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(title).setContentText(content).build());
	}
}

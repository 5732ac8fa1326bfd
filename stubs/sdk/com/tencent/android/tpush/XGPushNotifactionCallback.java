// Stand-in for Tencent XG push's XGPushNotifactionCallback: lets the app handle a notification before it is shown.
package com.tencent.android.tpush;

public interface XGPushNotifactionCallback {

	void handleNotify(XGNotifaction notifaction);
}

// Stand-in for RongCloud IMKit's RongIMClientWrapper: only its static connection-status hook.
package io.rong.imkit;

import io.rong.imlib.RongIMClient;

public class RongIMClientWrapper {
	public static void setConnectionStatusListener(RongIMClient.ConnectionStatusListener listener) {
		RongIMClient.setConnectionStatusListener(listener);
	}
}

// Stand-in for RongCloud IMKit's CameraInputProvider: registered by the app, a plain object here (no button).
package io.rong.imkit.widget.provider;

import io.rong.imkit.RongContext;

public class CameraInputProvider extends InputProvider.ExtendProvider {
	public CameraInputProvider(RongContext context) {
		super(context);
	}
}

// Stand-in for RongCloud IMKit's VoIPInputProvider: registered by the app, a plain object here (no button).
package io.rong.imkit.widget.provider;

import io.rong.imkit.RongContext;

public class VoIPInputProvider extends InputProvider.ExtendProvider {
	public VoIPInputProvider(RongContext context) {
		super(context);
	}
}

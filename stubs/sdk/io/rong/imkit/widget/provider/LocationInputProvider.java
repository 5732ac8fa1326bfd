// Stand-in for RongCloud IMKit's LocationInputProvider: the "位置" button asks the app's LocationProvider for a place and sends it.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.view.View;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.message.LocationMessage;

public class LocationInputProvider extends InputProvider.ExtendProvider {
	public LocationInputProvider(RongContext context) {
		super(context);
	}

	@Override
	public CharSequence obtainPluginTitle(Context context) {
		return "位置";
	}

	@Override
	public void onPluginClick(View view) {
		final Conversation c = getCurrentConversation();
		getContext().getLocationProvider().onStartLocation(view.getContext(), new RongIM.LocationProvider.LocationCallback() {
			@Override
			public void onSuccess(LocationMessage message) {
				RongIM.getInstance().sendMessage(c.getConversationType(), c.getTargetId(), message);
			}

			@Override
			public void onFailure(String msg) {
			}
		});
	}
}

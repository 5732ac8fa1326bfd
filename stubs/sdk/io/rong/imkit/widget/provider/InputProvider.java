// Stand-in for RongCloud IMKit's InputProvider: extension buttons of the chat screen. An ExtendProvider with a title gets a
// button in ConversationFragment; the others stay plain objects.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import io.rong.imkit.RongContext;
import io.rong.imlib.model.Conversation;

public abstract class InputProvider {
	private final RongContext context;

	public InputProvider(RongContext context) {
		this.context = context;
	}

	public RongContext getContext() {
		return context;
	}

	public static abstract class ExtendProvider extends InputProvider {
		private Fragment fragment;
		private Conversation conversation;

		public ExtendProvider(RongContext context) {
			super(context);
		}

		/** The button text, or null for no button. */
		public CharSequence obtainPluginTitle(Context context) {
			return null;
		}

		public void onPluginClick(View view) {
		}

		public void onActivityResult(int requestCode, int resultCode, Intent data) {
		}

		/** Called by ConversationFragment before onPluginClick. */
		public void setCurrentConversation(Fragment fragment, Conversation conversation) {
			this.fragment = fragment;
			this.conversation = conversation;
		}

		public Conversation getCurrentConversation() {
			return conversation;
		}

		/** The result comes back to onActivityResult. */
		public void startActivityForResult(Intent intent, int requestCode) {
			fragment.startActivityForResult(intent, requestCode);
		}
	}
}

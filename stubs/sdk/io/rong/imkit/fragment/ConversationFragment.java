// Stand-in for RongCloud IMKit's ConversationFragment: the chat screen of the conversation named by the hosting activity's
// intent data (rong://<package>/conversation/<type>?targetId=&title=): messages, a text box with send, and a button per
// extension provider. Taps on a sender or a message go to the app's ConversationBehaviorListener.
package io.rong.imkit.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.LocationMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.List;

public class ConversationFragment extends Fragment implements Runnable {
	private Conversation conversation;
	private final List<Message> messages = new ArrayList<>();
	private BaseAdapter adapter;
	private ListView list;
	private InputProvider.ExtendProvider pending;

	/** The one-line text shown for a message. */
	static String summary(MessageContent c) {
		if (c instanceof TextMessage) {
			return ((TextMessage) c).getContent();
		} else if (c instanceof ImageMessage) {
			return "[图片]";
		} else if (c instanceof LocationMessage) {
			return "[位置] " + ((LocationMessage) c).getPoi();
		} else if (c instanceof VoiceMessage) {
			return "[语音]";
		} else if (c instanceof RichContentMessage) {
			return ((RichContentMessage) c).getTitle();
		} else if (c instanceof InformationNotificationMessage) {
			return ((InformationNotificationMessage) c).getMessage();
		}
		return "[消息]";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Context ctx = getActivity();
		Uri uri = getActivity().getIntent().getData();
		conversation = new Conversation(Conversation.ConversationType.valueOf(uri.getLastPathSegment().toUpperCase()), uri.getQueryParameter("targetId"));
		String title = uri.getQueryParameter("title");
		LinearLayout root = new LinearLayout(ctx);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView titleView = new TextView(ctx);
		titleView.setText(title != null ? title : RongContext.getInstance().getConversationTitle(conversation.getConversationType(), conversation.getTargetId()));
		titleView.setTextSize(18);
		titleView.setPadding(20, 20, 20, 20);
		root.addView(titleView);
		list = new ListView(ctx);
		adapter = new MessageAdapter();
		list.setAdapter(adapter);
		root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout input = new LinearLayout(ctx);
		final EditText text = new EditText(ctx);
		input.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Button send = new Button(ctx);
		send.setText("发送");
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (text.length() > 0) {
					RongIM.getInstance().sendMessage(conversation.getConversationType(), conversation.getTargetId(), TextMessage.obtain(text.getText().toString()));
					text.setText("");
				}
			}
		});
		input.addView(send);
		for (final InputProvider.ExtendProvider p : RongContext.getInstance().getExtendProviders(conversation.getConversationType())) {
			CharSequence name = p.obtainPluginTitle(ctx);
			if (name != null) {
				Button b = new Button(ctx);
				b.setText(name);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pending = p;
						p.setCurrentConversation(ConversationFragment.this, conversation);
						p.onPluginClick(v);
					}
				});
				input.addView(b);
			}
		}
		root.addView(input);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		RongIMClient.addObserver(this);
		RongIMClient.setShownConversation(conversation.getTargetId());
		run();
	}

	@Override
	public void onPause() {
		RongIMClient.removeObserver(this);
		RongIMClient.setShownConversation(null);
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (pending != null) {
			pending.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** Reloads the messages and marks them read. */
	@Override
	public void run() {
		messages.clear();
		Conversation c = RongIMClient.getInstance() == null ? null : RongIMClient.getInstance().getConversation(conversation.getTargetId());
		if (c != null) {
			messages.addAll(c.getMessages());
			c.setUnreadMessageCount(0);
		}
		adapter.notifyDataSetChanged();
		list.setSelection(messages.size() - 1);
	}

	private class MessageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Context ctx = getActivity();
			final Message m = messages.get(position);
			final RongIM.ConversationBehaviorListener l = RongContext.getInstance().getConversationBehaviorListener();
			LinearLayout row = new LinearLayout(ctx);
			row.setOrientation(LinearLayout.VERTICAL);
			row.setPadding(20, 10, 20, 10);
			final UserInfo user = RongContext.getInstance().getUserInfoFromCache(m.getSenderUserId());
			TextView name = new TextView(ctx);
			name.setText(user == null ? m.getSenderUserId() : user.getName());
			name.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (l != null) {
						l.onUserPortraitClick(ctx, m.getConversationType(), user);
					}
				}
			});
			row.addView(name);
			View body;
			if (m.getContent() instanceof ImageMessage && ((ImageMessage) m.getContent()).getThumUri() != null) {
				ImageView image = new ImageView(ctx);
				image.setAdjustViewBounds(true);
				image.setMaxHeight(300);
				image.setImageBitmap(BitmapFactory.decodeFile(((ImageMessage) m.getContent()).getThumUri().getPath()));
				body = image;
			} else {
				TextView t = new TextView(ctx);
				t.setText(summary(m.getContent()) + (m.getSentStatus() == Message.SentStatus.FAILED ? " (发送失败)" : ""));
				body = t;
			}
			body.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (l != null) {
						l.onMessageClick(ctx, v, m);
					}
				}
			});
			row.addView(body);
			return row;
		}
	}
}

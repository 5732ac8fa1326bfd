// Stand-in for RongCloud IMKit's RongIM: the app's entry to the chat SDK (see RongContext, RongIMClient and the fragments
// ConversationListFragment / ConversationFragment that stand in for IMKit's screens).
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import io.rong.imkit.model.UIConversation;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.LocationMessage;

public class RongIM {
	private static RongIM sInstance;

	public interface UserInfoProvider {
		UserInfo getUserInfo(String userId);
	}

	public interface GroupInfoProvider {
		Group getGroupInfo(String groupId);
	}

	public interface ConversationBehaviorListener {
		boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo user);

		boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo user);

		boolean onMessageClick(Context context, View view, Message message);

		boolean onMessageLongClick(Context context, View view, Message message);

		boolean onMessageLinkClick(Context context, String link);
	}

	public interface ConversationListBehaviorListener {
		boolean onConversationClick(Context context, View view, UIConversation conversation);

		boolean onConversationLongClick(Context context, View view, UIConversation conversation);

		boolean onConversationPortraitClick(Context context, Conversation.ConversationType conversationType, String targetId);

		boolean onConversationPortraitLongClick(Context context, Conversation.ConversationType conversationType, String targetId);
	}

	public enum SentMessageErrorCode {
		NOT_IN_CHATROOM, NOT_IN_DISCUSSION, NOT_IN_GROUP, REJECTED_BY_BLACKLIST
	}

	public interface OnSendMessageListener {
		Message onSend(Message message);

		boolean onSent(Message message, SentMessageErrorCode sentMessageErrorCode);
	}

	public interface LocationProvider {
		interface LocationCallback {
			void onSuccess(LocationMessage message);

			void onFailure(String msg);
		}

		void onStartLocation(Context context, LocationCallback callback);
	}

	public static void init(Context context) {
		RongContext.init(context);
		RongIMClient.init(context);
		sInstance = new RongIM();
	}

	public static RongIM getInstance() {
		return sInstance;
	}

	public static void connect(String token, RongIMClient.ConnectCallback callback) {
		RongIMClient.connect(token, callback);
	}

	public static void registerMessageType(Class<? extends MessageContent> type) {
		RongIMClient.registerMessageType(type);
	}

	public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
		RongContext.userInfoProvider = provider;
		RongContext.cacheUserInfo = isCacheUserInfo;
	}

	public static void setGroupInfoProvider(GroupInfoProvider provider, boolean isCacheGroupInfo) {
		RongContext.groupInfoProvider = provider;
		RongContext.cacheGroupInfo = isCacheGroupInfo;
	}

	public static void setConversationBehaviorListener(ConversationBehaviorListener listener) {
		RongContext.conversationBehaviorListener = listener;
	}

	public static void setConversationListBehaviorListener(ConversationListBehaviorListener listener) {
		RongContext.conversationListBehaviorListener = listener;
	}

	public static void setLocationProvider(LocationProvider provider) {
		RongContext.locationProvider = provider;
	}

	public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
		RongIMClient.setOnReceiveMessageListener(listener);
	}

	public static void resetInputExtensionProvider(Conversation.ConversationType type, InputProvider.ExtendProvider[] providers) {
		RongContext.extendProviders.put(type, providers);
	}

	public void setSendMessageListener(OnSendMessageListener listener) {
		RongContext.sendMessageListener = listener;
	}

	/** The connected client, or null while not connected. */
	public RongIMClient getRongIMClient() {
		return RongIMClient.getInstance();
	}

	public void disconnect() {
		RongIMClient.disconnectCurrent();
	}

	/**
	 * isReceivePush is ignored: IMKit uses it to choose whether push messages still arrive after
	 * disconnecting, but here it only disconnects.
	 */
	public void disconnect(boolean isReceivePush) {
		disconnect();
	}

	public void refreshUserInfoCache(UserInfo userInfo) {
		RongContext.getInstance().users.put(userInfo.getUserId(), userInfo);
		RongIMClient.notifyObservers();
	}

	public void refreshGroupInfoCache(Group group) {
		RongContext.getInstance().groups.put(group.getId(), group);
		RongIMClient.notifyObservers();
	}

	public void startPrivateChat(Context context, String targetUserId, String title) {
		startConversation(context, Conversation.ConversationType.PRIVATE, targetUserId, title);
	}

	public void startGroupChat(Context context, String targetGroupId, String title) {
		startConversation(context, Conversation.ConversationType.GROUP, targetGroupId, title);
	}

	/** Sends through the connected client (POST /api/rongSend), passing the message through the app's OnSendMessageListener. */
	public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content) {
		Message m = Message.obtain(targetId, type, content);
		final OnSendMessageListener l = RongContext.sendMessageListener;
		if (l != null) {
			m = l.onSend(m);
		}
		final Message message = m;
		if (message != null && RongIMClient.getInstance() != null) {
			RongIMClient.getInstance().sendMessage(message, new Runnable() {
				@Override
				public void run() {
					if (l != null) {
						l.onSent(message, null);
					}
				}
			});
		}
	}
	/** Opens the app's activity that handles rong://<package>/conversation/<type>?targetId=&title= (it shows ConversationFragment). */
	public void startConversation(Context context, Conversation.ConversationType type, String targetId, String title) {
		Uri uri = Uri.parse("rong://" + context.getPackageName()).buildUpon().appendPath("conversation")
				.appendPath(type.name().toLowerCase()).appendQueryParameter("targetId", targetId)
				.appendQueryParameter("title", title).build();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(context.getPackageName());
		context.startActivity(intent.setComponent(intent.resolveActivity(context.getPackageManager())));
	}
}

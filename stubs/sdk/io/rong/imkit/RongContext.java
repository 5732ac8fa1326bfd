// Stand-in for RongCloud IMKit's RongContext: the application context the chat SDK runs in, with the providers and listeners
// the app registered through RongIM (kept for the process) and the user/group info cache.
package io.rong.imkit;

import android.content.Context;
import android.content.ContextWrapper;

import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

public class RongContext extends ContextWrapper {
	private static RongContext sContext;

	static RongIM.UserInfoProvider userInfoProvider;
	static boolean cacheUserInfo;
	static RongIM.GroupInfoProvider groupInfoProvider;
	static boolean cacheGroupInfo;
	static RongIM.ConversationBehaviorListener conversationBehaviorListener;
	static RongIM.ConversationListBehaviorListener conversationListBehaviorListener;
	static RongIM.LocationProvider locationProvider;
	static RongIM.OnSendMessageListener sendMessageListener;
	static final Map<Conversation.ConversationType, InputProvider.ExtendProvider[]> extendProviders = new HashMap<>();
	final Map<String, UserInfo> users = new HashMap<>();
	final Map<String, Group> groups = new HashMap<>();

	private RongContext(Context base) {
		super(base);
	}

	static void init(Context context) {
		sContext = new RongContext(context.getApplicationContext());
	}

	public static RongContext getInstance() {
		return sContext;
	}

	public RongIM.ConversationBehaviorListener getConversationBehaviorListener() {
		return conversationBehaviorListener;
	}

	public RongIM.ConversationListBehaviorListener getConversationListBehaviorListener() {
		return conversationListBehaviorListener;
	}

	public RongIM.LocationProvider getLocationProvider() {
		return locationProvider;
	}

	public InputProvider.ExtendProvider[] getExtendProviders(Conversation.ConversationType type) {
		InputProvider.ExtendProvider[] providers = extendProviders.get(type);
		return providers == null ? new InputProvider.ExtendProvider[0] : providers;
	}

	/** From the cache, else from the app's UserInfoProvider (cached when the app asked for it). */
	public UserInfo getUserInfoFromCache(String userId) {
		// The provider is called synchronously on the caller's thread here; IMKit calls it off the
		// main thread.
		UserInfo info = users.get(userId);
		if (info == null && userInfoProvider != null) {
			info = userInfoProvider.getUserInfo(userId);
			if (info != null && cacheUserInfo) {
				users.put(userId, info);
			}
		}
		return info;
	}

	public Group getGroupInfoFromCache(String groupId) {
		Group group = groups.get(groupId);
		if (group == null && groupInfoProvider != null) {
			group = groupInfoProvider.getGroupInfo(groupId);
			if (group != null && cacheGroupInfo) {
				groups.put(groupId, group);
			}
		}
		return group;
	}

	/** The name shown for a conversation: the group's name, else the user's. */
	public String getConversationTitle(Conversation.ConversationType type, String targetId) {
		if (type == Conversation.ConversationType.GROUP) {
			Group g = getGroupInfoFromCache(targetId);
			return g == null ? targetId : g.getName();
		}
		UserInfo u = getUserInfoFromCache(targetId);
		return u == null ? targetId : u.getName();
	}
}

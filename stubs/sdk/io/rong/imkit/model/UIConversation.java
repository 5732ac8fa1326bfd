// Stand-in for RongCloud IMKit's UIConversation: a conversation row as the conversation-list listener sees it.
package io.rong.imkit.model;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;

public class UIConversation {
	private final Conversation conversation;

	public UIConversation(Conversation conversation) {
		this.conversation = conversation;
	}

	public MessageContent getMessageContent() {
		return conversation.getLatestMessage();
	}

	/** The sender of the latest message. */
	public String getConversationSenderId() {
		return conversation.getSenderUserId();
	}
}

// Stand-in for RongCloud's Conversation: one chat target with its messages (kept in memory) and unread count.
package io.rong.imlib.model;

import java.util.ArrayList;
import java.util.List;

public class Conversation {
	public enum ConversationType {
		PRIVATE, DISCUSSION, GROUP, CUSTOMER_SERVICE, SYSTEM
	}

	private ConversationType conversationType;
	private String targetId;
	private int unreadMessageCount;
	private final List<Message> messages = new ArrayList<>();

	public Conversation(ConversationType conversationType, String targetId) {
		this.conversationType = conversationType;
		this.targetId = targetId;
	}

	public ConversationType getConversationType() {
		return conversationType;
	}

	public String getTargetId() {
		return targetId;
	}

	public int getUnreadMessageCount() {
		return unreadMessageCount;
	}

	public void setUnreadMessageCount(int unreadMessageCount) {
		this.unreadMessageCount = unreadMessageCount;
	}

	/** The messages in the order they were sent or received. */
	public List<Message> getMessages() {
		return messages;
	}

	/**
	 * This throws on a conversation with no messages. RongCloud's Conversation returns a stored
	 * field that can be null.
	 */
	public MessageContent getLatestMessage() {
		return messages.get(messages.size() - 1).getContent();
	}

	public String getSenderUserId() {
		return messages.get(messages.size() - 1).getSenderUserId();
	}
}

// Stand-in for RongCloud's Message: a MessageContent with its conversation, sender, time and send state.
package io.rong.imlib.model;

public class Message {
	/**
	 * The SDK's SentStatus has further states such as RECEIVED and READ, but this stub uses only
	 * these three.
	 */
	public enum SentStatus {
		SENDING, SENT, FAILED
	}

	private Conversation.ConversationType conversationType;
	private String targetId;
	private String senderUserId;
	private long sentTime;
	private SentStatus sentStatus = SentStatus.SENT;
	private MessageContent content;

	public static Message obtain(String targetId, Conversation.ConversationType type, MessageContent content) {
		Message m = new Message();
		m.targetId = targetId;
		m.conversationType = type;
		m.content = content;
		m.sentTime = System.currentTimeMillis();
		return m;
	}

	public Conversation.ConversationType getConversationType() {
		return conversationType;
	}

	public String getTargetId() {
		return targetId;
	}

	public String getSenderUserId() {
		return senderUserId;
	}

	public void setSenderUserId(String senderUserId) {
		this.senderUserId = senderUserId;
	}

	public long getSentTime() {
		return sentTime;
	}

	public void setSentTime(long sentTime) {
		this.sentTime = sentTime;
	}

	public SentStatus getSentStatus() {
		return sentStatus;
	}

	public void setSentStatus(SentStatus sentStatus) {
		this.sentStatus = sentStatus;
	}

	public MessageContent getContent() {
		return content;
	}
}

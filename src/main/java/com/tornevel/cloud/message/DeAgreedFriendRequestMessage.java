package com.tornevel.cloud.message;

import org.json.JSONObject;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

/**
 * 好友请求被同意的消息。
 */
@MessageTag("app:AgreedFriendRequest")
public class DeAgreedFriendRequestMessage extends MessageContent {
	private String message;

	public DeAgreedFriendRequestMessage(byte[] data) {
		try {
			message = new JSONObject(new String(data, "UTF-8")).optString("message");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getMessage() {
		return message;
	}

	@Override
	public byte[] encode() {
		try {
			return new JSONObject().put("message", message).toString().getBytes("UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

package com.tornevel.cloud.model;

import org.json.JSONObject;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

/**
 * 系统推送的通知消息（通知公告、朋友圈动态、订单），content 为带 type 的 JSON 字符串。
 */
@MessageTag("RC:NoticeNtf")
public class NoticeNotificationMessage extends MessageContent {
	private String content;

	public NoticeNotificationMessage(byte[] data) {
		try {
			content = new JSONObject(new String(data, "UTF-8")).optString("content");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getContent() {
		return content;
	}

	@Override
	public byte[] encode() {
		try {
			return new JSONObject().put("content", content).toString().getBytes("UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

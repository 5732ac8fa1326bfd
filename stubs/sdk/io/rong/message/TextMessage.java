// Stand-in for RongCloud's TextMessage (objectName RC:TxtMsg): {"content","extra"}.
package io.rong.message;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

@MessageTag("RC:TxtMsg")
public class TextMessage extends MessageContent {
	private String content;
	private String extra;

	/**
	 * Extra stays null here, since unlike RongCloud's TextMessage this stub has no setExtra.
	 */
	public static TextMessage obtain(String text) {
		TextMessage m = new TextMessage(json());
		m.content = text;
		return m;
	}

	public TextMessage(byte[] data) {
		JSONObject o = parse(data);
		content = o.optString("content");
		extra = o.optString("extra", null);
	}

	public String getContent() {
		return content;
	}

	public String getExtra() {
		return extra;
	}

	@Override
	public byte[] encode() {
		return json("content", content, "extra", extra);
	}
}

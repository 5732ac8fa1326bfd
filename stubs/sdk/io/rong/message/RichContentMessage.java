// Stand-in for RongCloud's RichContentMessage (objectName RC:ImgTextMsg): {"title","content","extra"}.
package io.rong.message;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

@MessageTag("RC:ImgTextMsg")
public class RichContentMessage extends MessageContent {
	/**
	 * RongCloud's class also has imgUrl and url; this stub drops them.
	 */
	private String title;
	private String content;
	private String extra;

	public RichContentMessage(byte[] data) {
		JSONObject o = parse(data);
		title = o.optString("title");
		content = o.optString("content");
		extra = o.optString("extra", null);
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getExtra() {
		return extra;
	}

	@Override
	public byte[] encode() {
		return json("title", title, "content", content, "extra", extra);
	}
}

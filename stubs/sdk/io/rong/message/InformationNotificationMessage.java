// Stand-in for RongCloud's InformationNotificationMessage (objectName RC:InfoNtf): {"message","extra"}.
package io.rong.message;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

@MessageTag("RC:InfoNtf")
public class InformationNotificationMessage extends MessageContent {
	private String message;
	/**
	 * RongCloud's class exposes extra by getter; this stub does not.
	 */
	private String extra;

	public InformationNotificationMessage(byte[] data) {
		JSONObject o = parse(data);
		message = o.optString("message");
		extra = o.optString("extra", null);
	}

	public String getMessage() {
		return message;
	}

	@Override
	public byte[] encode() {
		return json("message", message, "extra", extra);
	}
}

// Stand-in for RongCloud's VoiceMessage (objectName RC:VcMsg): {"content": base64 audio, "duration"}; received audio is saved to the cache.
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

@MessageTag("RC:VcMsg")
public class VoiceMessage extends MessageContent {
	private Uri uri;
	private int duration;

	public VoiceMessage(byte[] data) {
		JSONObject o = parse(data);
		uri = save(o.optString("content"), ".amr");
		duration = o.optInt("duration");
	}

	public Uri getUri() {
		return uri;
	}

	@Override
	public byte[] encode() {
		return json("content", read(uri), "duration", duration);
	}
}

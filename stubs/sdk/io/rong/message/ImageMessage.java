// Stand-in for RongCloud's ImageMessage (objectName RC:ImgMsg): {"content": base64 image, "imageUri": remote url}; a received image is saved to the cache (local and thumb uri).
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

@MessageTag("RC:ImgMsg")
public class ImageMessage extends MessageContent {
	private Uri thumUri;
	private Uri localUri;
	private Uri remoteUri;

	public static ImageMessage obtain(Uri thumUri, Uri localUri) {
		ImageMessage m = new ImageMessage(json());
		m.thumUri = thumUri;
		m.localUri = localUri;
		return m;
	}

	public ImageMessage(byte[] data) {
		JSONObject o = parse(data);
		remoteUri = uri(o, "imageUri");
		localUri = thumUri = save(o.optString("content"), ".jpg");
	}

	public Uri getThumUri() {
		return thumUri;
	}

	public Uri getLocalUri() {
		return localUri;
	}

	public Uri getRemoteUri() {
		return remoteUri;
	}

	@Override
	public byte[] encode() {
		return json("content", read(localUri), "imageUri", remoteUri == null ? null : remoteUri.toString());
	}
}

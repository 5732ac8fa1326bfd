// Stand-in for RongCloud IMLib's MessageContent: a message body, sent as the JSON that encode() gives and rebuilt by a (byte[]) constructor.
package io.rong.imlib.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import io.rong.imkit.RongContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageContent implements Parcelable {

	public abstract byte[] encode();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByteArray(encode());
	}

	protected static JSONObject parse(byte[] data) {
		try {
			return new JSONObject(new String(data, "UTF-8"));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	/** JSON bytes of the given key/value pairs; null values are left out. */
	protected static byte[] json(Object... keyValues) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < keyValues.length; i += 2) {
				o.put((String) keyValues[i], keyValues[i + 1]);
			}
			return o.toString().getBytes("UTF-8");
		} catch (JSONException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	protected static Uri uri(JSONObject o, String key) {
		return o.isNull(key) ? null : Uri.parse(o.optString(key));
	}

	/** Base64 of the file or content behind the uri (media travels inside the message). */
	protected static String read(Uri uri) {
		if (uri == null) {
			return null;
		}
		try (InputStream in = RongContext.getInstance().getContentResolver().openInputStream(uri)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			return null;
		}
	}

	/** Writes received base64 media to the cache and returns its file uri. */
	protected static Uri save(String base64, String suffix) {
		if (base64 == null || base64.length() == 0) {
			return null;
		}
		try {
			File f = File.createTempFile("rong", suffix, RongContext.getInstance().getCacheDir());
			try (FileOutputStream out = new FileOutputStream(f)) {
				out.write(Base64.decode(base64, Base64.NO_WRAP));
			}
			return Uri.fromFile(f);
		} catch (Exception e) {
			return null;
		}
	}
}

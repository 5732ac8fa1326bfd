// Stand-in for RongCloud's ContactNotificationMessage (objectName RC:ContactNtf): {"message","extra"}; Parcelable for Intent extras.
package io.rong.message;

import android.os.Parcel;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

@MessageTag("RC:ContactNtf")
public class ContactNotificationMessage extends MessageContent {
	/**
	 * This stub keeps only message and extra; RongCloud's class also carries operation,
	 * sourceUserId and targetUserId.
	 */
	private String message;
	private String extra;

	public ContactNotificationMessage(byte[] data) {
		JSONObject o = parse(data);
		message = o.optString("message");
		extra = o.optString("extra", null);
	}

	public String getMessage() {
		return message;
	}

	public String getExtra() {
		return extra;
	}

	@Override
	public byte[] encode() {
		return json("message", message, "extra", extra);
	}

	public static final Creator<ContactNotificationMessage> CREATOR = new Creator<ContactNotificationMessage>() {
		@Override
		public ContactNotificationMessage createFromParcel(Parcel in) {
			return new ContactNotificationMessage(in.createByteArray());
		}

		@Override
		public ContactNotificationMessage[] newArray(int size) {
			return new ContactNotificationMessage[size];
		}
	};
}

// Stand-in for RongCloud's LocationMessage (objectName RC:LBSMsg): {"latitude","longitude","poi"}; Parcelable for Intent extras.
package io.rong.message;

import android.os.Parcel;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

@MessageTag("RC:LBSMsg")
public class LocationMessage extends MessageContent {
	private double lat;
	private double lng;
	private String poi;

	/**
	 * RongCloud's obtain also takes a map thumbnail Uri; this stub has no image.
	 */
	public static LocationMessage obtain(double lat, double lng, String poi) {
		return new LocationMessage(json("latitude", lat, "longitude", lng, "poi", poi));
	}

	public LocationMessage(byte[] data) {
		JSONObject o = parse(data);
		lat = o.optDouble("latitude");
		lng = o.optDouble("longitude");
		poi = o.optString("poi");
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public String getPoi() {
		return poi;
	}

	@Override
	public byte[] encode() {
		return json("latitude", lat, "longitude", lng, "poi", poi);
	}

	public static final Creator<LocationMessage> CREATOR = new Creator<LocationMessage>() {
		@Override
		public LocationMessage createFromParcel(Parcel in) {
			return new LocationMessage(in.createByteArray());
		}

		@Override
		public LocationMessage[] newArray(int size) {
			return new LocationMessage[size];
		}
	};
}

// Stand-in for xUtils 2's ResponseStream: the body of a synchronous call (HttpUtils.sendSync).
package com.lidroid.xutils.http;

import java.io.IOException;

public class ResponseStream {

	private final String body;

	public ResponseStream(String body) {
		this.body = body;
	}

	public String readString() throws IOException {
		return body;
	}
}

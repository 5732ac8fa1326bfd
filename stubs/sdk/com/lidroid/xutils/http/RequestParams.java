// Stand-in for xUtils 2's RequestParams: form fields and files (files make the request multipart).
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

	public final List<String[]> fields = new ArrayList<String[]>();
	public final List<Object[]> files = new ArrayList<Object[]>();

	public void addBodyParameter(String name, String value) {
		fields.add(new String[] { name, value });
	}

	public void addBodyParameter(String name, File file) {
		files.add(new Object[] { name, file });
	}
}

// Stand-in for the app's server: the fields and files of one request (query, url-encoded or multipart form).
package com.tornevel.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Req {
	private final Map<String, String> params = new HashMap<>();
	private final Map<String, List<File>> files = new HashMap<>();

	Req(HttpExchange ex) throws IOException {
		parseForm(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher boundary = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (boundary != null && type.startsWith("multipart/") && boundary.find()) {
			parseMultipart(body, ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1));
		} else {
			parseForm(new String(body, StandardCharsets.UTF_8));
		}
	}

	/** The field's value, null if it was not sent. */
	public String param(String name) {
		return params.get(name);
	}

	/** The files sent under this field, in order (empty if none). */
	public List<File> files(String field) {
		return files.getOrDefault(field, new ArrayList<>());
	}

	/** The first file sent under this field, or null. */
	public File file(String field) {
		List<File> l = files(field);
		return l.isEmpty() ? null : l.get(0);
	}

	private void parseForm(String s) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	private void parseMultipart(byte[] body, byte[] delim) throws IOException {
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 >= body.length || body[start] == '-' && body[start + 1] == '-') return;
			start += 2;
			int next = indexOf(body, delim, start);
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headEnd < 0 || headEnd > next) return;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int dataStart = headEnd + 4, dataEnd = next - 2;
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (name.find()) {
				if (fileName.find()) {
					File f = new File(Files.createTempDirectory("req").toFile(), new File(fileName.group(1)).getName());
					Files.write(f.toPath(), java.util.Arrays.copyOfRange(body, dataStart, dataEnd));
					files.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(f);
				} else {
					params.put(name.group(1), new String(body, dataStart, dataEnd - dataStart, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] a, byte[] p, int from) {
		outer:
		for (int i = from; i <= a.length - p.length; i++) {
			for (int j = 0; j < p.length; j++) if (a[i + j] != p[j]) continue outer;
			return i;
		}
		return -1;
	}
}

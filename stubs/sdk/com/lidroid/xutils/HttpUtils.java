// Stand-in for xUtils 2's HttpUtils: real HTTP over HttpURLConnection (form or multipart POST, GET, download),
// run on a worker thread, with the callback called on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpUtils {

	static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "xutils-http");
			t.setDaemon(true);
			return t;
		}
	});

	private final int timeout;

	public HttpUtils() {
		this(15000);
	}

	public HttpUtils(int connTimeout) {
		timeout = connTimeout;
	}

	/**
	 * Every call goes to the network, unlike xUtils, whose HttpUtils caches GET responses by
	 * default, and nothing is returned that could cancel the request.
	 */
	public <T> void send(final HttpMethod method, final String url, final RequestParams params, final RequestCallBack<T> callBack) {
		EXECUTOR.execute(new Runnable() {
			@Override
			@SuppressWarnings("unchecked")
			public void run() {
				try {
					deliver(callBack, (T) read(open(method, url, params, timeout)), null);
				} catch (HttpException e) {
					deliver(callBack, null, e);
				}
			}
		});
	}

	public ResponseStream sendSync(HttpMethod method, String url, RequestParams params) throws HttpException {
		return new ResponseStream(read(open(method, url, params, timeout)));
	}

	/**
	 * autoResume and autoRename are ignored, unlike in xUtils: the download always starts over, is
	 * written to the target path plus .tmp and is then renamed onto the target.
	 */
	public void download(final String url, final String target, boolean autoResume, boolean autoRename, final RequestCallBack<File> callBack) {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					File file = new File(target);
					save(url, file, timeout);
					deliver(callBack, file, null);
				} catch (HttpException e) {
					deliver(callBack, null, e);
				}
			}
		});
	}

	static <T> void deliver(final RequestCallBack<T> callBack, final T result, final HttpException error) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (error == null) {
					callBack.onSuccess(new ResponseInfo<T>(result));
				} else {
					callBack.onFailure(error, error.getMessage());
				}
			}
		});
	}

	static void save(String url, File file, int timeout) throws HttpException {
		HttpURLConnection conn = open(HttpMethod.GET, url, null, timeout);
		File part = new File(file.getPath() + ".tmp");
		try {
			file.getAbsoluteFile().getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				copy(in, out);
			} finally {
				in.close();
				out.close();
			}
			if (!part.renameTo(file)) {
				throw new IOException("cannot write " + file);
			}
		} catch (IOException e) {
			part.delete();
			throw new HttpException(e.toString(), e);
		} finally {
			conn.disconnect();
		}
	}

	private static HttpURLConnection open(HttpMethod method, String url, RequestParams params, int timeout) throws HttpException {
		try {
			String query = params == null ? "" : encode(params);
			boolean get = method == HttpMethod.GET;
			if (get && query.length() > 0) {
				url += (url.contains("?") ? "&" : "?") + query;
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			if (!get) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				byte[] body;
				if (params == null || params.files.isEmpty()) {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					body = query.getBytes(StandardCharsets.UTF_8);
				} else {
					String boundary = UUID.randomUUID().toString();
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					body = multipart(params, boundary);
				}
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			if (code / 100 != 2) {
				conn.disconnect();
				throw new HttpException("HTTP " + code + " " + url, null);
			}
			return conn;
		} catch (IOException e) {
			throw new HttpException(e.toString(), e);
		}
	}

	private static String read(HttpURLConnection conn) throws HttpException {
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new HttpException(e.toString(), e);
		} finally {
			conn.disconnect();
		}
	}

	private static String encode(RequestParams params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String[] f : params.fields) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(f[0], "UTF-8")).append('=').append(f[1] == null ? "" : URLEncoder.encode(f[1], "UTF-8"));
		}
		return sb.toString();
	}

	private static byte[] multipart(RequestParams params, String boundary) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String[] f : params.fields) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n"
					+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n" + (f[1] == null ? "" : f[1]) + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		for (Object[] f : params.files) {
			File file = (File) f[1];
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"; filename=\"" + file.getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			InputStream in = new FileInputStream(file);
			copy(in, out);
			in.close();
			out.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return out.toByteArray();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
	}
}

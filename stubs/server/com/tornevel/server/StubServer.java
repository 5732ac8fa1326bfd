// Stand-in for the app's server: a plain HTTP server on 127.0.0.1 that answers /api/<method> from the endpoint classes and serves uploads under /files/.
package com.tornevel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
	private final HttpServer http;
	private final Store store;
	private final List<Object> endpoints = new ArrayList<>();
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "stub-server");
		t.setDaemon(true);
		return t;
	});

	private StubServer(int port) throws Exception {
		store = new Store();
		endpoints.addAll(List.of(new AccountEndpoints(store), new ContactEndpoints(store), new ChatCloud(store), new EnterpriseEndpoints(store), new WorkEndpoints(store), new CircleEndpoints(store)));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/api/", this::api);
		http.createContext("/files/", this::file);
		http.setExecutor(pool);
		http.start();
		store.url = url();
	}

	/** Starts a server on the port (0 = a free one). */
	public static StubServer start(int port) throws Exception {
		return new StubServer(port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public Store store() {
		return store;
	}

	/** The endpoint object of this class (for tests: e.g. the SMS codes sent). */
	public <T> T endpoint(Class<T> type) {
		for (Object e : endpoints) if (type.isInstance(e)) return type.cast(e);
		return null;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	private void api(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/api/".length());
		try {
			Req req = new Req(ex);
			for (Object e : endpoints) {
				Method m;
				try {
					m = e.getClass().getMethod(name, Req.class);
				} catch (NoSuchMethodException next) {
					continue;
				}
				String body;
				synchronized (store) {
					body = (String) m.invoke(e, req);
				}
				send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
				return;
			}
			send(ex, 404, "text/plain", ("no method " + name).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
			t.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void file(HttpExchange ex) throws IOException {
		File root = store.uploadDir();
		File f = new File(root, URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/files/".length()), StandardCharsets.UTF_8));
		if (!f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || !f.isFile()) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		String type = URLConnection.guessContentTypeFromName(f.getName());
		send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Starts the server by hand: port 8090 or args[0]. */
	public static void main(String[] args) throws Exception {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("server stand-in at " + s.url());
	}
}

/*
 * Stand-in support (not part of the app): the small HTTP plumbing shared by the stand-in servers
 * of com.att.stubs. It starts a com.sun.net.httpserver server on 127.0.0.1 and reads query
 * strings, form bodies and multipart/form-data bodies, the way the app sends them.
 */
package com.att.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves every request through one handler on the loopback address: start binds the server with a
 * daemon thread pool, and each exchange goes to the subclass's serve, where a runtime failure is
 * answered as 500 and the exchange is closed afterwards. The static helpers parse query strings,
 * form bodies and multipart bodies (by byte search for the boundary), and send writes the status
 * and body. getPort works only between start and stop.
 */
public abstract class StubHttp implements HttpHandler {

	private HttpServer server;
	private ExecutorService executor;

	/** Starts listening on 127.0.0.1 at the given port (0: a free one). */
	public synchronized void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, getClass().getSimpleName());
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this);
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** host:port of this server, as the app's settings take it. */
	public String getHostAndPort() {
		return "127.0.0.1:" + getPort();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			serve(exchange);
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain", e.toString());
		} finally {
			exchange.close();
		}
	}

	protected abstract void serve(HttpExchange exchange) throws IOException;

	// ---------------------------------------------------------------- requests

	public static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (rawQuery == null || rawQuery.isEmpty()) {
			return map;
		}
		for (String pair : rawQuery.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			map.put(name, value);
		}
		return map;
	}

	/** Form pairs in order; a name may come twice (the session request sends "style" twice). */
	public static List<String[]> parseForm(String body) {
		List<String[]> list = new ArrayList<String[]>();
		if (body == null || body.isEmpty()) {
			return list;
		}
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				list.add(new String[] {decode(pair.substring(0, eq)), decode(pair.substring(eq + 1))});
			}
		}
		return list;
	}

	public static String formValue(List<String[]> form, String name) {
		for (String[] pair : form) {
			if (pair[0].equals(name)) {
				return pair[1];
			}
		}
		return null;
	}

	public static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	public static byte[] readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** One part of a multipart/form-data body. */
	public static class Part {
		public final String name;
		public final String fileName;
		public final byte[] data;

		Part(String name, String fileName, byte[] data) {
			this.name = name;
			this.fileName = fileName;
			this.data = data;
		}

		public String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	/** Splits a multipart/form-data body at its boundary; an empty list for another body. */
	public static List<Part> parseMultipart(String contentType, byte[] body) {
		List<Part> parts = new ArrayList<Part>();
		if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
			return parts;
		}
		int b = contentType.indexOf("boundary=");
		if (b < 0) {
			return parts;
		}
		String boundary = contentType.substring(b + "boundary=".length()).split(";")[0].trim();
		if (boundary.startsWith("\"")) {
			boundary = boundary.substring(1, boundary.length() - 1);
		}
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int next = indexOf(body, delimiter, start);
			if (next < 0) {
				break;
			}
			// the part lies between the CRLF after the delimiter and the CRLF before the next one
			int partStart = start + 2;
			int partEnd = next - 2;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
			if (headersEnd > 0 && headersEnd < partEnd) {
				String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.ISO_8859_1);
				byte[] data = new byte[Math.max(0, partEnd - (headersEnd + 4))];
				System.arraycopy(body, headersEnd + 4, data, 0, data.length);
				parts.add(new Part(headerParam(headers, "name"), headerParam(headers, "filename"), data));
			}
			pos = next;
		}
		return parts;
	}

	private static String headerParam(String headers, String param) {
		String key = " " + param + "=\"";
		int i = headers.indexOf(key);
		if (i < 0) {
			key = ";" + param + "=\"";
			i = headers.indexOf(key);
		}
		if (i < 0) {
			return null;
		}
		int end = headers.indexOf('"', i + key.length());
		return end < 0 ? null : headers.substring(i + key.length(), end);
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- answers

	public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		send(exchange, status, contentType, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
	}

	public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		if (contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		// A length of -1 tells HttpServer that no body follows, so an empty answer goes out
		// without one; 0 would instead mean a chunked body.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}

/*
 * A loopback HTTP server answers the services the app calls. It decodes each request's form,
 * records it in calls, and replies by path and by the app field. Tests seed files and messages,
 * then read calls, files and failIndex to check what the client sent. Requests are handled on the
 * server's threads while tests read the same collections, so those collections are concurrent and
 * failIndex is volatile.
 */
package fox.core.proxy.comm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import fox.core.util.MD5Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The project's backend on 127.0.0.1 (port 0), answering what the code sends: services at
 * /services/<name> (echoing the form and the Fox-Session it got), the file service, the message
 * service, and plain files under /direct/.
 */
class Backend implements HttpHandler {
	final HttpServer server;
	final String address;
	/**
	 * File contents keyed by service path, such as "res/a.txt"; uploads write here and downloads
	 * read from here.
	 */
	final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/**
	 * Every request's form plus its "_uri", in arrival order.
	 */
	final List<Map<String, String>> calls = new CopyOnWriteArrayList<>();
	final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
	/** The offset of a page that the service refuses once. */
	volatile int failIndex = -1;

	Backend() throws IOException {
		// Port 0 lets the system pick a free port; address is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
		address = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	void stop() {
		server.stop(0);
	}

	/**
	 * Counts the recorded requests whose form holds value under key, e.g. how many
	 * pagingDownloadFile calls one download made.
	 */
	int count(String key, String value) {
		int n = 0;
		for (Map<String, String> call : calls) {
			n += value.equals(call.get(key)) ? 1 : 0;
		}
		return n;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		// HttpHandler may only throw IOException, so every other failure is wrapped.
		try {
			answer(ex);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private void answer(HttpExchange ex) throws Exception {
		// ISO-8859-1 maps each byte to one char, so binary file parts survive and turn back into
		// the same bytes through getBytes(ISO_8859_1).
		String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> form = type != null && type.startsWith("multipart") ? multipart(body, type) : form(body);
		String path = ex.getRequestURI().getPath();
		String session = ex.getRequestHeaders().getFirst("Fox-Session");
		form.put("_uri", path);
		calls.add(form);
		// String.valueOf turns an absent field into "null", so the comparisons below need no null
		// checks.
		String app = String.valueOf(form.get("app"));
		byte[] file = files.get(String.valueOf(form.get("path")));
		if (path.startsWith("/direct/")) {
			// Strips the 8 characters of "/direct/", so "/direct/res/big.bin" serves
			// files["res/big.bin"].
			byte[] content = files.get(path.substring(8));
			if (content != null) {
				send(ex, 200, content, null);
			} else if ("uploadFile".equals(app)) {
				send(ex, 200, ("stored " + form.get("fileName") + " " + form.get("k")).getBytes(), null);
			} else {
				send(ex, 404, "no such file".getBytes(), null);
			}
		} else if (path.equals("/services/webSocketAcceptor")) {
			// Only a "get" waits for a message, up to 200 ms; anything else, or an empty queue,
			// gets a heartbeat.
			String message = "get".equals(form.get("_$type")) ? messages.poll(200, TimeUnit.MILLISECONDS) : null;
			send(ex, 200, (message == null ? "{\"msgType\":\"#heart\"}" : message).getBytes(), null);
		} else if (path.equals("/services/fail")) {
			send(ex, 500, "boom".getBytes(), null);
		} else if (!path.equals("/services/fileService")) {
			if (session == null) {
				ex.getResponseHeaders().add("Fox-Session", "S1");
			}
			form.put("session", String.valueOf(session));
			ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
			send(ex, 200, new org.json.JSONObject(form).toString().getBytes(StandardCharsets.UTF_8), null);
		} else if ("getStamp".equals(app)) {
			// The stamp is the MD5 of the stored bytes, or empty when nothing is stored.
			send(ex, 200, (file == null ? "" : MD5Util.digestMD5(file)).getBytes(), null);
		} else if ("getSize".equals(app)) {
			send(ex, 200, String.valueOf(file.length).getBytes(), null);
		} else if ("downloadFile".equals(app)) {
			send(ex, 200, file, MD5Util.digestMD5(file));
		} else if ("pagingDownloadFile".equals(app)) {
			int index = Integer.parseInt(form.get("index"));
			byte[] page = Arrays.copyOfRange(file, index, index + Integer.parseInt(form.get("length")));
			send(ex, 200, page, MD5Util.digestMD5(page));
		} else if ("downloadFiles".equals(app)) {
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			ZipOutputStream out = new ZipOutputStream(zip);
			// includeFiles is newline-separated; each name becomes a zip entry as given, read from
			// path + "/" + name, so "b/c.txt" keeps its folder.
			for (String name : form.get("includeFiles").split("\n")) {
				out.putNextEntry(new ZipEntry(name));
				out.write(files.get(form.get("path") + "/" + name));
			}
			out.close();
			send(ex, 200, zip.toByteArray(), MD5Util.digestMD5(zip.toByteArray()));
		} else if ("uploadFile".equals(app)) {
			files.put(form.get("savePath") + "/" + form.get("fileName"), form.get("file").getBytes(StandardCharsets.ISO_8859_1));
			send(ex, 200, "true".getBytes(), null);
		} else if ("pagingUploadFile".equals(app)) {
			int index = Integer.parseInt(form.get("index"));
			// The page at failIndex is refused once; failIndex then resets to -1, so the same page
			// succeeds on a retry.
			boolean ok = index != failIndex;
			failIndex = ok ? failIndex : -1;
			if (ok) {
				byte[] old = files.getOrDefault(form.get("savePath"), new byte[0]);
				byte[] page = form.get("file").getBytes(StandardCharsets.ISO_8859_1);
				// Grows the stored bytes to cover the page and copies it in at its offset; 4096
				// stored bytes plus a 4096-byte page at 4096 give 8192 bytes.
				byte[] all = Arrays.copyOf(old, Math.max(old.length, index + page.length));
				System.arraycopy(page, 0, all, index, page.length);
				files.put(form.get("savePath"), all);
			}
			send(ex, 200, String.valueOf(ok).getBytes(), null);
		}
	}

	/** A 200 with a body goes chunked. */
	private static void send(HttpExchange ex, int code, byte[] body, String md5) throws IOException {
		if (md5 != null) {
			ex.getResponseHeaders().add("fileMD5", md5);
		}
		// -1 sends no body, 0 sends chunked, and anything else is a fixed length; a 404 "no such
		// file" goes with length 12.
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : code == 200 ? 0 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Splits on & and the first =; pairs without a name are skipped, and values are URL-decoded as
	 * UTF-8 while names are not.
	 */
	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> form = new ConcurrentHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static Map<String, String> multipart(String body, String type) {
		Map<String, String> form = new ConcurrentHashMap<>();
		Pattern name = Pattern.compile("name=\"([^\"]*)\"");
		// Each part takes its first name="..." as key and, as value, the text from after the blank
		// line up to its last two characters, the CRLF before the next boundary; parts without
		// headers, such as the preamble, are skipped.
		for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
			int end = part.indexOf("\r\n\r\n");
			Matcher m = name.matcher(part);
			if (end > 0 && m.find()) {
				form.put(m.group(1), part.substring(end + 4, part.length() - 2));
			}
		}
		return form;
	}
}

/*
 * Serves the app's update protocol over loopback HTTP from an in-memory map of paths to bytes.
 * Each post to fileService is parsed as a URL-encoded form, its app and path are recorded in apps,
 * and it is answered from files. The answer may be existence, size, MD5 stamp, plain or stamped
 * listings, a single or paged download, or a zip of several files. grayscale always answers an
 * empty body. settings returns the text that points the app's version address at this server and
 * turns updates on.
 */
package fox.core.version;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fox.core.util.MD5Util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A loopback file service answering the forms the app posts to publicity/fileService and
 * publicity/grayscale, over the files a test puts in {@link #files}.
 */
public class FileService {
	/**
	 * The TreeMap keeps names sorted, so listings and path matching come out in a stable order.
	 */
	public final Map<String, byte[]> files = new TreeMap<String, byte[]>();
	/**
	 * Every fileService request is recorded as "app path" in arrival order, so tests can check
	 * which calls were made.
	 */
	public final List<String> apps = new ArrayList<String>();
	/** A path whose downloads carry a wrong fileMD5. */
	public String wrongMD5;
	/** Holds every answer until a test counts it down. */
	public CountDownLatch held = new CountDownLatch(0);
	private final HttpServer server;

	public FileService() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/publicity/grayscale", exchange -> answer(exchange, new byte[0], null));
		server.createContext("/publicity/fileService", this::handle);
		server.start();
	}

	public String settings() {
		return "version/updateEnabled = true\nversion/address = [http://127.0.0.1:" + server.getAddress().getPort() + "]\n";
	}

	public void put(String path, String text) throws Exception {
		files.put(path, text.getBytes("UTF-8"));
	}

	public void stop() {
		server.stop(0);
	}

	private List<String> under(String path) {
		List<String> found = new ArrayList<String>();
		for (String name : files.keySet()) {
			// Matches the path itself or names below it as a directory, so "doc" matches
			// "doc/a.txt" but not "docs/a.txt".
			if (name.equals(path) || name.startsWith(path + "/")) {
				found.add(name);
			}
		}
		return found;
	}

	private void handle(HttpExchange exchange) throws java.io.IOException {
		try {
			// Blocks this request's handler until the test counts the latch down.
			held.await();
		} catch (InterruptedException e) {
			throw new java.io.IOException(e);
		}
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			// Only the values are URL-decoded; the keys are used as sent.
			form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String app = form.get("app"), path = form.get("path");
		apps.add(app + " " + path);
		byte[] file = files.get(path);
		StringBuilder text = new StringBuilder();
		if ("fileExists".equals(app)) {
			text.append(!under(path).isEmpty());
		} else if ("getSize".equals(app)) {
			// An unknown path answers a size of -1.
			text.append(file == null ? -1 : file.length);
		} else if ("getStamp".equals(app)) {
			text.append(md5(file));
		} else if ("list".equals(app) || "listStamp".equals(app)) {
			for (String name : under(path)) {
				byte[] b = files.get(name);
				// list lines are "-", size and name; listStamp lines are name, MD5 and size. Lines
				// are joined by newlines, with no trailing newline.
				text.append(text.length() == 0 ? "" : "\n").append("list".equals(app)
						? "-\t" + b.length + "\t" + name : name + "\t" + md5(b) + "\t" + b.length);
			}
		} else if ("downloadFile".equals(app)) {
			answer(exchange, file, path);
			return;
		} else if ("pagingDownloadFile".equals(app)) {
			int index = Integer.parseInt(form.get("index"));
			// Answers the slice from index up to index plus length. For example, index 40 and
			// length 30 of a 70-byte file give bytes 40 to 69.
			answer(exchange, java.util.Arrays.copyOfRange(file, index, index + Integer.parseInt(form.get("length"))), path);
			return;
		} else if ("downloadFiles".equals(app)) {
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			ZipOutputStream out = new ZipOutputStream(zip);
			for (String name : form.get("includeFiles").split("\n")) {
				// Entry names drop the requested path and its slash, so for path "www" the entry
				// "www/js/a.js" is stored as "js/a.js".
				out.putNextEntry(new ZipEntry(name.substring(path.length() + 1)));
				out.write(files.get(name));
			}
			out.close();
			answer(exchange, zip.toByteArray(), path);
			return;
		}
		answer(exchange, text.toString().getBytes("UTF-8"), null);
	}

	private String md5(byte[] bytes) {
		try {
			return MD5Util.digestMD5(bytes);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Answers these bytes, with a fileMD5 header when they are a download of this path. */
	private void answer(HttpExchange exchange, byte[] bytes, String path) throws java.io.IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
		if (path != null) {
			// The wrongMD5 path gets the digest of a single zero byte instead of its own, so the
			// client's check of that download fails.
			exchange.getResponseHeaders().set("fileMD5", path.equals(wrongMD5) ? md5(new byte[1]) : md5(bytes));
		}
		// A length of -1 tells HttpServer that there is no body, since a length of 0 would mean a
		// chunked response.
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}

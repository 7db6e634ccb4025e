/*
 * Base for the HTTP tests: each test starts the app with the log recorder enabled and a fresh
 * loopback backend, gets the page's HttpClient, and stops the backend afterwards.
 */
package fox.core.proxy.comm;

import fox.app.Started;
import fox.core.resource.FileAccessor;

import java.io.File;

import org.junit.After;
import org.junit.Before;

/**
 * Starts the app with the log recorder on and a loopback backend, and looks up HttpClient as the
 * page sees it, for the HTTP tests.
 */
public abstract class HttpBackendCase {
	static final String SETTINGS = "logRecorder/enabled = true\n";
	Backend backend;
	HttpClient http;

	@Before
	public void start() throws Exception {
		Started.start(SETTINGS);
		backend = new Backend();
		http = (HttpClient) Started.page().getJavascriptInterface("HttpClient");
	}

	@After
	public void stop() {
		backend.stop();
	}

	static File file(String path) {
		return FileAccessor.getInstance().getFile(path);
	}

	/**
	 * Filled with (byte)(i*7) rather than zeros, so a lost or unwritten page shows up as a content
	 * mismatch.
	 */
	static byte[] bytes(int size) {
		byte[] bytes = new byte[size];
		for (int i = 0; i < size; i++) {
			bytes[i] = (byte) (i * 7);
		}
		return bytes;
	}
}

/*
 * Pins edge behaviour of the HTTP layer: resuming paged transfers, failure replies, the Host
 * header and proxy lookup for https, and how replies from a raw socket are framed. The raw-socket
 * tests run a one-connection ServerSocket on its own thread that writes exact bytes, so the
 * client's reading can be checked byte by byte.
 */
package fox.core.proxy.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fox.app.Started;
import fox.core.comm.http.HttpRequester;
import fox.core.comm.http.HttpResponse;
import fox.core.resource.FileAccessor;
import fox.core.util.http.HttpURLClient;
import fox.core.util.http.Trigger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the HTTP jobs rest on: paged resume, error answers, the wire format of requests and
 * replies.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRulesTest extends HttpBackendCase {
	@Test
	public void aRefusedPageStaysUnsentAndTheNextCallResumesFromTheRecord() throws Exception {
		byte[] content = bytes(10000);
		FileAccessor.getInstance().setRawContentAsBytes(file("local://up/big.bin"), content);
		// The second page, at offset 4096, is refused once, so the first run stops with code 2 and
		// keeps its page record.
		backend.failIndex = 4096;
		http.breakpointUpload(backend.address, "store/big.bin", null, "local://up/big.bin", "4", "{}", "bu1");
		assertEquals("bu1(2,\"fail\",\"\")", Started.js("bu1(2"));
		assertTrue(file("local://up/big.bin.pagerecord").exists());

		http.breakpointUpload(backend.address, "store/big.bin", null, "local://up/big.bin", "4", "{}", "bu2");
		Started.js("bu2(0,\"\",\"{\\\"index\\\":3");
		// Four calls in all: pages 0 and 4096 in the first run, then 4096 again and 8192 in the
		// second, which shows the first page is not sent twice.
		assertEquals(4, backend.count("app", "pagingUploadFile"));
		assertArrayEquals(content, backend.files.get("store/big.bin"));
		assertFalse(file("local://up/big.bin.pagerecord").exists());
	}

	@Test
	public void aLongerTempFileOfAnEarlierRunIsCutToTheRemoteSize() throws Exception {
		byte[] content = bytes(10000);
		backend.files.put("res/big.bin", content);
		// A 20000-byte .tmp from an earlier run is longer than the 10000 remote bytes; a result
		// equal to the remote content shows the extra is cut off.
		FileAccessor.getInstance().setRawContentAsBytes(file("local://dl/big.bin.tmp"), bytes(20000));
		http.breakpointDownload(backend.address, "res/big.bin", "local://dl/big.bin", "4", "{}", "bd");
		Started.js("bd(0,\"\",\"{\\\"index\\\":3");
		assertArrayEquals(content, FileAccessor.getInstance().getRawContentAsBytes(file("local://dl/big.bin")));
	}

	@Test
	public void aMissingFileToUploadInPagesCallsBackOnce() throws Exception {
		String result = http.breakpointUpload(backend.address, "store/x", null, "local://up/none", "1", "{}", "bm");
		assertEquals(2, new JSONObject(result).getInt("code"));
		String js = Started.js("bm(2");
		// Reading the same callback text after waiting shows no second callback arrived, and the
		// backend saw no request at all.
		Thread.sleep(300);
		assertEquals(js, Started.js("bm(2"));
		assertTrue(backend.calls.isEmpty());
	}

	@Test
	public void nonOkAnswersFail() throws Exception {
		http.directDownload(backend.address + "/direct/missing", "local://dl/missing", "{}", null, "dd");
		// A non-200 reply fails with code 2 and a message holding the status and body, and reading
		// the target afterwards gives an empty string.
		assertTrue(Started.js("dd(").startsWith("dd(2,\"resCode:404 ,resMsg:no such file\""));
		assertEquals("", FileAccessor.getInstance().getContentAsString("local://dl/missing", "UTF-8"));

		http.request(backend.address, "fail", "{}", "{}", "{\"cover\":false}", "rq");
		// A failing service passes its status and body on as code and message.
		assertEquals("rq(500,\"boom\",\"\")", Started.js("rq("));
	}

	@Test
	public void anHttpsUrlWithoutPortGoesTo443() throws Exception {
		final List<URI> asked = new CopyOnWriteArrayList<>();
		ProxySelector old = ProxySelector.getDefault();
		// Records every URI asked of the default selector; the old selector is put back in
		// finally, so other tests keep theirs.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				asked.add(uri);
				return Collections.singletonList(Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			HttpURLClient client = HttpRequester.createHttpURLClient("https://127.0.0.1/services/x", "POST", null, 2000);
			// When an https URL has no port, the Host header carries 443.
			assertEquals("127.0.0.1:443", client.getRequestProperty("Host"));
			try {
				// A failed connect is caught and ignored; only the proxy lookup it triggers is
				// checked.
				client.connect();
			} catch (IOException refused) {
			}
			client.disconnect();
			HttpURLClient bare = new HttpURLClient();
			try {
				bare.connect(new URL("https://127.0.0.1/services/x"), 2000, "UTF-8");
			} catch (IOException refused) {
			}
			bare.disconnect();
		} finally {
			ProxySelector.setDefault(old);
		}
		// other tests' threads may connect at the same time: only this client's ports count
		assertTrue(asked.toString(), asked.toString().contains("127.0.0.1:443"));
		assertFalse(asked.toString(), asked.toString().contains("127.0.0.1:80]") || asked.toString().contains("127.0.0.1:80,"));
	}

	@Test
	public void aHeaderEndSplitAcrossReadsIsFoundAndAnEmptyPathAsksForTheRoot() throws Exception {
		// With a backlog of 1, the server serves a single connection.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final String[] line = new String[1];
		new Thread(() -> {
			try (Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
				line[0] = in.readLine();
				while (!in.readLine().isEmpty()) {
				}
				OutputStream out = socket.getOutputStream();
				// The header end \r\n\r\n is split, with its last \n sent 300 ms later, so the
				// client must find it across two reads.
				out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r".getBytes());
				out.flush();
				Thread.sleep(300);
				out.write("\nok".getBytes());
				out.flush();
				// Blocks until the client closes or sends more, keeping the socket open while the
				// reply is read.
				in.read();
			} catch (Exception e) {
			}
		}).start();
		HttpResponse response = HttpRequester.post("http://127.0.0.1:" + server.getLocalPort(), null, null, "UTF-8", 5000, false);
		server.close();
		assertEquals(200, response.code);
		assertEquals("ok", response.getDataAsString());
		// The URL has no path, so the request line asks for "/".
		assertEquals("POST / HTTP/1.1", line[0]);
	}

	@Test
	public void aReplyWithoutLengthIsReadToItsCloseAndALoneLineFeedEndsNoLine() throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
				while (!in.readLine().isEmpty()) {
				}
				// With no Content-Length and Connection: close, the body runs until the socket
				// closes, and its lone \n stays in the text.
				socket.getOutputStream().write("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\nline 1\nline 2".getBytes());
			} catch (Exception e) {
			}
		}).start();
		HttpResponse response = HttpRequester.post("http://127.0.0.1:" + server.getLocalPort() + "/", null, null, "UTF-8", 5000, false);
		server.close();
		assertEquals(200, response.code);
		assertEquals("line 1\nline 2", response.getDataAsString());

		// The result is the index of the terminator's last byte: in "a\nb\r\n" the lone \n at 1 is
		// passed over and the CRLF ends at 4; in "A: b\n\r\n\r\n" the blank line ends at 8.
		assertEquals(4, new Trigger(Trigger.SPLITOR).trigger("a\nb\r\n".getBytes()));
		assertEquals(8, new Trigger(Trigger.HEADER_SPLITOR).trigger("A: b\n\r\n\r\n".getBytes()));
	}
}

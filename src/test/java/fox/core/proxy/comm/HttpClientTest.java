/*
 * Drives each HttpClient job as the page would, then checks both the callback text the page
 * evaluated and what the backend received or stored. Asynchronous jobs answer through named
 * callbacks read with Started.js or Started.args; synchronous forms return the reply directly.
 */
package fox.core.proxy.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import fox.app.Started;
import fox.core.comm.SessionManager;
import fox.core.loading.LoadingDialog;
import fox.core.resource.FileAccessor;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The HTTP jobs through HttpClient and SessionProxy as the page sees them, against a loopback
 * backend.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest extends HttpBackendCase {
	@Test
	public void requestKeepsTheSessionOfTheReplyAndLogs() throws Exception {
		// With the stored session removed, the first request carries no Fox-Session, so the
		// backend answers with S1.
		SessionManager.getInstance().remove();
		SessionProxy session = (SessionProxy) Started.page().getJavascriptInterface("SessionProxy");
		assertNull(session.getId());
		String form = "{\"Content-Type\":\"application/x-www-form-urlencoded\"}";

		// The call returns "{}" at once; the reply arrives later through the "done" callback while
		// a loading cover is shown.
		assertEquals("{}", http.request(backend.address + "/", "user/login", "{\"user\":\"ann\"}", form, "{}", "done"));
		final Dialog cover = ShadowDialog.getLatestDialog();
		assertTrue(cover instanceof LoadingDialog && cover.isShowing());
		// The callback's arguments are code,"message",data; wrapping them in brackets lets them
		// parse as a JSON array, and data is the backend's echo.
		JSONArray done = new JSONArray("[" + Started.args("done") + "]");
		assertEquals(0, done.getInt(0));
		assertEquals("success", done.getString(1));
		JSONObject data = new JSONObject(done.getString(2));
		assertEquals("ann", data.getString("user"));
		assertEquals("null", data.getString("session"));
		assertEquals("/services/user/login", data.getString("_uri"));
		// The session is read only after the cover closes, once the reply has been handled.
		Started.waitFor(() -> !cover.isShowing());
		assertEquals("S1", session.getId());

		session.setId("S2");
		// With async false the reply comes back as the return value, and the S2 set through
		// SessionProxy is what the backend sees.
		JSONObject reply = new JSONObject(http.request(backend.address, "echo", "{}", form, "{\"async\":false,\"cover\":false}", null));
		assertEquals(0, reply.getInt("code"));
		assertEquals("S2", reply.getJSONObject("data").getString("session"));

		Set<String> logs = new HashSet<>(Arrays.asList(file("localExtCache://recorder").list()));
		// Recorder files end with the service path, slashes turned into underscores, followed by
		// _request or _response.
		assertTrue(logs.toString(), logs.stream().anyMatch(n -> n.endsWith("_user_login_request.txt")));
		assertTrue(logs.toString(), logs.stream().anyMatch(n -> n.endsWith("_user_login_response.txt")));
	}

	@Test
	public void uploadsAFolderZippedAFileDirectlyAndInPages() throws Exception {
		Started.write("local://up/dir/a.txt", "alpha");
		Started.write("local://up/dir/b.txt", "beta");
		// A folder is sent zipped and stored under savePath "store" plus the name "dir", with
		// entries prefixed by the folder name; the local zip is gone afterwards.
		http.upload(backend.address, "store", "", "local://up/dir", "{}", "up");
		assertEquals("up(0,\"\",\"success\")", Started.js("up("));
		Set<String> names = new HashSet<>();
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(backend.files.get("store/dir")));
		for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
			names.add(e.getName());
		}
		assertEquals(new HashSet<>(Arrays.asList("dir/a.txt", "dir/b.txt")), names);
		assertFalse(file("local://up/dir.zip").exists());

		http.directUpload(backend.address + "/direct/put", "local://up/dir/a.txt", "{}", "{\"k\":\"v\"}", "du");
		// The backend echoes the uploaded file name and the k field from the extra JSON.
		assertEquals("du(0,\"\",\"stored a.txt v\")", Started.js("du("));

		byte[] content = bytes(10000);
		FileAccessor.getInstance().setRawContentAsBytes(file("local://up/big.bin"), content);
		http.breakpointUpload(backend.address, "store/big.bin", null, "local://up/big.bin", "4", "{}", "bu");
		// The 10000 bytes go out in three pages, so the last callback reports index 3 of
		// totalCount 3, and the page record is removed once the upload is done.
		assertEquals("bu(0,\"\",\"{\\\"index\\\":3,\\\"totalCount\\\":3}\")", Started.js("bu(0,\"\",\"{\\\"index\\\":3"));
		assertArrayEquals(content, backend.files.get("store/big.bin"));
		assertFalse(file("local://up/big.bin.pagerecord").exists());
		// A missing local file answers code 2 in the return value.
		JSONObject missing = new JSONObject(http.breakpointUpload(backend.address, "store/none.bin", null, "local://up/none.bin", "4", "{}", "bn"));
		assertEquals(2, missing.getInt("code"));
	}

	@Test
	public void downloadsSkipByStampPageJoinAndUnpack() throws Exception {
		backend.files.put("res/a.txt", "alpha".getBytes());
		backend.files.put("res/b/c.txt", "gamma".getBytes());
		String saved = file("local://dl/a.txt").getAbsolutePath();
		http.download(backend.address, "res/a.txt", "local://dl/a.txt", "{}", "dl1");
		assertEquals("dl1(0,\"\"," + JSONObject.quote(saved) + ")", Started.js("dl1("));
		assertEquals("alpha", FileAccessor.getInstance().getContentAsString("local://dl/a.txt", "UTF-8"));
		// A second download of unchanged content is skipped after the stamp check, so downloadFile
		// is called only once; changing the content makes the third download fetch again.
		http.download(backend.address, "res/a.txt", "local://dl/a.txt", "{}", "dl2");
		Started.js("dl2(0");
		assertEquals(1, backend.count("app", "downloadFile"));
		byte[] content = bytes(10000);
		backend.files.put("res/a.txt", content);
		http.download(backend.address, "res/a.txt", "local://dl/a.txt", "{}", "dl3");
		Started.js("dl3(0");
		assertEquals(2, backend.count("app", "downloadFile"));
		assertArrayEquals(content, FileAccessor.getInstance().getRawContentAsBytes(file("local://dl/a.txt")));

		backend.files.put("res/big.bin", content);
		http.breakpointDownload(backend.address, "res/big.bin", "local://dl/big.bin", "4", "{}", "bd");
		// The pages are joined into the target, and the .tmp file that held them is removed.
		Started.js("bd(0,\"\",\"{\\\"index\\\":3");
		assertArrayEquals(content, FileAccessor.getInstance().getRawContentAsBytes(file("local://dl/big.bin")));
		assertFalse(file("local://dl/big.bin.tmp").exists());
		assertEquals(3, backend.count("app", "pagingDownloadFile"));

		http.batchDownload(backend.address, "res", "[\"a.txt\",\"b/c.txt\"]", "local://batch", "{}", "bt");
		assertEquals("bt(0,\"success\",\"\")", Started.js("bt("));
		assertEquals("gamma", FileAccessor.getInstance().getContentAsString("local://batch/b/c.txt", "UTF-8"));

		http.directDownload(backend.address + "/direct/res/big.bin", "local://dl/direct.bin", "{}", null, "dd");
		Started.js("dd(0");
		assertArrayEquals(content, FileAccessor.getInstance().getRawContentAsBytes(file("local://dl/direct.bin")));
	}

	@Test
	public void messageServiceHandsOnMessagesUntilUnregistered() throws Exception {
		// The #info message sets the service id from its content; the text message is passed to
		// onMsg with the service name.
		backend.messages.add("{\"msgType\":\"#info\",\"content\":\"M1\"}");
		backend.messages.add("{\"msgType\":\"text\",\"content\":\"hi\"}");
		http.registerMessageService(backend.address, "chat", "onMsg", 50);
		String js = Started.js("onMsg(\"chat\",\"{\\\"msgType\\\":\\\"text\\\"");
		assertTrue(js, js.contains("hi"));
		assertEquals("M1", http.getMessageServiceId("chat"));
		assertEquals("/services/webSocketAcceptor", backend.calls.get(0).get("_uri"));

		http.unRegisterMessageService("chat");
		// Unregistering sends one disconnect request and clears the id to "".
		assertEquals(1, backend.count("_$type", "disconnect"));
		assertEquals("", http.getMessageServiceId("chat"));
	}
}

package fox.core.comm.socket;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fox.app.Started;
import fox.core.comm.AddressManager;
import fox.core.preference.ConfigPreference;
import fox.core.proxy.comm.SocketProxy;
import fox.core.util.ByteUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocketMessagingTest {
	static final String LOCAL = "10.0.0.1|10.0.0.2";
	static final String SEND = "{\"invokeId\":\"7\",\"serviceName\":\"query\",\"destinationModule\":\"chat\","
			+ "\"destinationService\":\"list\",\"content\":\"{\\\"day\\\":1}\",\"handlerName\":\"app\"}";

	/**
	 * The messaging server on loopback: accepts one client, sends the handshake, then reads and
	 * writes frames (4-byte length, payload), answering heartbeats.
	 */
	static class Server {
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		final Future<Socket> accepted = Executors.newSingleThreadExecutor().submit(() -> {
			Socket socket = server.accept();
			socket.setSoTimeout(20000);
			ByteArrayOutputStream hello = new ByteArrayOutputStream();
			for (String text : new String[] { "toAddress", "10.0.0.1", "fromAddress", "10.0.0.2" }) {
				byte[] bytes = text.getBytes(UTF_8);
				hello.write(ByteUtil.int2byteArray(bytes.length));
				hello.write(bytes);
			}
			frame(socket, hello.toByteArray());
			return socket;
		});

		Server() throws Exception {
		}

		String url() {
			return "socket://127.0.0.1:" + server.getLocalPort();
		}

		Socket socket() throws Exception {
			return accepted.get(20, TimeUnit.SECONDS);
		}

		static void frame(Socket socket, byte[] payload) throws Exception {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeInt(payload.length);
			out.write(payload);
			out.flush();
		}

		/** Reads the next message: its first line under "line", its headers, its body under "body". */
		Map<String, String> read() throws Exception {
			DataInputStream in = new DataInputStream(socket().getInputStream());
			byte[] frame = new byte[in.readInt()];
			in.readFully(frame);
			if (frame.length == 1 && frame[0] == 0) {
				frame(socket(), new byte[] { 1 });
				return read();
			}
			String text = new String(frame, ISO_8859_1);
			int end = text.indexOf("\r\n\r\n");
			String[] lines = text.substring(0, end).split("\r\n");
			Map<String, String> message = new HashMap<>();
			message.put("line", lines[0]);
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				message.put(lines[i].substring(0, colon), lines[i].substring(colon + 1));
			}
			byte[] body = Arrays.copyOfRange(frame, end + 4, frame.length);
			assertEquals(message.get("cnL"), String.valueOf(body.length));
			if ("zip".equals(message.get("cnE"))) {
				body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
			}
			message.put("body", new String(body, UTF_8));
			return message;
		}

		void send(String line, String headers, byte[] body) throws Exception {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write((line + "\r\n" + headers + "cnL:" + body.length + "\r\n\r\n").getBytes(UTF_8));
			out.write(body);
			frame(socket(), out.toByteArray());
		}

		void close() throws Exception {
			server.close();
			if (accepted.isDone()) {
				socket().close();
			}
		}
	}

	Server server;

	@After
	public void stop() throws Exception {
		MessageDispatcher.getInstance().disconnect();
		if (server != null) {
			server.close();
		}
	}

	static SocketProxy proxy() {
		return (SocketProxy) Started.page().getJavascriptInterface("SocketProxy");
	}

	static SocketProxy connected(Server server, String callback) throws Exception {
		SocketProxy proxy = proxy();
		proxy.addMessageListener(callback);
		proxy.connect(server.url());
		assertEquals(callback + "(0,\"onReport\",\"{\\\"responseType\\\":\\\"connectedSuccess\\\"}\")",
				Started.js(callback + "(0,\"onReport\""));
		assertTrue(proxy.isConnected());
		return proxy;
	}

	/** A request as the server sends it to the app's logical address. */
	void request(String path, String id, String body) throws Exception {
		server.send("request 3.0", "msgT:request\r\ndes:" + LOCAL + path + "\r\nsrc:srv/push\r\nid:" + id
				+ "\r\ncnT:t/utf8\r\ncnE:none\r\n", body.getBytes(UTF_8));
	}

	@Test
	public void pageSendsGetsTheReplyAnswersTheServerAndDisconnects() throws Exception {
		server = new Server();
		Started.start(null);
		SocketProxy proxy = connected(server, "im.on");

		proxy.sendMessage(SEND);
		Map<String, String> sent = server.read();
		assertEquals("request 3.0", sent.get("line"));
		assertEquals("request", sent.get("msgT"));
		assertTrue(sent.get("des"), sent.get("des").endsWith("/chat/list"));
		assertEquals(LOCAL + "/app", sent.get("src"));
		assertEquals("0A000010A00002", sent.get("seId"));
		assertEquals("b/array", sent.get("cnT"));
		assertTrue(sent.get("body"), sent.get("body").contains("query\u0000\u0000\u0000\u0000\t{\"day\":1}"));

		byte[] text = "{\"rows\":[]}".getBytes(UTF_8);
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(1);
		reply.write(ByteUtil.int2byteArray(text.length));
		reply.write(text);
		server.send("response 200 3.0", "id:" + sent.get("id") + "\r\ndes:" + sent.get("src") + "\r\ncnT:b/array\r\ncnE:none\r\n",
				reply.toByteArray());
		assertEquals("im.on(0,\"onMessage\",\"{\\\"rows\\\":[]}\")", Started.js("im.on(0,\"onMessage\""));

		request("/im/imService", "9", "hello");
		Map<String, String> report = server.read();
		assertEquals("response 100 3.0", report.get("line"));
		assertEquals("9", report.get("id"));
		Map<String, String> answer = server.read();
		assertEquals("response 200 3.0", answer.get("line"));
		assertEquals("srv/push", answer.get("des"));
		assertEquals("9", answer.get("id"));
		assertTrue(answer.get("body"), answer.get("body").contains("\"code\":\"000000\""));

		assertTrue(proxy.disConnect());
		assertFalse(proxy.isConnected());
	}

	@Test
	public void errorStatusUnknownTargetsAndPeerClose() throws Exception {
		server = new Server();
		Started.start(null);
		SocketProxy proxy = connected(server, "im.err");

		proxy.sendMessage(SEND);
		String id = server.read().get("id");
		server.send("response 404 3.0", "id:" + id + "\r\ndes:" + LOCAL + "/app\r\ncnT:t/utf8\r\ncnE:none\r\n",
				"no such service".getBytes(UTF_8));
		assertEquals("im.err(2,\"onException\",\"{\\\"responseType\\\":\\\"no such service\\\"}\")",
				Started.js("im.err(2,"));

		request("/nomodule/svc", "11", "x");
		Map<String, String> answer = server.read();
		assertEquals("response 400 3.0", answer.get("line"));
		assertEquals("11", answer.get("id"));
		assertTrue(answer.get("body"), answer.get("body").contains("the module[nomodule],not exist"));
		request("/im/nosvc", "12", "x");
		answer = server.read();
		assertEquals("response 400 3.0", answer.get("line"));
		assertEquals("12", answer.get("id"));
		assertTrue(answer.get("body"), answer.get("body").contains("the message service[nosvc],not exist"));

		List<ConnectionState> states = new CopyOnWriteArrayList<>();
		MessageDispatcher.getInstance().getMessageChannel().addConnectionStateListener((state, address, data) -> states.add(state));
		server.socket().shutdownOutput();
		Started.waitFor(() -> states.contains(ConnectionState.DISCONNECTED));
		assertFalse(proxy.isConnected());
	}

	@Test
	public void sendConnectsToTheConfiguredAddressOrFailsWithoutOne() throws Exception {
		server = new Server();
		Started.start("communication/address = [" + server.url() + ",http://127.0.0.1:1]\n");
		AddressManager.setCommAddressList(null);
		proxy().sendMessage(SEND);
		assertEquals(LOCAL + "/app", server.read().get("src"));
		assertTrue(proxy().disConnect());

		Started.write("local://config/custom.conf", "");
		Started.write("config/app.conf", "communication/connectPolicy = order\n");
		ConfigPreference.reset();
		AddressManager.setCommAddressList(null);
		assertNull(AddressManager.getCommAddress());
		assertFalse(MessageDispatcher.getInstance().connect());

		Started.write("config/app.conf", "communication/address = [127.0.0.1,18080]\n");
		ConfigPreference.reset();
		AddressManager.setCommAddressList(null);
		assertEquals("http://127.0.0.1:18080", AddressManager.getCommAddress().getHttpAddress());
	}

	@Test
	public void aConnectionErrorReachesEachWaitingCallbackOnce() throws Exception {
		server = new Server();
		Started.start(null);
		connected(server, "im.lost");
		List<ConnectionState> states = new CopyOnWriteArrayList<>();
		MessageDispatcher.getInstance().getMessageChannel().addConnectionStateListener((state, address, data) -> states.add(state));
		AtomicInteger errors = new AtomicInteger();
		MessageDispatcher.getInstance().getMessageHandler("app").asyncSend(MessageType.Request, "srv", "chat", "list",
				new byte[0], ContentType.Binary_Array, new IMessageCallback() {
					public void onMessage(String source, String statusCode, Object content) {
					}

					public void onException(String source, String statusCode, Object content) {
						errors.incrementAndGet();
					}

					public void onReport(String source, String statusCode, Object content) {
					}
				});
		server.read();
		server.socket().shutdownOutput();
		Started.waitFor(() -> states.contains(ConnectionState.DISCONNECTED));
		assertEquals(1, errors.get());

		server.close();
		server = new Server();
		connected(server, "im.again");
		server.socket().shutdownOutput();
		Started.waitFor(() -> states.lastIndexOf(ConnectionState.DISCONNECTED) > states.indexOf(ConnectionState.DISCONNECTED));
		assertEquals(1, errors.get());
	}

	@Test
	public void messagesRoundTripWithAndWithoutGzip() throws Exception {
		Started.start("communication/compressThreshold = 16\n");
		MessageParser parser = new MessageParser();
		for (String body : new String[] { "short", "a body longer than the threshold" }) {
			Map<String, String> headers = new HashMap<>();
			headers.put("msgT", "response");
			headers.put("stC", "500");
			headers.put("note", "");
			headers.put("id", "3");
			headers.put("cnT", "t/utf8");
			byte[] wire = parser.encodeMessage(new Message(headers, body));
			String head = new String(wire, ISO_8859_1);
			assertTrue(head, head.startsWith("response 500 3.0\r\n"));
			assertTrue(head, head.contains(body.length() > 16 ? "cnE:zip\r\n" : "cnE:none\r\n"));

			Message back = parser.decodeMessage(wire);
			assertEquals("500", back.getHeader("stC"));
			assertEquals("", back.getHeader("note"));
			assertEquals("3", back.getHeader("id"));
			assertEquals(body, back.getContent());
		}
	}
}

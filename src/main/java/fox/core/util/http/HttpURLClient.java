/*
 * A minimal HTTP/1.1 client that talks straight over a plain or TLS socket instead of a URL
 * connection. The caller first sets the URL, the method and the request headers. Then connect()
 * opens the socket, and for GET it sends the header block at once. For other methods the header
 * goes out with the first write() call or with the multipart write(FormEntry[]). After flush(),
 * read() or read(OutputStream) scans the reply for the header separator, records the status code,
 * the headers and a charset guess, and then collects the body by Content-Length or chunked
 * framing. Each instance holds one connection's state, so calls must run in this order: setters,
 * connect, writes, flush, read, disconnect.
 */
package fox.core.util.http;

import fox.core.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于与http服务连接访问，支持get/post请求，并且支持文件类型的post上传数据
 */
public class HttpURLClient {

	/**
	 * Used as both the connect timeout and the read timeout, in milliseconds. The three-argument
	 * constructor given a timeout of -1 keeps the field default of five times this value, which is
	 * 300,000 ms.
	 */
	public static final int DEFAULT_TIMEOUT = 60 * 1000;

	/**
	 * Size in bytes of every socket read buffer and of each file copy step in the multipart
	 * upload.
	 */
	public static final int NET_BUFFER_SIZE = 4096;

	public static final String APPLICATION_FORM = "application/x-www-form-urlencoded";

	/**
	 * Sent with a generated boundary appended, for example "multipart/form-data; boundary=" plus
	 * the createBoundary() result.
	 */
	public static final String MULTIPART_FORM = "multipart/form-data";

	/**
	 * Needed before any header is encoded, because url.getQuery() supplies the query string of the
	 * request line.
	 */
	private URL url;

	private String host;

	/**
	 * Goes into the request line as is. An empty path is sent as "/".
	 */
	private String path = "/";

	/**
	 * -1 means no port has been chosen yet. connect() then fills in 443 for https or 80 for
	 * anything else.
	 */
	private int port = -1;

	private String protocol = "http";

	private int timeout = DEFAULT_TIMEOUT * 5; /* milliseconds */

	/**
	 * Charset used to encode the request header and the multipart part headers, and also to decode
	 * the response header block.
	 */
	private String encoding = "UTF-8";

	private boolean sslConnection = false;

	/**
	 * An ordered list that may hold the same key more than once. Each entry becomes one header
	 * line, in this order.
	 */
	private List<Item> requestHeaders = new ArrayList<Item>();

	/**
	 * Filled by read() and read(OutputStream) and never cleared, so a second read on the same
	 * instance adds to the earlier headers.
	 */
	private List<Item> responseHeaders = new ArrayList<Item>();

	private Socket socket;

	private String requestMethod = "GET";

	private int responseCode;

	private InputStream input;

	private OutputStream output;

	private static Logger logger = LoggerFactory.getLogger(HttpURLClient.class);

	/**
	 * Static counter shared by all instances. It is mixed with the clock so that boundaries made
	 * in the same millisecond still differ.
	 */
	private static long seed = 0;

	/**
	 * Turns true once the request header is on the wire. write() checks it to decide whether to
	 * put the header in front of the data.
	 */
	private boolean isSendHeader = false;

	/**
	 * -1 leaves Content-Length alone. Any other value replaces the Content-Length header each time
	 * the header is encoded.
	 */
	private int requestContentLength = -1;
	
	/**
	 * Guessed from the Content-Type response header. If no Content-Type header arrives, it stays
	 * UTF-8.
	 */
	private String responseContentEncoding = "UTF-8";

	/**
	 * 默认client，使用时需要通过setter方法和connect方法
	 */
	public HttpURLClient() {
		// url and host stay null here, so this instance can only connect through connect(URL, int,
		// String) with a non-null URL.
		this.timeout = DEFAULT_TIMEOUT;
		this.encoding = "UTF-8";
	}

	/**
	 * 使用默认参数来链接url
	 * 
	 * @param url
	 * @param timeout
	 *            连接超时设置，如果为-1，则保留默认值
	 * @param encoding
	 */
	public HttpURLClient(URL url, int timeout, String encoding) {
		this.url = url;

		// 超时设置
		if (timeout != -1) {
			this.timeout = timeout;
		}

		// 编码设置
		this.encoding = encoding;

		// Unlike connect(URL, int, String), this copies the host without lower-casing it. It also
		// copies a port of -1 unchanged, so the default port is settled in connect().
		this.host = url.getHost();

		this.path = url.getPath();

		this.port = url.getPort();

		this.protocol = url.getProtocol();
	}

	/**
	 * 使用默认参数来链接url
	 * 
	 * @param url
	 */
	public HttpURLClient(URL url) {
		this(url, DEFAULT_TIMEOUT, "UTF-8");
	}

	public boolean isSSLConnection() {
		return sslConnection;
	}

	/**
	 * 设置http请求的类型
	 * 
	 * @param requestMethod
	 *            "GET" , "POST" , "HEAD" , "OPTIONS" , "PUT" , "DELETE" ,"TRACE"
	 */
	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	public String getRequestMethod() {
		return requestMethod;
	}

	public int getResponseCode() {
		return this.responseCode;
	}

	/**
	 * 设置http请求的属性信息，已经存在，就替换
	 * 
	 * @param key
	 * @param value
	 */
	public void setRequestProperty(String key, String value) {
		// Case-insensitive replace. The first matching entry keeps its key spelling and gets the
		// new value, and every later match is removed. For example, [A:1, a:2, B:3] with
		// set("A","9") becomes [A:9, B:3].
		if (key == null) {
			return;
		}

		boolean find = false;
		int i = 0;
		while (i < requestHeaders.size()) {
			Item item = requestHeaders.get(i);
			if (!find && item.key.equalsIgnoreCase(key)) {
				find = true;
				item.value = value;
			} else if (find && item.key.equalsIgnoreCase(key)) {
				// 删除重复项，下一项移到当前位置
				requestHeaders.remove(i);
				// remove(i) shifted the next entry into slot i, so i must not advance here.
				continue;
			}
			i++;
		}

		// 没有找到的话，就添加
		if (!find) {
			Item item = new Item(key, value);
			requestHeaders.add(item);
		}
	}

	/**
	 * 设置http请求的属性信息
	 * 
	 * @param key
	 * @param value
	 */
	public void addRequestProperty(String key, String value) {
		if (key == null) {
			return;
		}
		// Always appends, even when the key exists, so the header is sent as repeated lines.
		Item item = new Item(key, value);
		requestHeaders.add(item);
	}

	/**
	 * 获取http请求的属性信息
	 * 
	 * @param key
	 * @return
	 */
	public String getRequestProperty(String key) {
		if (key == null) {
			return null;
		}

		// Only the first case-insensitive match is returned. Use getRequestProperties for all of
		// them.
		String val = null;
		for (int i = 0, size = requestHeaders.size(); i < size; i++) {
			Item item = requestHeaders.get(i);
			if (key.equalsIgnoreCase(item.key)) {
				val = item.value;
				break;
			}
		}
		return val;
	}

	public String[] getRequestProperties(String key) {
		if (key == null) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		for (int i = 0, size = requestHeaders.size(); i < size; i++) {
			Item item = requestHeaders.get(i);
			if (key.equalsIgnoreCase(item.key)) {
				list.add(item.value);
			}
		}
		return list.toArray(new String[0]);
	}

	public String[] getRequestPropertyNames() {
		List<String> list = new ArrayList<String>();
		for (int i = 0, size = requestHeaders.size(); i < size; i++) {
			Item item = requestHeaders.get(i);
			// Duplicates are removed with a case-sensitive indexOf, so "Accept" and "accept" are
			// both listed.
			if (list.indexOf(item.key) == -1) {
				list.add(item.key);
			}
		}
		return list.toArray(new String[0]);
	}

	/**
	 * 获取http应答的属性信息
	 * 
	 * @param key
	 * @return
	 */
	public String getResponseProperty(String key) {
		if (key == null) {
			return null;
		}
		String val = null;
		for (int i = 0, size = responseHeaders.size(); i < size; i++) {
			Item item = responseHeaders.get(i);
			if (key.equalsIgnoreCase(item.key)) {
				val = item.value;
				break;
			}
		}
		return val;
	}

	public String[] getResponseProperties(String key) {
		if (key == null) {
			return null;
		}
		List<String> list = new ArrayList<String>();
		for (int i = 0, size = responseHeaders.size(); i < size; i++) {
			Item item = responseHeaders.get(i);
			if (key.equalsIgnoreCase(item.key)) {
				list.add(item.value);
			}
		}
		return list.toArray(new String[0]);
	}

	public String[] getResponsePropertyNames() {
		List<String> list = new ArrayList<String>();
		for (int i = 0, size = responseHeaders.size(); i < size; i++) {
			Item item = responseHeaders.get(i);
			if (list.indexOf(item.key) == -1) {
				list.add(item.key);
			}
		}
		return list.toArray(new String[0]);
	}

	public List<Item> getResponsePropertyList() {
		List<Item> list = new ArrayList<Item>();

		for (int i = 0, size = responseHeaders.size(); i < size; i++) {
			Item item = responseHeaders.get(i);
			// Each entry is passed through Item.clone, so the caller gets new list entries instead
			// of the stored ones.
			list.add(item.clone());
		}
		return list;
	}

	public String getResponseContentEncoding() {
		return this.responseContentEncoding;
	}

	public void setRequestContentLength(int contentLength) {
		// Applied inside encodeRequestHeader, so it overrides any Content-Length header set before
		// the header is sent.
		this.requestContentLength = contentLength;
	}

	/**
	 * 根据url来对服务端进行连接
	 * 
	 * @param newUrl
	 * @param timeout
	 *            连接超时设置，如果为-1，则保留当前值
	 * @param encoding
	 * @throws Exception
	 */
	public void connect(URL newUrl, int timeout, String encoding) throws Exception {
		// Fields are replaced only when the URL supplies a value. A URL without an explicit port
		// keeps the previous port, including a default of 80 or 443 that an earlier connect()
		// filled in.
		if (newUrl != null) {
			this.url = newUrl;
		}

		String host = url.getHost();
		if (host != null) {
			// The lower-cased host is used both for the socket address and for TLS hostname
			// verification.
			this.host = host.toLowerCase(Locale.CHINA);
		}

		String path = url.getPath();
		if (path != null) {
			this.path = path;
		}

		int port = url.getPort();
		if (port != -1) {
			this.port = port;
		}

		String protocol = url.getProtocol();
		if (protocol != null) {
			this.protocol = protocol;
		}

		// 超时设置
		if (timeout != -1) {
			this.timeout = timeout;
		}

		// 编码设置
		if (encoding != null) {
			this.encoding = encoding;
		}

		connect();
	}

	/**
	 * 已经设置好默认的值，直接连接<br>
	 * 如果是post，需要外部进行evalute,不会自动发送数据
	 * 
	 * @throws Exception
	 */
	public void connect() throws Exception {
		// 连接到服务端
		if (this.protocol.equalsIgnoreCase("https")) {
			this.sslConnection = true;

			// Uses the JVM default SSL socket factory, so trust comes from the default trust store
			// configuration.
			SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

			this.socket = factory.createSocket();

			if (this.port == -1) {
				this.port = 443;
			}
		} else {
			this.sslConnection = false;

			// 普通的Socket
			this.socket = new Socket();

			if (this.port == -1) {
				this.port = 80;
			}
		}

		// 为套接字连接的读取操作设置超时。
		socket.setSoTimeout(this.timeout);

		// 此套接字关闭时立即释放占用的端口。
		socket.setSoLinger(true, 0);

		// 允许重用本地接字地址
		socket.setReuseAddress(true);

		// 连接到指定的主机和端口
		SocketAddress sa = new InetSocketAddress(this.host, this.port);
		// The same timeout bounds how long the TCP connect may take.
		socket.connect(sa, this.timeout);
		// getSession() runs the TLS handshake if it has not happened yet. The default
		// HostnameVerifier then checks the certificate against host. On a mismatch the socket is
		// closed before the exception is thrown.
		if (this.sslConnection
				&& !HttpsURLConnection.getDefaultHostnameVerifier().verify(this.host, ((SSLSocket) socket).getSession())) {
			socket.close();
			throw new SSLPeerUnverifiedException("no trusted certificate for the host " + this.host);
		}

		this.input = new BufferedInputStream(socket.getInputStream());
		this.output = new BufferedOutputStream(socket.getOutputStream());

		// For GET the header is sent immediately, so headers set after connect() are never sent.
		// For other methods the header waits for the first write.
		if ("GET".equalsIgnoreCase(requestMethod)) {
			byte[] bytes = encodeRequestHeader(requestMethod, path, this.url
					.getQuery(), requestHeaders, this.encoding);
			output.write(bytes);
			flush();
			isSendHeader = true;
		}
	}

	/**
	 * 断开socket链接，释放资源
	 * 
	 * @return 总是返回true
	 */
	public boolean disconnect() {
		// Closes the socket first and then the buffered streams. Each failure is logged and not
		// thrown, so the method always returns true.
		if (socket != null && !socket.isClosed()) {
			try {
				socket.close();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		if (input != null) {
			try {
				input.close();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		if (output != null) {
			try {
				output.close();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		return true;
	}

	public void write(byte[] bytes) throws Exception {
		// Sends the whole array. A null array throws NullPointerException at bytes.length.
		write(bytes, 0, bytes.length);
	}

	/**
	 * 往服务器方写入数据
	 * 
	 * @param bytes
	 * @param offset
	 * @param length
	 * @throws Exception
	 */
	public void write(byte[] bytes, int offset, int length) throws Exception {
		// The first write joins the header and the data in one buffer so they go out together. An
		// offset or length of -1 means 0 or the whole array, so write(b, -1, -1) on a 10-byte
		// array sends all 10 bytes. Nothing is flushed here.
		if (!isSendHeader) {
			byte[] bytesHeader = encodeRequestHeader(requestMethod, path, this.url
					.getQuery(), requestHeaders, this.encoding);

			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			byteOut.write(bytesHeader);
			byteOut.write(bytes, (offset == -1 ? 0 : offset), (length == -1 ? bytes.length
					: length));
			byte[] out = byteOut.toByteArray();
			output.write(out);
			isSendHeader = true;
		} else {
			output.write(bytes, (offset == -1 ? 0 : offset), (length == -1 ? bytes.length
					: length));
		}
	}

	/**
	 * Works in two passes. The first pass renders every part header and adds up the exact byte
	 * total so Content-Length can be set. The second pass sends the request header and streams the
	 * parts. The request header is always sent here, so this must be the first write on the
	 * connection.
	 */
	public void write(FormEntry[] entry) throws Exception {
		long length = 0;
		// 对每一个参数编码
		byte[][] uploadDatas = new byte[entry.length][];
		String boundary = createBoundary();

		StringBuilder endSb = new StringBuilder();
		endSb.append("--");
		endSb.append(boundary);
		endSb.append("--" + "\r\n");
		String endline = endSb.toString();
		// The closing delimiter is "--" + boundary + "--\r\n". Its bytes are counted into
		// Content-Length at the end.
		byte[] endLineBytes = endline.getBytes(this.encoding);

		for (int i = 0; i < entry.length; i++) {
			String contentType = entry[i].getContentType();

			// 如果是文件
			if ("application/octet-stream".equalsIgnoreCase(contentType)) {
				StringBuilder sb = new StringBuilder();
				sb.append("--");
				sb.append(boundary);
				sb.append("\r\n");
				sb.append("Content-Disposition: form-data;name=\"");
				sb.append(entry[i].getParameterName());
				sb.append("\";filename=\"");
				sb.append(entry[i].getFileName());
				sb.append("\"\r\n");
				sb.append("Content-Type: ");
				sb.append(contentType);
				sb.append("\r\n" + "\r\n");

				byte[] bytes = sb.toString().getBytes(this.encoding);
				uploadDatas[i] = bytes;
				length += bytes.length;

				File file = entry[i].getFile();
				if (file != null) {
					// The file size is read here but the file is copied later, so the file must
					// not change between the two passes or Content-Length will not match.
					length += file.length();
				} else {
					byte[] datas = entry[i].getData();
					if (datas != null) {
						length += datas.length;
					}
				}

				// Counts the CRLF that closes the file part's data, written later from
				// segmentEndLineBytes.
				length += 2;
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("--");
				sb.append(boundary);
				sb.append("\r\n");
				sb.append("Content-Disposition: form-data;name=\"");
				sb.append(entry[i].getParameterName());
				sb.append("\"\r\n");
				sb.append("Content-Type: ");
				sb.append(contentType);
				sb.append("\r\n" + "\r\n");
				sb.append(entry[i].getText());
				sb.append("\r\n");

				byte[] bytes = sb.toString().getBytes(this.encoding);
				uploadDatas[i] = bytes;
				// A text part is rendered in full, trailing CRLF included. Example: a 100-byte
				// text part plus a file part with an 80-byte header and a 1000-byte file gives 100
				// + 80 + 1000 + 2 = 1182, before the closing line is added.
				length += bytes.length;
			}
		}

		// 设置Content-Length
		this.setRequestProperty("Content-Length", String.valueOf(length + endLineBytes.length));
		// Replaces any Content-Type the caller set, so the boundary in the header always matches
		// the body.
		this.setRequestProperty("Content-Type", MULTIPART_FORM + "; boundary=" + boundary);

		// 发送头文件
		byte[] bytesHeader = encodeRequestHeader(requestMethod, path, this.url
				.getQuery(), requestHeaders, this.encoding);
		// encodeRequestHeader will still replace the computed Content-Length if
		// setRequestContentLength was called earlier.
		output.write(bytesHeader);
		isSendHeader = true;

		// 上传内部
		byte[] segmentEndLineBytes = "\r\n".getBytes(this.encoding);

		for (int i = 0; i < entry.length; i++) {
			String contentType = entry[i].getContentType();
			// 如果是文件
			if ("application/octet-stream".equalsIgnoreCase(contentType)) {
				output.write(uploadDatas[i]);

				File file = entry[i].getFile();
				if (file != null) {
					InputStream in = null;
					try {
						in = new BufferedInputStream(new FileInputStream(file));

						// The file is streamed in 4096-byte steps, so large files are never held
						// in memory whole.
						byte[] b = new byte[NET_BUFFER_SIZE];
						int len = 0;
						while ((len = in.read(b)) != -1) {
							output.write(b, 0, len);
						}
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (Exception e) {
								logger.error(e.getMessage(), e);
							}
						}
					}
				} else {
					byte[] datas = entry[i].getData();
					if (datas == null) {
						// Null data is sent as zero bytes, which matches the zero added for it
						// during sizing.
						datas = new byte[0];
					}
					output.write(datas, 0, datas.length);
				}

				output.write(segmentEndLineBytes);
			} else {
				output.write(uploadDatas[i]);
			}
		}
		output.write(endLineBytes);
		// Flushed so the whole body leaves the buffered stream before the caller starts reading.
		output.flush();
	}

	/**
	 * 产生随机的内容边界
	 * 
	 * @return
	 */
	public static String createBoundary() {
		// The wrap check keeps the seed counter from going negative after it overflows.
		seed++;
		if (seed < 0) {
			seed = 0;
		}

		long time = System.currentTimeMillis();

		// Seeding with counter plus time makes two calls in the same millisecond produce different
		// sequences.
		Random random = new Random(seed + time);

		StringBuilder sb = new StringBuilder();
		sb.append("-----------------10");

		// Appends five pairs of one hex digit and one lowercase letter. 97 + m maps 0..25 to
		// 'a'..'z'. A number from 0 to 499 follows.
		for (int i = 0; i < 5; i++) {
			int n = random.nextInt(16);
			String d = Integer.toHexString(n);
			sb.append(d);

			int m = random.nextInt(26);
			char c = (char) (97 + m);
			sb.append(c);
		}
		int others = random.nextInt(500);
		sb.append(others);

		return sb.toString();
	}

	public void flush() throws IOException {
		output.flush();
	}

	/**
	 * Half-closes only the read side. The socket stays open until disconnect().
	 */
	public void shutdownInput() throws IOException {
		this.socket.shutdownInput();
	}

	public void shutdownOutput() throws IOException {
		this.socket.shutdownOutput();
	}

	public byte[] read() throws Exception {
		// 接受缓存,用于网络请求内容的存储
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

		// Phase one reads until the header separator appears. Phase two collects the body into
		// memory and returns it, de-chunked if the reply uses chunked encoding.
		Trigger headerSplitorTrigger = new Trigger(Trigger.HEADER_SPLITOR);

		int splitIndex = -1;

		long contentLength = -1;
		String transferEncoding = null;
		// 最终完成接收
		boolean parseHeader = false;

		byte[] bytes = new byte[NET_BUFFER_SIZE];
		int len;
		while ((len = input.read(bytes)) != -1) {
			if (len == 0) {
				continue;
			}

			// 需要探测分割符
			if (splitIndex == -1) {
				// The trigger scans only the fresh bytes, so its index is made absolute by adding
				// what is already buffered. For example, with 4096 bytes stored and the separator
				// ending at index 10 of this read, splitIndex becomes 4106 and the body starts at
				// 4107.
				int index = headerSplitorTrigger.trigger(bytes, 0, len);
				if (index != -1) {
					splitIndex = index + byteOut.size();
				}
			}

			byteOut.write(bytes, 0, len);

			if (splitIndex == -1) {
				continue;
			}

			byte[] allBytes = byteOut.toByteArray();

			// 如果已经解析过，就不再对应答信息进行解析
			if (parseHeader) {
				continue;
			}

			// 找到了分割符
			String res = new String(allBytes, 0, splitIndex + 1, encoding);

			String[] headerLines = StringUtil.split(res, "\r\n");

			String statusLine = headerLines[0];

			for (int i = 1; i < headerLines.length; i++) {
				headerLines[i] = headerLines[i].trim();

				if (headerLines[i].length() == 0) {
					continue;
				}

				// A header line without ':' gives index -1. substring then throws, and the whole
				// read fails.
				int index = headerLines[i].indexOf(':');
				String propKey = headerLines[i].substring(0, index).trim();
				String propValue = headerLines[i].substring(index + 1).trim();
				if ("Content-Length".equalsIgnoreCase(propKey)) {
					// A Content-Length value that is not a number throws NumberFormatException.
					contentLength = Long.parseLong(propValue);
				} else if ("Transfer-Encoding".equalsIgnoreCase(propKey)) {
					transferEncoding = propValue;
				} else if ("Content-Type".equalsIgnoreCase(propKey)) {
					// The charset is picked by substring match in a fixed order. "text/html;
					// charset=gb2312" yields GB2312, and any Content-Type with no listed charset,
					// such as "application/json", yields GBK. If the header repeats, the last
					// Content-Type wins.
					String charset = propValue.toUpperCase(Locale.CANADA);
					if(charset.indexOf("UTF-8")!=-1){
						this.responseContentEncoding = "UTF-8";
					}else if(charset.indexOf("GBK")!=-1){
						this.responseContentEncoding = "GBK";
					}else if(charset.indexOf("GB2312")!=-1){
						this.responseContentEncoding = "GB2312";
					}else if(charset.indexOf("GB18030")!=-1){
						this.responseContentEncoding = "GB18030";
					}else if(charset.indexOf("ISO-8859-1")!=-1){
						this.responseContentEncoding = "ISO-8859-1";
					}else{
						//这边有可能为null或者是某类字符串，在默认编码下进行编码的时候可能有问题（默认编码为UTF-8）
						this.responseContentEncoding = "GBK";
					}
				}

				// Every header is stored, including the three that also steer the body parsing.
				Item item = new Item();
				item.key = propKey;
				item.value = propValue;
				this.responseHeaders.add(item);
			}

			this.responseCode = parseResponseCode(statusLine);
			parseHeader = true;
			break;
		}
		// If the stream ends before the separator is found, control falls through to the final
		// lines: the code is set to 400 and an empty array is returned.
		if (parseHeader) {
			// 解析完全，继续接收剩余内容
			byte[] dirty = byteOut.toByteArray();

			int index = dirty.length;

			byteOut.reset();
			index = splitIndex + 1;
			// Only the bytes after the separator are kept, so byteOut now holds the start of the
			// body.
			byteOut.write(dirty, index, dirty.length - index);

			// 多块长度的
			if ("chunked".equalsIgnoreCase(transferEncoding)) {
				ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
				Trigger trigger = new Trigger(Trigger.SPLITOR);

				// 当前信息
				int startIndex = 0;
				int endIndex = -1;
				int offset = 0;
				int length = -1;

				// 是否需要继续读取
				boolean readMore = false;
				byte[] allBytes = byteOut.toByteArray();
				loop: while (true) {
					// 全部处理完，再读
					if (offset >= allBytes.length || readMore) {
						int readin = input.read(bytes);
						if (readin == -1) {
							break loop;
						} else if (readin == 0) {
							continue loop;
						} else {
							byteOut.write(bytes, 0, readin);
							allBytes = byteOut.toByteArray();
							readMore = false;
						}
					}

					// 找到开头
					if (startIndex == -1) {
						// Finds the line end after the previous chunk's data. The next size line
						// starts one byte later.
						int pos = trigger.trigger(allBytes, offset, -1);
						if (pos == -1) {
							readMore = true;
							continue loop;
						} else {
							startIndex = pos + 1;
							offset = startIndex;
							trigger.reset();
						}
					}

					// 结尾
					if (endIndex == -1) {
						int pos = trigger.trigger(allBytes, offset, -1);
						if (pos == -1) {
							readMore = true;
							continue loop;
						} else {
							endIndex = pos;
							offset = endIndex + 1;
							trigger.reset();
						}
					}

					// 合法验证
					if (startIndex < 0 || startIndex >= endIndex) {
						StringBuilder sb = new StringBuilder();
						sb.append("chunked format error[");
						sb.append("startIndex:");
						sb.append(startIndex);
						sb.append(",endIndex:");
						sb.append(endIndex);
						sb.append("]");
						throw new IllegalArgumentException(sb.toString());
					}

					// 总是使用长度处理
					if (length == -1) {
						// 丢掉换行
						int lengthSize = endIndex - startIndex - 1;
						String lengthValue = new String(allBytes, startIndex, lengthSize);
						// The size line is parsed as hex, without the final byte before endIndex.
						// For example, "1a" gives 26. A size with extensions such as "1a;x" throws
						// NumberFormatException.
						length = Integer.parseInt(lengthValue, 16);
					}

					// 接收完全
					if (length == 0) {
						// A zero-size chunk ends the body. Any trailer headers after it are not
						// read.
						break loop;
					}

					// 确定需要更多数据块
					if (length <= 0 || allBytes.length < offset + length) {
						readMore = true;
						continue loop;
					}

					dataOut.write(allBytes, offset, length);
					offset += length;

					// Clearing the markers makes the next pass look for the following size line.
					length = -1;
					startIndex = -1;
					endIndex = -1;
				}
				return dataOut.toByteArray();
			} else {
				// What is left to read is Content-Length minus the body bytes already buffered.
				// Example: Content-Length 5000 with 1000 buffered leaves 4000. Without
				// Content-Length the count starts below zero, never reaches 0, and reading goes on
				// until end of stream or timeout.
				contentLength -= byteOut.size();
				while (true) {
					if (contentLength != 0) {
						int readin = -1;
						// Once fewer than 4096 bytes remain, the read is capped so it does not
						// take bytes beyond this body.
						if (contentLength > 0 && contentLength < bytes.length) {
							readin = input.read(bytes, 0, (int) contentLength);
						} else {
							readin = input.read(bytes);
						}

						if (readin == -1) {
							break;
						} else {
							byteOut.write(bytes, 0, readin);
							contentLength -= readin;
						}
					} else {
						break;
					}
				}
				return byteOut.toByteArray();
			}
		}
		// Reached only when the stream ended before a complete header arrived.
		this.responseCode = 400;
		return new byte[0];
	}

	/**
	 * 成功返回内容长度
	 * 
	 * @param out
	 * @return 成功返回内容长度, 失败返回0
	 */
	public int read(OutputStream out) throws Exception {
		// 接受缓存,用于网络请求内容的存储
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

		// Header parsing here matches read(). The difference is that body bytes are streamed into
		// out as they are decoded, and the return value is the number of body bytes written.
		Trigger headerSplitorTrigger = new Trigger(Trigger.HEADER_SPLITOR);

		int splitIndex = -1;

		long contentLength = -1;
		String transferEncoding = null;
		// 最终完成接收
		boolean parseHeader = false;

		byte[] bytes = new byte[NET_BUFFER_SIZE];
		int len;
		while ((len = input.read(bytes)) != -1) {
			if (len == 0) {
				continue;
			}

			// 需要探测分割符
			if (splitIndex == -1) {
				int index = headerSplitorTrigger.trigger(bytes, 0, len);
				if (index != -1) {
					splitIndex = index + byteOut.size();
				}
			}

			byteOut.write(bytes, 0, len);

			if (splitIndex == -1) {
				continue;
			}

			byte[] allBytes = byteOut.toByteArray();

			// 如果已经解析过，就不再对应答信息进行解析
			if (parseHeader) {
				continue;
			}

			// 找到了分割符
			String res = new String(allBytes, 0, splitIndex + 1, encoding);

			String[] headerLines = StringUtil.split(res, "\r\n");

			String statusLine = headerLines[0];

			for (int i = 1; i < headerLines.length; i++) {
				headerLines[i] = headerLines[i].trim();

				if (headerLines[i].length() == 0) {
					continue;
				}

				int index = headerLines[i].indexOf(':');
				String propKey = headerLines[i].substring(0, index).trim();
				String propValue = headerLines[i].substring(index + 1).trim();
				if ("Content-Length".equalsIgnoreCase(propKey)) {
					contentLength = Long.parseLong(propValue);
				} else if ("Transfer-Encoding".equalsIgnoreCase(propKey)) {
					transferEncoding = propValue;
				} else if ("Content-Type".equalsIgnoreCase(propKey)) {
					String charset = propValue.toUpperCase(Locale.CANADA);
					if(charset.indexOf("UTF-8")!=-1){
						this.responseContentEncoding = "UTF-8";
					}else if(charset.indexOf("GBK")!=-1){
						this.responseContentEncoding = "GBK";
					}else if(charset.indexOf("GB2312")!=-1){
						this.responseContentEncoding = "GB2312";
					}else if(charset.indexOf("GB18030")!=-1){
						this.responseContentEncoding = "GB18030";
					}else if(charset.indexOf("ISO-8859-1")!=-1){
						this.responseContentEncoding = "ISO-8859-1";
					}else{
						//这边有可能为null或者是某类字符串，在默认编码下进行编码的时候可能有问题（默认编码为UTF-8）
						this.responseContentEncoding = "GBK";
					}
				}

				Item item = new Item();
				item.key = propKey;
				item.value = propValue;
				this.responseHeaders.add(item);
			}

			this.responseCode = parseResponseCode(statusLine);
			parseHeader = true;
			break;
		}
		if (parseHeader) {
			// 解析完全，继续接收剩余内容
			byte[] dirty = byteOut.toByteArray();

			// The body tail left after the header becomes the start of byteOut.
			int index = splitIndex + 1;

			byteOut.reset();

			byteOut.write(dirty, index, dirty.length - index);

			// 目标解析，计算所写入的字节数
			int writeBytes = 0;
			if ("chunked".equalsIgnoreCase(transferEncoding)) {
				Trigger trigger = new Trigger(Trigger.SPLITOR);
				// 当前信息
				int startIndex = 0;
				int endIndex = -1;
				int length = -1;
				// 当前解析位置
				int offset = 0;

				// 是否需要继续读取
				boolean readMore = false;
				byte[] allBytes = byteOut.toByteArray();

				loop: while (true) {
					// 全部处理完，再读
					if (readMore) {
						int readin = input.read(bytes);
						if (readin == -1) {
							break loop;
						} else if (readin == 0) {
							continue loop;
						} else {
							byteOut.write(bytes, 0, readin);
							allBytes = byteOut.toByteArray();
						}
					}

					// 找到开头
					if (startIndex == -1) {
						index = trigger.trigger(allBytes, offset, -1);
						if (index != -1) {
							startIndex = index + 1;
							offset = startIndex;
							trigger.reset();
						}
					}

					// The search for the end marker runs only after the start marker is known.
					if (startIndex != -1 && endIndex == -1) {
						// 结尾
						index = trigger.trigger(allBytes, offset, -1);
						if (index != -1) {
							endIndex = index;
							offset = endIndex + 1;
							trigger.reset();
						}
					}

					// 总是使用长度处理，丢掉换行
					if (length == -1 && startIndex >= 0 && startIndex < endIndex) {
						int lengthSize = endIndex - startIndex - 1;
						String lengthValue = new String(allBytes, startIndex, lengthSize);
						length = Integer.parseInt(lengthValue, 16);
					}

					// After a complete chunk is written, the unread tail is moved to the front of
					// byteOut and offset goes back to 0, so memory does not grow with the body.
					// Example: 300 buffered bytes, data at offset 20 and length 200 means bytes
					// 20..219 are written and 80 bytes are kept.
					if (length > 0 && allBytes.length >= offset + length) {
						out.write(allBytes, offset, length);

						writeBytes += length;
						offset += length;

						byteOut.reset();
						if (offset < allBytes.length) {
							byteOut.write(allBytes, offset, allBytes.length - offset);
							allBytes = byteOut.toByteArray();
							readMore = false;
						} else {
							// Nothing is left to parse, so the next pass must read.
							allBytes = new byte[0];
							readMore = true;
						}
						startIndex = -1;
						endIndex = -1;

						length = -1;
						offset = 0;
					} else if (length == 0) {
						break loop;
					} else {
						readMore = true;
					}
				}
			} else {
				// 一次性输出
				byte[] rawBytes = byteOut.toByteArray();
				out.write(rawBytes, 0, rawBytes.length);
				writeBytes += rawBytes.length;

				// 依然需要读取contentLength个字节
				while (writeBytes != contentLength) {
					int readin = input.read(bytes);
					if (readin == -1) {
						break;
					} else {
						out.write(bytes, 0, readin);
						writeBytes += readin;
					}
				}
			}
			// The count is an int, so bodies above Integer.MAX_VALUE bytes overflow it.
			return writeBytes;
		}
		this.responseCode = 400;
		return 0;
	}

	/**
	 * 从应答首行中解析状态码，失败时返回400
	 * 
	 * @param statusLine
	 * @return
	 */
	private int parseResponseCode(String statusLine) {
		// Takes the text between the first and second spaces. "HTTP/1.1 404 Not Found" gives 404.
		// A line with no reason phrase, such as "HTTP/1.1 200", has no second space, so substring
		// throws, the error is logged, and 400 is returned.
		int code = 400;

		try {
			int sIndex = statusLine.indexOf(" ");
			int eIndex = statusLine.indexOf(" ", sIndex + 1);

			String v = statusLine.substring(sIndex + 1, eIndex);
			code = Integer.parseInt(v);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return code;
	}

	/**
	 * Builds "METHOD path?query HTTP/1.1\r\n", then one "key: value\r\n" line per header entry,
	 * then a blank line. For example, path "/a" with query "x=1" gives "POST /a?x=1 HTTP/1.1".
	 */
	private byte[] encodeRequestHeader(String method, String path, String query,
			List<Item> requestHeaders, String encoding) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(method);
		sb.append(" ");

		boolean flag = true ;
		
		// A null or empty path is sent as "/".
		if (path != null && path.length() > 0) {
			sb.append(path);
			flag = true;
		} else {
			sb.append("/");
		}

		if (query != null && query.length() > 0) {
			sb.append("?");
			sb.append(query);
			flag = true;
		}
		
		if (flag) {
			sb.append(" ");
		}

		sb.append("HTTP/1.1" + "\r\n");

		// 自动检测，并设置
		if (this.requestContentLength != -1) {
			String value = String.valueOf(this.requestContentLength);
			this.setRequestProperty("Content-Length", value);
		}

		for (int i = 0, size = this.requestHeaders.size(); i < size; i++) {
			Item item = this.requestHeaders.get(i);
			sb.append(item.key);
			sb.append(": ");
			sb.append(item.value);
			sb.append("\r\n");
		}

		sb.append("\r\n");

		// Keys and values are copied without escaping, then the whole block is encoded with the
		// request encoding.
		return sb.toString().getBytes(encoding);
	}

	/**
	 * Demo form POST: it builds a url-encoded body from a map, sends it with a hand-set header
	 * set, and prints the reply. A non-200 code becomes an exception.
	 */
	public static void main(String[] args) throws Exception {

		Map<String, String> data = new HashMap<String, String>();
		data.put("userno", "demo_user");
		data.put("password", "<password>");

		byte[] bytes = null;
		int byteSize = 0;

		if (data != null) {
			StringBuilder sb = new StringBuilder();

			for (String key : data.keySet()) {
				String value = data.get(key);
				sb.append(key);
				sb.append("=");
				sb.append(value);
				sb.append("&");
			}

			// Drops the trailing '&'. HashMap order is not fixed, and values are appended without
			// URL encoding.
			String content = sb.substring(0, sb.length() - 1);
			bytes = content.getBytes("UTF-8");
			byteSize = bytes.length;
		}

		URL url = new URL("http://203.0.113.10:9050/bcmp/login.do?theAction=login");
		HttpURLClient client = new HttpURLClient(url);
		client.setRequestMethod("POST");

		client.setRequestProperty("Host", "203.0.113.10:9050");
		client.setRequestProperty("Origin", "http://203.0.113.10:9050");
		client.setRequestProperty("Referer", "http://203.0.113.10:9050/bcmp/");
		client.setRequestProperty("Connection", "keep-alive");
		client.setRequestProperty("Accept",
				"text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
		client
				.setRequestProperty("User-Agent",
						"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/35.0.1916.114 Safari/537.36");
		client.setRequestProperty("Accept-Encoding", "gzip,deflate,sdch");
		// The second "Connection" call replaces the earlier entry, so only one Connection line is
		// sent.
		client.setRequestProperty("Connection", "keep-alive");
		client.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.8,en;q=0.6");
		client.setRequestProperty("Cookie", "JSESSIONID=<session-id>");

		StringBuilder sb = new StringBuilder();
		sb.append("text/plain; charset=");
		sb.append("UTF-8");

		client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// This must equal the body's byte count, because the header is sent together with the
		// first write.
		client.setRequestProperty("Content-Length", String.valueOf(byteSize));

		// 连接服务器
		client.connect();

		// 发送数据
		if (bytes != null) {
			client.write(bytes);
			// Output is buffered, so without this flush the request might not leave before read()
			// blocks.
			client.flush();
		}

		// 接受应答信息
		byte[] resBytes = client.read();

		String resEncoding = client.getResponseContentEncoding();
		int resCode = client.getResponseCode();
		System.err.println(client.getResponseProperty("Server"));

		if (client.getResponseCode() != 200) {
			StringBuilder es = new StringBuilder();
			es.append("resCode:");
			es.append(resCode);
			es.append(" ,resMsg:");
			// The error body is decoded with the charset guessed from the response Content-Type.
			es.append(new String(resBytes, resEncoding));

			throw new Exception(es.toString());
		}

		// This uses the platform default charset, not resEncoding.
		String res = new String(resBytes);
		System.out.println(res);

		System.out.println("------- ok --------");

	}

}

/*
 * Static helpers that send HTTP requests through HttpURLClient, both to named services and to a
 * file service that picks its action from an "app" form field. Every connection is built by
 * createHttpURLClient, which adds fixed headers, a session cookie made once per class load and any
 * caller headers. post is the general sender; when the Http security scope is on, it encrypts the
 * body and decrypts the reply with the SecurityManager cipher. request wraps post into a JSON
 * result and keeps the shared SessionManager session in step with the Fox-Session reply header,
 * which the file-service helpers send back through createFileServiceHeader. Resumable transfers
 * split a file into pages and track finished ones in a sibling ".pagerecord" file, so a later call
 * skips them.
 */
package fox.core.comm.http;

import android.util.Base64;

import fox.core.ICallback;
import fox.core.comm.Session;
import fox.core.comm.SessionManager;
import fox.core.resource.FileAccessor;
import fox.core.security.ICipher;
import fox.core.security.SecurityScope;
import fox.core.util.ByteUtil;
import fox.core.util.GZIPUtil;
import fox.core.util.JsonHelper;
import fox.core.util.MD5Util;
import fox.core.util.NetworkUtil;
import fox.core.util.StringUtil;
import fox.core.util.http.FormEntry;
import fox.core.util.http.HttpURLClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has no instance state: callers use the static methods directly, and shared state lives in static
 * fields and in the SessionManager and SecurityManager singletons.
 */
public class HttpRequester {

    private static Logger logger = LoggerFactory.getLogger(HttpRequester.class);

    /**
     * Charset passed to every HttpURLClient and used for form encoding in the file-service
     * helpers; get, post and request use their own encoding argument for bodies instead.
     */
    private static String encoding = "UTF-8";

    /**
     * Path used when a caller passes a null service name; it already holds "services/", because
     * getFileServiceURL appends the name without inserting that segment.
     */
    private static String FILE_SERVICE_NAME = "services/fileService";

    public static final String RELATIVE_PATH = "relative";

    public static final String ABSOLUTE_PATH = "absolute";

    public static final String GET = "GET";

    public static final String POST = "POST";

    public static String ITEM_SPLITOR = "\t";

    /**
     * Separator between entries in list replies, and between paths in the includeFiles field of
     * batchDownload.
     */
    public static String LINE_SPLITOR = "\n";

    /**
     * Maps a caller id to the number sent as Fox-Token while that caller's request runs; request
     * removes the entry in its finally block, so a later call under the same id draws a new token.
     */
    private static Map<String, Long> tokenRegister = new ConcurrentHashMap<String, Long>();

    /**
     * getAndAdd returns the value before adding, so tokens run 0, 1, 2 and onward within one class
     * load.
     */
    private static AtomicLong tokenSeed = new AtomicLong(0);

    private static long generateTokenID() {

        return tokenSeed.getAndAdd(1);
    }

    /**
     * Builds the Host header value as host:port. With no explicit port, getPort returns -1 and the
     * scheme's default port is used, so an http URL without a port gives host:80 and an https one
     * gives host:443.
     */
    private static String getHost(URL url)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(url.getHost()).append(":");
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        sb.append(port);
        return sb.toString();
    }

    /**
     * Creates a client that is not yet connected. Every sender in this class sets its headers on
     * the returned client first, adds Content-Length where needed, and only then calls connect.
     * Caller headers are set after the fixed ones, in the map's iteration order; a null map adds
     * nothing.
     */
    public static HttpURLClient createHttpURLClient(String strUrl, String requestType, Map<String, String> headerMap, int timeout) throws Exception
    {
        URL url = new URL(strUrl);
        HttpURLClient client = new HttpURLClient(url, timeout, encoding);
        client.setRequestMethod(requestType);

        String host = getHost(url);
        client.setRequestProperty("Host", host);
        client.setRequestProperty("Connection", "keep-alive");
        client.setRequestProperty("Accept", "text/html,application/json,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
        client.setRequestProperty("User-Agent", "Fox");
        client.setRequestProperty("Connection", "keep-alive");
        client.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.8,en;q=0.6");

        // jsession_id is a random UUID made once when the class loads, so every request from this
        // process presents the same value, both as a header and as a cookie.
        client.setRequestProperty("JSESSIONID", jsession_id);

        client.setRequestProperty("Cookie", "JSESSIONID=" + jsession_id);

        // If the local IP lookup fails, the error is only logged and the request goes ahead
        // without a Fox-Client-IP header.
        try {
            String clientIP = NetworkUtil.getLocalIP();
            client.setRequestProperty("Fox-Client-IP", clientIP);
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        if (headerMap != null) {
            for (String key : headerMap.keySet()) {
                String value = headerMap.get(key);
                client.setRequestProperty(key, value);
            }
        }

        return client;
    }

    /**
     * Sends a GET, with dataMap appended as a query string, and returns the status, raw body,
     * response encoding and reply headers. The connection is shut down in finally, whether or not
     * reading succeeds.
     */
    public static HttpResponse get(String strUrl, Map<String, String> headerMap, Map<String, String> dataMap, String encoding, int timeout) throws Exception
    {
        HttpURLClient client = null;
        try {

            if (dataMap != null) {
                StringBuilder sb = new StringBuilder();
                // With no '?' in the URL yet, one trailing slash is dropped and '?' is added.
                // Example: a URL ending in "svc/" with {a: "x y"} ends in "svc?a=x+y", because
                // URLEncoder turns a space into '+'.
                if (strUrl.indexOf("?") == -1) {
                    if (strUrl.endsWith("/")) {
                        strUrl = strUrl.substring(0, strUrl.length() - 1);
                    }
                    sb.append(strUrl).append("?");

                }
                else {
                    sb.append(strUrl);

                }

                // Only values are URL-encoded; keys are appended as given. Each pair ends with
                // '&', and the substring after the loop cuts off the last character.
                for (String key : dataMap.keySet()) {
                    String value = dataMap.get(key);
                    sb.append(key).append("=");
                    sb.append(URLEncoder.encode(value, encoding)).append("&");
                }
                strUrl = sb.substring(0, sb.length() - 1);
            }

            client = createHttpURLClient(strUrl, GET, headerMap, timeout);
            client.connect();

            byte[] resBytes = client.read();
            String resEncoding = client.getResponseContentEncoding();
            int resCode = client.getResponseCode();

            // HttpResponse gets the body exactly as read: no cipher and no gzip step is applied on
            // this path.
            return new HttpResponse(resCode, resBytes, resEncoding, client.getResponsePropertyList());
        }
        finally {
            if (client != null) {
                client.shutdownOutput();
                client.disconnect();
            }
        }
    }

    /**
     * General POST used by request and by the file-service queries. A Map is form-encoded when
     * processData is true and the Content-Type header starts with
     * application/x-www-form-urlencoded. Any other data, including a Map that does not meet both
     * conditions, is sent as the bytes of its toString. Null data sends an empty body.
     */
    public static HttpResponse post(String strUrl, Map<String, String> headerMap, Object data, String encoding, int timeout, boolean processData) throws Exception
    {
        HttpURLClient client = null;
        try {
            client = createHttpURLClient(strUrl, POST, headerMap, timeout);

            String contentType = "";
            if (headerMap != null && headerMap.get("Content-Type") != null) {
                contentType = headerMap.get("Content-Type");
            }

            byte[] bytes = new byte[] {};
            int byteSize = 0;
            if (data != null) {
                boolean flag = false;

                // Example: {path: "a b", app: "list"} becomes path=a+b&app=list, with the pairs in
                // the map's iteration order. Math.max keeps an empty map from cutting below zero,
                // which leaves the body empty.
                if (processData && contentType.startsWith("application/x-www-form-urlencoded")) {
                    if (data instanceof Map) {
                        StringBuilder sb = new StringBuilder();
                        Map<String, String> map = (Map<String, String>) data;
                        for (String key : map.keySet()) {
                            String value = map.get(key);
                            sb.append(key).append("=");
                            sb.append(URLEncoder.encode(value, encoding)).append("&");
                        }
                        String content = sb.substring(0, Math.max(0, sb.length() - 1));
                        bytes = content.getBytes(encoding);
                        byteSize = bytes.length;
                        flag = true;
                    }
                }

                if (!flag) {
                    bytes = data.toString().getBytes(encoding);
                    byteSize = bytes.length;
                }
            }

            // When the Http scope is on, the body is encrypted and its length taken again, so
            // Content-Length counts the bytes actually written rather than the plain text.
            fox.core.security.SecurityManager manager = fox.core.security.SecurityManager.getInstance();
            if (manager.contains(SecurityScope.Http)) {
                ICipher cipher = manager.getCipher();

                bytes = cipher.encrypt(bytes);
                byteSize = bytes.length;
            }

            // Set before connect, like every header in this class.
            client.setRequestProperty("Content-Length", String.valueOf(byteSize));
            client.connect();

            if (bytes != null) {
                client.write(bytes);
                client.flush();
            }

            byte[] resBytes = client.read();
            client.shutdownOutput();

            // Under the same scope check, the reply goes through decrypt whatever its status code,
            // before HttpResponse is built.
            if (manager.contains(SecurityScope.Http)) {
                ICipher cipher = manager.getCipher();

                resBytes = cipher.decrypt(resBytes);
            }

            String resEncoding = client.getResponseContentEncoding();
            int resCode = client.getResponseCode();

            return new HttpResponse(resCode, resBytes, resEncoding, client.getResponsePropertyList());
        }
        finally {
            if (client != null) {
                client.disconnect();
                client = null;
            }
        }
    }

    /**
     * Strips every trailing slash from address and inserts "/services/". Example: "base//" with
     * the name "user" gives "base/services/user".
     */
    private static String getServiceURL(String address, String name) {

        while (address.endsWith("/")) {
            address = address.substring(0, address.length() - 1);
        }
        return address + "/services/" + name;
    }

    /**
     * Calls a named service and folds the outcome into a JSONObject. On HTTP 200 it holds code 0,
     * message "success" and data. For any other status, code is the HTTP status and message is the
     * body. When an exception is thrown, code is 1 and message is the exception message. A null id
     * becomes "unknown" and a null header map is replaced by a new one. A map passed in gets the
     * Fox-Id, Fox-Token and, when there is a session, Fox-Session entries added to it.
     */
    public static JSONObject request(String address, String id, String name, Map<String, String> headers,
        Object data, String encoding, int timeout, boolean processData)
    {
        String url = getServiceURL(address, name);

        if (id == null)
            id = "unknown";

        if (headers == null) {
            headers = new HashMap<String, String>();
        }

        // one token per caller id while its request is running
        Long token = tokenRegister.get(id);

        // A second request under an id that is still running reuses the registered token;
        // whichever finishes first removes the entry.
        if (token == null) {
            token = generateTokenID();
            tokenRegister.put(id, token);
        }
        headers.put("Fox-Id", id);
        headers.put("Fox-Token", String.valueOf(token));

        SessionManager sessionManager = SessionManager.getInstance();
        Session session = sessionManager.get();
        if (session != null) {
            headers.put("Fox-Session", session.getId());

        }

        JSONObject json = new JSONObject();
        try {
            HttpResponse response = post(url, headers, data, encoding, timeout, processData);

            // A Fox-Session reply header updates the current session, or creates and registers one
            // when none exists, so later calls here and in createFileServiceHeader send the new
            // id.
            String sessionId = response.getResponseProperty("Fox-Session");

            if (sessionId != null) {
                if (session != null) {
                    session.setId(sessionId);
                }

                else {
                    session = new Session();
                    session.setId(sessionId);
                    sessionManager.put(session);
                }
            }

            // The reply Content-Type decides the shape of data: a type containing application/json
            // anywhere is parsed by JsonHelper into an object, and anything else, including a
            // missing type, is stored as a string.
            if (response.code == 200) {
                json.put("code", 0);
                json.put("message", "success");

                String contentType = response.getResponseProperty("Content-Type");
                if (contentType != null && contentType.indexOf("application/json") != -1) {
                    String s = new String(response.getData(), response.encoding);

                    JSONObject obj = JsonHelper.parser(s);
                    json.put("data", obj);
                }

                else {
                    String s = new String(response.getData(), response.encoding);
                    json.put("data", s);
                }
            }

            else {

                // For any other status the body text becomes the message, decoded with the
                // response encoding.
                json.put("code", response.code);
                String s = new String(response.getData(), response.encoding);
                json.put("message", s);

            }

        }
        catch (Exception e) {
            // Any exception from building the URL headers onward, the exchange or the result is
            // reported as code 1 with its message; a failure while writing those two fields is
            // swallowed.
            logger.error(e.getMessage(), e);
            try {
                json.put("code", 1);
                json.put("message", e.getMessage());
            }
            catch (Exception e1) {}
        }
        finally {
            // Runs on success and failure alike.
            tokenRegister.remove(id);
        }

        return json;
    }

    /**
     * Unlike getServiceURL, no "/services/" is inserted: the name is appended as given after
     * trailing slashes are stripped, and null falls back to FILE_SERVICE_NAME. Example: "base/"
     * with a null name gives "base/services/fileService".
     */
    private static String getFileServiceURL(String address, String name) {

        if (name == null)
            name = FILE_SERVICE_NAME;

        while (address.endsWith("/")) {
            address = address.substring(0, address.length() - 1);
        }

        return address + "/" + name;
    }

    /**
     * Every file-service call posts a form, so the Content-Type is fixed here; the session id that
     * request last stored is carried along when one exists.
     */
    private static Map<String, String> createFileServiceHeader() {
        Map<String, String> header = new HashMap<String, String>();
        header.put("Content-Type", "application/x-www-form-urlencoded");
        SessionManager sessionManager = SessionManager.getInstance();
        Session session = sessionManager.get();

        if (session != null) {
            header.put("Fox-Session", session.getId());
        }
        return header;
    }

    /**
     * Asks with app=fileExists. Any 200 body other than "true" (case ignored) means false, and any
     * other status throws with the code in the message.
     */
    public static boolean isRemoteFileExists(String address, String name, String path, int timeout) throws Exception
    {

        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader();

        Map<String, String> data = new HashMap<String, String>();

        data.put("app", "fileExists");
        data.put("path", path);

        HttpResponse response = post(url, header, data, encoding, timeout, true);

        if (response.code == 200) {
            String s = new String(response.data, response.encoding);
            return "true".equalsIgnoreCase(s);
        }

        else {
            throw new Exception("连接错误code:" + response.code);
        }

    }

    /**
     * Same exchange as isRemoteFileExists but with app=removeFile; true means the server answered
     * "true", ignoring case.
     */
    public static boolean deleteRemoteFile(String address, String name, String path, int timeout) throws Exception {

        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader();

        Map<String, String> data = new HashMap<String, String>();
        data.put("app", "removeFile");
        data.put("path", path);

        HttpResponse response = post(url, header, data, encoding, timeout, true);
        if (response.code == 200) {
            String s = new String(response.data, response.encoding);
            return "true".equalsIgnoreCase(s);
        }

        else {
            throw new Exception("连接错误code:" + response.code);
        }

    }

    /**
     * Returns one entry per line of the 200 body, split by StringUtil on LINE_SPLITOR. A non-200
     * status yields an empty array rather than an exception.
     */
    public static String[] listRemoteFile(String address, String name, String path, String pathFormat, int timeout)
        throws Exception
    {

        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader();

        Map<String, String> data = new HashMap<String, String>();
        data.put("app", "list");
        data.put("path", path);
        data.put("pathFormat", pathFormat);

        HttpResponse response = post(url, header, data, encoding, timeout, true);

        if (response.code == 200) {
            String s = new String(response.data, response.encoding);
            return StringUtil.split(s, LINE_SPLITOR);
        }

        return new String[] {};

    }

    /**
     * Returns the size parsed from the 200 body, or -1 for any other status, which
     * breakpointDownload treats as failure. A body that is not a number makes parseLong throw
     * NumberFormatException.
     */
    public static long getRemoteFileSize(String address, String name, String path, int timeout) throws Exception {
        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader();

        Map<String, String> data = new HashMap<String, String>();
        data.put("app", "getSize");
        data.put("path", path);

        HttpResponse response = post(url, header, data, encoding, timeout, true);

        if (response.code == 200) {
            String s = new String(response.data, response.encoding);
            return Long.parseLong(s);
        }

        return -1;
    }

    /**
     * Both the thumbnail and the file number go out as empty strings.
     */
    public static String getRemoteFileStamp(String address, String name, String path, int timeout) throws Exception {
        return getRemoteFileStamp(address, name, path, timeout, "", "");
    }

    /**
     * Returns the 200 body as the stamp, or an empty string for any other status.
     */
    public static String getRemoteFileStamp(String address, String name, String path, int timeout, String thumbnail,
        String fileNo)
            throws Exception
    {

        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader();

        Map<String, String> data = new HashMap<String, String>();
        data.put("app", "getStamp");
        data.put("path", path);
        data.put("thumbnail", thumbnail);
        data.put("fileNo", fileNo);

        HttpResponse response = post(url, header, data, encoding, timeout, true);

        if (response.code == 200) {
            return new String(response.data, response.encoding);
        }

        return "";
    }

    /**
     * Like listRemoteFile but with app=listStamp: one entry per line, and an empty array on a
     * non-200 status.
     */
    public static String[] listRemoteFileStamps(String address, String name, String path, String pathFormat, int timeout)
        throws Exception
    {

        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader();

        Map<String, String> data = new HashMap<String, String>();
        data.put("app", "listStamp");
        data.put("path", path);
        data.put("pathFormat", pathFormat);

        HttpResponse response = post(url, header, data, encoding, timeout, true);

        if (response.code == 200) {

            String s = new String(response.data, response.encoding);
            return StringUtil.split(s, LINE_SPLITOR);
        }

        return new String[] {};

    }

    /**
     * Posts app=grayScaleVersion to the fixed path "publicity/grayscale" under address, and
     * returns the 200 body or an empty string for any other status.
     */
    public static String resolvePath(String address, String name, String path, String pathFormat, int timeout)
        throws Exception
    {
        String url = getFileServiceURL(address, "publicity/grayscale");
        Map<String, String> header = createFileServiceHeader();

        Map<String, String> data = new HashMap<String, String>();
        data.put("app", "grayScaleVersion");

        HttpResponse response = post(url, header, data, encoding, timeout, true);
        if (response.code == 200) {

            return new String(response.data, response.encoding);

        }

        return "";
    }

    /**
     * Streams the reply of a form POST into out. The body is form-encoded from data and, under the
     * Http scope, encrypted as in post; the reply bytes are copied to out as received. out is
     * closed in finally on every path, so the caller gives up the stream. A non-200 reply throws
     * with its error body decoded in the response encoding.
     */
    public static boolean directDownload(String url, Map<String, String> data, OutputStream out, int timeout)
        throws Exception
    {

        HttpURLClient client = null;
        try {

            Map<String, String> header = createFileServiceHeader();

            client = createHttpURLClient(url, POST, header, timeout);

            byte[] bytes = new byte[] {};
            if (data != null) {
                StringBuilder sb = new StringBuilder();
                for (String key : data.keySet()) {
                    String value = data.get(key);
                    sb.append(key).append("=");
                    sb.append(URLEncoder.encode(value, encoding)).append("&");
                }
                // Math.max handles an empty map, which leaves content empty and sends a
                // zero-length body.
                String content = sb.substring(0, Math.max(0, sb.length() - 1));
                bytes = content.getBytes(encoding);
            }

            fox.core.security.SecurityManager manager = fox.core.security.SecurityManager.getInstance();
            int byteSize = bytes.length;
            if (manager.contains(SecurityScope.Http)) {
                ICipher cipher = manager.getCipher();

                bytes = cipher.encrypt(bytes);
                byteSize = bytes.length;
            }

            client.setRequestProperty("Content-Length", String.valueOf(byteSize));

            client.connect();
            client.write(bytes);
            client.flush();

            // The status line is parsed before the first body byte, so the body of a refused
            // request goes to errorBody and never reaches out.
            final HttpURLClient reply = client;
            final ByteArrayOutputStream errorBody = new ByteArrayOutputStream();
            client.read(new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    (reply.getResponseCode() == 200 ? out : errorBody).write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    (reply.getResponseCode() == 200 ? out : errorBody).write(b, off, len);
                }
            });
            // The status was already known while reading, so this only decides whether to throw
            // with the collected error body.
            if (client.getResponseCode() != 200) {
                throw new Exception("resCode:" + client.getResponseCode() + " ,resMsg:" + errorBody.toString(client.getResponseContentEncoding()));
            }
            out.flush();

        }
        catch (Exception e) {
            // Logged and rethrown unchanged; the cleanup below still runs.
            logger.error(e.getMessage(), e);
            throw e;
        }
        finally {
            // Because the stream is closed here, callers cannot write to it after this method
            // returns.
            if (out != null) {
                try {
                    out.close();
                }
                catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }

            if (client != null) {
                try {
                    client.shutdownOutput();
                    client.disconnect();
                }
                catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }

            }
        }
        return true;
    }

    /**
     * Creates missing parent directories and then opens a buffered file stream. The OutputStream
     * overload closes that stream on every path, so no close is needed here.
     */
    public static boolean directDownload(String url, Map<String, String> data, File saveFile, int timeout)
        throws Exception
    {

        File parent = saveFile.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }

        OutputStream out = new BufferedOutputStream(new FileOutputStream(saveFile));

        return directDownload(url, data, out, timeout);
    }

    /**
     * A directory is first zipped into a sibling ".zip" file. The resulting file is uploaded under
     * its own name, and a temporary zip is deleted in finally, whatever the outcome. If the path
     * is not a file after that step, FileNotFoundException is thrown. address is passed on as the
     * full URL; no file-service path is appended.
     */
    public static HttpResponse directUpload(String address, Map<String, String> params, File uploadFile, int timeout)
        throws Exception
    {
        boolean isUploadDir = false;
        File file = uploadFile;
        if (file.isDirectory()) {
            file = getZipFile(file.getAbsolutePath());
            GZIPUtil.zipDirectory(uploadFile, file, "");
            isUploadDir = true;

        }
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        String fileName = file.getName();
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));

            return directUpload(address, fileName, in, params, timeout);
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (Exception e) {}
            }
            if (isUploadDir) {
                FileAccessor.getInstance().deleteFile(file);

            }
        }
    }

    /**
     * Builds a multipart form from app=uploadFile, fileName, the file bytes and one text entry per
     * param. The array holds 3 entries plus the param count; for example, two params fill slots 3
     * and 4 in the map's iteration order. A null fileName becomes an empty string. The stream is
     * read to its end but not closed here.
     */
    public static HttpResponse directUpload(String url, String fileName, InputStream in, Map<String, String> params,
        int timeout) throws Exception
    {
        int paramsSize = 0;
        if (params != null) {
            paramsSize = params.size();
        }

        if (fileName == null) {
            fileName = "";
        }

        FormEntry[] formEntrys = new FormEntry[3 + paramsSize];

        formEntrys[0] = new FormEntry("app", "uploadFile", "text/plain");
        formEntrys[1] = new FormEntry("fileName", fileName, "text/plain");

        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        // Copies in 1024-byte chunks until read returns -1, so the whole content sits in memory
        // before the connection opens.
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            byteOut.write(buffer, 0, len);
        }

        byte[] content = byteOut.toByteArray();

        formEntrys[2] = new FormEntry("file", fileName, content, "application/octet-stream");

        if (paramsSize > 0) {
            int i = 0;
            for (String key : params.keySet()) {
                String value = params.get(key);

                formEntrys[3 + i] = new FormEntry(key, value, "text/plain");
                i++;
            }
        }

        HttpURLClient client = null;
        try {

            Map<String, String> header = createFileServiceHeader();

            client = createHttpURLClient(url, POST, header, timeout);
            client.connect();

            client.write(formEntrys);

            // The multipart body is written without any cipher step; only the reply is decrypted,
            // when the Http scope is on.
            byte[] resBytes = client.read();

            fox.core.security.SecurityManager manager = fox.core.security.SecurityManager.getInstance();
            if (manager.contains(SecurityScope.Http)) {
                ICipher cipher = manager.getCipher();
                resBytes = cipher.decrypt(resBytes);
            }

            String resEncoding = client.getResponseContentEncoding();
            int resCode = client.getResponseCode();

            return new HttpResponse(resCode, resBytes, resEncoding, client.getResponsePropertyList());
        }
        finally {
            if (client != null) {
                client.shutdownOutput();
                client.disconnect();
            }
        }

    }

    /**
     * Downloads path into saveFile with thumbnail "false" and an empty fileNo, which keeps the MD5
     * check on for paths that do not start with "http". The stream is closed here because the
     * OutputStream overload only flushes it.
     */
    public static boolean download(String address, String name, String path, File saveFile, int timeout)
        throws Exception
    {

        File parent = saveFile.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }

        OutputStream out = new BufferedOutputStream(new FileOutputStream(saveFile));
        try {
            return download(address, name, path, out, timeout, "false", "");
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }

    }

    /**
     * Posts app=downloadFile and writes the whole reply to out after the checks; out is flushed
     * but not closed. A non-200 status throws with the body text, and a digest mismatch throws
     * before anything is written.
     */
    public static boolean download(String address, String name, String path, OutputStream out, int timeout,
        String thumbnail, String fileNo)
            throws Exception
    {

        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader();

        Map<String, String> data = new HashMap<String, String>();
        data.put("app", "downloadFile");
        data.put("path", path);
        data.put("checkValidity", "true");
        data.put("thumbnail", thumbnail);
        data.put("fileNo", fileNo);

        StringBuilder sb = new StringBuilder();
        for (String key : data.keySet()) {
            String value = data.get(key);
            sb.append(key).append("=");
            sb.append(URLEncoder.encode(value, encoding)).append("&");
        }
        // data always holds five entries, so removing the last '&' never meets an empty builder.
        String content = sb.substring(0, sb.length() - 1);
        byte[] bytes = content.getBytes(encoding);
        int byteSize = bytes.length;

        HttpURLClient client = null;
        try {

            client = createHttpURLClient(url, POST, header, timeout);

            client.setRequestProperty("Content-Length", String.valueOf(byteSize));

            client.connect();

            if (bytes != null) {
                client.write(bytes);
                client.flush();
            }

            byte[] resBytes = client.read();
            String resEncoding = client.getResponseContentEncoding();
            int resCode = client.getResponseCode();

            if (client.getResponseCode() != 200) {
                String errorMsg = "resCode:" + resCode + " ,resMsg:" + new String(resBytes, resEncoding);
                throw new Exception(errorMsg);
            }

            String remoteMD5 = client.getResponseProperty("fileMD5");
            String localMD5 = MD5Util.digestMD5(resBytes);
            // Compares the MD5 of the raw reply, before any gunzip, with the fileMD5 header. The
            // check is skipped when path starts with "http" or when "false" does not end with
            // thumbnail: "false" or "" keeps the check on, while "true" turns it off. A missing
            // header counts as a mismatch, because equals(null) is false.
            if (!path.startsWith("http") && "false".endsWith(thumbnail) && !localMD5.equals(remoteMD5)) {
                String errorMsg = "下载文件失败,文件[" + path + "]检验失败,remoteMD5:" + remoteMD5 + ",localMD5:"
                    + localMD5;
                logger.error(errorMsg);
                throw new Exception(errorMsg);
            }

            String contentEncoding = client.getResponseProperty("Content-Encoding");

            // Decompression comes after the digest, so the digest covers the bytes as sent rather
            // than the decompressed result.
            if (contentEncoding != null && contentEncoding.indexOf("gzip") != -1) {
                resBytes = GZIPUtil.unzip(resBytes, 0, resBytes.length);
            }

            out.write(resBytes);
            out.flush();

        }
        finally {

            if (client != null) {
                client.shutdownOutput();
                client.disconnect();

            }
        }
        return true;
    }

    /**
     * Uploads a file, or a zipped directory, to savePath on the file service. When fileName is
     * null or empty it defaults to the name of the uploaded file, which for a directory is the
     * ".zip" name. Returns false without sending anything when the path is not a file, and deletes
     * a temporary zip in finally.
     */
    public static boolean upload(String address, String name, String savePath, String fileName, File uploadFile,
        int timeout)
            throws Exception
    {
        boolean isUploadDir = false;
        File file = uploadFile;
        if (file.isDirectory()) {
            file = getZipFile(file.getAbsolutePath());
            GZIPUtil.zipDirectory(uploadFile, file, "");
            isUploadDir = true;

        }
        if (file != null && file.isFile()) {

            if (fileName == null || fileName.length() == 0) {
                fileName = file.getName();
            }

            InputStream in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(file));

                return upload(address, name, savePath, fileName, in, timeout);
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (Exception e) {}
                }
                if (isUploadDir) {
                    FileAccessor.getInstance().deleteFile(file);

                }
            }

        }

        return false;
    }

    /**
     * Sends app=uploadFile, savePath, fileName, checkValidity=true and the bytes read in full from
     * in; in is not closed here. Returns true only when the reply, gunzipped if marked so, reads
     * "true" ignoring case.
     */
    public static boolean upload(String address, String name, String savePath, String fileName, InputStream in,
        int timeout)
            throws Exception
    {

        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader();

        FormEntry[] formEntrys = new FormEntry[5];

        formEntrys[0] = new FormEntry("app", "uploadFile", "text/plain");
        formEntrys[1] = new FormEntry("savePath", savePath, "text/plain");
        formEntrys[2] = new FormEntry("fileName", fileName, "text/plain");
        formEntrys[3] = new FormEntry("checkValidity", "true", "text/plain");

        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            byteOut.write(buffer, 0, len);
        }

        byte[] content = byteOut.toByteArray();

        formEntrys[4] = new FormEntry("file", fileName, content, "application/octet-stream");

        HttpURLClient client = null;
        try {

            client = createHttpURLClient(url, POST, header, timeout);

            client.connect();
            client.write(formEntrys);

            byte[] resBytes = client.read();

            String resEncoding = client.getResponseContentEncoding();
            int resCode = client.getResponseCode();

            // On failure the body is logged as text and put into the exception as Base64 with
            // NO_WRAP, so the message stays on one line even for binary replies.
            if (resCode != 200) {
                String msg = new String(resBytes, resEncoding);
                logger.error(msg);

                String s = Base64.encodeToString(resBytes, Base64.NO_WRAP);

                String errorMsg = "resCode:" + resCode + " ,resMsg:" + s;

                throw new Exception(errorMsg);
            }

            String contentEncoding = client.getResponseProperty("Content-Encoding");

            if (contentEncoding != null && contentEncoding.indexOf("gzip") != -1) {
                resBytes = GZIPUtil.unzip(resBytes, 0, resBytes.length);
            }

            String s = new String(resBytes, resEncoding);
            return "true".equalsIgnoreCase(s);
        }
        finally {
            if (client != null) {
                client.shutdownOutput();
                client.disconnect();
                client = null;
            }
        }

    }

    /**
     * Fetches several files from downloadDirectory as one archive and unpacks it into saveDir.
     * Paths are joined by newlines into includeFiles, so {"a.txt", "b/c.txt"} gives a.txt, a
     * newline, then b/c.txt; an empty array gives an empty field. The archive is stored at
     * saveDir's path plus ".tmp", which is deleted in finally whether or not unpacking worked.
     */
    public static boolean batchDownload(String address, String name, String downloadDirectory,
        String[] downloadFilePaths, File saveDir, boolean checkValidity, int timeout) throws Exception
    {

        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader();
        // Accept-Encoding none is sent, and unlike download this method does not gunzip the reply
        // before saving it.
        header.put("Accept-Encoding", "none");

        Map<String, String> data = new HashMap<String, String>();
        data.put("app", "downloadFiles");
        data.put("checkValidity", "true");
        data.put("path", downloadDirectory);

        StringBuilder pathSb = new StringBuilder();

        for (int i = 0; i < downloadFilePaths.length; i++) {
            pathSb.append(downloadFilePaths[i]);

            if (i < downloadFilePaths.length - 1) {
                pathSb.append(LINE_SPLITOR);
            }
        }

        String includeFiles = pathSb.toString();

        data.put("includeFiles", includeFiles);

        // The temp file is a sibling of saveDir, so its parent is saveDir's parent, which is
        // created here if missing.
        File tempFile = getTempFile(saveDir.getAbsolutePath());
        File parentFile = tempFile.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs();
        }
        OutputStream out = null;
        HttpURLClient client = null;

        try {
            client = createHttpURLClient(url, POST, header, timeout);

            StringBuilder sb = new StringBuilder();
            for (String key : data.keySet()) {
                String value = data.get(key);
                sb.append(key).append("=");
                sb.append(URLEncoder.encode(value, encoding)).append("&");
            }
            String content = sb.substring(0, sb.length() - 1);
            byte[] bytes = content.getBytes(encoding);

            client.setRequestProperty("Content-Length", String.valueOf(bytes.length));

            client.connect();
            if (bytes != null) {
                client.write(bytes);
                client.flush();
            }

            byte[] resBytes = client.read();
            String resEncoding = client.getResponseContentEncoding();
            int resCode = client.getResponseCode();

            if (client.getResponseCode() != 200) {
                String errorMsg = "resCode:" + resCode + " ,resMsg:" + new String(resBytes, resEncoding);
                throw new Exception(errorMsg);
            }

            String remoteMD5 = client.getResponseProperty("fileMD5");
            String localMD5 = MD5Util.digestMD5(resBytes);
            // Here the digest check applies to every request: a missing or different fileMD5
            // header always fails.
            if (!localMD5.equals(remoteMD5)) {
                String errorMsg = "批量下载文件失败,文件[" + downloadDirectory + "]检验失败,remoteMD5:" + remoteMD5
                    + ",localMD5:" + localMD5;
                logger.error(errorMsg);
                throw new Exception(errorMsg);
            }

            out = new BufferedOutputStream(new FileOutputStream(tempFile));
            out.write(resBytes);
            // Closing and clearing the stream before unzipping means the archive is complete on
            // disk and finally does not close it a second time.
            out.close();
            out = null;

            // unzipFile is tried first with "GBK". If that throws for any reason, the archive is
            // unpacked again with "UTF-8", and a second failure propagates.
            try {
                GZIPUtil.unzipFile(tempFile, saveDir, "GBK");
            }
            catch (Exception e) {
                GZIPUtil.unzipFile(tempFile, saveDir, "UTF-8");
            }

        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }

            if (client != null) {
                try {
                    client.shutdownOutput();
                    client.disconnect();
                }
                catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }

            }
            // Runs on every path, including after a failed unzip.
            tempFile.delete();
        }
        return true;
    }

    /**
     * Sibling paths are made by adding a suffix: a save path of "x/data.bin" keeps partial content
     * in "x/data.bin.tmp".
     */
    private static File getTempFile(String path) {
        return new File(path + ".tmp");
    }

    /**
     * Zip target for directory uploads: "dir" becomes "dir.zip" beside it.
     */
    private static File getZipFile(String path) {
        return new File(path + ".zip");
    }

    /**
     * Progress record beside the transferred file, such as "x/data.bin.pagerecord";
     * breakpointUpload and breakpointDownload use the same layout.
     */
    private static File getPageRecord(String path) {
        return new File(path + ".pagerecord");
    }

    /**
     * @param pageSize
     *      单位KB
     */
    public static boolean breakpointUpload(String address, String name, String uploadPath, String fileName,
        File uploadFile, int timeout, int pageSize, ICallback callback) throws Exception
    {

        // Sends the file page by page through uploadSegment and marks each finished page in the
        // record, so a call after a failure resumes with the unmarked pages. A directory is zipped
        // to a sibling ".zip" first, so its record sits beside that zip's path.
        boolean isUploadDir = false;
        File file = uploadFile;
        if (file.isDirectory()) {
            file = getZipFile(file.getAbsolutePath());
            GZIPUtil.zipDirectory(uploadFile, file, "");
            isUploadDir = true;

        }
        // A missing source returns false with only a debug log, before any record is opened.
        if (!file.isFile()) {
            if (logger.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("文件[").append(file.getPath()).append("]不存在");
                logger.debug(sb.toString());
            }

            return false;
        }

        if (fileName == null)
            fileName = file.getName();

        long totalSize = file.length();

        // Record layout: 8 bytes of total size, 4 bytes of page size in bytes, then one byte per
        // page, where 1 means sent. Example: 12,582,912 bytes with the 5 MiB default give 3 pages
        // and a 15-byte record.
        File pageRecordFile = getPageRecord(file.getAbsolutePath());

        RandomAccessFile pageRecFileAccessor = null, uploadFileAccessor = null;

        int pageCount = 0;
        byte[] marks = null;
        boolean isNew = true;
        if (pageRecordFile.exists()) {
            pageRecFileAccessor = new RandomAccessFile(pageRecordFile, "rw");

            /**
             * <pre>
                             * totalSize,pageSize,page...
                             */
            pageRecFileAccessor.seek(0);
            byte[] bytes = new byte[8];
            pageRecFileAccessor.read(bytes);

            long cfTotalSize = ByteUtil.byteArray2Long(bytes, 0);
            // The record is reused only when its stored size equals the current file length. Its
            // page size is stored in bytes and replaces the pageSize argument, which is in KB, so
            // a resumed run keeps the page boundaries of the first run.
            if (cfTotalSize == totalSize) {

                bytes = new byte[4];
                pageRecFileAccessor.read(bytes);
                pageSize = ByteUtil.byteArray2Int(bytes, 0);

                pageCount = (int) (totalSize / pageSize);

                if ((totalSize % pageSize) > 0) {
                    pageCount++;
                }

                marks = new byte[pageCount];
                pageRecFileAccessor.read(marks);
                isNew = false;
            }
            else {
                if (logger.isDebugEnabled()) {
                    logger.debug("服务器文件已经修改，重新上传");
                }

                isNew = true;
            }

        }

        // A pageSize of -1 selects 5 MiB (5,242,880 bytes); any other value is taken as KB.
        // Example: 1024 KB is 1,048,576 bytes, and a 2,560,000-byte file needs 2 full pages plus
        // 462,848 bytes, so 3 pages.
        if (isNew) {
            if (pageSize == -1) {
                pageSize = 5 * 1024 * 1024;
            }
            else {
                pageSize = pageSize * 1024;
            }
            pageCount = (int) (totalSize / pageSize);
            if ((totalSize % pageSize) > 0) {
                pageCount++;
            }

            pageRecFileAccessor = new RandomAccessFile(pageRecordFile, "rw");

            /**
             * <pre>
                             * totalSize,pageSize,page...
                             */

            pageRecFileAccessor.seek(0);
            // long2byteArray and int2byteArray write the header that the resume branch reads back
            // with byteArray2Long and byteArray2Int, so both branches must keep the same field
            // order.
            byte[] bytes = ByteUtil.long2byteArray(totalSize);
            pageRecFileAccessor.write(bytes);

            bytes = ByteUtil.int2byteArray(pageSize);
            pageRecFileAccessor.write(bytes);

            // The new marks are all zero, so every page is pending; writing them gives the record
            // its full length before the loop seeks into it.
            marks = new byte[pageCount];
            pageRecFileAccessor.write(marks);
        }

        boolean result = false;
        try {
            uploadFileAccessor = new RandomAccessFile(file, "rw");

            int successCount = 0;
            long index = 0;
            int i = 0;
            // index is the byte offset and i the page number, and they move together: each pass
            // adds pageSize to index and 1 to i, and pages already marked are only counted.
            while (index < totalSize) {
                if (marks[i] == 1) {
                    successCount++;
                    index += pageSize;
                    i++;
                    continue;
                }

                long length = pageSize;

                // Only the last page can be short. With the 1024 KB example it starts at 2,097,152
                // and has a length of 462,848.
                if (totalSize - index < pageSize) {
                    length = totalSize - index;
                }

                uploadFileAccessor.seek(index);

                byte[] content = new byte[(int) length];
                uploadFileAccessor.read(content);

                // The page's mark is written only after this call returns true. A false answer or
                // an exception leaves the page unmarked, so it is sent again on the next run.
                if (!uploadSegment(address, name, uploadPath, fileName, content, index, length, timeout)) {
                    return false;
                }

                // The mark for page i sits after the 12-byte header, so page 2 is marked at offset
                // 14.
                int offset = 12 + i;

                pageRecFileAccessor.seek(offset);

                marks[i] = 1;

                pageRecFileAccessor.write(new byte[] {
                    1
                });

                successCount++;

                // After the last page both files are closed and cleared, so finally skips them;
                // the result is whether the record file could be deleted.
                if (successCount == pageCount) {

                    pageRecFileAccessor.close();
                    pageRecFileAccessor = null;
                    uploadFileAccessor.close();
                    uploadFileAccessor = null;

                    /**
                     * <pre>
                                     * 如果全部分页上传完成，删除记录
                                     */
                    result = pageRecordFile.delete();
                }

                // Progress is reported after each page sent in this run. index counts pages done
                // so far, including those skipped as already marked. A callback that throws is
                // logged and does not stop the upload.
                if (callback != null) {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("index", successCount);
                        data.put("totalCount", pageCount);
                        callback.run(ICallback.SUCCESS, "", data);
                    }
                    catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }

                index += pageSize;
                i++;
            }
        }
        catch (Exception e) {
            // Exceptions are reported to the callback as ERROR and rethrown; the page in flight
            // stays unmarked.
            logger.error(e.getMessage(), e);
            if (callback != null) {
                callback.run(ICallback.ERROR, e.getMessage(), "");
            }
            throw e;
        }
        finally {
            if (pageRecFileAccessor != null) {
                try {
                    pageRecFileAccessor.close();
                }
                catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }

            if (uploadFileAccessor != null) {
                try {
                    uploadFileAccessor.close();
                }
                catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
            // A temporary zip is removed even on failure, while its record stays for the next
            // attempt.
            if (isUploadDir) {
                FileAccessor.getInstance().deleteFile(file);
            }
        }
        return result;
    }

    /**
     * Sends one page as a six-part form: app=pagingUploadFile, savePath, checkValidity, index and
     * length as decimal text, then the bytes under fileName. A negative index or a non-positive
     * length returns false without any request.
     */
    private static boolean uploadSegment(String address, String name, String path, String fileName, byte[] content,
        long index, long length, long timeout) throws Exception
    {
        if ((index < 0 || length <= 0))
            return false;

        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader();

        /**
         * <pre>
             * app:pagingUploadFile
            */

        FormEntry[] formEntrys = new FormEntry[6];

        formEntrys[0] = new FormEntry("app", "pagingUploadFile", "text/plain");

        formEntrys[1] = new FormEntry("savePath", path, "text/plain");

        formEntrys[2] = new FormEntry("checkValidity", "true", "text/plain");

        formEntrys[3] = new FormEntry("index", String.valueOf(index), "text/plain");
        formEntrys[4] = new FormEntry("length", String.valueOf(length), "text/plain");

        formEntrys[5] = new FormEntry("file", fileName, content, "application/octet-stream");

        HttpURLClient client = null;
        try {
            // timeout arrives as a long and is narrowed back to int for the client.
            client = createHttpURLClient(url, POST, header, (int) timeout);

            client.connect();
            client.write(formEntrys);

            byte[] resBytes = client.read();
            String resEncoding = client.getResponseContentEncoding();
            int resCode = client.getResponseCode();

            // A non-200 status throws, which breakpointUpload reports to its callback and
            // rethrows. A 200 body other than "true" returns false, and breakpointUpload then
            // returns false without calling the callback.
            if (resCode != 200) {
                String errorMsg = "resCode:" + resCode + " ,resMsg:" + new String(resBytes, resEncoding);
                throw new Exception(errorMsg);
            }

            String contentEncoding = client.getResponseProperty("Content-Encoding");

            if (contentEncoding != null && contentEncoding.indexOf("gzip") != -1) {
                resBytes = GZIPUtil.unzip(resBytes, 0, resBytes.length);
            }

            String s = new String(resBytes, resEncoding);

            return "true".equalsIgnoreCase(s);

        }
        finally {
            if (client != null) {
                client.shutdownOutput();
                client.disconnect();
                client = null;
            }
        }

    }

    /**
     * @param pageSize
     *      单位KB
     */
    public static boolean breakpointDownload(String address, String name, String path, File saveFile, int timeout,
        int pageSize, ICallback callback) throws Exception
    {

        // Resumable download into saveFile. The remote size is fetched first; pages come from
        // downloadSegment and are written at their own offsets in a ".tmp" sibling, while a
        // ".pagerecord" sibling marks finished pages so a later call resumes. The temp file
        // replaces saveFile only once every page is in.
        long remoteTotalSize = getRemoteFileSize(address, name, path, timeout);

        // -1 is what getRemoteFileSize returns for a non-200 status.
        if (remoteTotalSize == -1) {

            if (logger.isDebugEnabled()) {
                logger.debug("获取文件大小失败");
            }

            return false;
        }

        // An empty remote file reports 0 of 0 and returns true; no temp file, record or saveFile
        // is created.
        if (remoteTotalSize == 0) {
            if (callback != null) {
                try {
                    JSONObject data = new JSONObject();
                    data.put("index", 0);
                    data.put("totalCount", 0);
                    callback.run(ICallback.SUCCESS, "", data);
                }
                catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }

            return true;
        }

        File parent = saveFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        String saveFilePath = saveFile.getAbsolutePath();

        File pageRecordFile = getPageRecord(saveFilePath);

        RandomAccessFile pageRecFileAccessor = null, tempFileAccessor = null;

        int pageCount = 0;
        long totalSize = 0;
        byte[] marks = null;
        boolean isNew = true;
        // The record is reused only when its stored size equals the remote size; a changed remote
        // size starts over with fresh pages.
        if (pageRecordFile.exists()) {
            pageRecFileAccessor = new RandomAccessFile(pageRecordFile, "rw");

            /**
             * <pre>
                             * totalSize,pageSize,page...
                             */
            pageRecFileAccessor.seek(0);
            byte[] bytes = new byte[8];
            pageRecFileAccessor.read(bytes);

            totalSize = ByteUtil.byteArray2Long(bytes, 0);
            if (remoteTotalSize == totalSize) {

                bytes = new byte[4];
                pageRecFileAccessor.read(bytes);
                pageSize = ByteUtil.byteArray2Int(bytes, 0);

                pageCount = (int) (totalSize / pageSize);

                if ((totalSize % pageSize) > 0) {
                    pageCount++;
                }

                marks = new byte[pageCount];
                pageRecFileAccessor.read(marks);
                isNew = false;
            }
            else {
                if (logger.isDebugEnabled()) {
                    logger.debug("服务器文件已经修改，重新下载");
                }

                isNew = true;
            }

        }

        // For a new download, totalSize comes from the server and pageSize is converted as in
        // breakpointUpload: -1 means 5 MiB, and anything else is KB.
        if (isNew) {
            totalSize = remoteTotalSize;

            if (pageSize == -1) {
                pageSize = 5 * 1024 * 1024;
            }
            else {
                pageSize = pageSize * 1024;
            }

            pageCount = (int) (totalSize / pageSize);
            if ((totalSize % pageSize) > 0) {
                pageCount++;
            }

            pageRecFileAccessor = new RandomAccessFile(pageRecordFile, "rw");

            /**
             * <pre>
                             * totalSize,pageSize,page...
                             */

            pageRecFileAccessor.seek(0);
            byte[] bytes = ByteUtil.long2byteArray(totalSize);
            pageRecFileAccessor.write(bytes);

            bytes = ByteUtil.int2byteArray(pageSize);
            pageRecFileAccessor.write(bytes);

            marks = new byte[pageCount];
            pageRecFileAccessor.write(marks);
        }

        boolean result = false;
        try {

            File tempFile = getTempFile(saveFilePath);

            tempFileAccessor = new RandomAccessFile(tempFile, "rw");
            // setLength gives the temp file its full length, so each page lands at its own offset
            // whatever order the runs fetch them in; an existing temp file keeps the pages it
            // already holds.
            tempFileAccessor.setLength(totalSize);

            int successCount = 0;
            long index = 0;
            int i = 0;
            while (index < totalSize) {
                if (marks[i] == 1) {
                    successCount++;
                    index += pageSize;
                    i++;
                    continue;
                }

                long length = pageSize;

                if (totalSize - index < pageSize) {
                    length = totalSize - index;
                }

                // downloadSegment throws on a bad status or a digest failure, which leaves this
                // page unmarked; otherwise it returns the page bytes after any gunzip.
                byte[] bytes = downloadSegment(address, name, path, saveFile, timeout, index, length);

                tempFileAccessor.seek(index);
                tempFileAccessor.write(bytes);

                // Same layout as the upload record: the mark for page i is at 12 + i.
                int offset = 12 + i;

                pageRecFileAccessor.seek(offset);

                marks[i] = 1;

                pageRecFileAccessor.write(new byte[] {
                    1
                });

                successCount++;

                // On the last page the record is deleted first. Only if that works is an existing
                // saveFile deleted and the temp file renamed onto it, and the result becomes the
                // outcome of the rename.
                if (successCount == pageCount) {

                    pageRecFileAccessor.close();
                    pageRecFileAccessor = null;
                    tempFileAccessor.close();
                    tempFileAccessor = null;

                    /**
                     * <pre>
                                     * 如果全部分页下载完成，删除记录
                                     */
                    result = pageRecordFile.delete();
                    if (result) {

                        if (saveFile.exists()) {
                            saveFile.delete();
                        }
                        result = tempFile.renameTo(saveFile);
                    }
                }

                // Progress counts pages done, including those found already marked; a callback
                // that throws is only logged.
                if (callback != null) {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("index", successCount);
                        data.put("totalCount", pageCount);
                        callback.run(ICallback.SUCCESS, "", data);
                    }
                    catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }

                index += pageSize;
                i++;
            }

        }
        catch (Exception e) {
            // Reported to the callback as ERROR and rethrown; the record and temp file stay for a
            // later resume.
            logger.error(e.getMessage(), e);
            if (callback != null) {
                callback.run(ICallback.ERROR, e.getMessage(), "");
            }
            throw e;
        }
        finally {
            if (pageRecFileAccessor != null) {
                try {
                    pageRecFileAccessor.close();
                }
                catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
            if (tempFileAccessor != null) {
                try {
                    tempFileAccessor.close();
                }
                catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        return result;

    }

    /**
     * Asks with app=pagingDownloadFile for length bytes starting at index; for the last page of
     * the 1024 KB example that is index 2,097,152 and length 462,848. A negative index or a
     * non-positive length returns an empty array without any request.
     */
    private static byte[] downloadSegment(String address, String name, String path, File saveFile, int timeout,
        long index, long length) throws Exception
    {

        if ((index < 0 || length <= 0))
            return new byte[] {};

        String url = getFileServiceURL(address, name);
        Map<String, String> header = createFileServiceHeader();

        Map<String, String> data = new HashMap<String, String>();
        data.put("app", "pagingDownloadFile");
        data.put("path", path);
        data.put("checkValidity", "true");

        data.put("index", String.valueOf(index));
        data.put("length", String.valueOf(length));

        HttpURLClient client = null;
        try {

            client = createHttpURLClient(url, POST, header, timeout);

            StringBuilder sb = new StringBuilder();
            for (String key : data.keySet()) {
                String value = data.get(key);
                sb.append(key).append("=");
                sb.append(URLEncoder.encode(value, encoding)).append("&");
            }
            // data always holds five entries, so the builder is never empty when the last '&' is
            // cut.
            String content = sb.substring(0, sb.length() - 1);
            byte[] bytes = content.getBytes(encoding);

            client.setRequestProperty("Content-Length", String.valueOf(bytes.length));

            client.connect();
            client.write(bytes);
            client.flush();

            byte[] resBytes = client.read();
            String resEncoding = client.getResponseContentEncoding();
            int resCode = client.getResponseCode();

            if (client.getResponseCode() != 200) {
                String errorMsg = "resCode:" + resCode + " ,resMsg:" + new String(resBytes, resEncoding);
                throw new Exception(errorMsg);
            }

            // Each page is checked against its own fileMD5 header before gunzip, and a missing
            // header fails the check.
            String remoteMD5 = client.getResponseProperty("fileMD5");
            String localMD5 = MD5Util.digestMD5(resBytes);
            if (!localMD5.equals(remoteMD5)) {
                String errorMsg = "下载文件失败,文件[" + path + "]检验失败,remoteMD5:" + remoteMD5 + ",localMD5:"
                    + localMD5;
                logger.error(errorMsg);
                throw new Exception(errorMsg);
            }

            String contentEncoding = client.getResponseProperty("Content-Encoding");

            if (contentEncoding != null && contentEncoding.indexOf("gzip") != -1) {
                resBytes = GZIPUtil.unzip(resBytes, 0, resBytes.length);
            }

            return resBytes;

        }
        finally {

            if (client != null) {
                client.shutdownOutput();
                client.disconnect();

            }
        }

    }

    /**
     * Created once per class load and read by createHttpURLClient for every request. It is only
     * read inside methods, so declaring it after them does not affect its value at first use.
     */
    private static String jsession_id = UUID.randomUUID().toString();

    private static String lastIP;

    private static String lastPassport;

    /**
     * Manual check against a file service on the local machine at port 9091: it tests whether a
     * file exists, deletes it, then tests again, using the default service path (null name) and a
     * timeout of -1.
     */
    public static void main(String[] args) throws Exception
    {
        String name = null;
        boolean res = isRemoteFileExists("http://127.0.0.1:9091", name, "update/resource/jc.txt", -1);
        System.out.println(res);
        res = deleteRemoteFile("http://127.0.0.1:9091", name, "update/resource/jc.txt", -1);
        System.out.println(res);
        res = isRemoteFileExists("http://127.0.0.1:9091", name, "update/resource/jc.txt", -1);
        System.out.println(res);
    }

}

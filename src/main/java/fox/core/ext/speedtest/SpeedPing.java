/*
 * Sends one GET to a fixed URL and returns the HTTP status. ping() builds an HttpURLClient through
 * createHttpURLClient, which sets the method, a Host header from getHost, fixed default headers, a
 * client-IP header when it can be found, and any caller properties. It then connects, reads the
 * body and disconnects in a finally block.
 */
package fox.core.ext.speedtest;

import fox.core.util.NetworkUtil;
import fox.core.util.http.HttpURLClient;

import java.net.URL;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single HTTP GET probe against a fixed URL, using the given timeout.
 */
public class SpeedPing {

    private static Logger logger   = LoggerFactory.getLogger(SpeedPing.class);

    /**
     * Passed to every HttpURLClient as its text encoding.
     */
    private String        encoding = "UTF-8";

    private String        url;

    /**
     * Handed unchanged to each HttpURLClient; SpeedChecker passes 60 * 1000.
     */
    private int           timeout;

    public SpeedPing(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * Its only caller, ping(), passes null params and the stored timeout, so only the defaults set
     * here are sent.
     */
    private HttpURLClient createHttpURLClient(String url, String requestType, Map<String, String> params, int timeout)
                                                                                                                      throws Exception {
        // A malformed or empty URL throws here, before any client exists, so ping()'s finally
        // block has nothing to disconnect.
        URL targetUrl = new URL(url);
        HttpURLClient client = new HttpURLClient(targetUrl, timeout, encoding);
        client.setRequestMethod(requestType);
        String host = getHost(targetUrl);
        // The Host header always carries an explicit port, e.g. "host:80" when the URL names none.
        client.setRequestProperty("Host", host);
        client.setRequestProperty("Connection", "keep-alive");
        client.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
        client.setRequestProperty("User-Agent", "Fox");
        client.setRequestProperty("Accept-Encoding", "gzip");
        client.setRequestProperty("Connection", "keep-alive");
        client.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.8,en;q=0.6");
        client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // If the local IP lookup fails, only that header is dropped and the request still goes
        // out.
        try {
            String clientIP = NetworkUtil.getLocalIP();
            client.setRequestProperty("Phe-Client-IP", clientIP);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        // Caller-supplied properties are applied last, so they override the defaults above.
        if ( params != null ) {
            for ( String propKey : params.keySet() ) {
                String propValue = params.get(propKey);
                client.setRequestProperty(propKey, propValue);
            }
        }

        return client;
    }

    private String getHost(URL url) {
        // url地址
        StringBuilder sb = new StringBuilder();
        sb.append(url.getHost());
        sb.append(":");
        int port = url.getPort();
        // -1 means the URL has no port. 80 is used whatever the scheme.
        if ( port == -1 ) {
            port = 80;
        }
        sb.append(port);
        return sb.toString();
    }

    /**
     * Returns the HTTP status and passes exceptions to the caller. The client is always
     * disconnected, even when connect or read throws.
     */
    public int ping() throws Exception {
        HttpURLClient client = null;
        int resCode;

        try {
            client = createHttpURLClient(url, "GET", null, timeout);
            client.connect();
            // The body is read before the status is taken, so the time measured by SpeedChecker
            // includes the full download.
            client.read();
            resCode = client.getResponseCode();
        } finally {
            if ( client != null ) {
                client.disconnect();
            }
        }

        // Reached only when the try completed, so resCode is always assigned here.
        return resCode;
    }

}

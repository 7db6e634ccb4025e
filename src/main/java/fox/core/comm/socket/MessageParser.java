/*
 * Turns Message objects into byte frames and back. A frame is a UTF-8 header block, whose first
 * line holds the message type, an optional status code and the version, followed by "key:value"
 * lines and an empty line, then the body. Bodies are turned into bytes with the charset named by
 * "cnT" and gzip-compressed when longer than compressThreshold, which is read from
 * ConfigPreference on construction and on init. decodeMessage reverses encodeMessage, using "cnL"
 * and "cnE" to find and inflate the body.
 */
package fox.core.comm.socket;

import fox.core.preference.ConfigPreference;
import fox.core.util.GZIPUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 报文解析，报文格式：
 * <p>
 * <b>请求报文</b>
 * <p>
 * {MESSAGE-TYPE} SP {VERSION} CRLF *{MESSAGE-HEADERS} CRLF CRLF {MESSAGE-BODY}
 * <p>
 * <b>回复报文</b>
 * <p>
 * {MESSAGE-TYPE} SP {STATUS-CODE} SP {VERSION} CRLF *{MESSAGE-HEADERS} CRLF
 * CRLF {MESSAGE-BODY}
 * 
 */
public class MessageParser implements ProtocolConstants {

    /**
     * 空格
     */
    private final static char SPACE_MARK = ' ';

    /**
     * 冒号
     */
    private final static char COLON_MARK = ':';

    /**
     * 回车与换行
     */
    private final static char CR_MARK = '\r';
    private final static char LF_MARK = '\n';


    /**
     * 消息头部的默认编码名称
     */
    private final static String HEADER_CHARSET_NAME = "UTF-8";

    /**
     * Bodies strictly longer than this many bytes are compressed, and -1 disables compression;
     * loadConfig overwrites this value, with 1500 as its default.
     */
    protected int compressThreshold = 1000;

    public MessageParser() {
        loadConfig();
    }

    private byte[] zip(byte[] content, int pos, int len) throws IOException {
        return GZIPUtil.zip(content, pos, len);
    }

    private byte[] unzip(byte[] content, int pos, int len) throws IOException {
        return GZIPUtil.unzip(content, pos, len);
    }

    /**
     * A null body becomes zero bytes. Binary_Array content is used as the byte[] itself, text
     * types encode toString() in their charset, and any other type falls back to ISO-8859-1.
     */
    private byte[] toBytes(Object content, String contentType) throws Exception {
        byte[] bytes;
        if (content == null) {
            bytes = new byte[0];
        } else {
            ContentType type = ContentType.parse(contentType);
            if (type == ContentType.Binary_Array) {
                bytes = (byte[]) content;
            } else if (type == ContentType.String_UTF8) {
                bytes = content.toString().getBytes("UTF-8");
            } else if (type == ContentType.String_GBK) {
                bytes = content.toString().getBytes("GBK");
            } else if (type == ContentType.String_GB18030) {
                bytes = content.toString().getBytes("GB18030");
            } else if (type == ContentType.String_GB2312) {
                bytes = content.toString().getBytes("GB2312");
            } else {
                bytes = content.toString().getBytes("ISO-8859-1");
            }
        }
        return bytes;
    }

    /**
     * Reverse of toBytes over content[offset, offset+len): binary bodies are copied into a new
     * array, text bodies are decoded with the matching charset, and unknown types use ISO-8859-1.
     */
    private Object toObject(byte[] content, int offset, int len,
            String contentType) throws Exception {
        Object o;
        if (content == null) {
            o = new byte[0];
        } else {
            ContentType type = ContentType.parse(contentType);
            if (type == ContentType.Binary_Array) {
                byte[] bytes = new byte[len];
                System.arraycopy(content, offset, bytes, 0, len);
                o = bytes;
            } else if (type == ContentType.String_UTF8) {
                o = new String(content, offset, len, "UTF-8");
            } else if (type == ContentType.String_GBK) {
                o = new String(content, offset, len, "GBK");
            } else if (type == ContentType.String_GB18030) {
                o = new String(content, offset, len, "GB18030");
            } else if (type == ContentType.String_GB2312) {
                o = new String(content, offset, len, "GB2312");
            } else {
                o = new String(content, offset, len, "ISO-8859-1");
            }
        }
        return o;
    }

    /**
     * 对消息进行编码
     * 
     * @param message {@code Message}消息对象
     * @return 返回消息编码后的字节
     * @throws Exception
     */
    public byte[] encodeMessage(Message message) throws Exception {
        // The map from getHeaders() receives "cnE" and "cnL" and loses "msgT" and "stC" during
        // encoding.
        Map<String, String> headers = message.getHeaders();
        String contentType = headers.get("cnT");
        byte[] content = toBytes(message.getContent(), contentType);
        // With threshold 1500, a 2000-byte body is zipped and marked "zip", while a 1500-byte body
        // is sent as "none"; "cnL" always records the length actually sent, after compression.
        if (compressThreshold != -1 && content.length > compressThreshold) {
            content = this.zip(content, 0, content.length);
            headers.put("cnE", "zip");
        } else {
            headers.put("cnE",
                    "none");
        }
        headers.put("cnL",
                String.valueOf(content.length));
        StringBuilder sb = new StringBuilder();

        String messageType = headers.remove("msgT");
        // Responses carry their status code on the first line. Every other type is written with
        // the Request word on the first line plus a "msgT" header holding the real type, e.g.
        // Notify, which replaces the first-line type on decode.
        if (MessageType.Response.value().equals(messageType)) {
            String statusCode = headers.remove("stC");
            sb.append(MessageType.Response.value()).append(SPACE_MARK).append(
                    statusCode).append(SPACE_MARK).append("3.0")
                    .append(CR_MARK).append(LF_MARK);
        } else {
            sb.append(MessageType.Request.value()).append(SPACE_MARK).append(
                    "3.0").append(CR_MARK).append(LF_MARK);
            sb.append("msgT").append(
                    COLON_MARK).append(messageType).append(CR_MARK)
                    .append(LF_MARK);
        }
        for (String key : headers.keySet()) {
            String value = headers.get(key);
            sb.append(key).append(COLON_MARK).append(value).append(CR_MARK)
                    .append(LF_MARK);
        }
        // Every frame gets a "date" header with the current epoch milliseconds, and the extra CRLF
        // ends the header block.
        sb.append("date").append(COLON_MARK).append(
                String.valueOf(System.currentTimeMillis())).append(CR_MARK).append(
                LF_MARK);
        sb.append(CR_MARK).append(LF_MARK);
        byte[] headerByteArray = sb.toString().getBytes(HEADER_CHARSET_NAME);
        byte[] res = new byte[headerByteArray.length + content.length];
        System.arraycopy(headerByteArray, 0, res, 0, headerByteArray.length);
        System.arraycopy(content, 0, res, headerByteArray.length,
                content.length);
        return res;
    }

    /**
     * 解析消息请求
     * <p>
     * 
     * @param content 内容
     * @return 消息
     * @throws Exception
     */
    public Message decodeMessage(byte[] content) throws Exception {
        // Parsing walks one index through the array. The first token, up to a space, is lowercased
        // and must equal the Request or Response value, or the frame is rejected.
        Map<String, String> headers = new HashMap<String, String>();
        int sIndex = 0;
        int index = 0;
        int eIndex;
        eIndex = gotoSpace(content, index);
        String messageType = new String(content, sIndex, eIndex - sIndex,
                HEADER_CHARSET_NAME).toLowerCase(Locale.CHINA);
        if (MessageType.Request.value().equals(messageType)) {
            index = skipSpace(content, eIndex + 1);
        } else if (MessageType.Response.value().equals(messageType)) {
            index = skipSpace(content, eIndex + 1);
            sIndex = index;
            // The search starts one byte past the status code's start, so the code is at least one
            // byte long; it is stored as "stC", which handleMessage routes on.
            eIndex = gotoSpace(content, index + 1);
            String statusCode = new String(content, sIndex, eIndex - sIndex,
                    HEADER_CHARSET_NAME);
            headers.put("stC", statusCode);
            index = skipSpace(content, eIndex + 1);
        } else {
            throw new Exception("请求消息格式错误");
        }

        sIndex = index;
        eIndex = gotoCR(content, index + 1);
        // Adding 2 skips the CR and the LF after it.
        index = eIndex + 2;
        String version = new String(content, sIndex, eIndex - sIndex,
                HEADER_CHARSET_NAME);
        headers.put("ver", version);

        // Stored before the header loop so that a "msgT" header line, as written for non-response
        // types, replaces it.
        headers.put("msgT", messageType);

        // 消息的头信息
        while (index < content.length) {
            sIndex = index;
            eIndex = gotoColon(content, index + 1);
            String key = new String(content, sIndex, eIndex - sIndex,
                    HEADER_CHARSET_NAME);
            // Spaces after the colon are skipped but the key is kept as is; the value runs to the
            // next CR.
            sIndex = skipSpace(content, eIndex + 1);
            eIndex = gotoCR(content, sIndex);
            String value = new String(content, sIndex, eIndex - sIndex,
                    HEADER_CHARSET_NAME);
            headers.put(key, value);
            // After each line's CRLF, a second CRLF marks the blank line that ends the headers and
            // moves index to the first body byte.
            index = eIndex + 2;
            // 头信息结束的标志
            if (CR_MARK == content[index] && LF_MARK == content[index + 1]) {
                index = index + 2;
                break;
            }
        }

        Object body = null;
        Integer contentLen = 0;
        // Without "cnL", or with 0, the body stays null. A length larger than the bytes left after
        // the headers rejects the frame, while extra trailing bytes are ignored.
        String lengthText = headers.get("cnL");
        if (lengthText != null) {
            contentLen = Integer.parseInt(lengthText);
        }
        // 消息报文的信息
        if (contentLen > 0) {
            if (contentLen > content.length - index) {
                throw new Exception("请求消息格式错误");
            }
            String contentType = headers.get("cnT");
            String contentEncoding = headers
                    .get("cnE");
            // Compressed bodies are inflated first, and the whole inflated buffer is then decoded
            // by "cnT".
            if ("zip".equals(contentEncoding)) {
                byte[] buffer = this.unzip(content, index, contentLen);
                body = this.toObject(buffer, 0, buffer.length, contentType);
            } else {
                body = this.toObject(content, index, contentLen, contentType);
            }
        }
        return new Message(headers, body);
    }

    /**
     * 跳过空格直到第一个非空格字符
     * 
     * @param content
     * @param index
     * @return
     */
    private int skipSpace(byte[] content, int index) {
        // Returns the first non-space index, or content.length when only spaces remain.
        while (index < content.length) {
            if ((char) content[index] == SPACE_MARK) {
                index++;
            } else {
                break;
            }
        }
        return index;
    }

    /**
     * 移到到空格
     * 
     * @param content
     * @param index
     * @return 返回下一个空格所在的位置
     */
    private int gotoSpace(byte[] content, int index) {
        // Returns the index of the first match at or after index, or -1 when there is none; gotoCR
        // and gotoColon work the same way.
        while (index < content.length) {
            if ((char) content[index] == SPACE_MARK) {
                return index;
            } else {
                index++;
            }
        }
        return -1;
    }

    /**
     * 移到到回车
     * 
     * @param content
     * @param index
     * @return 返回回车所在的位置
     */
    private int gotoCR(byte[] content, int index) {
        while (index < content.length) {
            if ((char) content[index] == CR_MARK) {
                return index;
            } else {
                index++;
            }
        }
        return -1;
    }

    /**
     * 移到到冒号
     * 
     * @param content
     * @param index
     * @return 返回下一个冒号所在的位置
     */
    private int gotoColon(byte[] content, int index) {
        while (index < content.length) {
            if ((char) content[index] == COLON_MARK) {
                return index;
            } else {
                index++;
            }
        }
        return -1;
    }

    /**
     * The dispatcher is not used; only the configuration is reloaded, so the threshold can change
     * after construction.
     */
    public void init(MessageDispatcher messageDispatcher) {
        this.loadConfig();
    }

    protected void loadConfig() {
        // Reads "compressThreshold" from the "communication" section, falling back to 1500 when it
        // is not set.
        ConfigPreference preference = ConfigPreference.getInstance();
        compressThreshold = preference.getInt("communication",
                "compressThreshold", 1500);
    }
}

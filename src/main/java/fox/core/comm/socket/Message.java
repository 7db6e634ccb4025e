/*
 * Keeps the header map and body it is given, without copying. getHeader and setHeader work on that
 * same map, so the map must be non-null, and mutable for setHeader.
 */
package fox.core.comm.socket;

import java.util.Map;

/**
 * One protocol message: its headers and its body.
 */
public class Message {
	private Map<String, String> headers;
	private Object content;

	public Message(Map<String, String> headers, Object content) {
		this.headers = headers;
		this.content = content;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public String getHeader(String name) {
		return headers.get(name);
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public Object getContent() {
		return content;
	}
}

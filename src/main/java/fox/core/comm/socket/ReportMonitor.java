/*
 * Keeps a request's two addresses and its id, so that a service can send reports back through the
 * MessageDispatcher while it works.
 */
package fox.core.comm.socket;

import java.util.HashMap;
import java.util.Map;

/**
 * Lets a service tell the requester how its request goes, before the answer: each report is an
 * interim Response (status 100) to the request's id.
 */
public class ReportMonitor {
	private String source;
	private String destination;
	private String messageId;
	private MessageDispatcher messageDispatcher;

	public ReportMonitor(String source, String destination, String messageId, MessageDispatcher messageDispatcher) {
		this.source = source;
		this.destination = destination;
		this.messageId = messageId;
		this.messageDispatcher = messageDispatcher;
	}

	public void report(Object content, ContentType contentType) throws Exception {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("msgT", MessageType.Response.value());
		// Each call builds a fresh header map, so reports never share headers.
		headers.put("stC", "100");
		// The addresses are swapped: the report goes to the request's source and comes from its
		// destination.
		headers.put("des", source);
		headers.put("src", destination);
		// Repeating the request's id lets the requester match each report to its request.
		headers.put("id", messageId);
		headers.put("cnT", contentType.value());
		// Sent at once. A dispatcher failure propagates to the reporting service.
		messageDispatcher.sendMessage(new Message(headers, content));
	}
}

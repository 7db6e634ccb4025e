/*
 * Each constant carries its wire spelling. For example, Response.value() gives "response", which
 * ReportMonitor writes into the msgT header.
 */
package fox.core.comm.socket;

/**
 * Message types, written on the wire in lower case.
 */
public enum MessageType {
	Request("request"),
	Response("response"),
	Notify("notify"),
	Redirect("redirect");

	private final String val;

	MessageType(String val) {
		this.val = val;
	}

	public String value() {
		return val;
	}
}

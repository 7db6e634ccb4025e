/*
 * Immutable wrapper around a request's body, read through getContent.
 */
package fox.core.comm.socket;

/**
 * A request as handed to an IMessageService.
 */
public class RequestMessage {
	private Object content;

	public RequestMessage(String source, Object content, ContentType contentType) {
		this.content = content;
	}

	public Object getContent() {
		return content;
	}
}

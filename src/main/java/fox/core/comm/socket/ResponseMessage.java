/*
 * Immutable pair of an answer's body and the ContentType that describes it.
 */
package fox.core.comm.socket;

/**
 * The answer an IMessageService gives to a request.
 */
public class ResponseMessage {
	private Object content;
	private ContentType contentType;

	public ResponseMessage(Object content, ContentType contentType) {
		this.content = content;
		this.contentType = contentType;
	}

	public Object getContent() {
		return content;
	}

	public ContentType getContentType() {
		return contentType;
	}
}

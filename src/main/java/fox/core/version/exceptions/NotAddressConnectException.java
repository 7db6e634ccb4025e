/*
 * A checked IOException subtype that only passes its message, or its message and cause, straight
 * to the superclass.
 */
package fox.core.version.exceptions;

import java.io.IOException;

@SuppressWarnings("serial")
public class NotAddressConnectException extends IOException {

	public NotAddressConnectException(String detailMessage) {
		super(detailMessage);
	}
	
	public NotAddressConnectException(String detailMessage,
            Throwable cause) {
		super(detailMessage,cause);
	}
}

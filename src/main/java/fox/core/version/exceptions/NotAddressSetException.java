/*
 * A checked exception that extends Exception rather than IOException, built from a message and an
 * optional cause handed straight to the parent class.
 */
package fox.core.version.exceptions;

@SuppressWarnings("serial")
public class NotAddressSetException extends Exception{
	public NotAddressSetException(String detailMessage) {
        super(detailMessage);
        }
	 public NotAddressSetException(String detailMessage,
	            Throwable cause) {
	        super(detailMessage,cause);
	    }
}

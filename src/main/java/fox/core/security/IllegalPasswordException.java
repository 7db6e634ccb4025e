/*
 * Checked exception with a message and an optional cause, so every throw site must declare or
 * catch it.
 */
package fox.core.security;

public class IllegalPasswordException extends Exception {
	public IllegalPasswordException(String message) {
		super(message);
	}

	public IllegalPasswordException(String message, Throwable cause) {
		super(message, cause);
	}
}

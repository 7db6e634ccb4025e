/*
 * Immutable pair of a result code and an optional message. The one-argument constructor leaves the
 * message null.
 */
package fox.core.boot;

/**
 * Result of a boot module: 0 go on, 1 stop, 3 reboot, 4 exit.
 */
public class Status {
	private int resultCode;
	private String message;

	public Status(int resultCode) {
		this(resultCode, null);
	}

	public Status(int resultCode, String message) {
		this.resultCode = resultCode;
		this.message = message;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getMessage() {
		return message;
	}
}

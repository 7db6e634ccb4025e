/*
 * Holds a code and a message that are fixed at construction, plus a map of extra values that are
 * set and read by key.
 */
package fox.core.version;

import java.util.HashMap;
import java.util.Map;

/**
 * Result code and message of an update check or run, with named data.
 */
public class UpdateStatus {
	private int code;
	private String message;
	/**
	 * Each status has its own map. Setting the same key twice keeps the last value, and an unknown
	 * key reads as null.
	 */
	private Map<String, Object> data = new HashMap<String, Object>();

	public UpdateStatus(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public void setData(String key, Object value) {
		data.put(key, value);
	}

	public Object getData(String key) {
		return data.get(key);
	}
}

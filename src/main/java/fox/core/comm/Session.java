/*
 * Mutable holder of a session id, which is null until setId is called.
 */
package fox.core.comm;

public class Session {
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}

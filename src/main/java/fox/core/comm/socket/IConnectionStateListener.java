/*
 * One method, carrying the new state, an address and an untyped data object.
 */
package fox.core.comm.socket;

/**
 * Told of each change of a channel's connection.
 */
public interface IConnectionStateListener {
	public void onMessage(ConnectionState state, String address, Object data);
}

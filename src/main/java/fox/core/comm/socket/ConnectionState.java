/*
 * Three values, passed first to IConnectionStateListener.onMessage.
 */
package fox.core.comm.socket;

/**
 * States a channel reports to its IConnectionStateListeners.
 */
public enum ConnectionState {
	CONNECTED,
	DISCONNECTED,
	EXCEPTION
}

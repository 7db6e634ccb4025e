/*
 * Frames arrive as raw bytes, together with the sender's address.
 */
package fox.core.comm.socket;

/**
 * Receives each frame a channel reads.
 */
public interface IMessageListener {
	public void handleMessage(String addrFrom, byte[] content);
}

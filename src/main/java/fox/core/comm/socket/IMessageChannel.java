/*
 * Contract for a connection that carries byte messages: connect, send, report local and remote
 * addresses, and notify one message listener plus a list of connection state listeners.
 */
package fox.core.comm.socket;

public interface IMessageChannel {

	public boolean isConnected();

	public String  getLocalAddress();
	public String  getRemoteAddress();
	public String  getLocalLogicalAddr();
	public String  getRemoteLogicalAddr();
	
	/**
	 * MessageDispatcher treats a thrown exception as a failed attempt and moves on to the next
	 * address.
	 */
	public boolean connect(String address, int timeout) throws Exception;
	public boolean disconnect();
	
	public void    send(byte[] buffer) throws Exception;

	public void                 setMessageListener(IMessageListener listener);
	public IMessageListener     getMessageListener();
	
	public void addConnectionStateListener(int index, IConnectionStateListener stateListener);
	
	public void addConnectionStateListener(IConnectionStateListener stateListener);
	public void removeConnectionStateListener(IConnectionStateListener stateListener);
}

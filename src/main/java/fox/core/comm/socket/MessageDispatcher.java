/*
 * Runs the client side of a socket message protocol as one shared instance that owns a single
 * channel and a single parser. sendMessage connects on demand through AddressManager's
 * communication addresses, stamps the session id, then encodes and sends. Incoming bytes reach
 * handleMessage, which decodes them and routes them by the first path segment of "des" to a
 * per-module MessageHandler; failures are answered with a 400 response. Channel exceptions reach
 * every handler through handleException, and one lock guards the handler registry and connection
 * changes.
 */
package fox.core.comm.socket;

import fox.core.comm.Address;
import fox.core.comm.AddressManager;
import fox.core.util.StringUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageDispatcher implements IMessageListener, ProtocolConstants{
	static final int IN = 0;
	static final int OUT = 1;
	
	private static Logger logger = LoggerFactory.getLogger(MessageDispatcher.class);

	private static MessageDispatcher messageDispatcher = new MessageDispatcher();

	private String        sessionId;
	
	private String        address;
	private IMessageChannel     messageChannel;
	private MessageParser messageParser;
	private Lock lock = new ReentrantLock();
	private Map<String, MessageHandler> messageHandlerRegister = new HashMap<String, MessageHandler>();
	private int timeout = 1000 * 60;

	public static MessageDispatcher getInstance() {
		return messageDispatcher;
	}

	/**
	 * messageParser and messageChannel stay null until this runs, so the other methods depend on
	 * it being called first.
	 */
	public void init() {
		this.messageParser = new MessageParser();
		this.messageChannel = new SocketMsgChannel();
		messageChannel.setMessageListener(this);
		
		ConnectionStateListener connectionStateListener = new ConnectionStateListener();
		messageChannel.addConnectionStateListener(connectionStateListener);
	}
	
	public void destroy() {
		messageChannel.disconnect();
	}

	/**
	 * Creates the handler on first request, so repeated calls for one module share one handler
	 * until it is removed.
	 */
	public MessageHandler getMessageHandler(String module) {
		lock.lock();
		MessageHandler ret;
		try {
			ret = messageHandlerRegister.get(module);
			if (ret == null) {
				ret = new MessageHandler(module, this);
				messageHandlerRegister.put(module, ret);
			}
		} finally {
			lock.unlock();
		}
		return ret;
	}
	
	public MessageHandler removeMessageHandler(String module) {
		lock.lock();
		try {
			return messageHandlerRegister.remove(module);
		} finally {
			lock.unlock();
		}
	}

	public void sendMessage(Message message) throws Exception {
		// Connecting comes first because getSessionId needs the local logical address, which is
		// read from the connected channel.
		boolean isConnected = connect();
		
		if (!isConnected) {
			throw new Exception("can not construct connection");
		}
		
		message.setHeader("seId", getSessionId());
		
		
		
		byte[] buffer = messageParser.encodeMessage(message);

		messageChannel.send(buffer);
	}

	@Override
	public void handleMessage(String addrFrom, byte[] content) {
		Message message = null;
		MessageHandler handler = null;
		
		try {
			message = messageParser.decodeMessage(content);
			

			// the module name is the first path segment of the destination
			String des = message.getHeader("des");
			String module = null;
			// Example: des "/order/create" gives beg 1, end 6 and module "order". With no '/' in
			// des, beg is 0, module stays null and no handler is found.
			int beg = des.indexOf('/') + 1;

			if (beg > 0) {
				int end = des.indexOf('/', beg);
				if (end == -1) {
					end = des.length();
				}
				module = des.substring(beg, end);
				
				lock.lock();
				try {
					handler = messageHandlerRegister.get(module);
				} finally {
					lock.unlock();
				}
				
			}
			
			if(handler == null) {
				String stC = message.getHeader("stC");
				// A status starting with 4 is only logged, so an error reply with no handler, such
				// as the 400 built below, does not trigger a further error reply.
				if(stC != null && stC.startsWith("4")) {
					String info = String.valueOf(message.getContent());
					logger.error("远端返回错误:" + info);
				} else {
					String err = "the module[" + module + "],not exist";
					throw new Exception(err);
				}
			} else {
				String addrFromLog = message.getHeader("src");
				handler.handleMessage(addrFromLog, message);
			}

			
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			try {
				String errInfo = ex.getMessage();
				
				// The reply goes back to addrFrom and keeps the failed message's id when it was
				// decoded. Any failure while sending it, including getLocalLogicalAddr failing to
				// connect, is only logged.
				Map<String, String> head = new HashMap<String, String>();
				head.put("msgT", MessageType.Response.value());
				head.put("des", addrFrom);
				head.put("src", getLocalLogicalAddr());
				head.put("stC", "400");
				
				if (message != null) {
					String msgId = message.getHeader("id");
					head.put("id", msgId);
				}
				
				head.put("cnT", ContentType.String_UTF8.value());
				
				message = new Message(head, errInfo);

				sendMessage(message);
			} catch (Exception e1) {
				logger.error(e1.getMessage(), e1.getCause());
			}
		}
	}

	public void handleException(String addrFrom, Throwable t) {
		// Handlers are copied under the lock and called after it is released. Callbacks therefore
		// don't block registry changes, and one handler throwing does not stop the rest.
		Map<String, MessageHandler> handlers = new HashMap<String, MessageHandler>();
		lock.lock();
		try {
			handlers.putAll(messageHandlerRegister);
		} finally {
			lock.unlock();
		}

		Set<String> moduleSet = handlers.keySet();
		MessageHandler handler;
		for(String module : moduleSet) {
			handler = handlers.get(module);
			try {
				handler.handleException(addrFrom, t);
			} catch(Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	public boolean connect() {
		// The connection is checked once without the lock and again with it, so concurrent callers
		// make only one round of attempts.
		boolean ret = messageChannel.isConnected();

		if (ret) {
			return ret;
		}
		
		lock.lock();
		try {
			ret = messageChannel.isConnected();
			if(ret) {
				return ret;
			}
			
			// try each configured address once, starting from the current one
			int begInx = AddressManager.getCommAddressIndex();
			int endInx = begInx;
			Address address;
			String socAddress;
			
			while(true) {
				address = AddressManager.getCommAddress();
				if(address == null) {
					break;
				}
				socAddress = address.getSocketAddress();
				
				try {
					// A call that returns false without throwing also leaves the loop, and false
					// is returned.
					ret = messageChannel.connect(socAddress, this.timeout);
					// break while
					break;
				} catch(Exception e) {
					logger.warn("连接服务器[" + socAddress + "]失败", e);
					ret = false;
				}
				
				begInx = AddressManager.nextCommAddressIndex();
				if(begInx == endInx) {
					break;
				}
			}
		} finally {
			lock.unlock();
		}
		
		return ret;
	}
	
	/**
	 * Reuses the channel if it is already connected to the same address; otherwise it disconnects
	 * first. The address is stored before the attempt, so it stays set even if connect throws.
	 */
	public boolean connect(String address) throws Exception {
		boolean ret;
		lock.lock();
		try {
			if(this.address != null) {
				ret = messageChannel.isConnected();
				if (ret && this.address.equals(address)) {
					return true;
				} else {
					if (ret) {
						messageChannel.disconnect();
					}
				}
			}
			this.address = address;
			ret = messageChannel.connect(address, this.timeout);
		} finally {
			lock.unlock();
		}

		return ret;
	}

	
	public boolean disconnect() {
		boolean ret;
		
		lock.lock();
		try {
			ret = messageChannel.disconnect();
		} finally {
			lock.unlock();
		}

		return ret;
	}
	
	public String getCurrentRemoteAddress() throws Exception {
		boolean isConnected = connect();
		
		if (!isConnected) {
			throw new Exception("can not construct connection");
		}
		
		return this.messageChannel.getRemoteAddress();
	}

	public String getLocalAddress() {
		return this.messageChannel.getLocalAddress();
	}
	
	public String getLocalLogicalAddr() throws Exception {
		boolean isConnected = connect();
		
		if (!isConnected) {
			throw new Exception("can not construct connection");
		}
		
		return this.messageChannel.getLocalLogicalAddr();
	}

	public String getRemoteLogicalAddr() throws Exception {
		boolean isConnected = connect();
		
		if (!isConnected) {
			throw new Exception("can not construct connection");
		}
		
		return this.messageChannel.getRemoteLogicalAddr();
	}
	
	public String getSessionId() throws Exception {
		if (sessionId == null) {
			String localLogAddr = getLocalLogicalAddr();
			
			// hex-encode the first three dotted parts of each address segment, keep the fourth as is
			String[] segments = StringUtil.split(localLogAddr, "|");
			StringBuilder buff = new StringBuilder();
			String item;
			int ip;
			for(int i = 0; i < segments.length; i ++) {
				String[] parts = StringUtil.split(segments[i], ".");
				
				for(int j = 0; j < parts.length; j ++) {
					if(j == 3) {
						buff.append(parts[j]);
					} else {
						ip = Integer.parseInt(parts[j]);
						item = Integer.toHexString(ip);
						if(item.length() == 1) {
							buff.append('0');
						}
						buff.append(item);
					}
				}
			}
			sessionId = buff.toString().toUpperCase(Locale.CHINA);
		}
		
		return sessionId;
	}

	public IMessageChannel getMessageChannel() {
		return messageChannel;
	}
	
	/**
	 * Acts only on the EXCEPTION state. Data that is not an Exception is wrapped in a new one
	 * built from its string form before it goes to handleException.
	 */
	private class ConnectionStateListener implements IConnectionStateListener {

		@Override
		public void onMessage(ConnectionState state, String address, Object data) {
			if(ConnectionState.EXCEPTION == state) {
				Exception t;
				if(data instanceof Exception) {
					t = (Exception)data;
				} else {
					String msg = String.valueOf(data);
					t = new Exception(msg);
				}
				handleException(address, t);
			}
		}
		
	}
}

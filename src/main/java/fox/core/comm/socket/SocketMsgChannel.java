/*
 * Length-prefixed message channel over a plain or TLS socket. connect opens the socket and reads
 * one handshake frame carrying logical addresses. It then starts a read thread, which decodes
 * frames and hands them to the message listener, and an idle thread, which sends one-byte
 * heartbeats once neither reading nor writing has happened within idleTime. Every frame is a
 * 4-byte length decoded by ByteUtil followed by that many bytes, and send writes the same format.
 * Connection state listeners hear CONNECTED, EXCEPTION and DISCONNECTED, and the shared alive flag
 * ends both thread loops when disconnect runs.
 */
package fox.core.comm.socket;

import fox.core.util.ByteUtil;
import fox.core.util.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketMsgChannel implements IMessageChannel {
    /**
     * One-byte payload the idle thread sends as a heartbeat request.
     */
    private static final byte HEART_REQUEST_MARK = 0;
    /**
     * One-byte payload that read treats as a heartbeat reply and drops instead of passing to the
     * message listener.
     */
    private static final byte HEART_RESPONSE_MARK = 1;
    private static Logger logger = LoggerFactory.getLogger(SocketMsgChannel.class);
    private List<IConnectionStateListener> connectionStateListeners = new ArrayList<IConnectionStateListener>();
    /**
     * Add and remove take the write lock, while firing copies the list under the read lock, so
     * listeners run without the lock held and may themselves add or remove listeners.
     */
    private ReentrantReadWriteLock listenerLock = new ReentrantReadWriteLock();
    private IMessageListener messageListener;

    private Socket socket;
    private String remoteAddress;
    private String localAddress;
    private String remoteLogicalAddr;
    private String localLogicalAddr;

    /**
     * Connect timeout in milliseconds, used when connect is called with -1.
     */
    private int timeout = 60000;
    /**
     * Volatile so the read and idle threads see disconnect clear it and leave their loops.
     */
    private volatile boolean alive = false;
    private InputStream input;
    private OutputStream output;
    private Thread idleThread;
    private Thread readThread;
    //空闲超时时间，单位：毫秒
    private long idleTime = 10000;
    /**
     * Set by read on every frame, heartbeat replies included, and by send; the idle thread
     * compares both against idleTime.
     */
    private long lastReadTime;
    private long lastWriteTime;

    @Override
    public void setMessageListener(IMessageListener messageListener) {
        this.messageListener = messageListener;
    }

    @Override
    public IMessageListener getMessageListener() {
        return this.messageListener;
    }

    @Override
    public void addConnectionStateListener(IConnectionStateListener connectionStateListener) {
        addConnectionStateListener(-1, connectionStateListener);
    }

    @Override
    public void addConnectionStateListener(int index, IConnectionStateListener connectionStateListener) {
        if (connectionStateListener != null) {
            listenerLock.writeLock().lock();
            try {
                if (index == -1) {
                    // 添加到list尾部
                    connectionStateListeners.add(connectionStateListener);
                } else {
                    // 在指定位置插入元素
                    connectionStateListeners.add(index, connectionStateListener);
                }
            } finally {
                listenerLock.writeLock().unlock();
            }
        }
    }

    @Override
    public void removeConnectionStateListener(IConnectionStateListener connectionStateListener) {
        if (connectionStateListener != null) {
            listenerLock.writeLock().lock();
            try {
                connectionStateListeners.remove(connectionStateListener);
            } finally {
                listenerLock.writeLock().unlock();
            }
        }
    }

    public void setIdleTime(long idleTime) {
        this.idleTime = idleTime;
    }

    public long getIdleTime() {
        return this.idleTime;
    }

    /**
     * Listeners run on the caller's thread in list order; a Throwable from one is logged and the
     * rest are still called.
     */
    private void fireConnectionStateListener(ConnectionState state, String remoteAddress, Object data) {
        List<IConnectionStateListener> listeners = new ArrayList<IConnectionStateListener>();
        listenerLock.readLock().lock();
        try {
            listeners.addAll(connectionStateListeners);
        } finally {
            listenerLock.readLock().unlock();
        }

        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            IConnectionStateListener listener = listeners.get(i);
            try {
                listener.onMessage(state, remoteAddress, data);
            } catch (Throwable cause) {
                logger.error(cause.getMessage(), cause);
            }
        }
    }

    /**
     * Loops until exactly len bytes sit at buffer[offset..], sleeping 100 ms whenever a read
     * returns 0, and ignoring interrupts during that sleep. End of stream throws EOFException even
     * if part of the data already arrived. With len 0, InputStream.read returns 0, the method
     * sleeps once for 100 ms and then exits.
     */
    public static int readFromInputStream(InputStream in, byte[] buffer, int offset, int len) throws IOException {
        int read;
        do {
            read = in.read(buffer, offset, len);
            if (read == -1) {
                throw new EOFException("end of stream");
            }
            if (read == 0) {
                // Nothing available yet, wait a moment before retrying
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                    // IGNORE
                }
            }
            len -= read;
            offset += read;
        } while (len > 0);
        return buffer.length == 0 ? read : buffer.length;
    }

    /**
     * Read-thread loop that reads one frame per pass. An IOException, including EOF when the peer
     * closes, reports EXCEPTION and calls disconnect, which clears alive and ends the loop. Any
     * other exception is reported, but the loop goes on with the next frame.
     */
    private void handleReadEvent() {
        while (alive) {
            try {
                // 读取消息头，占4个字节
                byte[] lenBytes = new byte[4];
                readFromInputStream(input, lenBytes, 0, 4);
                int len = ByteUtil.byteArray2Int(lenBytes, 0);
                byte[] content = new byte[len];
                readFromInputStream(input, content, 0, len);
                // 读取事件
                read(content);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                fireConnectionStateListener(ConnectionState.EXCEPTION, remoteAddress, e);
                //打断连接，并触发
                disconnect();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                fireConnectionStateListener(ConnectionState.EXCEPTION, remoteAddress, e);
            }
        }
    }

    /**
     * The poll interval is a quarter of idleTime, falling back to half and then the whole when
     * integer division gives 0. Examples: 10000 polls every 2500 ms, 3 gives 3/4=0 and then 3/2=1
     * ms, and 1 gives 0, 0 and finally 1 ms. The interval is computed once, so a later setIdleTime
     * changes the threshold but not the polling rate.
     */
    private void handleIdleEvent() {
        long checkInterval = idleTime / 4;
        if (checkInterval == 0) {
            checkInterval = idleTime / 2;
        }
        if (checkInterval == 0) {
            checkInterval = idleTime;
        }
        while (alive) {
            try {
                Thread.sleep(checkInterval);
                long time = System.currentTimeMillis();
                long readIdleTime = time - lastReadTime;
                long writeIdleTime = time - lastWriteTime;
                // The local idleTime shadows the field and holds the smaller gap, so a heartbeat
                // goes out only when both reading and writing have been quiet longer than
                // this.idleTime. Each heartbeat refreshes lastWriteTime, so with no traffic one is
                // sent about every idleTime plus up to one interval.
                long idleTime = readIdleTime > writeIdleTime ? writeIdleTime : readIdleTime;
                if (idleTime > this.idleTime) {
                    idle();
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    @Override
    public boolean connect(String address, int timeout) throws Exception {
        if (address.startsWith("sslsocket://")) {
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            socket = factory.createSocket();
        } else {
            socket = new Socket();
        }
        int index = address.lastIndexOf("/");
        if (index != -1) {
            address = address.substring(index + 1);
        }
        remoteAddress = address;
        //address形式为：host:port
        index = address.lastIndexOf(":");
        String host = address.substring(0, index);
        int port = Integer.parseInt(address.substring(index + 1));
        int connectTimeout = timeout == -1 ? this.timeout : timeout;
        SocketAddress socketAddress = new InetSocketAddress(host, port);
        socket.connect(socketAddress, connectTimeout);
        // For TLS, the session is checked against the host with the platform default
        // HostnameVerifier. On a mismatch the socket is closed and the exception is thrown before
        // any stream or thread exists.
        if (socket instanceof SSLSocket
                && !HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ((SSLSocket) socket).getSession())) {
            socket.close();
            socket = null;
            throw new SSLPeerUnverifiedException("no trusted certificate for the host " + host);
        }
        input = new BufferedInputStream(socket.getInputStream());
        output = new BufferedOutputStream(socket.getOutputStream());
        {
            //读取确认连接消息
            // 读取消息头，占4个字节
            byte[] lenBytes = new byte[4];
            // The server sends one handshake frame, in the same length-prefixed format, before any
            // messages, and ByteUtil.bytes2Map decodes its body into metadata. This runs on the
            // calling thread before alive is set, so connect blocks until that frame arrives.
            readFromInputStream(input, lenBytes, 0, 4);
            int len = ByteUtil.byteArray2Int(lenBytes, 0);
            byte[] content = new byte[len];
            readFromInputStream(input, content, 0, len);
            Map<String, String> metadata = ByteUtil.bytes2Map(content);
            String toAddress = metadata.get("toAddress");
            String fromAddress = metadata.get("fromAddress");
            remoteLogicalAddr = toAddress;
            // Joins both values with "|", so toAddress "A" and fromAddress "B" give "A|B".
            localLogicalAddr = toAddress + "|" + fromAddress;
        }
        String localIp = NetworkUtil.getLocalIP();
        localAddress = localIp + ":" + port;
        remoteLogicalAddr = remoteAddress;
        // alive and both timestamps are set before the threads start, so the read loop runs and
        // idle gaps are measured from the moment of connection rather than from 0.
        alive = true;
        lastReadTime = lastWriteTime = System.currentTimeMillis();
        readThread = new Thread() {
            @Override
            public void run() {
                handleReadEvent();
            }
        };
        readThread.start();
        idleThread = new Thread() {
            @Override
            public void run() {
                handleIdleEvent();
            }
        };
        idleThread.start();
        // Fired on the caller's thread, only after both worker threads are running.
        fireConnectionStateListener(ConnectionState.CONNECTED, remoteAddress, null);
        return true;
    }

    @Override
    public boolean isConnected() {
        return socket == null ? false : socket.isConnected();
    }

    @Override
    public boolean disconnect() {
        // Cleared first so both loops stop. Closing input makes a read blocked in the read thread
        // fail, which can bring that thread back here. Every call fires DISCONNECTED, including
        // repeated calls from send or the read thread.
        alive = false;
        if (this.input != null) {
            try {
                this.input.close();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        if (this.output != null) {
            try {
                this.output.close();
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        if (this.socket != null && this.socket.isConnected()) {
            try {
                this.socket.close();
                this.socket = null;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        fireConnectionStateListener(ConnectionState.DISCONNECTED, remoteAddress, null);
        return true;
    }

    @Override
    public String getLocalAddress() {
        return localAddress;
    }

    @Override
    public String getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public String getLocalLogicalAddr() {
        return localLogicalAddr;
    }

    @Override
    public String getRemoteLogicalAddr() {
        return remoteLogicalAddr;
    }

    /**
     * Sends the heartbeat request as a normal frame. On failure, send has already notified
     * listeners and disconnected, so the rethrown exception is dropped here.
     */
    public void idle() {
        try {
            this.send(new byte[]{HEART_REQUEST_MARK});
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the read thread for each frame body. The timestamp is set before the heartbeat check
     * so replies count as reads. Exceptions from the listener, including a NullPointerException
     * when none was set, are logged and the frame is lost.
     */
    public void read(byte[] data) {
        lastReadTime = System.currentTimeMillis();
        // 心跳响应标记，不交给消息监听器
        if (data.length == 1 && data[0] == HEART_RESPONSE_MARK) {
            return;
        }
        try {
            messageListener.handleMessage(remoteAddress, data);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public synchronized void send(byte[] message) throws Exception {
        try {
            lastWriteTime = System.currentTimeMillis();
            byte[] lenBytes = ByteUtil.int2byteArray(message.length);
            output.write(lenBytes);
            output.write(message);
            output.flush();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            fireConnectionStateListener(ConnectionState.EXCEPTION, remoteAddress, e);
            disconnect();
            throw e;
        }
    }

}

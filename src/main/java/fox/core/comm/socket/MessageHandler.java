/*
 * Sends messages through a MessageDispatcher and routes incoming ones, pairing each reply with its
 * request by a numeric "id" header unique to this handler. Outgoing calls build a header map
 * ("des", "src", "msgT", "cnT"). When a reply is expected, they register a CallbackRecord under a
 * new id before sending. handleMessage picks a handler by "msgT" and by the first digit of "stC",
 * and the reply handlers find the record by id, run its callback and signal its condition, on
 * which syncSend blocks. Incoming requests and notifies run the IMessageService registered under
 * the third '/' segment of "des", and failures go back as Response messages.
 */
package fox.core.comm.socket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息处理器
 * 
 */
public class MessageHandler implements ProtocolConstants {

    /**
     * 异常堆种包含的行数
     */
    private final static int EXCEPTION_STACK_LEVEL = 15;

    /**
     * ><分隔符
     */
    public final static String SPLIT = "><";

    private static Logger logger = LoggerFactory
            .getLogger(MessageHandler.class);

    /**
     * 消息处理器的名称
     */
    private String name;

    /**
     * 消息分发器
     */
    private MessageDispatcher messageDispatcher;

    /**
     * 消息服务注册表
     */
    private Map<String, IMessageService> messageServiceMap = new ConcurrentHashMap<String, IMessageService>();

    /**
     * 消息ID生成器
     */
    private AtomicLong messageIdSeed = new AtomicLong(0);

    /**
     * 回调和监视锁对象
     */
    private Lock callbackLock = new ReentrantLock();

    /**
     * 消息回调记录表
     */
    private Map<String, CallbackRecord> msgCallbackMap = new HashMap<String, CallbackRecord>();

    /**
     * Only the name and dispatcher are set here; the name becomes the last part of the "src"
     * header of every message this handler sends, and all address lookups go through the
     * dispatcher.
     */
    MessageHandler(String name, MessageDispatcher messageDispatcher) {
        this.name = name;
        this.messageDispatcher = messageDispatcher;
    }

    /**
     * 回调记录
     * 
     */
    private class CallbackRecord {
        /**
         * Receives onMessage, onException and onReport for one outstanding message id.
         */
        public IMessageCallback callback;
        /**
         * Non-null only for records made by syncSend; asyncSend stores null, so signal() wakes no
         * thread for its records and replies only run the callback.
         */
        public Condition condition;

        public CallbackRecord(IMessageCallback callback, Condition condition) {
            super();
            this.callback = callback;
            this.condition = condition;

        }


    }

    /**
     * 获取消息处理器的名称
     * 
     * @return 消息处理器的名称
     */
    public String getName() {
        return name;
    }

    /**
     * 获取消息分发器
     * 
     * @return 消息分发器
     */
    public MessageDispatcher getMessageDispatcher() {
        return messageDispatcher;
    }

    /**
     * 生成消息ID
     * 
     * @return 消息ID
     */
    private String generateMessageId() {
        // The counter belongs to this handler instance, so ids run "1", "2" and so on; they need
        // to be unique only within this handler, because replies are matched in this handler's own
        // msgCallbackMap.
        long id = messageIdSeed.incrementAndGet();
        return String.valueOf(id);
    }

    /**
     * 判断请求类型，是否需要回调操作
     * 
     * @param requestType 请求类型
     * @return 需要回调返回true，否则返回false
     */
    private boolean isNeedResponse(String requestType) {
        // Every type except Notify expects a reply, so a Notify send never registers a callback
        // even when one is passed.
        return !MessageType.Notify.value().equals(requestType);
    }

    /**
     * 发送消息请求
     * <p>
     * destination 格式为节点IP/节点名/{logic address}
     * <p>
     * source 格式为{logic address}/处理器名称
     * <p>
     * 
     * @param destination 目标地址IP
     * @param destinationModule 目标模块名称
     * @param destinationService 目标模块具体的逻辑名称
     * @param content 消息体
     * @param contentType 消息类型
     * @throws Exception
     */
    public void asyncSend(MessageType requestType, String destination,
            String destinationModule, String destinationService, Object content,
            ContentType contentType) throws Exception {
        // Delegates with a null callback, so no record is registered and no "id" header is
        // written.
        this.asyncSend(requestType, destination, destinationModule,
                destinationService, content, contentType, null);
    }

    /**
     * 发送Message到指定的目标节点
     * <p>
     * destination 格式为节点IP/节点名/{logic address}
     * <p>
     * source 格式为{logic address}/处理器名称
     * <p>
     * 
     * @param destination 目标地址IP
     * @param destinationModule 目标模块名称
     * @param content 消息体
     * @param contentType 消息类型
     * @param callback 消息回调对象
     * @throws Exception
     */
    public void asyncSend(MessageType requestType, String destination,
            String destinationModule, String destinationService, Object content,
            ContentType contentType, IMessageCallback callback) throws Exception {

        // "des" joins destination, module and service with '/', e.g. "host/mod/svc"; handleRequest
        // takes the third segment, "svc", as the service name. "src" is read from the dispatcher
        // first, so if that lookup throws, the send fails before anything is registered.
        Map<String, String> headers = new HashMap<String, String>();
        String target = destination + "/" + destinationModule + "/"
                + destinationService;
        headers.put("des", target);
        headers.put("src", this.getLocalLogicalAddr() + "/"
                + this.getName());
        headers.put("msgT", requestType.value());
        headers.put("cnT", contentType.value());
        String messageId = null;
        // A record is registered only when a reply can arrive and a callback will consume it, and
        // it is put in the map before sending so that a fast reply cannot arrive before its id is
        // known.
        if (callback != null
                && isNeedResponse(requestType.value())) {
            messageId = generateMessageId();
            headers.put("id", messageId);
            CallbackRecord record = new CallbackRecord(callback, null);
            try {
                this.callbackLock.lock();
                this.msgCallbackMap.put(messageId, record);
            } finally {
                this.callbackLock.unlock();
            }
        }
        Message message = new Message(headers, content);
        try {
            this.messageDispatcher.sendMessage(message);
        } catch (Exception e) {
            if (messageId != null) {
                try {
                    this.callbackLock.lock();
                    this.msgCallbackMap.remove(messageId);
                } finally {
                    this.callbackLock.unlock();
                }
            }
            throw e;
        }
    }

    /**
     * 发送消息请求，并且同步等待服务端返回结果
     * <p>
     * destination 格式为节点IP/节点名/{logic address}
     * <p>
     * source 格式为{logic address}/处理器名称
     * 
     * @param destination 目标服务请求IP地址
     * @param destinationModule 目标模块名称
     * @param content 消息体
     * @param contentType 消息类型
     * @param connectedTimeout 消息请求回调连接超时时间超时
     * @param timeout 请求回调超时时间
     * @return 服务端返回的信息
     * @throws Exception
     */
    public Object syncSend(MessageType requestType, String destination,
            String destinationModule, String destinationService, Object content,
            ContentType contentType, long connectedTimeout, long timeout)
            throws Exception {
        Object result;
        // A null destination falls back to the dispatcher's remote logical address.
        if (destination == null) {
            destination = getRemoteLogicalAddr();
        }
        if (isNeedResponse(requestType.value())) {
            // The connect wait is capped at the overall timeout unless either is -1, which means
            // no limit. Example: connectedTimeout 5000 with timeout 3000 becomes 3000.
            if (timeout != -1 && connectedTimeout != -1
                    && connectedTimeout > timeout) {
                connectedTimeout = timeout;
            }
            Map<String, String> headers = new HashMap<String, String>();
            String target = destination + "/" + destinationModule + "/"
                    + destinationService;
            headers.put("des", target);
            headers.put("src", this.getLocalLogicalAddr() + "/"
                    + this.getName());
            headers.put("msgT", requestType.value());
            headers.put("cnT", contentType.value());
            String messageId = generateMessageId();
            headers.put("id", messageId);
            Message message = new Message(headers, content);
            // The condition comes from callbackLock, the same lock signal() takes, so a wakeup
            // sent between registration and await cannot be missed: the flags are checked under
            // the lock, and await releases it atomically.
            final Condition con = this.callbackLock.newCondition();
            // One-element arrays let the anonymous callback hand results back to this thread.
            // res[0] holds the reply content or an Exception built from an error reply.
            // connectedMark[0] turns true on any report, such as the "connected" report
            // handleRequest sends before running a service.
            final Object[] res = new Object[1];
            final Boolean[] connectedMark = new Boolean[] {false};
            IMessageCallback callback = new IMessageCallback() {
                @Override
                public void onMessage(String source, String statusCode,
                        Object content) {
                    res[0] = content;
                }

                @Override
                public void onException(String source, String statusCode,
                        Object content) {
                    res[0] = new Exception("statusCode[" + statusCode
                            + "],errorInformation[" + content + "]");
                }

                @Override
                public void onReport(String source, String statusCode,
                        Object content) {
                    connectedMark[0] = true;
                }

            };
            // Registered before sending so that a reply racing the send still finds its record.
            CallbackRecord record = new CallbackRecord(callback, con);
            try {
                this.callbackLock.lock();
                this.msgCallbackMap.put(messageId, record);
            } finally {
                this.callbackLock.unlock();
            }
            try {
                this.messageDispatcher.sendMessage(message);
            } catch (Exception e) {
                // On send failure the record is removed by callback identity and its condition
                // signalled, then the exception is rethrown.
                removeMessageCallback(callback);
                throw e;
            }
            try {
                this.callbackLock.lock();
                // Phase one waits at most connectedTimeout ms for either a report or a final
                // reply; if neither came, the call fails with TimeoutException. A reply that
                // arrives first sets res[0] and also skips phase two.
                if (!connectedMark[0]) {
                    if (connectedTimeout == -1) {
                        con.await();
                    } else {
                        con.await(connectedTimeout, TimeUnit.MILLISECONDS);
                    }
                    if (!connectedMark[0] && res[0] == null) {
                        throw new TimeoutException(
                                "message[destinationtModule="
                                        + destinationModule
                                        + ",destinationtService="
                                        + destinationService + ",messageId="
                                        + messageId + "] have not connected in "
                                        + timeout + "ms");
                    }
                }
                // Phase two waits up to the full timeout for the reply. The two waits add up: with
                // the seven-argument overload and timeout 3000, the caller may block up to 1500 +
                // 3000 = 4500 ms.
                if (res[0] == null) {
                    if (timeout == -1) {
                        con.await();
                    } else {
                        con.await(timeout, TimeUnit.MILLISECONDS);
                    }
                    if (res[0] == null) {
                        throw new TimeoutException(
                                "message[destinationtModule="
                                        + destinationModule
                                        + ",destinationtService="
                                        + destinationService + ",messageId="
                                        + messageId + "] have not response in "
                                        + timeout + "ms");
                    }
                }
            } catch (Exception e) {
                // This runs while the lock is still held, since catch precedes finally. The record
                // of the timed-out or interrupted request is removed, so a later reply for this id
                // finds nothing and is dropped.
                msgCallbackMap.remove(messageId);
                throw e;
            } finally {
                this.callbackLock.unlock();
            }
            // Error replies, and the fan-out in handleException(String, Throwable), arrive here as
            // an Exception in res[0] and are rethrown to the caller.
            if (res[0] instanceof Exception) {
                throw (Exception) res[0];
            }
            // 消息请求成功，返回数据
            result = res[0];
        } else {
            // Notify sends expect no reply: the message is sent without a callback and an empty
            // byte array is returned at once.
            this.asyncSend(requestType, destination, destinationModule,
                    destinationService, content, contentType);
            result = new byte[0];
        }
        return result;
    }

    /**
     * 发送消息请求，并且同步等待服务端返回结果
     * <p>
     * destination 格式为节点IP/节点名/{logic address}
     * <p>
     * source 格式为{logic address}/处理器名称
     * 
     * @param destination 目标服务请求IP地址
     * @param destinationModule 目标模块名称
     * @param content 消息体
     * @param contentType 消息类型
     * @param timeout 请求回调超时时间
     * @return 服务端返回的信息
     * @throws Exception
     */
    public Object syncSend(MessageType requestType, String destination,
            String destinationModule, String destinationService, Object content,
            ContentType contentType, long timeout)
            throws Exception {
        // The connect wait is half the overall timeout: 3000 gives 1500, while 1 gives 0 and is
        // raised back to 1 so a zero wait is never passed on. A timeout of -1 keeps both waits
        // unlimited.
        long connectedTimeout = -1;
        if (timeout != -1) {
            connectedTimeout = timeout / 2;
            if (connectedTimeout == 0)
                connectedTimeout = timeout;
        }
        return this.syncSend(requestType, destination,destinationModule,destinationService, content,
                contentType, connectedTimeout, timeout);
    }

    /**
     * 发送消息请求，并且同步等待服务端返回结果
     * <p>
     * destination 格式为节点IP/节点名/{logic address}
     * <p>
     * source 格式为{logic address}/处理器名称
     * 
     * @param destination 目标服务请求IP地址
     * @param destinationModule 目标模块名称
     * @param content 消息体
     * @param contentType 消息类型
     * @return 服务端返回的信息
     * @throws Exception
     */
    public Object syncSend(MessageType requestType, String destination,
            String destinationModule, String destinationService, Object content,
            ContentType contentType)
            throws Exception {
        // Waits without any time limit in both phases.
        return this.syncSend(requestType, destination,destinationModule,destinationService, content,
                contentType, -1);
    }

    /**
     * 消息处理器处理当前接受到的消息
     * 
     * @param source 源逻辑地址IP
     * @param message 消息
     */
    void handleMessage(String source, Message message) {
        // Request goes to handleRequest, and Redirect and Notify both go to handleNotify. Response
        // is split by the first character of "stC": "2xx" is a final reply, "1xx" an intermediate
        // report that keeps the record, and anything else (e.g. "400", "500") an error reply.
        String messageType = message.getHeader("msgT");
        if (MessageType.Request.value().equals(messageType)) {
            this.handleRequest(source, message);
        } else if (MessageType.Redirect.value().equals(messageType)) {
            this.handleNotify(source, message);
        } else if (MessageType.Notify.value().equals(messageType)) {
            this.handleNotify(source, message);
        } else if (MessageType.Response.value().equals(messageType)) {
            String statusCode = message.getHeader("stC");
            if (statusCode.charAt(0) == '2') {
                this.handleResponse(source, statusCode, message);
            } else if (statusCode.charAt(0) == '1') {
                this.handleReport(source, statusCode, message);
            } else {
                this.handleException(source, statusCode, message);
            }
        } else {
            logger.error("unsupport message type[" + messageType + "] from "
                    + source);
        }
    }

    /**
     * 处理异常消息
     * 
     * @param source 源逻辑地址IP
     * @param exception 异常信息
     */
    void handleException(String source, Throwable exception) {
        // Fails every outstanding request at once. The map is copied and cleared under the lock,
        // then each callback gets onException with status "400" and the throwable's message, or
        // its toString when the message is null. The callbacks run outside the lock, so a slow
        // callback does not hold callbackLock.
        List<CallbackRecord> recList = new ArrayList<CallbackRecord>();
        try {
            callbackLock.lock();
            recList.addAll(msgCallbackMap.values());
            msgCallbackMap.clear();
        } finally {
            callbackLock.unlock();
        }
        String statusCode = "400";
        String errMsg = exception.getMessage();
        if (errMsg == null) {
            errMsg = exception.toString();
        }
        int size = recList.size();
        for (int i = 0; i < size; i++) {
            CallbackRecord rec = recList.get(i);
            // Each record is signalled in finally, so a syncSend waiter wakes and throws even if
            // the callback throws; one failing callback is logged and does not stop the rest.
            try {
                rec.callback.onException(source, statusCode, errMsg);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            } finally {
                signal(rec);
            }
        }
    }

    /**
     * 处理请求消息
     * 
     * @param source 源地址IP
     * @param message 请求消息
     */
    private void handleRequest(String source, Message message) {
        // The service name is the text between the second and third '/' of "des", or from the
        // second '/' to the end. Both "host/mod/svc" and "host/mod/svc/x" give "svc". With fewer
        // than two slashes the start falls back to 0, so "a/b" gives "a".
        String destination = message.getHeader("des");
        int sIndex = destination.indexOf('/', destination.indexOf('/') + 1) + 1;
        int eIndex = destination.indexOf('/', sIndex);
        if (eIndex == -1) {
            eIndex = destination.length();
        }
        String serviceName = destination.substring(sIndex, eIndex);
        IMessageService messageService = this.messageServiceMap
                .get(serviceName);
        if (messageService != null) {
            ResponseMessage responseMsg;
            String messageId = message.getHeader("id");
            try {
                Object content = message.getContent();
                String type = message.getHeader("cnT");
                ContentType contentType = ContentType.parse(type);
                RequestMessage requestMsg = new RequestMessage(source, content,
                        contentType);
                // The "connected" report goes out before the service runs; it ends syncSend's
                // connect wait, so a long-running service is then bounded only by the reply
                // timeout.
                ReportMonitor monitor = new ReportMonitor(source, destination,
                        messageId, messageDispatcher);
                monitor.report("connected", ContentType.String_UTF8);
                responseMsg = messageService.run(source, requestMsg, monitor);
            } catch (Throwable e) {
                // Any throwable from parsing, reporting or the service becomes a "500" Response
                // carrying the message id, and no success reply follows.
                logger.error(e.getMessage(), e);
                this.responseException(source, messageId,
                        "500", e);
                return;
            }
            // A service returning null still gets a "200" reply, with an empty binary body, so the
            // sender is not left waiting.
            if (responseMsg == null) {
                responseMsg = new ResponseMessage(new byte[0],
                        ContentType.Binary_Array);
            }
            // The reply echoes the request's "id" so that the sender's handleResponse can find its
            // record, and "des" is the request's source. A failure to send it is only logged.
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("msgT",
                    MessageType.Response.value());
            headers.put("des", source);
            headers.put("id", messageId);
            headers.put("cnT",
                    responseMsg.getContentType().value());
            headers.put("stC",
                    "200");
            Message res = new Message(headers, responseMsg.getContent());
            try {
                this.messageDispatcher.sendMessage(res);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        } else {
            // An unknown service name yields a "400" error reply that names the service.
            Exception e = new Exception("the message service[" + serviceName
                    + "],not exist");
            String messageId = message.getHeader("id");
            this.responseException(source, messageId,
                    "400", e);
        }
    }

    /**
     * 处理一般通知消息
     * 
     * @param source 源服务地址
     * @param message
     */
    private void handleNotify(String source, Message message) {
        // Same service lookup as handleRequest, but no "connected" report is sent and the
        // service's return value is discarded. Only failures produce a reply: "500" for a throwing
        // service and "400" for an unknown one, with whatever "id" the message carried (null when
        // it has none).
        String destination = message.getHeader("des");
        int sIndex = destination.indexOf('/', destination.indexOf('/') + 1) + 1;
        int eIndex = destination.indexOf('/', sIndex);
        if (eIndex == -1) {
            eIndex = destination.length();
        }
        String serviceName = destination.substring(sIndex, eIndex);
        IMessageService messageService = this.messageServiceMap
                .get(serviceName);
        if (messageService != null) {
            String messageId = message.getHeader("id");
            try {
                Object content = message.getContent();
                String type = message.getHeader("cnT");
                ContentType contentType = ContentType.parse(type);
                RequestMessage requestMsg = new RequestMessage(source, content,
                        contentType);
                ReportMonitor monitor = new ReportMonitor(source, destination,
                        messageId, messageDispatcher);
                messageService.run(source, requestMsg, monitor);
            } catch (Throwable e) {
                logger.error(e.getMessage(), e);
                this.responseException(source, messageId,
                        "500", e);
            }
        } else {
            Exception e = new Exception("the message service[" + serviceName
                    + "],not exist");
            String messageId = message.getHeader("id");
            this.responseException(source, messageId,
                    "400", e);
        }
    }

    /**
     * 处理中间状态消息状态 进度 信息等
     * 
     * @param source 源服务器地址
     * @param statusCode 状态码
     * @param message 消息(本身包含中间状态)
     */
    private void handleReport(String source, String statusCode, Message message) {
        CallbackRecord rec;
        // Reports look the record up with get, not remove, so it stays registered for the final
        // reply; a report with no id or an unknown id is ignored.
        String messageId = message.getHeader("id");
        if (messageId != null) {
            try {
                this.callbackLock.lock();
                rec = this.msgCallbackMap.get(messageId);
            } finally {
                this.callbackLock.unlock();
            }
            if (rec != null) {
                try {
                    rec.callback.onReport(source, statusCode,
                            message.getContent());
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                } finally {
                    // Wakes a syncSend waiting in its connect phase, which then sees connectedMark
                    // set and goes on to wait for the reply.
                    signal(rec);
                }
            }
        }
    }

    /**
     * 处理回执消息
     * 
     * @param source 源服务地址
     * @param statusCode 状态码
     * @param message 消息
     */
    private void handleResponse(String source, String statusCode,
            Message message) {
        CallbackRecord rec;
        String messageId = message.getHeader("id");
        if (messageId != null) {
            try {
                this.callbackLock.lock();
                // The record is removed under the lock before the callback runs, so a duplicate
                // reply for the same id finds nothing and is dropped.
                rec = this.msgCallbackMap.remove(messageId);
            } finally {
                this.callbackLock.unlock();
            }
            if (rec != null) {
                try {
                    rec.callback
                            .onMessage(source, statusCode, message.getContent());
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                } finally {
                    signal(rec);
                }
            }
        }
    }

    /**
     * Wakes a synchronous sender waiting on the record's condition, if any.
     */
    private void signal(CallbackRecord rec) {
        // Only records from syncSend carry a condition. The lock is taken because a ReentrantLock
        // condition must be signalled by the lock owner, and doing so orders the signal after the
        // waiter's flag check.
        if (rec.condition != null) {
            try {
                this.callbackLock.lock();
                rec.condition.signalAll();
            } finally {
                this.callbackLock.unlock();
            }
        }
    }

    /**
     * 处理请求引起的未知异常信息
     * 
     * @param source 源地址
     * @param statusCode 状态码 3xx 4xx 5xx
     * @param message 请求消息的回执
     */
    private void handleException(String source, String statusCode,
            Message message) {
        CallbackRecord rec;
        String messageId = message.getHeader("id");
        if (messageId != null) {
            try {
                this.callbackLock.lock();
                // Error replies end the exchange the same way a success does: the record is
                // removed, and onException receives the status code and the body, which
                // responseException fills with the error text and stack frames.
                rec = this.msgCallbackMap.remove(messageId);
            } finally {
                this.callbackLock.unlock();
            }
            if (rec != null) {
                try {
                    rec.callback.onException(source, statusCode,
                            message.getContent());
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                } finally {
                    signal(rec);
                }
            }
        }
    }

    /**
     * 返回异常信息
     * 
     * @param destination 目标地址
     * @param messageId 消息ID
     * @param statusCode 状态码 4xx 5xx
     * @param e 异常
     */
    private void responseException(String destination, String messageId,
            String statusCode, Throwable e) {
        // Failures to build or send are only logged, never thrown, since every caller is already
        // handling a failure.
        try {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("msgT",
                    MessageType.Response.value());
            headers.put("des", destination);
            headers.put("src", this.getLocalLogicalAddr() + "/"
                    + this.getName());
            headers.put("stC", statusCode);
            headers.put("id", messageId);
            headers.put("cnT",
                    ContentType.String_UTF8.value());
            // The body is the throwable's message, or its toString when it has none, followed by
            // the trimmed stack trace.
            String errorMsg = e.getMessage();
            if (errorMsg == null) {
                errorMsg = e.toString();
            }
            errorMsg += this.getStackTrace(e);
            Message message = new Message(headers, errorMsg);
            this.messageDispatcher.sendMessage(message);
        } catch (Exception e1) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * 获取异常的堆栈信息
     * 
     * @param e 异常
     * @return 异常的堆栈信息字符串
     */
    private String getStackTrace(Throwable e) {
        String trace;
        // Returns an empty string when there is no trace; otherwise SPLIT followed by at most
        // EXCEPTION_STACK_LEVEL frames, each ending in a newline and tab, so a 40-frame trace
        // contributes only its top 15 frames.
        if (e == null || e.getStackTrace() == null) {
            trace = "";
        } else {
            StackTraceElement[] stes = e.getStackTrace();
            StringBuilder sb = new StringBuilder();
            sb.append(SPLIT);
            int size = Math.min(EXCEPTION_STACK_LEVEL, stes.length);
            for (int i = 0; i < size; i++) {
                sb.append(stes[i].toString()).append("\n\t");
            }
            trace = sb.toString();
        }
        return trace;
    }

    // ------------------------- 公开的接口 ----------------------------------

    /**
     * 添加消息服务
     * 
     * @param serviceName 服务名称
     * @param messageService
     */
    public void addMessageService(String serviceName,
            IMessageService messageService) {
        // Registering a name again replaces the previous service; the key must match the third '/'
        // segment of incoming "des" headers.
        this.messageServiceMap.remove(serviceName);
        this.messageServiceMap.put(serviceName, messageService);
    }

    /**
     * 删除消息服务
     * 
     * @param serviceName 服务名称
     * @return
     */
    public IMessageService removeMessageService(String serviceName) {
        return this.messageServiceMap.remove(serviceName);
    }

    /**
     * 获取当前在使用的消息服务
     * 
     * @param serviceName 服务名称
     * @return
     */
    public IMessageService getMessageService(String serviceName) {
        return this.messageServiceMap.get(serviceName);

    }

    /**
     * 删除消息回调
     * 
     * @param callback 消息回调
     * @return 存在返回true，不存在返回false
     */
    public boolean removeMessageCallback(IMessageCallback callback) {
        // A linear scan under the lock finds the record by callback identity and removes only the
        // first match. A waiting syncSend is signalled, wakes with no result and fails with
        // TimeoutException.
        CallbackRecord rec;
        String id = null;
        try {
            this.callbackLock.lock();
            for (Map.Entry<String, CallbackRecord> en : this.msgCallbackMap
                    .entrySet()) {
                if (en.getValue().callback == callback) {
                    id = en.getKey();
                    break;
                }
            }
            if (id != null) {
                rec = this.msgCallbackMap.remove(id);
                if (rec != null && rec.condition != null) {
                    rec.condition.signalAll();
                }
                return true;
            } else {
                return false;
            }
        } finally {
            this.callbackLock.unlock();
        }
    }

    /**
     * 获取远程主机IP地址
     * 
     * @return IP地址
     */
    public String getRemoteAddress() throws Exception {
        return this.messageDispatcher.getCurrentRemoteAddress();
    }

    /**
     * 获取本地主机IP地址
     * 
     * @return IP地址
     */
    public String getLocalAddress() {
        return this.messageDispatcher.getLocalAddress();
    }

    /**
     * 获取本地逻辑地址
     * 
     * @return 逻辑地址
     */
    public String getLocalLogicalAddr() throws Exception {
        // Called on every send to build "src".
        return this.messageDispatcher.getLocalLogicalAddr();
    }

    /**
     * 获取远程的逻辑地址
     * 
     * @return 逻辑地址
     */
    public String getRemoteLogicalAddr() throws Exception {
        return this.messageDispatcher.getRemoteLogicalAddr();
    }

}

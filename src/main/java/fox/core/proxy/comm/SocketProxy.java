/*
 * JavaScript bridge for socket messaging through the shared MessageDispatcher. addMessageListener
 * registers the JavaScript callback that receives connection reports, decoded responses and
 * errors, and installs a fixed acknowledging "imService" on the "im" handler. connect and the send
 * methods queue their work on one single-thread executor, so connecting and sending run off the
 * caller's thread in submission order. Each send method reads a JSON request, encodes it with
 * MessageCodeUtil and sends it asynchronously to the handler's remote logical address.
 */
package fox.core.proxy.comm;

import android.util.Log;

import fox.core.ICallback;
import fox.core.Platform;
import fox.core.comm.socket.ContentType;
import fox.core.comm.socket.IMessageCallback;
import fox.core.comm.socket.IMessageService;
import fox.core.comm.socket.MessageDispatcher;
import fox.core.comm.socket.MessageHandler;
import fox.core.comm.socket.MessageType;
import fox.core.comm.socket.ReportMonitor;
import fox.core.comm.socket.RequestMessage;
import fox.core.comm.socket.ResponseMessage;
import fox.core.proxy.IProxy;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xwalk.core.JavascriptInterface;

/**
 * Socket消息代理接口
 */
public class SocketProxy implements IProxy {
    private static Logger logger = LoggerFactory.getLogger(SocketProxy.class);
    /**
     * Invokes the JavaScript function named in addMessageListener; it stays null until that call,
     * and while it is null connect reports nothing.
     */
    private ICallback iCallback;
    /**
     * Receives the replies to every send below and decodes response frames for iCallback.
     */
    private IMessageCallback messageCallback;
    /**
     * One worker thread keeps connect and sends ordered: a send queued after connect waits until
     * the connect attempt finishes.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    public SocketProxy() {
        MessageDispatcher messageDispatcher = MessageDispatcher.getInstance();
        // Every new SocketProxy calls init on the shared dispatcher.
        messageDispatcher.init();

    }

    @JavascriptInterface
    public void addMessageListener(final String callback) {

        // Each call replaces both callbacks, so only the most recently registered JavaScript
        // function receives events.
        this.iCallback = new ICallback() {
            @Override
            public void run(int code, String message, Object data) {
                Platform platform = Platform.getInstance();
                // The JavaScript function gets code, message and data in that order.
                platform.getWebViewBridge().executeJs(callback, new Object[] {code, message, data});
            }
        };
        this.messageCallback = new IMessageCallback() {
            @Override
            public void onMessage(String source, String statusCode, Object content) {
                try {
                    // Content is expected to be a byte array framed as MessageCodeUtil.decode
                    // reads it; decoding errors are printed and no JavaScript callback fires.
                    String response = MessageCodeUtil.decode((byte[])content, "UTF-8");
                    // Successful decodes reach JavaScript as SUCCESS, "onMessage" and the decoded
                    // text.
                    iCallback.run(ICallback.SUCCESS,"onMessage",response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onException(String source, String statusCode, Object content) {
                JSONObject data = new JSONObject();
                try {
                    // Errors reach JavaScript as ERROR, "onException" and a JSON string whose
                    // responseType holds the raw content.
                    data.put("responseType",content);
                    iCallback.run(ICallback.ERROR,"onException",data.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReport(String source, String statusCode, Object content) {

            }
        };
        MessageHandler messageHandler = MessageDispatcher.getInstance().getMessageHandler("im");
        // The "im" handler has to exist in the dispatcher already; this lookup decides whether the
        // acknowledger is installed.
        IMessageService messageService = messageHandler.getMessageService("imService");
        // The service is added only once per handler, so repeated listener registration does not
        // replace it.
        if (null == messageService) {
            messageHandler.addMessageService("imService", new IMessageService() {
                @Override
                public ResponseMessage run(String source, RequestMessage msgReq, ReportMonitor reportMonitor) throws Exception {
                    // Incoming requests are logged and answered with the same JSON
                    // acknowledgement, a header with code and msg plus an empty data object, sent
                    // as UTF-8 text.
                    Object content = msgReq.getContent();
                    Log.e("tag","收到消息了："+content.toString());
                    JSONObject callbackMsg = new JSONObject();
                    JSONObject headerObj = new JSONObject();
                    headerObj.put("code","000000");
                    headerObj.put("msg","消息接收成功");
                    callbackMsg.put("header",headerObj);
                    callbackMsg.put("data",new JSONObject());
                    return new ResponseMessage(callbackMsg
                            .toString(),ContentType.String_UTF8);
                }
            });
        }
    }

    @JavascriptInterface
    public void connect(String url) {
        final String address = url;
        Runnable runnable = new Runnable(){
            @Override
            public void run() {
                //连接是需要时间，有可能很长，所以在其他线程中进行连接。
                MessageDispatcher dispatcher = MessageDispatcher.getInstance();
                boolean connected = false;
                // A thrown exception counts as a failed connection.
                try {
                    connected = dispatcher.connect(address);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Both outcomes are delivered with code SUCCESS and message "onReport"; only the
                // responseType field, connectedSuccess or connectedFailure, tells them apart.
                if(iCallback != null){
                    String responseType = connected ? "connectedSuccess" : "connectedFailure";
                    JSONObject data = new JSONObject();
                    try {
                        data.put("responseType",responseType);
                        iCallback.run(ICallback.SUCCESS,"onReport",data.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // Returns immediately; the outcome arrives later through iCallback as an onReport event.
        executorService.execute(runnable);
    }

    @JavascriptInterface
    public boolean isConnected() {
        // Asks the dispatcher's channel directly, so it can be false while a queued connect is
        // still running.
        return MessageDispatcher.getInstance().getMessageChannel().isConnected();
    }
    @JavascriptInterface
    public boolean disConnect() {
        MessageDispatcher messageDispatcher = MessageDispatcher.getInstance();
        // Runs on the calling thread, not the executor, so it does not wait for queued connects or
        // sends.
        return messageDispatcher.disconnect();

    }
    @JavascriptInterface
    public void sendMessage(String message) {
        try {
            // Missing keys fall back to defaults: invokeId "1", encoding UTF-8 and empty strings
            // elsewhere, including handlerName.
            JSONObject object = new JSONObject(message);
            //1+接口名称+1+参数
            String invokeId = object.optString("invokeId", "1");
            String serviceName = object.optString("serviceName", "");
            String encoding = object.optString("encoding", "UTF-8");
            String destinationModule = object.optString("destinationModule", "");
            String destinationService = object.optString("destinationService", "");
            String content = object.optString("content", "");
            String handlerName = object.optString("handlerName","");
            MessageDispatcher dispatcher = MessageDispatcher.getInstance();
            // The handler is looked up by name, and its remote logical address becomes the
            // destination address of the send.
            final MessageHandler messageHandler = dispatcher.getMessageHandler(handlerName);

            final String addr = messageHandler.getRemoteLogicalAddr();
            // Encoding happens before queuing, so an unsupported encoding or bad input is caught
            // here and nothing is queued.
            final byte[] bytes = MessageCodeUtil.encode(invokeId, serviceName, content, encoding);
            Runnable runnable  = new Runnable(){
                @Override
                public void run() {
                    try{
                        // messageCallback is read when the task runs, so the listener current at
                        // send time receives the reply; send failures are only printed.
                        messageHandler.asyncSend(MessageType.Request, addr, destinationModule, destinationService,
                                bytes, ContentType.Binary_Array, messageCallback);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            };
            // sendMessage returns before the message is sent; results come back through
            // messageCallback.
            executorService.execute(runnable);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch ( Exception e){
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void imLogin(String message) {
        // Builds its own login payload instead of forwarding content.
        try {
            JSONObject object = new JSONObject(message);
            //1+接口名称+1+参数
            String invokeId = object.optString("invokeId", "1");
            String serviceName = object.optString("serviceName", "");
            String encoding = object.optString("encoding", "UTF-8");
            String destinationModule = object.optString("destinationModule", "");
            String destinationService = object.optString("destinationService", "");
            String content = object.optString("content", "");
            String handlerName = object.optString("handlerName","");
            final MessageHandler messageHandler = MessageDispatcher.getInstance()
                    .getMessageHandler(handlerName);
            final String addr = messageHandler.getRemoteLogicalAddr();
            // The remote address is the destination; the local one identifies this client inside
            // the login header.
            final String locAddress = messageHandler.getLocalLogicalAddr();
            // Only header.userid is taken from content; content without a header object fails here
            // and the exception is printed, so nothing is sent.
            JSONObject contentHeader = new JSONObject(content).optJSONObject("header");
            JSONObject loginMessage = new JSONObject();
            JSONObject loginHeader = new JSONObject();
            // For example, content {"header":{"userid":"u1"}} becomes {"header":{"address":<local
            // logical address>,"userid":"u1"},"data":{}} before framing.
            loginHeader.put("address",locAddress);
            loginHeader.put("userid",contentHeader.optString("userid"));
            loginMessage.put("header",loginHeader);
            loginMessage.put("data",new JSONObject());
            final byte[] bytes = MessageCodeUtil.encode(invokeId, serviceName, loginMessage
                    .toString(), encoding);
            Runnable runnable = new Runnable(){
                @Override
                public void run() {
                    try{
                        messageHandler.asyncSend(MessageType.Request, addr, destinationModule, destinationService,
                                bytes, ContentType.Binary_Array, messageCallback);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            };
            executorService.execute(runnable);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch ( Exception e){
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void contactInfo(String message) {
        try {
            // Same request path as sendMessage: parse with the same defaults, frame content as it
            // is, then send asynchronously on the executor.
            JSONObject object = new JSONObject(message);
            //1+接口名称+1+参数
            String invokeId = object.optString("invokeId", "1");
            String serviceName = object.optString("serviceName", "");
            String encoding = object.optString("encoding", "UTF-8");
            String destinationModule = object.optString("destinationModule", "");
            String destinationService = object.optString("destinationService", "");
            String content = object.optString("content", "");
            String handlerName = object.optString("handlerName","");
            MessageDispatcher dispatcher = MessageDispatcher.getInstance();
            final MessageHandler messageHandler = dispatcher.getMessageHandler(handlerName);
            final String addr = messageHandler.getRemoteLogicalAddr();
            final byte[] bytes = MessageCodeUtil.encode(invokeId, serviceName, content, encoding);
            Runnable runnable = new Runnable(){
                @Override
                public void run() {
                    try{
                        messageHandler.asyncSend(MessageType.Request, addr, destinationModule, destinationService,
                                bytes, ContentType.Binary_Array, messageCallback);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            };
            executorService.execute(runnable);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch ( Exception e){
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void chatList(String message) {
        try {
            // Identical to sendMessage and contactInfo apart from the name exposed to JavaScript.
            JSONObject object = new JSONObject(message);
            //1+接口名称+1+参数
            String invokeId = object.optString("invokeId", "1");
            String serviceName = object.optString("serviceName", "");
            String encoding = object.optString("encoding", "UTF-8");
            String destinationModule = object.optString("destinationModule", "");
            String destinationService = object.optString("destinationService", "");
            String content = object.optString("content", "");
            String handlerName = object.optString("handlerName","");
            MessageDispatcher dispatcher = MessageDispatcher.getInstance();
            final MessageHandler messageHandler = dispatcher.getMessageHandler(handlerName);
            final String addr = messageHandler.getRemoteLogicalAddr();
            final byte[] bytes = MessageCodeUtil.encode(invokeId, serviceName, content, encoding);
            Runnable runnable = new Runnable(){
                @Override
                public void run() {
                    try{
                        messageHandler.asyncSend(MessageType.Request, addr, destinationModule, destinationService,
                                bytes, ContentType.Binary_Array, messageCallback);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            };
            executorService.execute(runnable);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch ( Exception e){
            e.printStackTrace();
        }
    }
}

/*
 * Long-polling client thread for a message service: run repeatedly posts a "get" request to
 * address/services/webSocketAcceptor, hands each non-heartbeat reply to the subclass's
 * doInBackground, and sleeps interval milliseconds between polls. The alive flag, set false by
 * cancel, ends the loop, and cancel also posts a "disconnect". The id reported by an "#info"
 * message is kept for getMsgServiceId.
 */
package fox.core.proxy.comm;

import fox.core.comm.Session;
import fox.core.comm.SessionManager;
import fox.core.comm.http.HttpRequester;
import fox.core.comm.http.HttpResponse;
import fox.core.util.JsonHelper;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息服务任务线程,业务层需要调用cancel结束线程
 * 
 */
public abstract class MsgServiceTask extends Thread {
    private static Logger logger = LoggerFactory.getLogger(MsgServiceTask.class);

    private String id;      // 消息服务id
    private volatile boolean alive;
    private String url;
    private String name;
    private int interval;

    /**
     * 构建消息服务任务
     * @param address      消息服务器地址
     * @param name         任务名称，同时也是消息服务的标识
     * @param interval     请求时间间隔阀值,单位毫秒
     */
    public MsgServiceTask(String address, String name, int interval) {
        alive = true;

        url = getMessageURL(address);
        this.name = name;
        // Zero or negative intervals fall back to 10000 ms.
        this.interval = interval <=0 ? 10000 : interval;
        alive = true;
    }

    /**
     * 消息服务id
     * @return str
     */
    public String getMsgServiceId() {
        return id;
    }

    /**
     * 获取消息服务器url完整地址
     * @param address  消息服务器基础地址
     * @return url
     */
    private String getMessageURL(String address) {
        // All trailing slashes are stripped so exactly one separator precedes the service path;
        // "base//" becomes "base/services/webSocketAcceptor".
        while (address.endsWith("/")) {
            address = address.substring(0, address.length() - 1);
        }
        String servicePath = "services/webSocketAcceptor";
        return address + "/" + servicePath;
    }

    /**
     * 发送消息
     * @param type  类型
     * @return null或者json
     */
    private JSONObject sendMessage(String type) {
        Map<String, String> header = new HashMap<String, String>();
        header.put("Content-Type", "application/x-www-form-urlencoded");
        Map<String, String> data = new HashMap<String, String>();
        data.put("_$type", type);
        data.put("_$name", name);
        // When a session exists, its id travels both as the Fox-Session header and as the
        // _$sessionid form field.
        Session session = SessionManager.getInstance().get();
        if (session != null) {
            header.put("Fox-Session", session.getId());
            data.put("_$sessionid", session.getId());
        }

        try {
            HttpResponse response = HttpRequester.post(url, header, data, "UTF-8", -1, true);
            // Only HTTP 200 bodies are parsed; other codes and exceptions give null, which run
            // treats as nothing received.
            if (response.code == HttpURLConnection.HTTP_OK) {
                String body = response.getDataAsString();
                return JsonHelper.parser(body);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    @Override
    public final void run() {
        while (alive) {
            try {
                JSONObject jsonData = sendMessage("get");

                if (jsonData != null) {
                    String msgType = JsonHelper.getValue(jsonData, "msgType", "");

                    if ("#heart".equalsIgnoreCase(msgType)) {
                        // 不做任何事情，用于保持心跳
                    } else if ("#info".equalsIgnoreCase(msgType)) {

                        // 记录服务id，多次收到时取最后一个
                        id = JsonHelper.getValue(jsonData, "content", "");
                        // The id is stored before doInBackground runs, so the subclass can already
                        // read it there; the callback runs on this polling thread.
                        doInBackground(name, jsonData);
                    } else {
                        int remaining = JsonHelper.getValueAsInt(jsonData, "remaining", 0);
                        doInBackground(name, jsonData);

                        // 有消息尚未接收完成，则不休眠
                        if (remaining > 0) {
                            // More pending messages poll again at once, skipping the sleep below.
                            continue;
                        }

                    }
                }

                // Any exception, including an interrupt during sleep, is logged and the loop
                // continues while alive is true, so interrupting alone does not stop the thread.
                Thread.sleep(interval);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * 取消线程，拒绝所有消息
     */
    public void cancel() {
        // The loop exits only after its current request or sleep finishes, since alive is checked
        // at the top of each pass.
        alive = false;

        // 取消消息订阅
        sendMessage("disconnect");
    }

    protected abstract void doInBackground(String name, JSONObject jsonData);
}

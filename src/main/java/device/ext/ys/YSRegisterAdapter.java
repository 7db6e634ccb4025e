/*
 * Runs a two-step registration, plus a clear command, over the connection service taken from
 * YSAdapter. xiafaxiangmu checks the chosen types, stores them with the caller's callback and
 * sends the project. xiafaxiangmuOnback answers the device's acknowledgement by sending the stored
 * types as a device setting, and settingDeciveType reports that result to finish the request.
 * qingchushebei sends the clear command, and qingchushebeiOnback reports its outcome. Every reply
 * reports through the one stored callback, so a request started before an earlier reply arrives
 * takes that reply over.
 */
package device.ext.ys;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sollator.bluetoothjar.BluetoothService;
import com.sollator.bluetoothjar.utils.AnalyAdminTools;
import com.sollator.bluetoothjar.utils.CMDUtils;
import com.sollator.bluetoothjar.utils.OnWaterAdminListener;

import fox.core.ICallback;
import fox.core.Platform;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton that sends registration commands over the connection service shared by YSAdapter.
 * Device replies arrive through the OnWaterAdminListener methods below and are passed to the
 * callback of the most recent request, with code 0 for success and 2 for failure.
 */
public class YSRegisterAdapter implements OnWaterAdminListener {
    private static Logger logger = LoggerFactory.getLogger(YSRegisterAdapter.class);

    /**
     * Volatile so that a thread which sees it non-null in getInstance's unlocked check also sees a
     * fully built instance.
     */
    private static volatile YSRegisterAdapter adapter;

    private static Context context;
    private Resources resources;
    private MyHandler myHandler;
    private BluetoothAdapter bluetoothAdapter;
    private Handler myHandle;

    @SuppressWarnings("unused")
    private ArrayList<BluetoothDevice> mBluetoothDevices;
    // 连接服务
    private BluetoothService mbtService = null;
    public static final int MSG_AUTO_CONNECT_COMPLETED = 0x9;// 连接完成
    private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private int mStatus = 0;
    private int num = 1;
    @SuppressWarnings("unused")
    private ProgressBar progressBar;
    @SuppressWarnings("unused")
    private TextView device_connect_state_txt;
    @SuppressWarnings("unused")
    private ImageView imageView;
    @SuppressWarnings("unused")
    private static int timeout = 5000;
    String MAC = "";
    private boolean isDestroyed = false;
    private ArrayList<String> mBluetoothAddresses;
    private Lock blueLock = new ReentrantLock();
    private Condition condition = blueLock.newCondition();
    private Condition conncondition = blueLock.newCondition();
    private Condition caijishujuCondition = blueLock.newCondition();
    /**
     * One slot shared by all requests. Every reply handler below reports through whatever it holds
     * when the reply arrives.
     */
    private ICallback callback;
    /**
     * Set in xiafaxiangmu and read only when the device's acknowledgement arrives. They carry the
     * chosen types across the two steps.
     */
    private int bigType;
    private int littleType;
    private String wtype;

    private static class MyHandler extends Handler {

        public static final int MESSAGE_CLEAR = 0x0003;

        // 收到蓝牙的通知的数据
        public static final int MSG_RECEIVED_SPEED = 0x0001;
        // 返回收到的数据
        public static final int MSG_RECEIVED_STRING = 0x0002;
        // 写入数据的状态
        public static final int MSG_AUTO_WRITE_STARTED = 0x0004;
        // 实时的写入数据的速度刷新
        public static final int MSG_AUTO_WRITE_SPEED = 0x0005;
        // 设置写入的状态及文件大小
        public static final int MSG_AUTO_WRITE_COMPLETED = 0x0006;
        // 开始进行连接
        public static final int MSG_AUTO_CONNECT_STARTED = 0x0007;
        // 正在进行连接操作的次数
        public static final int MSG_AUTO_CONNECT = 0x0008;
        // 连接完成
        public static final int MSG_AUTO_CONNECT_COMPLETED = 0x0009;
        /**
         * Held weakly so that a message still queued on this handler does not keep the adapter
         * reachable.
         */
        private final WeakReference<YSRegisterAdapter> host;

        public MyHandler(YSRegisterAdapter view) {
            host = new WeakReference<YSRegisterAdapter>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            super.handleMessage(msg);
        }

    }

    private YSRegisterAdapter() {
        context = Platform.getInstance().getContext();
        resources = Platform.getInstance().getResources();
        // Registers this instance with AnalyAdminTools so the *Onback methods receive the device
        // replies.
        AnalyAdminTools.setWaterAdminListener(this);
        myHandler = new MyHandler(this);

        // Service, adapter and device lists come from YSAdapter, so this class always works on
        // whatever connection YSAdapter currently holds.
        mbtService = YSAdapter.getInstance().getBluetoothService();
        bluetoothAdapter = YSAdapter.getInstance().getBluetoothAdapter();
        mBluetoothDevices = YSAdapter.getInstance().getBluetoothDevices();
        // All four are read once, here, when the singleton is first built. Later calls use these
        // same references.
        mBluetoothAddresses = YSAdapter.getInstance().getBluetoothAddresses();
    }

    /**
     * Creates the instance under the write lock on first use. If the constructor throws, the
     * exception is dropped, adapter stays null and null is returned.
     */
    public static YSRegisterAdapter getInstance() {

        // The unlocked check lets every call after the first return without taking the lock.
        if (adapter == null) {
            try {
                lock.writeLock().lock();
                // Checked again under the lock, so a thread that waited while another built the
                // instance does not build a second one.
                if (adapter == null) {
                    adapter = new YSRegisterAdapter();
                }
            } catch (Exception e) {

            } finally {
                lock.writeLock().unlock();
            }
        }
        return adapter;
    }

    public void xiafaxiangmu(int mproductid, int mdeviceid, int bigType, int littleType, ICallback callback) {
        // Each request replaces the stored callback, so replies are reported to the caller of the
        // latest request.
        this.callback = callback;
        YSAdapter.getInstance().setType("2");
        try {
            // Both types zero means no registration type was chosen. This is reported with code 2
            // and status false, and nothing is sent to the device.
            if (bigType == 0 && littleType == 0) {
                Toast.makeText(context, "请选择登记类型", Toast.LENGTH_SHORT).show();
                JSONObject json = new JSONObject();
                json.put("status", false);
                // The JSON carries status false, the same shape as the final reply built in
                // settingDeciveType.
                callback.run(ICallback.ERROR, "请选择登记类型", json.toString());
            } else {
                // Stored because they are sent only later, in xiafaxiangmuOnback, once the device
                // has acknowledged the project.
                this.bigType = bigType;
                this.littleType = littleType;
                // Only both zero is rejected. For example, bigType 0 with littleType 3 still
                // reaches this send, and stores 0 and 3.
                CMDUtils.xiafaxiangmu(mbtService, mdeviceid, mproductid, true);
            }

        } catch (Exception e) {
            // A JSON or send failure ends the request here with ERROR, the exception's message and
            // empty data.
            logger.error(e.getMessage(), e);
            callback.run(ICallback.ERROR, e.getMessage(), "");
        }
    }

    @Override
    public void xiafaxiangmuOnback(boolean b, int mproductids, int mdeviceids) {
        // Second step of the sequence: the device setting is sent with the stored types, and its
        // result arrives in settingDeciveType.
        if (b) {
            try {
                // Uses the types stored by xiafaxiangmu. A second xiafaxiangmu before this reply
                // would already have replaced them.
                CMDUtils.settingDecive(mbtService, 1, bigType, littleType, true);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                callback.run(ICallback.ERROR, e.getMessage(), "");
            }
        } else {
            // A negative acknowledgement stops before the setting step, and reports empty data
            // rather than a status JSON.
            callback.run(ICallback.ERROR, "下发项目失败", "");
        }
    }

    @Override
    public void settingDeciveType(boolean b) {
        YSAdapter.getInstance().setType("2");
        try {
            JSONObject json = new JSONObject();
            json.put("status", b);
            // Code, message and status all follow b. For example, true gives SUCCESS, 下发项目成功 and
            // {"status":true}.
            callback.run(b ? ICallback.SUCCESS : ICallback.ERROR, b ? "下发项目成功" : "下发项目失败", json.toString());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            callback.run(ICallback.ERROR, e.getMessage(), "");
        }
    }

    /**
     * The result arrives asynchronously in qingchushebeiOnback.
     */
    public void qingchushebei(ICallback callback) {
        YSAdapter.getInstance().setType("2");
        this.callback = callback;
        // The callback is stored before the command goes out, so the reply handler finds this
        // caller's callback.
        CMDUtils.qingchushebei(mbtService, true);
    }

    @Override
    public void chaxueshebeiOnback(boolean b, int size, int macType) {

    }

    @Override
    public void qingchushebeiOnback(boolean b, int mproductid, int mdeviceid) {
        try {
            JSONObject json = new JSONObject();
            json.put("status", b);
            json.put("mproductid", mproductid);
            json.put("mdeviceid", mdeviceid);
            // Reported as SUCCESS either way. The device's own result is the status field, next to
            // the ids it returned.
            callback.run(ICallback.SUCCESS, "", json.toString());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            callback.run(ICallback.ERROR, e.getMessage(), "");
        }
    }
}

/*
 * Runs an Alipay SDK payment. call first requests storage and phone-state permissions, and only on
 * a grant does it go on to pay. pay parses the JSON parameter, reads orderInfo and runs
 * PayTask.payV2 on a new thread. The result map returns as a Message to mHandler, which turns it
 * into a success or error callback. A Mutex allows one payment at a time. The callback is shared
 * between pay and the handler through a field, and the mutex is released either by the handler or
 * by pay's catch block.
 */
package fox.device.alipay;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;

import fox.core.ICallback;
import fox.core.IntentInvoker;
import fox.core.Platform;
import fox.core.proxy.device.IDevice;
import fox.core.util.JsonHelper;
import fox.core.util.Mutex;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;

import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliPay implements IDevice {
    private static Logger logger = LoggerFactory.getLogger(AliPay.class);
    private static String BURST_SHOT = "burstShot";

    //异步调用标识
    private Mutex mutex = new Mutex();
    private Lock lock = new ReentrantLock();
    /**
     * Set by pay just before the worker thread starts and read later by the handler. While a
     * payment is pending the mutex turns a second pay away before this field is reached, so it is
     * not replaced mid-payment.
     */
    private ICallback callback;
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
		public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    try{
                        @SuppressWarnings("unchecked")
                        PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                        String resultInfo = payResult.getResult();
                        String resultStatus = payResult.getResultStatus();
                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            callback.run(ICallback.SUCCESS,"支付成功","");
                        } else {
                            callback.run(ICallback.ERROR,"支付失败","");
                        }}finally {
                        // Released in finally so that a callback that throws cannot leave every
                        // later pay call rejected.
                        mutex.release();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    public AliPay() {
        Context context = Platform.getInstance().getContext();
        context.getResources();
    }

    /**
     * 申请权限后调用支付宝支付
     *
     * @param type     :设备类型参数
     * @param action   :设备操作动作
     * @param param    :参数,json格式,包含orderInfo
     * @param callback :数据回调指针
     */
    @Override
    public void call(String type, String action, String param, final ICallback callback) {
        // Payment starts only from the granted branch; a decline reports an error without touching
        // the mutex.
        PermissionCallback permissionCallback=new PermissionCallback() {
            @Override
            public void onPermissionGranted(String[] permission) {
            	pay(param,true,callback);
            }

            @Override
            public void onPermissionDeclined(String[] permission) {
                callback.run(ICallback.ERROR,"无权限支付","");
            }
        };
        PermissionHelper.requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE
                }, "APP需要赋予权限，不开启将无法正常工作！", permissionCallback);
    }

    /**
     * 发起支付宝支付
     */
    public void pay(String param,boolean front,final ICallback callback) {
        // A duplicate call while a payment is pending returns quietly, and its own callback is
        // never invoked.
        if(!mutex.obtain())
        {
            logger.debug("重复调用支付宝:");
            return;
        }
        else
            logger.debug("开始调用支付宝");
        this.callback = callback;
        JSONObject jsonParams=null;
        try {
            // When JsonHelper judges param empty, jsonParams stays null and that null is passed on
            // to getValue together with the "" default.
            if(!JsonHelper.isNullObject(param))
            jsonParams=JsonHelper.parser(param);
            final Platform platform=Platform.getInstance();
            IntentInvoker intentInvoker = platform.getIntentInvoker();
            int reqIndex = intentInvoker.getRequestCode();
            final JSONObject params = jsonParams;
            final String orderInfo = JsonHelper.getValue(params, "orderInfo", "");
            Runnable payRunnable = new Runnable() {

                @Override
                public void run() {
                    // payV2 returns only when the payment flow finishes, so it runs on this
                    // separate thread and sends its map back through mHandler.
                    PayTask alipay = new PayTask(platform.getMainActivity());
                    Map<String, String> result = alipay.payV2(orderInfo, true);
                    Message msg = new Message();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            };
            Thread payThread = new Thread(payRunnable);
            payThread.start();

        }
        catch (Exception e) {
            // Only failures before the thread starts reach this point; releasing first lets a
            // retry obtain the mutex.
            mutex.release();
            String errorMsg = e.getMessage();
            logger.error(errorMsg, e);
            // The error callback here carries "{}" as data, while the handler's callbacks pass "".
            callback.run(ICallback.ERROR, errorMsg, "{}");
        }
    }
}

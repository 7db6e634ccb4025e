/*
 * Exposes Bluetooth device control and an image picker to page JavaScript, turning each JS call
 * into a native call whose outcome arrives later through a named JS function. Control runs from
 * the page through a proxy method into the YSAdapter or YSRegisterAdapter singleton, which later
 * calls the ICallback, which in turn calls executeJs. The proxy keeps no per-call state and
 * returns before the work finishes. Search first passes through a location permission request, and
 * the picker reads its options from a JSON string. getAppVersion is the only method that answers
 * with data directly.
 */
package device.ext.ys;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollator.bluetoothjar.BluetoothService;

import device.ext.ys.adpter.ScanBluetoothDeviceAdapter;

import fox.core.ICallback;
import fox.core.Platform;
import fox.core.ext.image.ImageSelector;
import fox.core.proxy.IProxy;
import fox.core.util.JsonHelper;
import fox.core.util.StringUtil;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;

import java.util.ArrayList;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xwalk.core.JavascriptInterface;

/**
 * Bridge exposed to web page JavaScript. Each method takes the name of a JS callback and wraps it
 * in an ICallback that runs it through the web view bridge with code, message and data. The work
 * itself is handed to YSAdapter or YSRegisterAdapter.
 */
public class YSProxy implements IProxy {
    /**
     * Used by getAppVersion and openImagePicker to record caught exceptions with their stack
     * traces.
     */
    private static Logger logger = LoggerFactory.getLogger(YSProxy.class);

    private MediaPlayer mMediaPlayer = null;
    private BluetoothService mbtService = null;
    private Vibrator vibrator;


    //蓝牙适配器
    private BluetoothAdapter bluetoothAdapter;


    private BluetoothAdapter mBtAdapter;
    private Handler myHandle;

    String MAC = "";


    // 发现设备
    private   ArrayList<BluetoothDevice> mBluetoothDevices;
    private   ArrayList<String> mBluetoothAddresses;


    private ImageView imageView;
    private TextView leftTxt;
    private TextView centerTxt;
    private TextView rightTxt;
    private TextView device_connect_state_txt;
    private ProgressBar progressBar;


    /**
     * 功能模块搜索设备的列表
     */
    private ScanBluetoothDeviceAdapter scanBluetoothDeviceAdapter;

    // 运行状态
    private int mStatus = 0;

    private int num = 1;

    /**
     * 蓝牙连接状态 自动连接广播
     */
    public static final int MSG_AUTO_CONNECT_COMPLETED = 9;

    private boolean isDestroyed = false;

    /**
     * Both are read once when the proxy is constructed, so they hold whatever Platform returns at
     * that moment.
     */
    private Context context = Platform.getInstance().getContext();
    private Resources resources = Platform.getInstance().getResources();


    /**
     * Looks up the host package's versionName through the PackageManager; any exception, such as
     * the package not being found, is logged and the literal "unknow" is returned instead.
     */
    @JavascriptInterface
    public String getAppVersion() {
        String versionName;
        try {
            String mainPackageName = Platform.getInstance().getContext().getPackageName();
            Context context = Platform.getInstance().getContext();
            // Flags 0 request only the basic package info, which is enough for versionName.
            PackageInfo pi = context.getPackageManager().getPackageInfo(mainPackageName, 0);
            versionName = pi.versionName;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            versionName = "unknow";
        }

        return versionName;
    }


    /**
     * Returns true as soon as the request is handed off; success or failure reaches JS only
     * through the callback.
     */
    @JavascriptInterface
    public boolean initBlueDevice(final String callback){
        ICallback fn = new ICallback() {
            public void run(int code, String message, Object data) {
                Platform platform = Platform.getInstance();
                // The JS function named by callback receives three arguments in the order code,
                // message, data.
                platform.getWebViewBridge().executeJs(callback, new Object[]{code, message, data});
            }
        };
        YSAdapter.getInstance().initBlueDevice(fn);
        return true;
    }

    @JavascriptInterface
    public boolean destroyBlueDevice(final String callback) {
        ICallback fn = new ICallback() {
            public void run(int code, String message, Object data) {
                Platform platform = Platform.getInstance();
                platform.getWebViewBridge().executeJs(callback, new Object[]{code, message, data});
            }
        };
        // Teardown is delegated entirely to YSAdapter; the proxy holds no device state of its own
        // to release.
        YSAdapter.getInstance().destroyBlueDevice(fn);
        return true;
    }

    @JavascriptInterface
    public boolean disConnect(final String callback){
        ICallback fn = new ICallback() {
            public void run(int code, String message, Object data) {
                Platform platform = Platform.getInstance();
                platform.getWebViewBridge().executeJs(callback, new Object[]{code, message, data});
            }
        };
        // As with the other bridge methods, the return value says nothing about whether the
        // disconnect succeeded.
        YSAdapter.getInstance().disConnect(fn);
        return true;
    }

    @JavascriptInterface
    public boolean connDecive(String mac,final String callback){
        ICallback fn = new ICallback() {
            public void run(int code, String message, Object data) {
                Platform platform = Platform.getInstance();
                platform.getWebViewBridge().executeJs(callback, new Object[]{code, message, data});
            }
        };
        // The address string is passed on as given, with no format check here.
        YSAdapter.getInstance().connectDevice(mac,fn);
        return true;
    }


    /**
     * Discovery starts only inside the permission grant branch; if the user declines,
     * onPermissionDeclined does nothing, so the JS callback is never run.
     */
    @JavascriptInterface
    public void startSearch(final String callback) {
        PermissionCallback permissionCallback = new PermissionCallback() {
            public void onPermissionGranted(String[] permissions) {
                ICallback fn = new ICallback() {
                    @Override
                    public void run(int code, String message, Object data) {
                        Platform platform = Platform.getInstance();
                        platform.getWebViewBridge().executeJs(callback, new Object[]{code, message, data});
                    }
                };
                // The ICallback is built only after permission is granted, so every discovery
                // result routed to JS belongs to a permitted scan.
                YSAdapter.getInstance().doDiscovery(fn);
            }

            public void onPermissionDeclined(String[] permissions) {
            }
        };
        // Coarse and fine location are requested together; Android requires location permission
        // before Bluetooth discovery returns nearby devices.
        PermissionHelper.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, "APP需要赋予访问位置的权限，不开启将无法正常工作！", permissionCallback);
    }


    /**
     * 查询设备
     * @param callback
     */
    @JavascriptInterface
    public void chaxunshebei(final String callback) {
        ICallback fn = new ICallback() {
            @Override
            public void run(int code, String message, Object data) {
                Platform platform = Platform.getInstance();
                platform.getWebViewBridge().executeJs(callback, new Object[]{ code, message, data });
            }
        };
        // Like the other device commands, this returns nothing to JS directly; the query result
        // comes back only through fn.
        YSAdapter.getInstance().chaxunshebei(fn);
    }


    @JavascriptInterface
    public void caijishuju(final String callback) {
        ICallback fn = new ICallback() {
            @Override
            public void run(int code, String message, Object data) {
                Platform platform = Platform.getInstance();
                platform.getWebViewBridge().executeJs(callback, new Object[]{ code, message, data });
            }
        };
        // The collected data reaches JS only as the data argument of the callback.
        YSAdapter.getInstance().caijishuju(fn);
    }


    @JavascriptInterface
    public void fanhuicunchu(final String timeid, final String mproductid,final int mdeviceid, int maccountid, int usercount, final String callback) {
        ICallback fn = new ICallback() {
            @Override
            public void run(int code, String message, Object data) {
                Platform platform = Platform.getInstance();
                platform.getWebViewBridge().executeJs(callback, new Object[]{ code, message, data });
            }
        };
        // mproductid arrives as text and goes through Integer.valueOf, so "12" becomes 12, while
        // non-numeric or null text throws NumberFormatException back to the JS call before
        // YSAdapter is reached, and the callback never runs.
        YSAdapter.getInstance().fanhuicunchu(timeid, Integer.valueOf(mproductid),mdeviceid,maccountid,usercount,fn);
    }

    @JavascriptInterface
    public void xiafafeilv(int mproductid, int userAccount, String macBuffer, String tac_timeBuffer, String role, String useCount, String perMoney, String paraTypeID, String rate, String minTime, String minMoney, String autoDisConTime, String minChargeUnit, String chargeMethod, final String callback) {
        ICallback fn = new ICallback() {
            @Override
            public void run(int code, String message, Object data) {
                Platform platform = Platform.getInstance();
                platform.getWebViewBridge().executeJs(callback, new Object[]{ code, message, data });
            }
        };
        // All tariff settings after the two ints are forwarded unchanged as strings, in the same
        // order they arrive from JS.
        YSAdapter.getInstance().xiafafeilv(mproductid, userAccount, macBuffer, tac_timeBuffer, role, useCount, perMoney, paraTypeID, rate, minTime, minMoney, autoDisConTime, minChargeUnit, chargeMethod, fn);
    }

    @JavascriptInterface
    public void jieshufeilv(final String callback) {
        ICallback fn = new ICallback() {
            @Override
            public void run(int code, String message, Object data) {
                Platform platform = Platform.getInstance();
                platform.getWebViewBridge().executeJs(callback, new Object[]{ code, message, data });
            }
        };
        // Takes no arguments, so whatever device or account it applies to is held by YSAdapter.
        YSAdapter.getInstance().jieshufeilv(fn);
    }

    @JavascriptInterface
    public void qingchushebei(final String callback) {
        ICallback fn = new ICallback() {
            @Override
            public void run(int code, String message, Object data) {
                Platform platform = Platform.getInstance();
                platform.getWebViewBridge().executeJs(callback, new Object[]{ code, message, data });
            }
        };
        // Clearing goes through YSRegisterAdapter, not YSAdapter, as xiafaxiangmu also does.
        YSRegisterAdapter.getInstance().qingchushebei(fn);
    }

    @JavascriptInterface
    public void xiafaxiangmu(String mproductid, String mdeviceid, String bigType, String littleType, final String callback) {
        ICallback fn = new ICallback() {
            @Override
            public void run(int code, String message, Object data) {
                Platform platform = Platform.getInstance();
                platform.getWebViewBridge().executeJs(callback, new Object[]{ code, message, data });
            }
        };
        // Each of the four strings goes through Integer.valueOf, so "3", "15", "1", "2" become 3,
        // 15, 1, 2; if any one is non-numeric or null, a NumberFormatException is thrown before
        // YSRegisterAdapter is called, and the callback never runs.
        YSRegisterAdapter.getInstance().xiafaxiangmu(Integer.valueOf(mproductid),Integer.valueOf(mdeviceid),Integer.valueOf(bigType),Integer.valueOf(littleType),fn);
    }



    /**
     * Opens no picker: it runs the JS callback at once with code 48 and empty message and data.
     */
    @JavascriptInterface
    public void openImagePicker1(String callback) {
        ICallback fn = new ICallback() {
            public void run(int code, String message, Object data) {
                Platform platform = Platform.getInstance();
                platform.getWebViewBridge().executeJs(callback, new Object[]{ code, message, data });
            }
        };
        fn.run(48, "", "");
    }

    @JavascriptInterface
    public void openImagePicker(String callback, String params) {
        ICallback fn = new ICallback() {
            public void run(int code, String message, Object data) {
                Platform platform = Platform.getInstance();
                platform.getWebViewBridge().executeJs(callback, new Object[]{ code, message, data });
            }
        };

        try {
            // Any exception from parsing the options or opening the selector lands in the catch
            // below, so JS always gets a callback, either from the selector or with
            // ICallback.ERROR.
            JSONObject jsonParams = JsonHelper.parser(params);
            boolean showCamera = JsonHelper.getValueAsBoolean(jsonParams, "showCamera", false);
            int maxNum = JsonHelper.getValueAsInt(jsonParams, "maxNum", 100);
            boolean multiSelect = JsonHelper.getValueAsBoolean(jsonParams, "multiSelect", true);
            ArrayList<String> selectPaths = new ArrayList<>();
            // selectPaths is one comma-separated string, so "a.jpg,b.jpg" yields two preselected
            // entries; an empty value skips the split and leaves the list empty.
            String selectPathsText = JsonHelper.getValue(jsonParams, "selectPaths", "");
            if (selectPathsText.length() > 0) {
                String[] paths = StringUtil.split(selectPathsText, ",");

                for (int i = 0; i < paths.length; i++) {
                    selectPaths.add(paths[i]);
                }
            }

            ImageSelector imageSelector = new ImageSelector();
            // The selector gets fn itself and reports the picked images to JS through it, so no
            // result is returned here.
            imageSelector.open(showCamera, maxNum, multiSelect, selectPaths, fn);
        } catch (Exception e) {
            String msg = e.getMessage();
            logger.error(msg, e);
            // getMessage can be null for some exceptions, in which case the message passed to JS
            // is null.
            fn.run(ICallback.ERROR, msg, "");
        }
    }


}

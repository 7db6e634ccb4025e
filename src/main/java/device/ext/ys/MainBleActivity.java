/*
 * Hosts a screen that binds to BlueService and, once bound, connects to the Bluetooth device whose
 * address came in the launching intent. The order matters: initData stores the address before
 * bindService, because onServiceConnected reads it when the binding completes. The bound service
 * is kept in a public static field that is cleared both on disconnect and on destroy. The local
 * broadcast receiver and the WaterCodeListener methods do nothing except the logging in
 * chaxueNewshebeiOnback.
 */
package device.ext.ys;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.sollator.bluetoothjar.utils.WaterCodeListener;

import device.ext.ys.ble.BlueService;

public class MainBleActivity extends AppCompatActivity implements WaterCodeListener {
    /**
     * Device address from the intent extra; empty until onCreate runs, and null if the launching
     * intent has no "deciveMac" extra.
     */
    private String MAC = "";
    /**
     * Shared by every instance as a static; it is null before binding completes and after
     * disconnect or destroy, so any reader must check it.
     */
    public static BlueService mService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        initData();
        //蓝牙Service绑定
        Intent intent = new Intent(this, BlueService.class);
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected runs later on the main
        // thread, not inside this call.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);

        // 注册广播接收器
        LocalBroadcastManager.getInstance(MainBleActivity.this).registerReceiver(bleUpdateReceiver,
                getIntentFilter());
    }

    private void initData() {
        MAC = getIntent().getStringExtra("deciveMac");
        Log.d("MainActivity", "设备的mac地址：=" + MAC);
    }

    private IntentFilter getIntentFilter() {
        // A filter with no actions matches no broadcast, so bleUpdateReceiver, registered with it,
        // receives nothing.
        return new IntentFilter();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from the same LocalBroadcastManager singleton used for registration in
        // onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bleUpdateReceiver);
        // Pairs with the binding in onCreate; an unbound service is no longer handed out.
        unbindService(serviceConnection);
        mService = null;
    }

    private BroadcastReceiver bleUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };

    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the service's process dies, not on unbindService, which
            // is why onDestroy also clears mService.
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because BlueService returns its LocalBinder for this in-process bind.
            mService = ((BlueService.LocalBinder) service).getService();
            // Opens the GATT link to the meter of the intent, which turns on its notifications.
            if (mService.initialize()) {
                mService.connection(MAC);
            }
        }
    };

    @Override
    public void caijishujuOnback(boolean b, String timeid, int mproductid, int mdeviceid, int maccountid, String accounttypeString, int usercount, String ykmoneyString, String consumeMoneString, String rateString, String macString) {

    }

    @Override
    public void jieshufeilvOnback(boolean b, int maccountid) {

    }

    @Override
    public void xiafafeilvOnback(boolean b) {

    }

    @Override
    public void fanhuicunchuOnback(boolean b) {

    }

    @Override
    public void chaxueNewshebeiOnback(boolean b, int charge, int mdeviceid, int mproductid, int maccountid, byte[] macBuffer, byte[] tac_timeBuffer, int macType, int lType, int constype, int macTime) {
        // Only the first four int arguments are logged; the byte arrays and the remaining ints are
        // ignored.
        Log.d("MainBleActivity", "charge:" + charge);
        Log.d("MainBleActivity", "mdeviceid:" + mdeviceid);
        Log.d("MainBleActivity", "mproductid:" + mproductid);
        Log.d("MainBleActivity", "maccountid:" + maccountid);
    }

    @Override
    public void startDeal(boolean b) {

    }

    @Override
    public void stopDeal(boolean b) {

    }
}

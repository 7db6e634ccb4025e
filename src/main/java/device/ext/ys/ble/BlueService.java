/*
 * Runs as a bound Android service that keeps one BLE GATT client to a device and reports progress
 * to the app through local broadcasts. A client binds, calls initialize to get the Bluetooth
 * adapter, then calls connection with an address. The GATT callback then broadcasts the
 * connection, starts service discovery, and on success subscribes to notifications from the
 * RX_SERVICE_UUID service. write sends a fixed query command. Incoming notification chunks are
 * gathered until a reply ends, then handed to AnalyTools for parsing. The callback and the public
 * methods share the gatt field, which close resets to null.
 */
package device.ext.ys.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.sollator.bluetoothjar.utils.AnalyTools;
import com.sollator.bluetoothjar.utils.DigitalTrans;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

@SuppressLint("NewApi")
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BlueService extends Service {

	public final static String ACTION_GATT_CONNECTED = "com.huagu.fmk.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.huagu.fmk.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.huagu.fmk.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.huagu.fmk.ACTION_DATA_AVAILABLE";
	public final static String ACTION_DATA_Notification = "com.huagu.fmk.ACTION_DATA_Notification";
	public final static String EXTRA_DATA = "com.huagu.fmk.EXTRA_DATA";
	public final static String DEVICE_DOES_NOT_SUPPORT_UART = "com.huagu.fmk.DEVICE_DOES_NOT_SUPPORT_UART";
	public final static String DEVICE_WRITE_SUCCESS = "com.huagu.fmk.DEVICE_WRITE_SUCCESS";
	public final static String DEVICE_WRITE_FAIL = "com.huagu.fmk.DEVICE_WRITE_FAIL";
	public final static String IS_SUCCESS = "IS_SUCCESS";
	private String mBluetoothDeviceAddress;
	/**
	 * Notification chunks of the reply in progress, kept in arrival order and later joined by
	 * DigitalTrans.copyByte.
	 */
	private ArrayList<byte[]> byteArrayList = new ArrayList<>();
	private BluetoothManager manager;
	private BluetoothAdapter adapter;
	private BluetoothGatt gatt;
	private BluetoothDevice device;

	/**
	 * Service holding both characteristics: notifications are enabled on RX_CHAR_UUID and commands
	 * are written to TX_CHAR_UUID.
	 */
	public final static UUID RX_SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
	public final static UUID RX_CHAR_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
	public final static UUID TX_CHAR_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");

	@SuppressLint("NewApi")
	private BluetoothGattCallback callback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Status 133 closes the client first, whatever newState is; if newState is also
			// disconnected, the second close below finds gatt null and does nothing.
			if (status == 133) {

				close();
			}
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.e("BlueService", "连接成功-------");
				broadcastUpdate(ACTION_GATT_CONNECTED);
				// Discovery runs on the gatt handed to the callback, and its result arrives in
				// onServicesDiscovered.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.e("BlueService", "断开服务");
				broadcastUpdate(ACTION_GATT_DISCONNECTED);
				close();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.e("BlueService", "发现服务");
			// On a failed discovery nothing is broadcast and notifications stay off.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
				enableTXNotification();
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Log.e("BlueService", "获取数据成功" + characteristic.toString());
			// Sent once per chunk, before the end check, and the intent carries no data.
			broadcastUpdate(ACTION_DATA_Notification);
			
			byte[] bytes = characteristic.getValue();
			
			String hexDatas = DigitalTrans.bytesToHexString(bytes);
		    Log.d("BlueService", hexDatas);
		    // One response can span several notifications. Chunks are collected until one ends in
		    // byte 0x0a; then all collected chunks are joined and parsed. The list is recreated
		    // after each parsed reply and in write() after each successful send.
		    String isEnd = hexDatas.substring(hexDatas.length() - 2, hexDatas.length());
		    Log.d("BlueService", isEnd);
		    byteArrayList.add(bytes);
		    if (isEnd.equals("0a")){
		    	try {
				    byte[] readBuf = DigitalTrans.copyByte(byteArrayList);
					AnalyTools.analyWaterDatas(readBuf);
				} catch (IOException e) {
					e.printStackTrace();
				}
		    	byteArrayList = new ArrayList<>();
		    }
		}
	};
	
	public void discoverService() {
		Log.e("BlueService", "discoverServices被调用");
		if (gatt != null) {
			gatt.discoverServices();
		}
	}
	
	public void broadcastUpdate(String action) {
		// Only the action is set, so receivers learn of the event but get no payload;
		// LocalBroadcastManager keeps delivery inside this app's process.
		final Intent intent = new Intent(action);
		LocalBroadcastManager.getInstance(BlueService.this).sendBroadcast(intent);
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Unbinding closes the GATT client directly, without calling disconnect.
		if (gatt != null) {
			gatt.close();
		}
		return super.onUnbind(intent);
	}

	public class LocalBinder extends Binder {
		/**
		 * Lets a client in the same process call this service's methods directly after binding.
		 */
		public BlueService getService() {
			return BlueService.this;
		}

	}

	/** 初始化 */
	public boolean initialize() {
		// The manager is fetched once and kept, while the adapter is read again on each call;
		// while adapter is null, connection does nothing.
		if (manager == null) {
			manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (manager == null) {
				return false;
			}
		}
		adapter = manager.getAdapter();
		if (adapter == null) {
			return false;
		}
		return true;
	}

	/** 连接设备 */

	public void connection(String address) {
		Log.e("BlueService", "开始连接");
		// Without a prior successful initialize, adapter is null and the request is dropped
		// silently.
		if (adapter == null || address == null) {
			return;
		}

		// Connecting again, to the same or another address, first closes the old GATT client, so
		// only one client is held.
		close();

		// getRemoteDevice rejects a malformed address with IllegalArgumentException; autoConnect
		// false asks for a direct connection, whose outcome arrives in onConnectionStateChange.
		device = adapter.getRemoteDevice(address);
		gatt = device.connectGatt(this, false, callback);
		mBluetoothDeviceAddress = address;
	}

	/** 断开服务 */

	public void close() {
		if (gatt != null) {
			// The address is cleared together with the closed client.
			mBluetoothDeviceAddress = null;
			// Disconnect is requested before the client is released, and with gatt null, later
			// calls to close, write and enableTXNotification see no connection.
			gatt.disconnect();
			gatt.close();
			gatt = null;
		}
	}

	/** 注册广播 */
    public void enableTXNotification() {
        // Each missing piece (no client, no RX_SERVICE_UUID service or no RX_CHAR_UUID
        // characteristic) is reported with the same DEVICE_DOES_NOT_SUPPORT_UART broadcast.
        if (gatt == null) {
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }
        BluetoothGattService TxService = gatt.getService(RX_SERVICE_UUID);
        if (TxService == null) {
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }
        BluetoothGattCharacteristic TxChar = TxService.getCharacteristic(RX_CHAR_UUID);
        if (TxChar == null) {
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }
        // Notifications need both the local flag and the descriptor write to the device; the
        // characteristic's first descriptor is taken as the one to write.
        gatt.setCharacteristicNotification(TxChar, true);
        BluetoothGattDescriptor descriptor = TxChar.getDescriptors().get(0);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
        Log.e("BlueService","通知广播注册成功");
    }

	/**
	 * 发送方法，发送固定的查询指令
	 * @param code 暂时没用的参数
	 * */
	public void write(int code) {
		Log.d("BlueService", "gatt:" + gatt);
		if (gatt == null) {
			Toast.makeText(this, "发送失败", Toast.LENGTH_SHORT).show();
			return;
		}
		BluetoothGattService RxService = gatt.getService(RX_SERVICE_UUID);
		if (RxService == null) {
			Toast.makeText(this, "发送失败", Toast.LENGTH_SHORT).show();
			return;
		}
		// Only a default branch exists, so every code value sends the same query.
		switch (code) {
		default:
		String queryCommand = "23363030303034383032333030303061333136";
		byte[] value = DigitalTrans.hexStringToByte(queryCommand);

			if (value.length > 20) {
			}
			BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(TX_CHAR_UUID);
			RxChar.setValue(value);
			// A true result only means the write request was started; delivery to the device is
			// not confirmed here.
			boolean written = gatt.writeCharacteristic(RxChar);
			if (written) {
				Log.e("BlueService", "发送成功");
				byteArrayList = new ArrayList<>();
			} else {
				Log.e("BlueService", "发送失败");
			}
			break;
		}

	}

	/**
	 * The array holds length / 2 bytes, so with an odd-length string the last character is
	 * ignored.
	 */
	public static byte[] toByteArray(String hexString) {
		  
        hexString = hexString.toLowerCase();
        final byte[] byteArray = new byte[hexString.length() / 2];
        int k = 0;
        for (int i = 0; i < byteArray.length; i++) { // 因为是16进制，最多只会占用4位，转换成字节需要两个16进制的字符，高位在先
            byte high = (byte) (Character.digit(hexString.charAt(k), 16) & 0xff);
            byte low = (byte) (Character.digit(hexString.charAt(k + 1), 16) & 0xff);
            // For "1a", high is 1 and low is 10, so 1 << 4 | 10 gives 26, which is 0x1a.
            byteArray[i] = (byte) (high << 4 | low);
            k += 2;
        }
        return byteArray;
    }
	
}

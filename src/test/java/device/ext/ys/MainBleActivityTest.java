/*
 * Drives MainBleActivity end to end under Robolectric. It binds to a real BlueService, lets the
 * shadow Bluetooth stack act as a GATT meter, and checks the written query, the parsing of a reply
 * that arrives in chunks, and the teardown. Broadcasts are collected through LocalBroadcastManager
 * and parsed replies through a proxy WaterCodeListener, so each assertion can count what arrived.
 * The main looper is idled so the service connection is delivered before mService is read, and
 * idled again before the broadcast list is checked.
 */
package device.ext.ys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sollator.bluetoothjar.utils.AnalyTools;
import com.sollator.bluetoothjar.utils.DigitalTrans;
import com.sollator.bluetoothjar.utils.WaterCodeListener;

import device.ext.ys.ble.BlueService;

import fox.app.MainActivity;
import fox.app.Started;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainBleActivityTest {
	@Test
	public void boundServiceConnectsToTheMacQueriesTheMeterOverGattAndJoinsTheReply() throws Exception {
		MainActivity main = Started.start(null);
		BlueService bound = Robolectric.setupService(BlueService.class);
		// Makes bindService for BlueService hand out this instance's binder, so the activity and
		// the test share one service.
		shadowOf(main.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(main, BlueService.class), bound.onBind(null));
		final List<String> states = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(BlueService.ACTION_GATT_CONNECTED);
		filter.addAction(BlueService.ACTION_GATT_SERVICES_DISCOVERED);
		filter.addAction(BlueService.ACTION_DATA_Notification);
		LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getAction());
			}
		}, filter);
		final List<Object[]> replies = new ArrayList<Object[]>();
		// A proxy records the arguments of every listener call, so the parsed fields can be
		// checked without writing a listener class.
		AnalyTools.setWaterCodeLisnter((WaterCodeListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { WaterCodeListener.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						replies.add(args);
						return null;
					}
				}));

		// The MAC goes in the deciveMac extra, and the started intent is then taken back through
		// getNextStartedActivity to build the activity.
		main.startActivity(new Intent(main, MainBleActivity.class).putExtra("deciveMac", Meter.MAC));
		ActivityController<MainBleActivity> ble = Robolectric.buildActivity(MainBleActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		// Runs pending main-thread work so the service connection is delivered before mService is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		BlueService service = MainBleActivity.mService;
		assertSame(bound, service);

		BluetoothDevice meter = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Meter.MAC);
		// The first GATT opened on the meter device is the one the service connected with.
		BluetoothGatt gatt = shadowOf(meter).getBluetoothGatts().get(0);
		BluetoothGattService uart = new BluetoothGattService(BlueService.RX_SERVICE_UUID, 0);
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BlueService.RX_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		// The standard client characteristic configuration descriptor, where the service is
		// expected to write the enable-notification value checked below.
		notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
		uart.addCharacteristic(notify);
		uart.addCharacteristic(new BluetoothGattCharacteristic(BlueService.TX_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
		shadowOf(gatt).addDiscoverableService(uart);
		// Reporting the connection sets off service discovery, and the assertion right after
		// expects notifications to be enabled already.
		shadowOf(meter).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notify.getDescriptors().get(0).getValue());

		// The expected frame is compared byte for byte with the last write to the GATT.
		service.write(0);
		assertArrayEquals(DigitalTrans.hexStringToByte("23363030303034383032333030303061333136"),
				shadowOf(gatt).getLatestWrittenBytes());
		String reply = "chaxueshebei,1,1,7,5,9,4d31,5431,0,1,2,60\n";
		// The reply is split after 20 characters into two notifications. The listener must fire
		// only after the chunk that ends with the newline, so the count is 0 and then 1.
		for (String chunk : new String[] { reply.substring(0, 20), reply.substring(20) }) {
			notify.setValue(chunk.getBytes("UTF-8"));
			shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
			assertEquals(chunk.endsWith("\n") ? 1 : 0, replies.size());
		}
		Object[] query = replies.get(0);
		// The arguments follow the reply fields in order: five values, then the sixth as bytes,
		// then four numbers at the end; argument 6 is not checked.
		assertEquals(Arrays.asList(true, 1, 7, 5, 9), Arrays.asList(query).subList(0, 5));
		assertArrayEquals("M1".getBytes(), (byte[]) query[5]);
		assertEquals(Arrays.asList(0, 1, 2, 60), Arrays.asList(query).subList(7, 11));
		shadowOf(Looper.getMainLooper()).idle();
		// Two notification broadcasts, one per chunk, follow the connect and discovery broadcasts.
		assertEquals(Arrays.asList(BlueService.ACTION_GATT_CONNECTED, BlueService.ACTION_GATT_SERVICES_DISCOVERED,
				BlueService.ACTION_DATA_Notification, BlueService.ACTION_DATA_Notification), states);

		// Connecting to another address closes the earlier GATT.
		service.connection("AA:11:22:33:44:55");
		assertTrue(shadowOf(gatt).isClosed());
		// Destroying the activity unbinds the service and clears the static mService.
		ble.destroy();
		assertEquals(0, shadowOf(main.getApplication()).getBoundServiceConnections().size());
		assertNull(MainBleActivity.mService);
	}
}

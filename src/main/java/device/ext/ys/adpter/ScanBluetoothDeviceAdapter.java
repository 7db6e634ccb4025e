/*
 * Declares an empty public class with no fields or methods.
 */
package device.ext.ys.adpter;

public class ScanBluetoothDeviceAdapter{
}

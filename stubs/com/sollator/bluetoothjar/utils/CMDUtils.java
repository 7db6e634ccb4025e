/*
 * Stand-in for the water meter's vendor SDK (not served by any registry here): the commands to
 * the meter. Its frame layout, the same in both directions: UTF-8 text, the command's name, then
 * its fields, separated by commas, ending in 0x0a; byte fields as lower-case hex. A reply repeats
 * the name, then 1 (done) or 0 (refused), then its fields (see AnalyTools, AnalyAdminTools). The
 * boolean every caller passes as true has no use here.
 */
package com.sollator.bluetoothjar.utils;

import com.sollator.bluetoothjar.BluetoothService;
import com.sollator.bluetoothjar.DownRateInfo;

import java.io.IOException;

public class CMDUtils {
	public static void chaxueshebei(BluetoothService service, boolean b) {
		send(service, "chaxueshebei");
	}

	public static void caijishuju(BluetoothService service, boolean b) {
		send(service, "caijishuju");
	}

	public static void jieshufeilv(BluetoothService service, boolean b) {
		send(service, "jieshufeilv");
	}

	public static void qingchushebei(BluetoothService service, boolean b) {
		send(service, "qingchushebei");
	}

	public static void xiafaxiangmu(BluetoothService service, int mdeviceid, int mproductid, boolean b) {
		send(service, "xiafaxiangmu", mproductid, mdeviceid);
	}

	public static void xiafafeilv(BluetoothService service, boolean b, DownRateInfo rate, int mproductid,
			int userAccount, int role, byte[] macBuffer, byte[] tacBuffer) throws IOException {
		sent(send(service, "xiafafeilv", mproductid, userAccount, role, DigitalTrans.bytesToHexString(macBuffer),
				DigitalTrans.bytesToHexString(tacBuffer), rate.ConsumeDT, rate.UseCount, rate.PerMoney, rate.ParaTypeID,
				rate.Rate1, rate.Rate2, rate.Rate3, rate.MinTime, rate.MinMoney, rate.ChargeMethod, rate.MinChargeUnit,
				rate.AutoDisConTime));
	}

	public static void fanhuicunchu(BluetoothService service, boolean b, String timeid, int mproductid, int mdeviceid,
			int maccountid, int usercount) throws IOException {
		sent(send(service, "fanhuicunchu", timeid, mproductid, mdeviceid, maccountid, usercount));
	}

	public static void settingDecive(BluetoothService service, int setting, int bigType, int littleType, boolean b)
			throws IOException {
		sent(send(service, "settingDecive", setting, bigType, littleType));
	}

	private static boolean send(BluetoothService service, String name, Object... fields) {
		StringBuilder frame = new StringBuilder(name);
		for (Object field : fields) {
			frame.append(',').append(field);
		}
		return service.write(frame.append('\n').toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	private static void sent(boolean written) throws IOException {
		if (!written) {
			throw new IOException("not connected");
		}
	}
}

/*
 * Stand-in for the water meter's vendor SDK (not served by any registry here): parses a reply
 * to a registration command (layout in CMDUtils) and calls the OnWaterAdminListener callback it
 * answers. Fields after the name and the 1/0 flag: xiafaxiangmu and qingchushebei: mproductid,
 * mdeviceid; chaxueshebei: the query reply of AnalyTools (mproductid and maccountid taken from
 * it); settingDecive: none.
 */
package com.sollator.bluetoothjar.utils;

public class AnalyAdminTools {
	private static OnWaterAdminListener listener;

	public static void setWaterAdminListener(OnWaterAdminListener onWaterAdminListener) {
		listener = onWaterAdminListener;
	}

	public static void analyWaterDatas(byte[] data) {
		String[] parts = AnalyTools.fields(data);
		OnWaterAdminListener current = listener;
		if (current == null) {
			return;
		}
		boolean ok = "1".equals(AnalyTools.text(parts, 1));
		switch (parts[0]) {
		case "xiafaxiangmu":
			current.xiafaxiangmuOnback(ok, AnalyTools.number(parts, 2), AnalyTools.number(parts, 3));
			break;
		case "qingchushebei":
			current.qingchushebeiOnback(ok, AnalyTools.number(parts, 2), AnalyTools.number(parts, 3));
			break;
		case "chaxueshebei":
			current.chaxueshebeiOnback(ok, AnalyTools.number(parts, 4), AnalyTools.number(parts, 5));
			break;
		case "settingDecive":
			current.settingDeciveType(ok);
			break;
		default:
			break;
		}
	}
}

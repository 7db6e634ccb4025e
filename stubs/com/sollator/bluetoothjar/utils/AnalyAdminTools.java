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
		String[] f = AnalyTools.fields(data);
		OnWaterAdminListener l = listener;
		if (l == null) {
			return;
		}
		boolean ok = "1".equals(AnalyTools.text(f, 1));
		switch (f[0]) {
		case "xiafaxiangmu":
			l.xiafaxiangmuOnback(ok, AnalyTools.number(f, 2), AnalyTools.number(f, 3));
			break;
		case "qingchushebei":
			l.qingchushebeiOnback(ok, AnalyTools.number(f, 2), AnalyTools.number(f, 3));
			break;
		case "chaxueshebei":
			l.chaxueshebeiOnback(ok, AnalyTools.number(f, 4), AnalyTools.number(f, 5));
			break;
		case "settingDecive":
			l.settingDeciveType(ok);
			break;
		default:
			break;
		}
	}
}

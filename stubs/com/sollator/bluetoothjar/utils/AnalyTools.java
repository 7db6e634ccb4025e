/*
 * Stand-in for the water meter's vendor SDK (not served by any registry here): parses a reply
 * of the meter (layout in CMDUtils) and calls the WaterCodeListener callback it answers. Reply
 * fields after the name and the 1/0 flag:
 * chaxueshebei: charge, mdeviceid, mproductid, maccountid, mac (hex), tac time (hex), macType,
 * lType, constype, macTime;
 * caijishuju: timeid, mproductid, mdeviceid, maccountid, account type, usercount, prepaid money,
 * consumed money, rate, mac;
 * jieshufeilv: maccountid; xiafafeilv, fanhuicunchu, startDeal, stopDeal: none.
 * Fields a refusal leaves out read as 0 or empty.
 */
package com.sollator.bluetoothjar.utils;

import java.nio.charset.StandardCharsets;

public class AnalyTools {
	private static WaterCodeListener listener;

	public static void setWaterCodeLisnter(WaterCodeListener waterCodeListener) {
		listener = waterCodeListener;
	}

	public static void analyWaterDatas(byte[] data) {
		String[] f = fields(data);
		WaterCodeListener l = listener;
		if (l == null) {
			return;
		}
		boolean ok = "1".equals(text(f, 1));
		switch (f[0]) {
		case "chaxueshebei":
			l.chaxueNewshebeiOnback(ok, number(f, 2), number(f, 3), number(f, 4), number(f, 5),
					DigitalTrans.hexStringToByte(text(f, 6)), DigitalTrans.hexStringToByte(text(f, 7)), number(f, 8),
					number(f, 9), number(f, 10), number(f, 11));
			break;
		case "caijishuju":
			l.caijishujuOnback(ok, text(f, 2), number(f, 3), number(f, 4), number(f, 5), text(f, 6), number(f, 7),
					text(f, 8), text(f, 9), text(f, 10), text(f, 11));
			break;
		case "jieshufeilv":
			l.jieshufeilvOnback(ok, number(f, 2));
			break;
		case "xiafafeilv":
			l.xiafafeilvOnback(ok);
			break;
		case "fanhuicunchu":
			l.fanhuicunchuOnback(ok);
			break;
		case "startDeal":
			l.startDeal(ok);
			break;
		case "stopDeal":
			l.stopDeal(ok);
			break;
		default:
			break;
		}
	}

	static String[] fields(byte[] data) {
		String frame = new String(data, StandardCharsets.UTF_8);
		if (frame.endsWith("\n")) {
			frame = frame.substring(0, frame.length() - 1);
		}
		return frame.split(",", -1);
	}

	static String text(String[] f, int i) {
		return i < f.length ? f[i] : "";
	}

	static int number(String[] f, int i) {
		return i < f.length && f[i].length() > 0 ? Integer.parseInt(f[i]) : 0;
	}
}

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
		String[] parts = fields(data);
		WaterCodeListener current = listener;
		if (current == null) {
			return;
		}
		boolean ok = "1".equals(text(parts, 1));
		switch (parts[0]) {
		case "chaxueshebei":
			current.chaxueNewshebeiOnback(ok, number(parts, 2), number(parts, 3), number(parts, 4), number(parts, 5),
					DigitalTrans.hexStringToByte(text(parts, 6)), DigitalTrans.hexStringToByte(text(parts, 7)), number(parts, 8),
					number(parts, 9), number(parts, 10), number(parts, 11));
			break;
		case "caijishuju":
			current.caijishujuOnback(ok, text(parts, 2), number(parts, 3), number(parts, 4), number(parts, 5), text(parts, 6), number(parts, 7),
					text(parts, 8), text(parts, 9), text(parts, 10), text(parts, 11));
			break;
		case "jieshufeilv":
			current.jieshufeilvOnback(ok, number(parts, 2));
			break;
		case "xiafafeilv":
			current.xiafafeilvOnback(ok);
			break;
		case "fanhuicunchu":
			current.fanhuicunchuOnback(ok);
			break;
		case "startDeal":
			current.startDeal(ok);
			break;
		case "stopDeal":
			current.stopDeal(ok);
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

	static String text(String[] parts, int i) {
		return i < parts.length ? parts[i] : "";
	}

	static int number(String[] parts, int i) {
		return i < parts.length && parts[i].length() > 0 ? Integer.parseInt(parts[i]) : 0;
	}
}

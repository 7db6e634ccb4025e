/*
 * Stand-in for the water meter's vendor SDK (not served by any registry here): byte and time
 * helpers.
 */
package com.sollator.bluetoothjar.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DigitalTrans {
	public static String getTimeID() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	public static String bytesToHexString(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	public static byte[] hexStringToByte(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * The chunks joined in order.
	 */
	public static byte[] copyByte(ArrayList<byte[]> chunks) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] chunk : chunks) {
			out.write(chunk);
		}
		return out.toByteArray();
	}
}

/*
 * Converts between byte arrays and upper-case hex strings, big-endian ints and longs, and a
 * length-prefixed key/value encoding. The int and long helpers share toBytes and fromBytes, and
 * bytes2Map reads each length prefix with byteArray2Int.
 */
package fox.core.util;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Hex text and big-endian numbers.
 */
public class ByteUtil {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String byte2Hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Shifting the sign-extended byte and masking with 0x0f keeps one nibble each time;
			// e.g. byte -1 gives "FF".
			sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * Reads hex digits of either letter case.
	 */
	public static byte[] hex2Bytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Each pair of digits is one byte; values above 127 wrap in the cast, so "0aff" gives
			// {10, -1}.
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	public static byte[] int2byteArray(int value) {
		return toBytes(value, 4);
	}

	public static int byteArray2Int(byte[] bytes, int offset) {
		// The cast keeps the low 32 bits, so bytes FF FF FF FF read back as -1.
		return (int) fromBytes(bytes, offset, 4);
	}

	public static byte[] long2byteArray(long value) {
		return toBytes(value, 8);
	}

	public static long byteArray2Long(byte[] bytes, int offset) {
		return fromBytes(bytes, offset, 8);
	}

	/**
	 * Reads pairs of UTF-8 texts, key then value, each a big-endian int length and its bytes, to
	 * the end of the array.
	 */
	public static Map<String, String> bytes2Map(byte[] bytes) {
		Map<String, String> map = new HashMap<String, String>();
		String[] pair = new String[2];
		for (int index = 0, i = 0; index < bytes.length; i++) {
			int len = byteArray2Int(bytes, index);
			// pair[0] holds the key until the value at the next odd i completes the entry, and a
			// repeated key replaces the earlier value; e.g. 00 00 00 01 'a' 00 00 00 01 'b' gives
			// {a=b}.
			pair[i % 2] = new String(bytes, index + 4, len, StandardCharsets.UTF_8);
			index += 4 + len;
			if (i % 2 == 1) {
				map.put(pair[0], pair[1]);
			}
		}
		return map;
	}

	private static byte[] toBytes(long value, int size) {
		byte[] bytes = new byte[size];
		// Fills from the last byte backwards, taking the low 8 bits each step, so the int 258
		// becomes 00 00 01 02.
		for (int i = size - 1; i >= 0; i--, value >>= 8) {
			bytes[i] = (byte) value;
		}
		return bytes;
	}

	private static long fromBytes(byte[] bytes, int offset, int size) {
		long value = 0;
		for (int i = 0; i < size; i++) {
			// Masking with 0xff stops negative bytes from sign-extending into the higher bits.
			value = (value << 8) | (bytes[offset + i] & 0xff);
		}
		return value;
	}
}

/*
 * Computes MD5 of a byte array, a file or a stream, each rendered through ByteUtil.byte2Hex.
 */
package fox.core.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 digests as 32 upper-case hex digits.
 */
public class MD5Util {
	public static String digestMD5(byte[] bytes) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		return ByteUtil.byte2Hex(md.digest(bytes));
	}

	public static String digestMD5(File file) throws Exception {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			return digestMD5(in);
		} finally {
			in.close();
		}
	}

	public static String digestMD5(InputStream in) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] buffer = new byte[8192];
		// Reads 8 KB blocks until end of stream; this overload leaves the stream open, and only
		// the File overload closes the stream it opens.
		for (int len; (len = in.read(buffer)) != -1;) {
			md.update(buffer, 0, len);
		}
		return ByteUtil.byte2Hex(md.digest());
	}
}

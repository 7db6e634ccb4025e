/*
 * Applies the SecurityManager cipher to strings: encrypt turns the UTF-8 bytes into ciphertext and
 * then into hex, and decrypt undoes both steps. Any failure, including null input, is logged and
 * returned as null, so null is the only failure signal callers get.
 */
package fox.core.util;

import fox.core.security.SecurityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts text with the app's working cipher: UTF-8 text in, hex text out.
 */
public class EncryptAssistance {
	private static Logger logger = LoggerFactory.getLogger(EncryptAssistance.class);

	public static String encrypt(String content) {
		try {
			byte[] bytes = SecurityManager.getInstance().getCipher().encrypt(content.getBytes("UTF-8"));
			return ByteUtil.byte2Hex(bytes);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	public static String decrypt(String content) {
		try {
			byte[] bytes = SecurityManager.getInstance().getCipher().decrypt(ByteUtil.hex2Bytes(content));
			return new String(bytes, "UTF-8");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}
}

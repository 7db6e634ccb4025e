/*
 * Builds symmetric ciphers from a JCA transformation string and raw key bytes; each returned
 * object holds one Cipher and re-initializes it before every encrypt or decrypt call, so mode and
 * IV are set anew each time.
 */
package fox.core.security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherFactory {

    public static ICipher get(String algorithm, byte[] password) throws Exception {
        return new DefaultCipher(algorithm, password);
    }

    private static class DefaultCipher implements ICipher {

        private SecretKeySpec key;
        private Cipher cipher;
        private IvParameterSpec iv;

        public DefaultCipher(String algorithm, byte[] password) throws Exception {
            String keyAlgorithm = algorithm;
            // The key algorithm is the text before the first slash, e.g. "AES/CBC/PKCS5Padding"
            // gives "AES"; a bare name such as "DES" is used whole.
            int index = algorithm.indexOf("/");
            if (index != -1) {
                keyAlgorithm = algorithm.substring(0, index);
            }
            key = new SecretKeySpec(password, keyAlgorithm);
            cipher = Cipher.getInstance(algorithm);

            // 初始化向量
            // 仅处理了AES和DES
            // 如需支持其它算法需要扩展
            if (algorithm.toUpperCase().indexOf("CBC") != -1) {
                // For CBC modes the IV is the first bytes of the key: 16 for AES, 8 for anything
                // else, so the key must be at least that long.
                int ivLength = keyAlgorithm.equalsIgnoreCase("AES") ? 16 : 8;
                iv = new IvParameterSpec(password, 0, ivLength);
            }
        }

        @Override
        public byte[] encrypt(byte[] content) throws Exception {
            // 初始化
            if (iv != null) {
                cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, key);
            }
            return cipher.doFinal(content);
        }

        @Override
        public byte[] decrypt(byte[] content) throws Exception {
            // 初始化
            if (iv != null) {
                cipher.init(Cipher.DECRYPT_MODE, key, iv);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, key);
            }
            return cipher.doFinal(content);
        }

    }

}

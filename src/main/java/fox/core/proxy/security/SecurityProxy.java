/*
 * Exposes the shared SecurityManager to JavaScript. setAlgorithm, setZMK and setZPK store state in
 * that singleton, and encrypt and decrypt later read it through getCipher. Every method returns a
 * JSON string {code, message, data}, with code 0 on success and 2 when an exception is caught; in
 * that case the exception message goes into message. Because the manager is a singleton, settings
 * made here affect every later caller.
 */
package fox.core.proxy.security;

import fox.core.security.ICipher;
import fox.core.security.SecurityManager;
import fox.core.util.ByteUtil;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xwalk.core.JavascriptInterface;

public class SecurityProxy {
    private static Logger logger = LoggerFactory.getLogger(SecurityProxy.class);

    private String encoding = "UTF-8";

    /**
     * Under org.json, putting a null value removes the key, so a null exception message leaves
     * "message" out of the result. A failure in put is only logged.
     */
    private String getJsonResult(int code, String message, String data) {
        JSONObject jsonRes = new JSONObject();
        try {
            jsonRes.put("code", code);
            jsonRes.put("message", message);
            jsonRes.put("data", data);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return jsonRes.toString();
    }

    @JavascriptInterface
    public String setAlgorithm(String algorithm) {
        SecurityManager securityManager = SecurityManager.getInstance();
        securityManager.setAlgorithm(algorithm);

        // Always reports success, because setAlgorithm is not wrapped in a try block.
        return getJsonResult(0, "", "");
    }

    @JavascriptInterface
    public String setZMK(String zmk) {
        SecurityManager securityManager = SecurityManager.getInstance();

        String res = "";
        try {
            securityManager.setZMK(zmk);

            res = getJsonResult(0, "", "");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);

            res = getJsonResult(2, e.getMessage(), "");
        }

        return res;
    }

    @JavascriptInterface
    public String setZPK(String zpk, String checksum) {
        SecurityManager securityManager = SecurityManager.getInstance();

        String res = "";
        try {
            // The checksum goes to the manager together with the key; any exception it raises
            // becomes code 2.
            securityManager.setZPK(zpk, checksum);

            res = getJsonResult(0, "", "");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);

            res = getJsonResult(2, e.getMessage(), "");
        }

        return res;
    }

    @JavascriptInterface
    public String encrypt(String content) {
        String res = "";
        try {
            SecurityManager securityManager = SecurityManager.getInstance();

            ICipher cipher = securityManager.getCipher();

            // Text is encrypted as UTF-8 bytes and returned as hex in the data field.
            byte[] srcBytes = content.getBytes(encoding);
            byte[] resBytes = cipher.encrypt(srcBytes);

            String hex = ByteUtil.byte2Hex(resBytes);

            res = getJsonResult(0, "", hex);


        } catch (Exception e) {
            logger.error(e.getMessage(), e);

            res = getJsonResult(2, e.getMessage(), "");
        }

        return res;
    }

    @JavascriptInterface
    public String decrypt(String content) {
        String res = "";
        try {
            SecurityManager securityManager = SecurityManager.getInstance();

            ICipher cipher = securityManager.getCipher();

            // Expects hex as produced by encrypt; the decrypted bytes are read back as UTF-8.
            byte[] srcBytes = ByteUtil.hex2Bytes(content);

            byte[] resBytes = cipher.decrypt(srcBytes);

            String text = new String(resBytes, encoding);

            res = getJsonResult(0, "", text);

        } catch (Exception e) {
            logger.error(e.getMessage(), e);

            res = getJsonResult(2, e.getMessage(), "");
        }

        return res;
    }
}

/*
 * Lets JavaScript encrypt and decrypt strings with a cipher chosen by algorithm name. Results are
 * not returned; each is delivered by calling back a named JavaScript function through the web-view
 * bridge. Both methods get the cipher from CipherFactory with the password's GBK bytes as key.
 * encrypt turns UTF-8 text into a hex string and decrypt reverses that, so a round trip works only
 * with the same algorithm and password.
 */
package fox.core.proxy.security;

import fox.core.ICallback;
import fox.core.Platform;
import fox.core.security.CipherFactory;
import fox.core.security.ICipher;
import fox.core.util.ByteUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xwalk.core.JavascriptInterface;

public class CipherProxy {
    private static Logger logger = LoggerFactory.getLogger(CipherProxy.class);

    private String encoding = "UTF-8";

    @JavascriptInterface
    public void encrypt(final String algorithm, final String password,final  String content, final String callback) {
        // Invokes the JavaScript function named by callback with (code, msg, data): SUCCESS with
        // the hex result, or ERROR with the exception message and empty data.
        ICallback callbackMethod = new ICallback() {
            @Override
            public void run(int code, String msg, Object data) {
                Platform platform = Platform.getInstance();
                platform.getWebViewBridge().executeJs(callback, new Object[]{
                        code, msg, data
                });
            }
        };

        try {
            // The key uses GBK while the content uses UTF-8, so a non-ASCII password yields
            // different key bytes than its UTF-8 form would.
            byte[] keyBytes = password.getBytes("GBK");
            ICipher cipher = CipherFactory.get(algorithm, keyBytes);

            byte[] srcBytes = content.getBytes(encoding);
            byte[] resBytes = cipher.encrypt(srcBytes);

            String res = ByteUtil.byte2Hex(resBytes);

            callbackMethod.run(ICallback.SUCCESS, "", res);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            callbackMethod.run(ICallback.ERROR, e.getMessage(), "");
        }
    }

    @JavascriptInterface
    public void decrypt(final String algorithm, final String password, final String content, final String callback) {
        ICallback callbackMethod = new ICallback() {
            @Override
            public void run(int code, String msg, Object data) {
                Platform platform = Platform.getInstance();
                platform.getWebViewBridge().executeJs(callback, new Object[]{
                        code, msg, data
                });
            }
        };

        try {
            byte[] keyBytes = password.getBytes("GBK");
            ICipher cipher = CipherFactory.get(algorithm, keyBytes);

            // Content must be hex as produced by encrypt; a bad hex string, wrong key or cipher
            // failure is reported through the ERROR callback.
            byte[] srcBytes = ByteUtil.hex2Bytes(content);
            byte[] resBytes = cipher.decrypt(srcBytes);

            String res = new String(resBytes, encoding);

            callbackMethod.run(ICallback.SUCCESS, "", res);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            callbackMethod.run(ICallback.ERROR, e.getMessage(), "");
        }
    }
}

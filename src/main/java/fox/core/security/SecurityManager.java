/*
 * Holds process-wide cipher settings and keys, persisted in private shared preferences. The single
 * instance reads the stored algorithm, the zmk hex and the encrypted zpk hex, decrypts zpk with
 * AES/ECB under zmk, then loads secured scope names from an app string resource. Setters update
 * memory and preferences together; getCipher hands out a cipher over the decrypted zpk.
 */
package fox.core.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import fox.core.Platform;
import fox.core.R;
import fox.core.util.ByteUtil;
import fox.core.util.MD5Util;
import fox.core.util.StringUtil;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityManager {

    private final static String mark = "fox.core.security";

    private static Logger logger = LoggerFactory.getLogger(SecurityManager.class);

    /**
     * Built during class initialization, so Platform must already have a context and resources
     * before this class is first touched.
     */
    private static SecurityManager instance = new SecurityManager();

    public static SecurityManager getInstance() {
        return instance;
    }

    private String encoding = "GBK";

    /**
     * Overwritten in the constructor by the stored value, whose fallback is ECB, not this CBC
     * default.
     */
    private String algorithm = "AES/CBC/PKCS5Padding";

    private Set<String> scopes = new HashSet<String>();

    private byte[] zmk;
    private byte[] zpk;

    private SecurityManager() {
        SharedPreferences pref = getPreferences();
        algorithm = pref.getString("algorithm", "AES/ECB/PKCS5Padding");
        // Any exception from here on is only logged; the steps after the failing one are skipped
        // and their fields keep their initial values.
        try {
            String defaultZMK = "11111111111111111111111111111111";
            String zmk = pref.getString("zmk", defaultZMK);
            this.zmk = ByteUtil.hex2Bytes(zmk);
            String defaultZPK = "3606CF37FAA81BBC125A3CC68326AA96F316C89911B1B91C6B73DBF832474D14";
            String zpk = pref.getString("zpk", defaultZPK);
            ICipher cipher = CipherFactory.get("AES/ECB/PKCS5Padding", this.zmk);
            byte[] srcBytes = ByteUtil.hex2Bytes(zpk);
            // zpk is persisted encrypted as hex and held in memory only in decrypted form.
            this.zpk = cipher.decrypt(srcBytes);
            // 读取安全域
            Platform platform = Platform.getInstance();
            Resources res = platform.getResources();
            String scopeList = res.getString(R.string.app_security_scopes);
            int len = scopeList.length();
            // Accepts the list with or without enclosing brackets, e.g. "[IO]" or "IO"; names are
            // upper-cased so contains matches case-insensitively.
            if (scopeList.charAt(0) == '[' && scopeList.charAt(len - 1) == ']') {
                scopeList = scopeList.substring(1, len - 1);
            }
            String[] scopeNames = StringUtil.split(scopeList, ",");
            for (int i = 0; i < scopeNames.length; i++) {
                scopes.add(scopeNames[i].toUpperCase());
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    private SharedPreferences getPreferences() {
        Platform platform = Platform.getInstance();
        return platform.getContext().getSharedPreferences(mark, Context.MODE_PRIVATE);
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
        SharedPreferences pref = getPreferences();
        pref.edit().putString("algorithm", algorithm).commit();
    }

    /**
     * Affects only later setZPK calls, which decrypt with it; the zpk already decrypted in memory
     * is unchanged.
     */
    public void setZMK(String zmk) throws IllegalPasswordException {
        try {
            byte[] bytes = ByteUtil.hex2Bytes(zmk);
            this.zmk = bytes;
        } catch (Exception e) {
            throw new IllegalPasswordException(e.getMessage(), e);
        }
        SharedPreferences pref = getPreferences();
        pref.edit().putString("zmk", zmk).commit();
    }

    public void setZPK(String zpk, String checksum) throws IllegalPasswordException {
        try {
            // The checksum is the MD5 of the hex text itself in the configured charset, checked
            // before decryption; the mismatch exception is caught below and rewrapped.
            String md5 = MD5Util.digestMD5(zpk.getBytes(encoding));
            if (!md5.equals(checksum)) {
                throw new IllegalPasswordException("key had been broken");
            }
            ICipher cipher = CipherFactory.get("AES/ECB/PKCS5Padding", zmk);
            byte[] srcBytes = ByteUtil.hex2Bytes(zpk);
            byte[] decBytes = cipher.decrypt(srcBytes);
            this.zpk = decBytes;
        } catch (Exception e) {
            throw new IllegalPasswordException(e.getMessage(), e);
        }
        // Preferences are written only after decryption succeeded, so a rejected key leaves the
        // stored value as it was.
        SharedPreferences pref = getPreferences();
        pref.edit().putString("zpk", zpk).commit();
    }

    public ICipher getCipher() throws Exception {
        return CipherFactory.get(algorithm, zpk);
    }

    // 是否属于安全域（不区分大小写）
    public boolean contains(String scope) {
        return scopes.contains(scope.toUpperCase());
    }

    public boolean contains(SecurityScope scope) {
        return contains(scope.name());
    }

}

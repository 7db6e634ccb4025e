/*
 * Tests the cipher and key handling seen by the page and by file IO. This covers CipherProxy with
 * keys the caller passes, SecurityProxy installing a working key, the scope list that turns
 * encryption on, and FileProxy with the secure streams. SecurityManager is a singleton: build
 * constructs a fresh one, optionally from other scope text served through a Scoped activity, and
 * use installs it. restore reinstalls the manager captured in start after every test, so later
 * tests see the shipped one.
 */
package fox.core.security;

import static fox.core.proxy.Calls.call;
import static fox.core.proxy.Calls.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;

import fox.app.Started;
import fox.core.Platform;
import fox.core.R;
import fox.core.proxy.file.FileProxy;
import fox.core.proxy.security.CipherProxy;
import fox.core.proxy.security.SecurityProxy;
import fox.core.security.io.SecurityInputStream;
import fox.core.security.io.SecurityOutputStream;
import fox.core.util.ByteUtil;
import fox.core.util.MD5Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
	/**
	 * The manager the app installed on start. It is put back after each test, because several
	 * tests replace the singleton.
	 */
	private SecurityManager shipped;

	@Before
	public void start() throws Exception {
		Started.start(null);
		shipped = SecurityManager.getInstance();
	}

	@After
	public void restore() throws Exception {
		use(shipped);
	}

	/** An activity whose resources name other security scopes than the shipped ones. */
	public static class Scoped extends Activity {
		/**
		 * Static because the framework creates the activity itself, so build must set the text
		 * before the activity is created.
		 */
		static String scopes;

		@Override
		public Resources getResources() {
			Resources base = super.getResources();
			// Wraps the real resources so that only the scopes string id answers with the given
			// text, and every other lookup is delegated.
			return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
				@Override
				public String getString(int id) {
					return id == R.string.app_security_scopes ? scopes : super.getString(id);
				}
			};
		}
	}

	/** A SecurityManager built as at the app's start, from these scopes (null: the shipped ones). */
	private static SecurityManager build(String scopes) throws Exception {
		// The main activity is swapped only for the construction and restored in finally even if
		// construction throws, so the page's activity stays the platform's for the rest of the
		// test.
		Platform platform = Platform.getInstance();
		Activity main = platform.getMainActivity();
		if (scopes != null) {
			Scoped.scopes = scopes;
			platform.setMainActivity(Robolectric.buildActivity(Scoped.class).get());
		}
		try {
			return Started.construct(SecurityManager.class);
		} finally {
			platform.setMainActivity(main);
		}
	}

	private static void use(SecurityManager manager) throws Exception {
		Started.singleton(SecurityManager.class, manager);
	}

	@Test
	public void cipherProxyEncryptsAndDecryptsWithTheCallersKey() throws Exception {
		CipherProxy cipher = (CipherProxy) Started.page().getJavascriptInterface("CipherProxy");
		// FIPS-197 C.1
		String key = new String(ByteUtil.hex2Bytes("000102030405060708090a0b0c0d0e0f"), "GBK");
		String block = new String(ByteUtil.hex2Bytes("00112233445566778899aabbccddeeff"), StandardCharsets.UTF_8);
		// Decrypts the known ciphertext with the known key under ECB without padding and expects
		// the plain block back.
		assertEquals(reply(0, "", block),
				call(cb -> cipher.decrypt("AES/ECB/NoPadding", key, "69C4E0D86A7B0430D8CDB78070B4C55A", cb)));

		// Computes the expected ciphertext with the JDK's own Cipher for the same key and text, so
		// the proxy is checked against a reference and not against a stored value.
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(), "AES"));
		String hex = ByteUtil.byte2Hex(aes.doFinal("你好 fox".getBytes(StandardCharsets.UTF_8)));
		assertEquals(reply(0, "", hex), call(cb -> cipher.encrypt("AES/ECB/PKCS5Padding", "0123456789abcdef", "你好 fox", cb)));
		// Decryption accepts lowercase hex as well as the uppercase that the encryption produced.
		assertEquals(reply(0, "", "你好 fox"),
				call(cb -> cipher.decrypt("AES/ECB/PKCS5Padding", "0123456789abcdef", hex.toLowerCase(), cb)));

		// Only the success code is checked for CBC. The equal result of the next call shows that
		// the same key and text give the same CBC output here, and that the transformation name
		// matches regardless of case.
		String cbc = call(cb -> cipher.encrypt("AES/CBC/PKCS5Padding", "0123456789abcdef", "你好 fox", cb));
		assertTrue(cbc.startsWith("0,"));
		assertEquals(cbc, call(cb -> cipher.encrypt("aes/cbc/pkcs5padding", "0123456789abcdef", "你好 fox", cb)));

		// A five-byte key and a non-hex ciphertext both fail with code 2, a non-empty message and
		// empty data.
		assertTrue(call(cb -> cipher.encrypt("AES/ECB/PKCS5Padding", "short", "x", cb)).matches("2,\".+\",\"\""));
		assertTrue(call(cb -> cipher.decrypt("AES/ECB/PKCS5Padding", "0123456789abcdef", "zz", cb)).matches("2,\".+\",\"\""));
	}

	@Test
	public void securityProxySetsAWorkingKeyThatARestartKeeps() throws Exception {
		// A freshly built manager takes the key changes, and restore swaps the shipped one back
		// afterwards.
		use(build(null));
		SecurityProxy security = (SecurityProxy) Started.page().getJavascriptInterface("SecurityProxy");
		byte[] zpk = "fedcba9876543210".getBytes();
		byte[] zmk = ByteUtil.hex2Bytes("000102030405060708090A0B0C0D0E0F");
		// Wraps the ZPK under the ZMK with AES/ECB/PKCS5Padding and hex-encodes it, which is the
		// form setZPK takes.
		String wrapped = ByteUtil.byte2Hex(CipherFactory.get("AES/ECB/PKCS5Padding", zmk).encrypt(zpk));

		assertEquals(0, new JSONObject(security.setAlgorithm("AES/CBC/PKCS5Padding")).getInt("code"));
		assertEquals(0, new JSONObject(security.setZMK("000102030405060708090a0b0c0d0e0f")).getInt("code"));
		// setZPK checks the MD5 of the wrapped hex text. The digest of any other text fails with
		// code 2 and "key had been broken".
		JSONObject broken = new JSONObject(security.setZPK(wrapped, MD5Util.digestMD5("other".getBytes())));
		assertEquals(2, broken.getInt("code"));
		assertEquals("key had been broken", broken.getString("message"));
		assertEquals(0, new JSONObject(security.setZPK(wrapped, MD5Util.digestMD5(wrapped.getBytes()))).getInt("code"));

		byte[] text = "密文 text".getBytes(StandardCharsets.UTF_8);
		// The expected ciphertext uses the plain ZPK under CBC. Matching it shows that setZPK
		// unwrapped the key with the ZMK and that the chosen algorithm applies.
		String hex = ByteUtil.byte2Hex(CipherFactory.get("AES/CBC/PKCS5Padding", zpk).encrypt(text));
		assertEquals(hex, new JSONObject(security.encrypt("密文 text")).getString("data"));
		assertEquals("密文 text", new JSONObject(security.decrypt(hex)).getString("data"));
		// A manager built anew, as at the next start, encrypts the same way, so the algorithm and
		// key survive a restart.
		assertEquals(hex, ByteUtil.byte2Hex(build(null).getCipher().encrypt(text)));
	}

	@Test
	public void scopesAreReadFromTheirResource() throws Exception {
		SecurityManager all = build("[IO,Http,Camera]");
		// Scope names in the resource match case-insensitively, so "Camera" satisfies
		// contains("camera"). The shipped scopes do not include IO.
		assertTrue(all.contains(SecurityScope.IO) && all.contains(SecurityScope.Http) && all.contains("camera"));
		assertFalse(build(null).contains(SecurityScope.IO));
	}

	@Test
	public void ioScopeEncryptsFileContentAndWholeFiles() throws Exception {
		use(build("[IO]"));
		FileProxy files = (FileProxy) Started.page().getJavascriptInterface("FileProxy");
		byte[] text = "机密 text".getBytes(StandardCharsets.UTF_8);
		String a = files.getAbsolutePath("secret/a.txt");
		// setContentAsString replies with the absolute path of the file it wrote.
		assertEquals(reply(0, "", a), call(cb -> files.setContentAsString("local://secret/a.txt", "机密 text", "UTF-8", cb)));
		byte[] onDisk = Files.readAllBytes(Paths.get(a));
		// Under the IO scope, the bytes on disk are exactly the current cipher's encryption of the
		// UTF-8 text, and reading the file decrypts them again.
		assertArrayEquals(SecurityManager.getInstance().getCipher().encrypt(text), onDisk);
		assertEquals(reply(0, "", "机密 text"), call(cb -> files.getContentAsString("secret/a.txt", "UTF-8", cb)));

		String plain = files.getAbsolutePath("secret/plain.txt");
		// decryptFile writes the plain bytes. Encrypting them back with encryptFile gives the same
		// bytes as the first write, because this cipher is deterministic for equal input.
		assertEquals(reply(0, "", plain), call(cb -> files.decryptFile("secret/a.txt", "secret/plain.txt", cb)));
		assertArrayEquals(text, Files.readAllBytes(Paths.get(plain)));
		String b = files.getAbsolutePath("secret/b.txt");
		assertEquals(reply(0, "", b), call(cb -> files.encryptFile("secret/plain.txt", "secret/b.txt", cb)));
		assertArrayEquals(onDisk, Files.readAllBytes(Paths.get(b)));
	}

	@Test
	public void securityInputStreamReadsWhatSecurityOutputStreamWrote() throws Exception {
		// Runs the round trip both with the IO scope and with the shipped scopes, where the
		// streams pass bytes through unchanged.
		for (String scopes : new String[] { "[IO]", null }) {
			use(build(scopes));
			for (String text : new String[] { "", "数据 data" }) {
				ByteArrayOutputStream disk = new ByteArrayOutputStream();
				OutputStream out = new SecurityOutputStream(disk);
				out.write(text.getBytes(StandardCharsets.UTF_8));
				out.close();
				byte[] bytes = disk.toByteArray();
				// The raw bytes equal the text only when scopes is null. With IO even the empty
				// text must not come out as empty bytes, so encryption always adds output.
				assertEquals(scopes == null, text.equals(new String(bytes, StandardCharsets.UTF_8)));
				byte[] read = new SecurityInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
				assertEquals(text, new String(read, StandardCharsets.UTF_8));
			}
		}
	}
}

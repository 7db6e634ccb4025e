/*
 * Wraps an input stream so that, when the IO security scope is enabled, reads return decrypted
 * data. In that mode the whole source is read, decrypted in one step with the cipher from
 * SecurityManager and replaced by an in-memory stream; otherwise every call passes straight to the
 * wrapped stream. Every override goes through getStream, so the first call of any kind triggers
 * the decryption.
 */
package fox.core.security.io;

import fox.core.security.ICipher;
import fox.core.security.SecurityManager;
import fox.core.security.SecurityScope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SecurityInputStream extends FilterInputStream {

    private ByteArrayInputStream stream;

    private boolean securityMode = false;

    public SecurityInputStream(InputStream in) {
        super(in);
        // 检查安全域
        SecurityManager securityManager = SecurityManager.getInstance();
        // The mode is fixed here for the stream's whole lifetime.
        securityMode = securityManager.contains(SecurityScope.IO);
    }

    private InputStream getStream() throws IOException {
        InputStream stream;
        if (securityMode) {
            // Lazy and cached: the source is fully drained and closed on the first call, so it
            // must hold a complete ciphertext, and the whole plaintext sits in memory.
            if (this.stream == null) {
                try {
                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    for (int len; (len = in.read(buffer)) != -1;) {
                        byteOut.write(buffer, 0, len);
                    }
                    byte[] bytes = byteOut.toByteArray();
                    SecurityManager securityManager = SecurityManager.getInstance();
                    ICipher cipher = securityManager.getCipher();
                    byte[] decryptBytes = cipher.decrypt(bytes);
                    this.stream = new ByteArrayInputStream(decryptBytes);
                } catch (Exception e) {
                    // Cipher failures surface as IOException, and the source is closed either way.
                    throw new IOException(e.getMessage(), e);
                } finally {
                    in.close();
                }
            }
            stream = this.stream;
        } else {
            stream = in;
        }
        return stream;
    }

    @Override
    public int read() throws IOException {
        InputStream in = getStream();
        return in.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        // Routed through the three-argument read so both paths share getStream.
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        InputStream in = getStream();
        return in.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        InputStream in = getStream();
        return in.skip(n);
    }

    @Override
    public int available() throws IOException {
        InputStream in = getStream();
        return in.available();
    }

    @Override
    public void close() throws IOException {
        // In secure mode this closes the in-memory copy, decrypting first if nothing was read yet.
        InputStream in = getStream();
        in.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        // mark cannot throw IOException, so a getStream failure is swallowed and no mark is set.
        try {
            InputStream in = getStream();
            in.mark(readlimit);
        } catch (Exception e) {
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        InputStream in = getStream();
        in.reset();
    }

    @Override
    public boolean markSupported() {
        boolean supported;
        try {
            InputStream in = getStream();
            supported = in.markSupported();
        } catch (Exception e) {
            supported = false;
        }
        return supported;
    }

}

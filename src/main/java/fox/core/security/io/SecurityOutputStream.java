/*
 * Wraps a stream and picks one of two modes at construction. When the IO scope is active, writes
 * go to a memory buffer, and close() encrypts the whole buffer once and writes the result.
 * Otherwise every call passes straight through to the wrapped stream. In buffered mode nothing
 * reaches the wrapped stream before close, so a stream that is never closed writes nothing.
 */
package fox.core.security.io;

import fox.core.security.SecurityManager;
import fox.core.security.SecurityScope;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The inverse of SecurityInputStream: inside the IO scope every byte is held until close, which
 * writes them encrypted with the working key.
 */
public class SecurityOutputStream extends FilterOutputStream {

    /**
     * Null outside the IO scope; whether it is set decides the path taken by every method.
     */
    private ByteArrayOutputStream buffer;

    private boolean closed = false;

    public SecurityOutputStream(OutputStream out) {
        super(out);
        // 检查安全域
        if (SecurityManager.getInstance().contains(SecurityScope.IO)) {
            buffer = new ByteArrayOutputStream();
        }
    }

    @Override
    public void write(int b) throws IOException {
        if (buffer != null) {
            buffer.write(b);
        } else {
            out.write(b);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (buffer != null) {
            buffer.write(b, off, len);
        } else {
            out.write(b, off, len);
        }
    }

    @Override
    public void flush() throws IOException {
        // Flushing a buffered stream writes nothing, because the cipher is applied only once, over
        // the full buffer, at close.
        if (buffer == null) {
            out.flush();
        }
    }

    @Override
    public void close() throws IOException {
        // A second close returns at once, so the buffer is never encrypted and written twice.
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (buffer != null) {
                out.write(SecurityManager.getInstance().getCipher().encrypt(buffer.toByteArray()));
            }
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            // The wrapped stream is closed even when encryption fails, and that failure is
            // rethrown as an IOException.
            out.close();
        }
    }
}

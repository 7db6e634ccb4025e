/*
 * Reads and writes one file whole, recording its modification time and length after each read or
 * write so that isModified can tell whether the file changed since. Both stamps start at -1, so a
 * new FileCache reports modified until its first read or write, even when the file does not exist.
 */
package fox.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A file read and written whole, which tells whether it changed on disk since this object last
 * read or wrote it.
 */
public class FileCache {

	private File file;

	private long lastModified = -1;

	private long length = -1;

	public FileCache(String path) {
		file = new File(path);
	}

	public boolean exists() {
		return file.exists();
	}

	public synchronized boolean isModified() {
		return file.lastModified() != lastModified || file.length() != length;
	}

	public synchronized byte[] read() throws IOException {
		// The array is sized from the length at call time, and the loop stops early if end of file
		// comes first.
		byte[] bytes = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			int n = 0;
			while (n < bytes.length) {
				int r = in.read(bytes, n, bytes.length - n);
				if (r < 0) {
					break;
				}
				n += r;
			}
		} finally {
			in.close();
		}
		// Stamps are taken after the stream closes, so they describe the file as it was just read.
		mark();
		return bytes;
	}

	public synchronized void write(byte[] bytes) throws IOException {
		File parent = file.getParentFile();
		if (parent != null && !parent.isDirectory()) {
			parent.mkdirs();
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
		mark();
	}

	private void mark() {
		lastModified = file.lastModified();
		length = file.length();
	}
}

package fox.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

/**
 * 使用GZIP对数据进行压缩与解压
 *
 */

public class GZIPUtil {

	/**
	 * 1 MiB buffer, allocated anew on every call that copies data.
	 */
	private static final int BUFFER_SIZE = 1024 * 1024;
	
	/**
	 * 压缩一个字节数组，注意此方法只压缩输入流指定长度<br>
	 * 对于密度低的内容压缩效果是很明显的 ，但是密度高的压缩几近无效，甚至会多消耗内容
	 * 
	 * @param content the content,通常为字节数组
	 * @param off the off
	 * @param len the len
	 * 
	 * @return 返回输入流指定长度的压缩后的字节数组
	 * @throws IOException 
	 */
	public static byte[] zip(byte[] content, int off, int len) throws IOException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzipOut = new GZIPOutputStream(out);

		gzipOut.write(content, off, len);
		// Closing writes the GZIP trailer. toByteArray before this would return an incomplete
		// stream.
		gzipOut.close();

		return out.toByteArray();
	}

	/**
	 * 解压缩一个字节数组，注意此方法只解压输入流指定长度的数组
	 * 
	 * @param content
	 *            the content 通常为字节数组
	 * @param pos
	 *            the pos
	 * @param len
	 *            the len
	 * @return 返回输入流指定长度的解压后的字节数组
	 * @throws IOException
	 *             the iO exception
	 */
	public static byte[] unzip(byte[] content, int pos, int len) throws IOException {
		
		ByteArrayInputStream byteIn = new ByteArrayInputStream(content, pos, len);

		GZIPInputStream zipIn = new GZIPInputStream(byteIn);

		// len is only an initial capacity. The output grows to the full inflated size.
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream(len);

		byte[] buff = new byte[BUFFER_SIZE];
		int length;
		while ((length = zipIn.read(buff)) != -1) {
			byteOut.write(buff, 0, length);
		}
		zipIn.close();

		return byteOut.toByteArray();
	}

	/**
	 * 打包一组文件 .只压缩指定的文件
	 * 
	 * @param srcFiles
	 *            the src files
	 * @param zipFile
	 *            the zip file
	 * @param relativeFile
	 *            the relative file
	 * @throws IOException
	 *             the iO exception
	 */
	public static void zipFiles(File[] srcFiles, File zipFile, File relativeFile) throws IOException {
		zipFiles(srcFiles, zipFile, "", relativeFile);
	}
	
	/**
	 * 打包一组文件，只压缩指定的文件.
	 * 
	 * @param srcFiles
	 *            the src files
	 * @param zipFile
	 *            the zip file
	 * @param comment
	 *            the comment to zip
	 * @param relativeFile
	 *            the relative file
	 * @throws IOException
	 *             the iO exception
	 */
	public static void zipFiles(File[] srcFiles, File zipFile,
			String comment, File relativeFile)
			throws IOException {
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(zipFile));
			zipFiles(srcFiles, out, comment, relativeFile);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 打包一组文件，只压缩指定的文件.
	 * 
	 * @param srcFiles
	 *            the src files
	 * @param out
	 *            the out
	 * @param relativeFile
	 *            the relative file
	 * @throws IOException
	 *             the iO exception
	 */
	public static void zipFiles(File[] srcFiles, OutputStream out, File relativeFile)
			throws IOException {
		zipFiles(srcFiles, out, "", relativeFile);
	}

	/**
	 * 打包一组文件，只压缩指定的文件.
	 * 
	 * @param srcFiles
	 *            the src files
	 * @param out
	 *            the out
	 * @param comment
	 *            the comment to zip
	 * @param relativeFile
	 *            the relative file
	 * @throws IOException
	 *             the iO exception
	 */
	public static void zipFiles(File[] srcFiles, OutputStream out,
			String comment, File relativeFile) throws IOException {
		ZipOutputStream zipOut = null;
		try {
			zipOut = new ZipOutputStream(out);
			// Null or empty srcFiles produce an archive holding nothing but the comment.
			if (srcFiles != null && srcFiles.length > 0) {
				// 需要压缩的文件路径
				Set<String> includeFilePaths = new HashSet<String>();
				for (int i = 0; i < srcFiles.length; i++) {
					String absolutePath = srcFiles[i].getAbsolutePath();
					includeFilePaths.add(absolutePath);
				}

				// Entry names are relative to relativeFile. For example, relativeFile /data and
				// source /data/a/b.txt give entry "a/b.txt".
				File[] files = relativeFile.listFiles();
				for (int i = 0; i < files.length; i++) {
					// 确保当前文件是需要压缩的
					if (containsPath(files[i].getAbsolutePath(),
							includeFilePaths)) {
						// Directories are descended into, and zipEntry then drops files not listed
						// exactly.
						zipEntry(files[i], zipOut, "", includeFilePaths);
					}
				}
			}
			zipOut.setComment(comment);

		} finally {
			if (zipOut != null) {
				try {
					zipOut.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 压缩一整个文件夹，注意传入的File参数为文件夹.
	 * 
	 * @param srcDir
	 *            the src dir
	 * @param targetFile
	 *            the target file
	 * @param comment
	 *            the comment
	 * @throws Exception
	 *             the exception
	 */
	public static void zipDirectory(File srcDir, File targetFile,
			String comment) throws Exception {
		OutputStream out = null;
		try {
			out = new FileOutputStream(targetFile);
			zipDirectory(srcDir, out, comment);
			out.flush();
		} catch (Exception e) {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e1) {
				}
			}
			throw e;
		}
	}

	/**
	 * 压缩一整个文件夹，注意传入的File参数为文件夹.
	 * 
	 * @param srcDir
	 *            the src dir
	 * @param out
	 *            the out
	 * @param comment
	 *            the comment
	 * @throws IOException
	 *             the iO exception
	 */
	public static void zipDirectory(File srcDir, OutputStream out, String comment)
			throws IOException {
		ZipOutputStream zipOut = null;
		try {
			zipOut = new ZipOutputStream(out);
			// A null include set adds every file. The folder's own name becomes the first path
			// segment, so /data/site yields "site/...".
			zipEntry(srcDir, zipOut, "", null);
			zipOut.setComment(comment);
		} finally {
			if (zipOut != null)
				zipOut.close();
		}
	}

	/**
	 * 检测预压缩的文件路径是否需要进行压缩.
	 * 
	 * @param path
	 *            the path
	 * @param includeFilePaths
	 *            the include file paths
	 * @return true, if successful
	 */
	private static boolean containsPath(String path,
			Set<String> includeFilePaths) {
		// Matches when the path is a prefix of an included path. This lets ancestor directories of
		// listed files pass, as well as the files themselves.
		for (String key : includeFilePaths) {
			int index = key.indexOf(path);
			if (index == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 递归添加文件入实际的压缩包.
	 * 
	 * @param srcFile
	 *            the src file
	 * @param zipOut
	 *            the zip out
	 * @param rootPath
	 *            the root path
	 * @param includeFilePaths
	 *            the include file paths
	 * @throws FileNotFoundException
	 *             the file not found exception
	 * @throws IOException
	 *             the iO exception
	 */
	private static void zipEntry(File srcFile, ZipOutputStream zipOut,
			String rootPath, Set<String> includeFilePaths)
			throws FileNotFoundException, IOException {
		StringBuilder sb = new StringBuilder();
		if (rootPath != null && rootPath.length() > 0) {
			sb.append(rootPath);
			sb.append("/");
		}
		sb.append(srcFile.getName());
		String path = sb.toString();
		if (srcFile.isDirectory()) {
			File[] fileList = srcFile.listFiles();
			for (File file : fileList) {
				zipEntry(file, zipOut, path, includeFilePaths);
			}
		} else {
			// 如果includeFilePaths实例存在，表明只压缩指定的文件
			if (includeFilePaths != null && includeFilePaths.size() > 0) {
				// 压缩指定的文件
				String absolutePath = srcFile.getAbsolutePath();
				// Only exact absolute paths are packed. Other files met during the directory walk
				// are skipped.
				if (includeFilePaths.contains(absolutePath) == false) {
					return;
				}
			}
			BufferedInputStream in = null;
			// Set only after putNextEntry succeeds, so closeEntry is never called for an entry
			// that was not opened.
			boolean entryOpened = false;
			try {
				in = new BufferedInputStream(new FileInputStream(srcFile));
				zipOut.putNextEntry(new ZipEntry(path));
				entryOpened = true;

				byte[] buffer = new byte[BUFFER_SIZE];
				int len;
				while ((len = in.read(buffer)) != -1) {
					zipOut.write(buffer, 0, len);
				}
				zipOut.flush();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
				if (entryOpened) {
					zipOut.closeEntry();
				}
			}
		}
	}

	/**
	 * 安全的删除一个文件，注意移除的是一个完整的文件，而不是文件清单之类的<br>
	 * 主要用在推送包的更新过程中，以确保更新包的完整性
	 * 
	 * @param file
	 *            the file 需要删除的文件
	 * @return true 如果删除成功
	 */
	public static boolean deleteFileSafely(File file) {
		boolean delete = false;
		if (file != null) {
			// Renames to the path with the current millis appended, then deletes that. If the
			// rename fails, the temp file does not exist, delete returns false, and the original
			// stays.
			String path = file.getAbsolutePath() + System.currentTimeMillis();
			File tmp = new File(path);
			file.renameTo(tmp);
			delete = tmp.delete();
		}
		return delete;
	}

	/**
	 * 根据压缩包条目名称得到解包后的文件，该文件必须位于目标文件夹之内
	 * 
	 * @param folder
	 *            the folder 需要解包到的文件夹
	 * @param name
	 *            the name 压缩包条目名称
	 * @return 解包后的文件
	 * @throws IOException
	 *             条目路径位于目标文件夹之外
	 */
	private static File resolveEntryFile(File folder, String name) throws IOException {
		File entryFile = new File(folder, name);
		String basePath = folder.getCanonicalPath();
		String entryPath = entryFile.getCanonicalPath();
		// The separator is appended so that "/out2/x" is not accepted under base "/out". Canonical
		// paths resolve ".." first, so "../x" is rejected.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!entryPath.equals(basePath) && !entryPath.startsWith(prefix)) {
			throw new IOException("Zip entry is outside of the target folder: " + name);
		}
		return entryFile;
	}

	/**
	 * 解包到一个文件夹，解包目标为一个文件
	 * 
	 * @param srcFile
	 *            the src file 需要解包的压缩文件
	 * @param folder
	 *            the folder 需要解包到的文件夹
	 * 
	 * @throws IOException 
	 */
	public static void unzipFile(File srcFile, File folder, String encoding) throws IOException {

		ZipFile zipFile = new ZipFile(srcFile, encoding);
		try {
			Enumeration<ZipEntry> e = zipFile.getEntries();

			while (e.hasMoreElements()) {
				ZipEntry entry = e.nextElement();
				InputStream in = null;
				OutputStream out = null;
				try {
					File entryFile = resolveEntryFile(folder, entry.getName());

					if (entry.isDirectory()) {
						entryFile.mkdirs();
					} else {
						File parentFile = entryFile.getParentFile();

						// A plain file occupying the parent path would block mkdirs, so it is removed
						// first.
						if (parentFile.isFile()) {
							deleteFileSafely(parentFile);
						}
						if (parentFile.isDirectory() == false) {
							parentFile.mkdirs();
						}

						in = new BufferedInputStream(zipFile.getInputStream(entry));
						out = new BufferedOutputStream(new FileOutputStream(entryFile));

						byte[] buffer = new byte[BUFFER_SIZE];
						int len;
						while ((len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
						out.flush();
					}
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e2) {
						}
					}

					if (out != null) {
						try {
							out.close();
						} catch (Exception e2) {
						}
					}
				}
			}
		} finally {
			zipFile.close();
		}
	}

	/**
	 * 解包到一个文件夹，解包目标为一个数据流
	 * 
	 * @param in
	 *            the in 需要解包的数据流
	 * @param folder
	 *            the folder 需要解包到的文件夹
	 * 
	 * @throws ZipException 
	 * @throws IOException 
	 */
	public static void unzipFile(InputStream in, File folder) throws ZipException, IOException {

		// Reads entries sequentially from the stream. The caller keeps ownership of in, which is
		// not closed here.
		ZipInputStream zipIn = new ZipInputStream(in);

		java.util.zip.ZipEntry entry;
		while ((entry = zipIn.getNextEntry()) != null) {
			OutputStream out = null;
			try {
				File entryFile = resolveEntryFile(folder, entry.getName());
				if (entry.isDirectory()) {
					entryFile.mkdirs();
				} else {
					File parentFile = entryFile.getParentFile();

					if (parentFile.isDirectory() == false) {
						parentFile.mkdirs();
					}

					out = new BufferedOutputStream(new FileOutputStream(entryFile));

					byte[] buffer = new byte[BUFFER_SIZE];
					int len;
					while ((len = zipIn.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					out.flush();
				}
			} finally {
				if (out != null) {
					out.close();
				}
			}
		}
	}
}

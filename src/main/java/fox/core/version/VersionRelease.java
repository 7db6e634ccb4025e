/*
 * Extracts the gzip archives bundled under the "version" asset folder into FileAccessor's default
 * root. It also records a mark file so that extraction happens once per installed app version. The
 * mark is "versionCode-versionName"; isModified compares it with the stored mark file, and release
 * extracts only on a mismatch and then rewrites the mark. recover wipes the default root and
 * re-extracts without touching the mark. Each archive is copied to the local cache root, unzipped
 * with "GBK" and then "UTF-8" if that throws, and the copy is deleted.
 */
package fox.core.version;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import fox.core.Platform;
import fox.core.R;
import fox.core.boot.IProgressMonitor;
import fox.core.boot.Status;
import fox.core.resource.FileAccessor;
import fox.core.util.GZIPUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 版本发布模块,用于从程序包内部发布版本数据
 */
public class VersionRelease {
	private static Logger logger = LoggerFactory.getLogger(VersionRelease.class);
	private static String encoding = "UTF-8";
	/**
	 * Created eagerly; the private constructor leaves getInstance as the only way to obtain it.
	 */
	private static VersionRelease instance = new VersionRelease();

	public static VersionRelease getInstance() {
		return instance;
	}

	private VersionRelease() {

	}

	/**
	 * Returns false only when the mark file exists and its whole content equals the current mark.
	 * A missing file or any exception gives true. For example, versionCode 12 with versionName
	 * "1.2" must match the text "12-1.2".
	 */
	public boolean isModified() {
		try {
			Context context = Platform.getInstance().getContext();
			Resources resources = context.getResources();
			FileAccessor fileAccessor = FileAccessor.getInstance();

			String targetMark = getAppVersionMark();

			String versionMarkFileName = resources.getString(R.string.app_init_version);

			File versionFile = fileAccessor.getFile(versionMarkFileName);
			if (versionFile.isFile()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				InputStream in = null;
				try {
					in = new BufferedInputStream(new FileInputStream(versionFile));
					byte[] buffer = new byte[1024];
					int len = -1;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} catch (Exception e) {
					// A read failure is logged, and the bytes read before it are still compared
					// below.
					logger.error(e.getMessage(), e);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
						}
					}
				}
				// Decoded with the same encoding that release uses when writing the mark.
				String versionMark = out.toString(encoding);
				if (targetMark.equals(versionMark)) {
					return false;
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return true;
	}

	/**
	 * 解压出初始版本
	 */
	public boolean recover() {
		try {
			Context context = Platform.getInstance().getContext();
			Resources resources = context.getResources();
			AssetManager assetManager = resources.getAssets();

			String[] fileNameArray = resources.getAssets().list("version");

			if (fileNameArray != null && fileNameArray.length > 0) {
				List<String> fileNameList = new ArrayList<String>();
				{
					String packageName = context.getPackageName();
					for (int i = 0; i < fileNameArray.length; i++) {
						// Archives named after the package win; names starting with "version" are
						// used only if none match. With package "com.example.app", an asset
						// "com.example.app.gz" would exclude "version.gz".
						if (fileNameArray[i].startsWith(packageName)) {
							fileNameList.add(fileNameArray[i]);
						}
					}
					if (fileNameList.size() == 0) {
						for (int i = 0; i < fileNameArray.length; i++) {
							if (fileNameArray[i].startsWith("version")) {
								fileNameList.add(fileNameArray[i]);
							}
						}
					}

				}
				int total = fileNameList.size();
				int worked = 100 / total;

				FileAccessor fileAccessor = FileAccessor.getInstance();
				File dest = new File(fileAccessor.getDefaultRoot());
				File destCache = new File(fileAccessor.getLocalCacheRoot());

				// 首先将老版本文件全部删除
				File[] oldChildFileArray = dest.listFiles();
				if (oldChildFileArray != null && oldChildFileArray.length > 0) {
					for (int j = 0; j < oldChildFileArray.length; j++) {
						fileAccessor.deleteFile(oldChildFileArray[j]);
					}
				}

				for (int i = 0; i < total; i++) {
					String fileName = fileNameList.get(i);
					String msg = "解压初始版本文件:" + fileName;
					logger.info(msg);

					String srcFilePath = "version" + "/" + fileName;
					File destFile = new File(destCache, fileName);
					copy(srcFilePath, destFile, assetManager);
					try {
						// If the "UTF-8" retry also throws, the exception reaches the outer catch
						// and recover returns false.
						GZIPUtil.unzipFile(destFile, dest, "GBK");
					} catch (Exception e) {
						GZIPUtil.unzipFile(destFile, dest, "UTF-8");
					}
					// Each cached copy is removed right after its extraction, so the cache root
					// keeps no archives.
					fileAccessor.deleteFile(destFile);
				}
				return true;
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return false;
	}

	/**
	 * 发布APP绑定的初始版本
	 */
	public Status release(IProgressMonitor monitor) {
		Status status = null;

		boolean isModified = isModified();

		// Unlike recover, nothing is deleted first; extracted files are written over whatever the
		// default root already holds.
		if (!(isModified)) {
			logger.info("版本标志一致，不需要发布初始版本");
			monitor.done();
			status = new Status(0);
		} else {
			logger.info("版本标志不一致，需要发布初始版本");

			int total = 100;
			int worked = 100;
			OutputStream out = null;
			try {

				{
					Context context = Platform.getInstance().getContext();
					Resources resources = context.getResources();
					AssetManager assetManager = resources.getAssets();

					String[] fileNameArray = resources.getAssets().list("version");
					FileAccessor fileAccessor = FileAccessor.getInstance();
					// The do-while(false) lets a failed mark write break out before Status(0) is
					// assigned.
					do {
						if (fileNameArray != null && fileNameArray.length > 0) {
							List<String> fileNameList = new ArrayList<String>();
							{
								String packageName = context.getPackageName();
								for (int i = 0; i < fileNameArray.length; i++) {
									if (fileNameArray[i].startsWith(packageName)) {
										fileNameList.add(fileNameArray[i]);
									}
								}
								if (fileNameList.size() == 0) {
									for (int i = 0; i < fileNameArray.length; i++) {
										if (fileNameArray[i].startsWith("version")) {
											fileNameList.add(fileNameArray[i]);
										}
									}
								}

							}
							total = fileNameList.size();
							// Splits about 100 progress units across the archives, for example 3
							// archives give 33 each. The clamp keeps at least 1 per archive once
							// there are more than 100.
							worked = 100 / Math.max(total, 1);

							if (worked == 0) {
								worked = 1;
							}
							File dest = new File(fileAccessor.getDefaultRoot());
							File destCache = new File(fileAccessor.getLocalCacheRoot());
							for (int i = 0; i < total; i++) {
								String fileName = fileNameList.get(i);
								// Shows a 1-based counter, such as "(2/3)" for the second of three
								// archives.
								monitor.setTaskName("解压初始版本文件(" + (i + 1) + "/" + total + ")");
								String msg = "解压初始版本文件:" + fileName;
								logger.info(msg);

								String srcFilePath = "version" + "/" + fileName;
								File destFile = new File(destCache, fileName);
								copy(srcFilePath, destFile, assetManager);
								try {
									GZIPUtil.unzipFile(destFile, dest, "GBK");
								} catch (Exception e) {
									GZIPUtil.unzipFile(destFile, dest, "UTF-8");
								}
								fileAccessor.deleteFile(destFile);
								monitor.worked(worked);
							}
						}

						// Written even when no archive was listed, so the next start sees no
						// change and skips extraction.
						String targetMark = getAppVersionMark();

						String versionMarkFileName = resources.getString(R.string.app_init_version);

						File versionFile = fileAccessor.getFile(versionMarkFileName);

						File parentFile = versionFile.getParentFile();
						// Creates the mark file's directory when the default root has not been
						// created yet.
						if (!parentFile.isDirectory()) {
							parentFile.mkdirs();
						}

						try {
							out = new BufferedOutputStream(new FileOutputStream(versionFile));
							out.write(targetMark.getBytes(encoding));
							out.flush();
						} catch (Exception e) {
							logger.error(e.getMessage(), e);
							// A failed mark write leaves Status(1), and the next start will
							// extract again.
							status = new Status(1);
							break;
						}

						status = new Status(0);

					} while (false);
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				// An extraction failure skips the mark write, so isModified keeps reporting a
				// change and a later start retries.
				status = new Status(1);

			} finally {
				// Only the mark writer is held in out; the archive streams are closed inside copy.
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
					}
				}
				// Runs on both the success and the failure path; the unchanged branch calls done
				// itself.
				monitor.done();
			}

		}

		return status;
	}

	public String getAppVersionMark() {
		String versionMark = "";
		try {
			Platform platform = Platform.getInstance();
			Context context = platform.getContext();
			PackageManager packageManager = context.getPackageManager();
			String mainProjectPackageName = context.getPackageName();
			PackageInfo packageInfo = packageManager.getPackageInfo(mainProjectPackageName, 0);
			// The same value is written by release and compared by isModified, so any change to
			// versionCode or versionName triggers a new release.
			versionMark = packageInfo.versionCode + "-" + packageInfo.versionName;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return versionMark;
	}

	/**
	 * Creates the destination's parent directory and streams the asset in 1024-byte chunks. Open
	 * and read errors propagate to the caller; close errors are ignored.
	 */
	private boolean copy(String fileNameOrPath, File dest, AssetManager assetManager) throws Exception {
		File parentFile = dest.getParentFile();
		if (parentFile.isDirectory() == false) {
			parentFile.mkdirs();
		}

		InputStream in = null;
		OutputStream out = null;
		try {
			in = new BufferedInputStream(assetManager.open(fileNameOrPath));
			out = new BufferedOutputStream(new FileOutputStream(dest));

			byte[] buffer = new byte[1024];

			int len = -1;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}

		return true;
	}

}

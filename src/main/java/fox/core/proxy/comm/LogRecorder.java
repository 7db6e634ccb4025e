/*
 * Writes business data to one local file per call when the "logRecorder"/"enabled" preference is
 * true; otherwise log does nothing. The flag is read once, when the single instance is built, so
 * later preference changes are not seen.
 */
package fox.core.proxy.comm;

import fox.core.preference.ConfigPreference;
import fox.core.resource.FileAccessor;

import java.io.File;
import java.io.OutputStream;

/**
 * 日志记录者，将业务发生内容记录到本地
 * 
 */
public class LogRecorder {
	
	private static LogRecorder instance = new LogRecorder();
	private boolean enabled = false;
	
	public static LogRecorder getInstance() {
		return instance;
	}
	
	private LogRecorder() {
		ConfigPreference pref = ConfigPreference.getInstance();
		enabled = pref.getBoolean("logRecorder", "enabled", false);
	}
	
	/**
	 * 将日志记录到路径: localExtCache://recorder/<时间>_标签_事件
	 * @param tag     标签
	 * @param action  事件类型
	 * @param data      内容
	 */
	public void log(String tag, String action, Object data) {
		if (!enabled) {
			return;
		}

		OutputStream out = null;
		try {
			String fileTag = tag.replace('/', '_');
			FileAccessor fileAccessor = FileAccessor.getInstance();
			String path = String.format("localExtCache://recorder/%d_%s_%s.txt", System.currentTimeMillis(), 
					fileTag, action);
			File file = fileAccessor.getFile(path);
			out = fileAccessor.openRawOutputStream(file);
			// Null data writes an empty file; any failure, including a null tag, is swallowed and
			// the stream is still closed.
			out.write((data == null ? "" : data).toString().getBytes("UTF-8"));
		} catch (Exception e) {
			// 记录失败时忽略
		} finally {
			if (out != null) {
				try {
					out.close();
				}
				catch (Exception e) {
					
				}
			}
		}
	}
}

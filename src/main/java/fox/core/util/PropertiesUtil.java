/*
 * Parses key=value lines from a file or stream into an insertion-ordered map, trimming keys and
 * values and skipping blank and '#' lines; the File overload opens a stream, delegates to the
 * stream overload, and closes it.
 */
package fox.core.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

public class PropertiesUtil {

	public static Map<String, String> load(File file, String encoding)
			throws Exception {
		Map<String, String> configMap = null;
		InputStream in = new FileInputStream(file);

		try {
			configMap = load(in, encoding);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}

			}
		}

		return configMap;
	}

	public static Map<String, String> load(InputStream in, String encoding)
			throws Exception {
		BufferedReader reader = null;
		// LinkedHashMap keeps keys in first-seen order; a repeated key keeps its first position
		// but takes the later value.
		Map<String, String> configMap = new LinkedHashMap<String, String>();
		try {

			reader = new BufferedReader(new InputStreamReader(in, encoding));
			while (true) {
				String line = reader.readLine();
				if (line == null)
					break;
				line = line.trim();

				// skip blank lines and comments
				if (line.length() == 0) {
					continue;
				} else if (line.charAt(0) == '#') {
					continue;
				}

				// Splits on the first '=', so "a=b=c" gives key "a" and value "b=c". Lines without
				// '=' are dropped.
				int index = line.indexOf("=");
				if (index != -1) {
					String key = line.substring(0, index).trim();
					String value = line.substring(index + 1).trim();
					configMap.put(key, value);
				}

			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Closing the reader also closes the underlying stream, including one the caller
			// passed in.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {

				}
			}
		}
		return configMap;
	}

}

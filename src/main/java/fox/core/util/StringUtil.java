/*
 * Provides two static string helpers with no state: a split on a literal separator and an
 * all-digits test.
 */
package fox.core.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {
	/**
	 * Splits at each occurrence of the literal separator; empty parts are kept. Null or "" gives
	 * an empty array.
	 */
	public static String[] split(String src, String separator) {
		List<String> list = new ArrayList<String>();
		if (src == null || src.length() == 0) {
			return new String[0];
		}
		int start = 0;
		// Each match adds the text before it and moves start past the separator, and the tail is
		// added after the loop. For example, "a,,b" split on "," gives "a", "", "b".
		for (int index; (index = src.indexOf(separator, start)) != -1; start = index + separator.length()) {
			list.add(src.substring(start, index));
		}
		list.add(src.substring(start));
		return list.toArray(new String[0]);
	}

	/**
	 * True when the text is one or more digits.
	 */
	public static boolean isNumber(String src) {
		if (src == null || src.length() == 0) {
			return false;
		}
		for (int i = 0; i < src.length(); i++) {
			// Character.isDigit also accepts Unicode digits, not only 0 to 9.
			if (!Character.isDigit(src.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}

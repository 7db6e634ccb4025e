package fox.core.util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 针对JSONObject的操作进行一定的扩充了的辅助类
 * <p>
 * <b>在应用开发中,不建议使用此JsonHelper,建议使用更加健壮的JSON辅助类,如google的Gson</b>
 */
public class JsonHelper {

	/**
	 * 判断一个字符串是否是Json空对象的表示方式,如果为null、空字符串或者是undefined则被认为是空对象
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNullObject(String str) {
		// Only null, blank and the literal "undefined" count as empty. The text "null" does not.
		if (str == null) {
			return true;
		}

		str = str.trim();
		if (str.length() == 0 || "undefined".equals(str)) {
			return true;
		}

		return false;
	}

	/**
	 * 解析成JSONObject对象,如果param为null或者是"undefined"那么就返回一个空的JSON对象
	 * 
	 * @param param
	 * @return
	 * @throws JSONException
	 */
	public static JSONObject parser(String param) throws JSONException {
		if (isNullObject(param)) {
			return new JSONObject();
		}
		JSONTokener tokener = new JSONTokener(param);
		// The text must be a JSON object. An array or scalar makes this cast throw
		// ClassCastException.
		return (JSONObject) tokener.nextValue();
	}

	/**
	 * 解析成JSONArray对象,如果param为null或者是"undefined"那么就返回一个空的JSON数组
	 * 
	 * @param param
	 * @return
	 * @throws JSONException
	 */
	public static JSONArray parserArray(String param) throws JSONException {
		if (isNullObject(param)) {
			return new JSONArray();
		}
		JSONTokener tokener = new JSONTokener(param);
		// The text must be a JSON array, otherwise the cast throws ClassCastException.
		return (JSONArray) tokener.nextValue();
	}

	/**
	 * 从JSON对象中获取制定的键值的值(String)
	 * 
	 * @param jsonObj JSON对象
	 * @param name 键名
	 * @param defaultValue 默认值
	 * @return
	 */
	public static String getValue(JSONObject jsonObj, String name, String defaultValue) {
		return jsonObj != null ? jsonObj.optString(name, defaultValue) : defaultValue;
	}

	/**
	 * 从JSON对象中获取指定的值(int)
	 * 
	 * @param jsonObj
	 * @param name
	 * @param defaultValue
	 * @return
	 */
	public static int getValueAsInt(JSONObject jsonObj, String name, int defaultValue) {
		return jsonObj != null ? jsonObj.optInt(name, defaultValue) : defaultValue;
	}

	/**
	 * 从JSON对象中获得指定的值(Long)
	 * 
	 * @param jsonObj
	 * @param name
	 * @param defaultValue
	 * @return
	 */
	public static long getValueAsLong(JSONObject jsonObj, String name, long defaultValue) {
		return jsonObj != null ? jsonObj.optLong(name, defaultValue) : defaultValue;
	}

	/**
	 * 从JSON对象中获得指定的值(float)
	 * 
	 * @param jsonObj
	 * @param name
	 * @param defaultValue
	 * @return
	 */
	public static float getValueAsFloat(JSONObject jsonObj, String name, float defaultValue) {
		// Read as double and narrowed, so precision beyond float is lost.
		return jsonObj != null ? (float) jsonObj.optDouble(name, defaultValue) : defaultValue;
	}

	/**
	 * 从JSON对象中获得指定的值(Double)
	 * 
	 * @param jsonObj
	 * @param name
	 * @param defaultValue
	 * @return
	 */
	public static double getValueAsDouble(JSONObject jsonObj, String name, double defaultValue) {
		return jsonObj != null ? jsonObj.optDouble(name, defaultValue) : defaultValue;
	}

	/**
	 * 从JSON对象中获得指定的值(boolean)
	 * 
	 * @param jsonObj
	 * @param name
	 * @param defaultValue
	 * @return
	 */
	public static boolean getValueAsBoolean(JSONObject jsonObj, String name, boolean defaultValue) {
		return jsonObj != null ? jsonObj.optBoolean(name, defaultValue) : defaultValue;
	}

	/**
	 * Returns defaultValue when the object is null or the key holds no array. Elements are
	 * converted with optString.
	 */
	public static String[] getValueAsStringArray(JSONObject jsonObj, String name, String[] defaultValue) {
		if (jsonObj == null || jsonObj.optJSONArray(name) == null) {
			return defaultValue;
		}

		JSONArray value = jsonObj.optJSONArray(name);
		int len = value.length();
		String[] result = new String[len];
		for (int i = 0; i < len; i++) {
			result[i] = value.optString(i);
		}

		return result;
	}

	public static Map<String, String> toMap(String param) throws JSONException {
		JSONObject jsonObject = parser(param);
		JSONArray names = jsonObject.names();
		Map<String, String> map = new HashMap<String, String>();
		// names() 对空对象返回 null
		if (names == null) {
			return map;
		}
		for (int i = 0, size = names.length(); i < size; i++) {
			String key = names.getString(i);
			// Non-string values such as numbers or nested objects are stored as their string form.
			String value = getValue(jsonObject, key, "");
			map.put(key, value);
		}
		return map;
	}
}

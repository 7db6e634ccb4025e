package fox.core.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用文件来保存数据的Map
 * <p>
 * Fox框架使用此类来保存一些关键的数据
 */

public class FileMap {

	/**
	 * Parsed content of the file. It stays null until an existing file is first read, and is
	 * replaced as a whole on reparse or save.
	 */
	private Map<String, String> map;
	
	private FileCache cache;
	private String encoding;

	/**
	 * 根据指定的文件路径创建一个文件对象
	 * @param path 文件路径
	 * @param encoding 指定编码使用的字符串
	 */
	public FileMap(String path, String encoding) {
		cache = new FileCache(path);
		this.encoding = encoding;
	}

	/**
	 * 根据指定的文件对象创建FileMap
	 * @param file 指定文件对象
	 * @param encoding 指定编码使用的字符串
	 */
	public FileMap(File file, String encoding) {
		this(file.getAbsolutePath(), encoding);
	}

	private Map<String, String> load() throws IOException {
		if (cache.exists() == false) {
			// A missing file yields a fresh empty map that is not cached. A later put or putAll
			// then creates the file.
			return new LinkedHashMap<String, String>();
		}

		boolean isModified = false;
		// 安全判断，如果文件的最后修改时间发生改变，则重新解析一次配置文件
		if (this.map == null || cache.isModified()) {
			isModified = true;
		}

		// resolve the file
		if (isModified) {
			byte[] bytes = cache.read();

			ByteArrayInputStream in = new ByteArrayInputStream(bytes);
			Map<String, String> configMap = new LinkedHashMap<String, String>();

			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(in, encoding));
				String line;

				while ((line = reader.readLine()) != null) {
					line = line.trim();

					if (line.length() == 0) {
						continue;
					}

					if (line.charAt(0) == '#') {
						continue;
					}
					// Splits at the first '=', so values may contain '=' but keys may not: "a=b=c"
					// gives key "a" and value "b=c". Lines with no '=' are ignored.
					int index = line.indexOf("=");
					if (index != -1) {
						String key = line.substring(0, index).trim();
						String value = line.substring(index + 1).trim();
						// A duplicate key keeps the last value but the position of its first
						// occurrence.
						configMap.put(key, value);
					}
				}
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
			}

			this.map = configMap;
		}

		return this.map;
	}

	private void save(Map<String, String> newMap) throws IOException {
		// The cache is updated before writing, so a failed write leaves memory ahead of the file.
		this.map = newMap;

		// Always rewrites the whole file as "key = value" lines with CRLF endings. Comment and
		// blank lines in the original are not kept.
		StringBuilder sb = new StringBuilder();
		for (String key : map.keySet()) {
			String value = map.get(key);
			sb.append(key);
			sb.append(" = ");
			sb.append(value);
			sb.append("\r\n");
		}

		byte[] bytes = sb.toString().getBytes(encoding);
		cache.write(bytes);
	}

	/**
	 * 获取指定的键(key)的值(value)
	 * @param key 键值
	 * @return 对应的键值的数据值
	 * @throws IOException io异常
	 */
	public synchronized String get(String key) throws IOException {
		Map<String, String> map = load();
		return map.get(key);
	}

	/**
	 * 获取所有的值(Map), 此为克隆后的值
	 * @return 返回所有的数据
	 * @throws IOException IO异常
	 */
	public synchronized Map<String, String> getAll() throws IOException {
		// A HashMap copy: the file's order is lost, and changes to it never reach the file.
		Map<String, String> resMap = new HashMap<String, String>();
		Map<String, String> map = load();
		resMap.putAll(map);

		return resMap;
	}

	/**
	 * 保存指定键值的数据
	 * @param key 键值
	 * @param value 数据值
	 * @throws IOException IO异常
	 */
	public synchronized void put(String key, String value) throws IOException {
		Map<String, String> map = load();

		map.put(key, value);

		save(map);
	}

	/**
	 * 保存多个键值的数据
	 * @param newMap 具有多个数据的容器
	 * @throws IOException IO异常
	 */
	public synchronized void putAll(Map<String, String> newMap) throws IOException {
		Map<String, String> map = load();

		map.putAll(newMap);

		save(map);
	}

	/**
	 * 移除指定键值的数据
	 * @param key 键值
	 * @return string value 移除键值后返回当前键值对应的值，可能为null
	 * @throws IOException IO异常
	 */
	public synchronized String remove(String key) throws IOException {
		Map<String, String> map = load();

		// Checked first because remove also returns null for a key stored with a null value.
		// Absent keys skip the rewrite.
		boolean isExists = map.containsKey(key);

		String value = map.remove(key);

		if (isExists) {
			save(map);
		}

		return value;
	}

	/**
	 * 清除此FileMap的所有数据
	 * @throws IOException io异常
	 */
	public synchronized void clear() throws IOException {
		Map<String, String> map = load();

		map.clear();

		save(map);
	}

	/**
	 * 检测是否存在指定的key
	 * @param key 指定的键值
	 * @return boolean true or false
	 * @throws IOException io异常
	 */
	public synchronized boolean containsKey(String key) throws IOException {
		Map<String, String> map = load();

		return map.containsKey(key);
	}

	/**
	 * 检测是否存在指定的value
	 * @param value 指定数据
	 * @return boolean true or false
	 * @throws IOException io异常
	 */
	public synchronized boolean containsValue(String value) throws IOException {
		Map<String, String> map = load();

		return map.containsValue(value);
	}

	/**
	 * 获取此文件容器所有键(key)
	 * @return Set<String> 文件容器中所有的Key值
	 * @throws IOException io异常
	 */
	public synchronized Set<String> keySet() throws IOException {
		Map<String, String> map = load();

		// This is the key view of the cached map itself, not a copy.
		return map.keySet();
	}

	/**
	 * 将本文件容器的所有数据转换成Json数据
	 * @return JSONObject json数据
	 * @throws IOException io异常
	 * @throws JSONException json异常
	 */
	public synchronized JSONObject toJson() throws IOException, JSONException {
		Map<String, String> map = load();
		JSONObject json = new JSONObject();
		for (String key : map.keySet()) {
			String value = map.get(key);
			json.put(key, value);
		}

		return json;
	}
}

/*
 * Carries the status code, body bytes, character encoding and header list of a finished HTTP
 * exchange. Header lookups scan that list in order, and matching by key ignores case.
 */
package fox.core.comm.http;

import fox.core.util.http.Item;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class HttpResponse {
	private List<Item> headers = new ArrayList<Item>();
	
	public int code;
	public byte[] data;
	public String encoding;
	
	public HttpResponse(int code, byte[] data, String encoding, List<Item> headers) {
		this.code = code;
		this.data = data;
		this.encoding = encoding;
		this.headers = headers;
	}
	
	/**
	 * Returns the value of the first matching header, or null when nothing matches or key is null.
	 */
	public String getResponseProperty(String key) {
		if(key == null) {
			return null;
		}
		int len = headers.size();
		
		String ret = null;
		Item item;
		for(int index = 0; index < len; index ++) {
			item = headers.get(index);
			if(key.equalsIgnoreCase(item.key)) {
				ret = item.value;
				break;
			}
		}
			
		return ret;
	}
	
	/**
	 * Collects every matching value in list order. No match gives an empty array, while a null key
	 * gives null.
	 */
	public String[] getResponseProperties(String key) {
		String[] ret = null;
		
		if(key == null) {
			return ret;
		} else {
			List<String> list = new ArrayList<String>();
		
			int len = headers.size();
			
			Item item;
			for(int index = 0; index < len; index ++) {
				item = headers.get(index);
				if(key.equalsIgnoreCase(item.key)) {
					list.add(item.value);
				}
			}
			
			ret = list.toArray(new String[0]);
		}
		
		return ret;
	}
	
	public String[] getResponsePropertyNames() {
		List<String> list = new ArrayList<String>();
		
		int len = headers.size();
		
		Item item;
		for(int index = 0; index < len; index ++) {
			item = headers.get(index);
			// indexOf compares with equals, so header names that differ only in case are both
			// listed.
			if(list.indexOf(item.key) == -1) {
				list.add(item.key);
			}
		}
		
		return list.toArray(new String[0]);
	}

	public int getCode() {
		return code;
	}
	
	
	public String getEncoding() {
		return encoding;
	}

	public byte[] getData() {
		return data;
	}
	
	public String getDataAsString() throws UnsupportedEncodingException {
		// The stored encoding name picks the charset, and an unknown name throws
		// UnsupportedEncodingException.
		return data == null ? null : new String(data, encoding);
	}

}

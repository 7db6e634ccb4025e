/*
 * Lists the content-type tokens carried in socket message headers: text in a named charset under
 * "t/", and raw bytes as "b/array". parse maps a token back by exact, case-sensitive match and
 * throws IllegalArgumentException for anything else, including null.
 */
package fox.core.comm.socket;

public enum ContentType {
	String_UTF8("t/utf8"),
	String_GBK("t/gbk"),
	String_GB2312("t/gb2312"),
	String_GB18030("t/gb18030"),
	String_ISO_8859_1("t/ISO-8859-1"),
	Binary_Array("b/array");
	
	private final String val;
	
	ContentType(String val) {
		this.val = val;
	}
	public String value() {
		return val;
	}
	
	public static ContentType parse(String val) {
		ContentType ret = null;
		if(String_UTF8.val.equals(val)) {
			ret = String_UTF8;
		} else if(String_GBK.val.equals(val)) {
			ret = String_GBK;
		} else if(String_GB2312.val.equals(val)) {
			ret = String_GB2312;
		} else if(String_GB18030.val.equals(val)) {
			ret = String_GB18030;
		} else if(String_ISO_8859_1.val.equals(val)) {
			ret = String_ISO_8859_1;
		} else if(Binary_Array.val.equals(val)) {
			ret = Binary_Array;
		} else {
			throw new IllegalArgumentException("unknow contentType[" + val + "]");
		}
		return ret;
	}
}

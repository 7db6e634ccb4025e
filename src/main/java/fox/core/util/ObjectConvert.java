/*
 * Converts between strings and the primitive, boxed, CharSequence and Date types, and turns other
 * values into one another by going through a string. objectToStr writes floats and doubles in
 * plain decimal form through convertExponentFormatStr, and strToObject parses text back according
 * to the target class. convert chains the two, after it has handled the sql date types, byte[] and
 * Byte[] directly. Dates cross the string as epoch milliseconds. All methods are static and keep
 * no state.
 */
package fox.core.util;

import java.lang.reflect.Constructor;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;

/**
 * 对象和String之间的转换，String和Byte,Short,Char,Boolean，Integer,Integer,Date,Long,Double,Float之间的转换
 * 
 */
public class ObjectConvert {

	/**
	 * 字符串到对象转换
	 */

	public static Object strToObject(String param,Class<?> clazz) throws Exception {
		// A null param gives null. An empty string also gives null for the numeric, boolean and
		// Date branches. Malformed numbers throw NumberFormatException.
		Object o = null;
		
		if (param == null) {
			// nothing to do
		} else if (byte.class == clazz || Byte.class == clazz) {
			if (param.length() > 0) {
				o = Byte.valueOf(param);
			}
		} else if (short.class == clazz || Short.class == clazz) {
			if (param.length() > 0) {
				o = Short.valueOf(param);
			}
		} else if (int.class == clazz || Integer.class == clazz) {
			if (param.length() > 0) {
				// Both int.class and Integer.class reach this branch, so a primitive target still
				// gets a boxed Integer back; for example, "42" gives Integer 42.
				o = Integer.valueOf(param);
			}
		} else if (long.class == clazz || Long.class == clazz) {
			if (param.length() > 0) {
				o = Long.valueOf(param);
			}
		} else if (float.class == clazz || Float.class == clazz) {
			if (param.length() > 0) {
				o = Float.valueOf(param);
			}
		} else if (double.class == clazz || Double.class == clazz) {
			if (param.length() > 0) {
				o = Double.valueOf(param);
			}
		}  else if (char.class == clazz || Character.class == clazz) {				
				// No length check here, so an empty string throws StringIndexOutOfBoundsException.
				o = param.charAt(0);
			
		}else if (boolean.class == clazz || Boolean.class == clazz) {
			
			if (param.length() > 0) {
				// Any text other than "true", ignoring case, becomes false.
				o = Boolean.parseBoolean(param);
			}		
		}

		else if (CharSequence.class.isAssignableFrom(clazz)) {
			// String, StringBuilder and any other CharSequence target all receive the param
			// itself, so the result is always the String that was passed in.
			o = param;

		} else if (Date.class.isAssignableFrom(clazz)) {
			if (param.length() > 0) {
				
				try {
					
					// The string must be epoch milliseconds, and clazz needs a public (long)
					// constructor. Any failure is rethrown wrapped in RuntimeException.
					long time = Long.valueOf(param);
					
					// getConstructor finds only a public constructor that takes exactly one long;
					// java.util.Date, java.sql.Date, Time and Timestamp each have one.
					Constructor<?> constructor = clazz.getConstructor(long.class);
					o = constructor.newInstance(time);
					
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		} else {
			// The param is ignored; clazz needs a public no-arg constructor.
			o = clazz.newInstance();
		}
		return o;
	}

	/**
	 * 将对象转换为字符串
	 */
	public static String objectToStr(Object param) throws Exception {
		String s = null;
		if (param == null) {
			// nothing to do
		} else {
			Class<?> clazz = param.getClass();
			// getClass never returns a primitive class, so only the wrapper half of each test can
			// match. Every branch except float and double gives the plain toString text.
			if (byte.class == clazz || Byte.class == clazz) {
				s = param.toString();

			} else if (short.class == clazz || Short.class == clazz) {
				s = param.toString();

			} else if (int.class == clazz || Integer.class == clazz) {
				s = param.toString();

			} else if (long.class == clazz || Long.class == clazz) {
				s = param.toString();

			} else if (float.class == clazz || Float.class == clazz) {
				// Float and Double toString switch to E notation for large or small magnitudes, so
				// the text is expanded to plain digits.
				s = convertExponentFormatStr(param.toString());
			} else if (double.class == clazz || Double.class == clazz) {
				s = convertExponentFormatStr(param.toString());
			} else if (char.class == clazz || Character.class == clazz) {
				s = param.toString();

			} else if (boolean.class == clazz || Boolean.class == clazz) {
				s = param.toString();

			} else if (CharSequence.class.isAssignableFrom(clazz)) {
				s = param.toString();

			} else {
				// Any other class relies on its own toString, so a Date gives its text form here,
				// not its milliseconds; convert passes Date values as milliseconds for that
				// reason.
				s = param.toString();
			}
		}
		return s;
	}
	
	// expands scientific notation (e.g. "1.5E3") into plain decimal form
	private static String convertExponentFormatStr(String s){
		String res = s;	
		// Locale.CHINA pins the upper-casing so a lower-case 'e' is still found whatever the
		// default locale.
		int t = s.toUpperCase(Locale.CHINA).indexOf('E');
		int eNum;		
		// Text without an exponent, such as "123.45", is returned unchanged.
		if(t != -1){		
			// The sign is set aside, so that only digits are moved around the point.
			String sign = s.startsWith("-") ? "-" : "";
			s = s.substring(sign.length());
			t -= sign.length();
			// The exponent is the text after the E, and parseInt accepts its leading minus, so
			// "1.5E-4" gives -4.
			eNum = Integer.parseInt(s.substring(t+1));
			int dotIndex = s.indexOf('.');
			// intPart is the digits before the point and fractionPart is the digits between the
			// point and the E. In E notation, Float and Double toString put exactly one digit
			// before the point.
			String intPart = s.substring(0,dotIndex);
			String fractionPart = "";
			if(dotIndex != -1){
				fractionPart = s.substring(dotIndex+1,t);		
			}
			StringBuilder sb = new StringBuilder(sign);
			// Example: "1.0E7" gives intPart "1", fractionPart "0", eNum 7 > len 1, so "1" + "0" +
			// "000000" = "10000000". Example: "1.2345E2" splits the fraction into "1" + "23" + "."
			// + "45" = "123.45".
			if(eNum > 0){
				sb.append(intPart);
				int len = fractionPart.length();
				if(eNum == len)
					sb.append(fractionPart);
				else if(eNum < len){					
					String p =  fractionPart.substring(0,eNum);					
					sb.append(p);
					sb.append(".");
					p = fractionPart.substring(eNum);
					sb.append(p);
					
				}else{
					sb.append(fractionPart);			
					for(int i = 0; i < eNum-len;i++)
						sb.append("0");
				}
			}
			else{
				// A negative exponent moves the point left through intPart. For text from Float or
				// Double toString, len is 1, so the last branch is the one taken.
				int len = intPart.length();
				eNum = eNum * -1;
				if(eNum == len){
					sb.append(intPart);
					sb.append(fractionPart);
				}else if(eNum < len){
					
					int j = len-eNum;
					String p = intPart.substring(0,j);
					sb.append(p);
					sb.append(".");
					p = intPart.substring(j);
					sb.append(p);
					sb.append(fractionPart);
					
				}else{
					// Example: "1.5E-4" gives len 1, eNum 4, so "0." + "000" + "1" + "5" =
					// "0.00015".
					sb.append("0.");
					for(int i = 0; i < eNum-len;i++)
						sb.append("0");
					sb.append(intPart);
					sb.append(fractionPart);
				}				
			}
			res = sb.toString();			
		}		
		return res;		
	}

	/**
	 * Null counts as a base type. Also true for boxed numbers, Character, Boolean, any
	 * CharSequence and any Date subclass.
	 */
	public static boolean isBaseType(Object obj) {		
		// The result starts as true, which is why null counts. For an object's class, isPrimitive
		// and the primitive-class tests never hold, so the boxed classes, CharSequence, Date and
		// Boolean decide the result.
		boolean b = true;
		if(obj != null){
			Class<?> clazz = obj.getClass();
			if(!clazz.isPrimitive() && clazz != Byte.class && clazz != byte.class
					&& clazz != Short.class && clazz != short.class
					&& clazz != Integer.class && clazz != int.class
					&& clazz != Long.class && clazz != long.class
					&& clazz != Float.class && clazz != float.class
					&& clazz != Double.class && clazz != double.class 
					&& clazz != Character.class && clazz != char.class 
					&& !CharSequence.class.isAssignableFrom(clazz)
					&& !Date.class.isAssignableFrom(clazz) 
					&& clazz != Boolean.class){
		
				b = false;				
			}
		}	
		return b;
	}
	
	 /**
     * 数据类型转换
     * 
     * @param value
     * @param expectedType
     * @return
     * @throws Exception 
     */
    public static Object convert(Object value, Class<?> expectedType) throws Exception {
    	 // Null and values already of exactly expectedType come back unchanged. Other cases fall
    	 // back to a round trip through objectToStr and strToObject.
    	 if(value != null){
    		 // The classes are compared by identity, so a subclass of expectedType still goes
    		 // through the cases below; for example, a Timestamp requested as Date is rebuilt as a
    		 // plain Date.
    		 Class<?> clazz = value.getClass();
    		 if(clazz != expectedType){
    			 // The sql date types convert to exactly java.util.Date here, and any Date to another
    			 // Date type below; the milliseconds are kept.
    			 if(clazz == java.sql.Date.class && expectedType == java.util.Date.class){
    				java.sql.Date d = (java.sql.Date)value;
    				value = new java.util.Date(d.getTime());
    				 
    			 }else if(clazz == Timestamp.class && expectedType == java.util.Date.class){     				 
     				Timestamp d = (Timestamp)value;
     				value = new java.util.Date(d.getTime());
    				 
    			}else if(clazz == Time.class && expectedType == java.util.Date.class){
    				Time d = (Time)value;
    				value = new java.util.Date(d.getTime());
    				 
    			}else if(byte[].class == expectedType){
    				if(Byte[].class == clazz){
    					Byte[] buffer = (Byte[]) value;
    					 // The array is unboxed one element at a time, because arrays of
    					 // primitives and arrays of wrappers cannot be cast to each other.
    					 byte[] bytes = new byte[buffer.length];
    					 for(int i = 0; i < buffer.length; i++){
    						 // A null element throws NullPointerException.
    						 bytes[i] = buffer[i].byteValue();
    					 }
    					 value = bytes;
    				}else{
    					// A value that is not a byte[] throws ClassCastException here.
    					value = (byte[]) value;
    				}
    				 
    			}else if(Byte[].class == expectedType){
    				if(byte[].class == clazz){
    					byte[] buffer = (byte[]) value;
    					Byte[] bytes = new Byte[buffer.length];
   					 	 for(int i = 0; i < buffer.length; i++){
   					 		// Autoboxing wraps each byte into a Byte.
   					 		bytes[i] = buffer[i];
   					 	 }
   					 	value = bytes;
    				}else{
    					value = (Byte[]) value;
    				}
    				 
    			}else{
    				// A Date goes as its epoch milliseconds, the form strToObject reads for a Date.
    				String s = value instanceof Date && Date.class.isAssignableFrom(expectedType)
    						? String.valueOf(((Date) value).getTime()) : objectToStr(value);
					// Examples: Integer 5 to Long gives "5" and then Long 5. Double 1.0E7 to
					// String gives "10000000".
					value = strToObject(s, expectedType);
    			}
    		}	 		 
    	 } 
		return value;
	}
	
}

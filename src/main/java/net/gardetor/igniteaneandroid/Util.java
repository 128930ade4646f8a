/*
 * Static helpers for local-time timestamp strings, unsigned byte conversion, identity-style object
 * strings and hex dumps of byte arrays.
 */
package net.gardetor.igniteaneandroid;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Util {
	
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	public static String getCurrentDateTime() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS");
		return sdf.format(cal.getTime());
	}

	public static String getCurrentTime() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
		return sdf.format(cal.getTime());
	}

	public static int byteToUnsignedInt(Byte b) {
	    // Masking maps the signed range onto 0..255, e.g. -1 (0xFF) gives 255; a null Byte throws
	    // on unboxing.
	    return b & 0xFF;
	}
	
	public static String objToString(Object o){
		// Builds the string from the class name and hashCode, so a subclass that overrides
		// toString still gets this format.
		return o.getClass().getName() + "@" + Integer.toHexString(o.hashCode());
	}
	
	public static String bytesToHex(byte[] bytes, Boolean useDelimiter) {
	    char delimiter = ':';
		// Two chars per byte plus n-1 delimiters, e.g. 3 bytes give "B0:1F:01" (8 chars). An empty
		// array gives "".
		char[] hexChars = new char[bytes.length * 2 + ((useDelimiter && bytes.length > 0) ? bytes.length - 1 : 0)];
	    for ( int j = 0; j < bytes.length; j++ ) {
	    	// The stride is 3 with delimiters and 2 without, so the delimiter before byte j sits
	    	// at 3j - 1, e.g. index 2 for j = 1.
	    	if (j > 0 && useDelimiter) hexChars[(((useDelimiter) ? 1 : 0) + 2) * j - 1] = delimiter;
	        int v = bytes[j] & 0xFF;
	        hexChars[(((useDelimiter) ? 1 : 0) + 2) * j] = hexArray[v >>> 4];
	        hexChars[(((useDelimiter) ? 1 : 0) + 2) * j + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}

}

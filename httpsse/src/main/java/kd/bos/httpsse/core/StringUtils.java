/*
 * String helpers for trimming repeated affixes, encoding to bytes, and testing emptiness.
 */
package kd.bos.httpsse.core;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class StringUtils {

	/**
	 * Strips every leading repeat, e.g. trimStart("//a", "/") gives a.
	 */
	public static String trimStart(String str, String val) {
		String ret = str;
		while(ret.startsWith(val)){
			ret = ret.substring(val.length());
		}
		return ret;
	}
	
	/**
	 * trimEnd("/ierp//", "/") gives /ierp, and "/" alone gives the empty string.
	 */
	public static String trimEnd(String str, String val) {
		String ret = str;
		while(ret.endsWith(val)){
			ret = ret.substring(0, ret.length() - val.length());
		}
		return ret;
	}
	
	public static byte[] toBytes(String msg) {
		return msg.getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] toBytes(String msg, String charSetName) {
		return msg.getBytes(Charset.forName(charSetName));
	}
	
	/**
	 * True for null as well as for zero length.
	 */
	public static boolean isEmpty(String str){
		return str == null || str.isEmpty();
	}
}

/*
 * Treats only null and zero length as empty; a string of spaces is not empty.
 */
package com.ypyproductions.utils;

public class StringUtils {

	public static boolean isEmptyString(String str) {
		return str == null || str.length() == 0;
	}
}

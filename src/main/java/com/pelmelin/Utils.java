/*
 * Inserts a separator string every step characters, counting from the end of the source.
 */
package com.pelmelin;

public final class Utils {

	private Utils() {}

	public static String addPadding(String splitChar, String sourceString, int step) {
		if (sourceString == null || step <= 0) {
			throw new IllegalArgumentException("Don't be silly");
		} else if (sourceString.length() <= step) {
			return sourceString;
		} else {
			StringBuilder sb = new StringBuilder(sourceString);
			int pos = sourceString.length();
			// Works from the right, so inserts don't shift positions still to visit. For example,
			// "1234567" with step 3 and "," inserts at 4 and then 1, giving "1,234,567".
			while (pos > 0) {
				if (pos != sourceString.length()) {
					sb.insert(pos, splitChar);
				}
				pos -= step;
			}
			return sb.toString();
		}
	}
}

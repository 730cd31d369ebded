// Stand-in for the document generator's (RPE) string helper; not the real library.
package com.ibm.rational.rpe.common.utils;

public class CommonUtils {
	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}
}

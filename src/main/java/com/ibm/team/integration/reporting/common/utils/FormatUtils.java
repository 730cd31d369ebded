/*
 * Stateless static text helpers: one joins strings with a separator, and the other makes any
 * string usable as an XML element name.
 */
package com.ibm.team.integration.reporting.common.utils;

import java.util.Collection;

/**
 * Small text helpers for display names and XML element names.
 */
public class FormatUtils {

	private FormatUtils() {
	}

	/**
	 * Joins the strings in iteration order with the separator; null or empty gives "".
	 */
	public static String joinStrings(Collection<String> strings, String separator) {
		StringBuilder sb = new StringBuilder();
		if (strings != null) {
			for (String s : strings) {
				// The separator goes before every element but the first. A null element is
				// appended as "null" by StringBuilder.
				if (sb.length() > 0) {
					sb.append(separator);
				}
				sb.append(s);
			}
		}
		return sb.toString();
	}

	/**
	 * Makes a valid XML element name: characters not allowed in a name become '_', and a name
	 * that does not start with a letter or '_' gets a leading '_'. Null gives null.
	 */
	public static String encodeForXMLElementName(String name) {
		if (name == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(name.length() + 1);
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Letters, digits, '_', '-' and '.' are kept; any other character, such as a space or
			// ':', becomes '_'.
			boolean ok = Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
			sb.append(ok ? c : '_');
		}
		// "1st col" becomes "1st_col" and then "_1st_col". "XmlData" gets "_" because names
		// starting with xml in any case are reserved. An empty name gives "_".
		if (sb.length() == 0 || !(Character.isLetter(sb.charAt(0)) || sb.charAt(0) == '_')
				|| sb.toString().toLowerCase(java.util.Locale.ENGLISH).startsWith("xml")) { //$NON-NLS-1$
			sb.insert(0, '_');
		}
		return sb.toString();
	}
}

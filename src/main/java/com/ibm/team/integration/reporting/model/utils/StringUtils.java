package com.ibm.team.integration.reporting.model.utils;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * String helpers of the model and the UI.
 */
public class StringUtils {

	/**
	 * The text between a start and an end delimiter, with the index of the start delimiter and
	 * the index just past the end delimiter.
	 */
	public static class ParseResult {
		/** The text up to and including the start delimiter. */
		public String prefix;
		public String content;
		/** The text from the end delimiter on. */
		public String suffix;
		public int firstIndex;
		public int lastIndex;
	}

	/**
	 * Finds the first start delimiter and the first end delimiter after it. For
	 * ("a data-varname=\"x\" b", "data-varname=\"", "\"") the content is x, firstIndex 2 and
	 * lastIndex 18. Returns null when either delimiter is missing.
	 */
	public static ParseResult parseDelimitedString(String text, String start, String end) {
		if (text == null) {
			return null;
		}
		int first = text.indexOf(start);
		if (first < 0) {
			return null;
		}
		int contentStart = first + start.length();
		int contentEnd = text.indexOf(end, contentStart);
		if (contentEnd < 0) {
			return null;
		}
		ParseResult result = new ParseResult();
		result.prefix = text.substring(0, contentStart);
		result.content = text.substring(contentStart, contentEnd);
		result.suffix = text.substring(contentEnd);
		result.firstIndex = first;
		result.lastIndex = contentEnd + end.length();
		return result;
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static String join(Collection<String> items, String separator) {
		return items == null ? "" : String.join(separator, items); //$NON-NLS-1$
	}

	public static String join(String[] items, String separator) {
		return items == null ? "" : String.join(separator, items); //$NON-NLS-1$
	}

	/**
	 * ["Monday", "Friday"] gives "Monday,Friday"; null or empty gives "".
	 */
	public static String getCommaSeparatedValue(List<String> values) {
		return join(values, ","); //$NON-NLS-1$
	}

	/**
	 * The first language of an Accept-Language header without its quality, e.g. "de-DE" for
	 * "de-DE,de;q=0.9,en;q=0.8"; for a null or empty header the server's default locale, as
	 * ServletRequest.getLocale gives it (callers such as the report list query need a language).
	 */
	public static String getLanguage(String acceptLanguage) {
		if (isNullOrEmpty(acceptLanguage)) {
			return java.util.Locale.getDefault().toLanguageTag();
		}
		String first = acceptLanguage.split(",")[0]; //$NON-NLS-1$
		first = first.split(";")[0].trim(); //$NON-NLS-1$
		return first.length() == 0 ? java.util.Locale.getDefault().toLanguageTag() : first;
	}

	/**
	 * The report definition index of a split request path: the element after "reportdefinition"
	 * (e.g. 5 for ["", "rs", "reportdefinition", "5", "view"]), else the fourth element. Throws
	 * NumberFormatException or ArrayIndexOutOfBoundsException when there is none.
	 */
	public static int getReportDefinitionIndex(String[] path) {
		for (int i = 0; i < path.length - 1; i++) {
			if ("reportdefinition".equals(path[i])) { //$NON-NLS-1$
				return Integer.parseInt(path[i + 1]);
			}
		}
		return Integer.parseInt(path[3]);
	}

	public static String toLanguageTag(Locale locale) {
		return locale == null ? null : locale.toLanguageTag();
	}
}

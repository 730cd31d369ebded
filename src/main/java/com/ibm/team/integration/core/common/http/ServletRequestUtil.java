/*
 * Provides static request helpers. Content negotiation parses the Accept header into type and
 * quality pairs, sorts them by quality, and returns the first supported type that a range matches.
 */
package com.ibm.team.integration.core.common.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import com.ibm.team.integration.core.common.http.error.HttpNotAcceptableException;

/**
 * Helpers that read servlet requests.
 */
public final class ServletRequestUtil {

	private ServletRequestUtil() {
	}

	/**
	 * Picks the content type to answer with from the request's Accept header. Ranges are tried in
	 * order of their q value (ties keep header order); a range with q=0 is never used. A wildcard
	 * range chooses the default type when it matches, else the first supported type it matches.
	 * No Accept header gives the default type.
	 *
	 * @param request the request
	 * @param supported the content types that can be produced
	 * @param defaultType the type used when the client has no preference
	 * @return the chosen content type
	 * @throws HttpNotAcceptableException if the client accepts none of the supported types
	 */
	public static String getAcceptableContentType(HttpServletRequest request, Set<String> supported, String defaultType) throws HttpNotAcceptableException {
		String accept = request.getHeader("Accept"); //$NON-NLS-1$
		if (accept == null || accept.trim().length() == 0) {
			return defaultType;
		}
		List<String[]> ranges = new ArrayList<String[]>();
		// Splits plainly on ',' and ';'. Media type parameters other than q are ignored, so
		// 'text/html;level=1' is treated as text/html.
		for (String part : accept.split(",")) { //$NON-NLS-1$
			String[] pieces = part.split(";"); //$NON-NLS-1$
			// Ranges are lower-cased here and candidates in matches, so the comparison ignores
			// case.
			String type = pieces[0].trim().toLowerCase(Locale.ENGLISH);
			String q = "1"; //$NON-NLS-1$
			for (int i = 1; i < pieces.length; i++) {
				String param = pieces[i].trim();
				if (param.startsWith("q=")) { //$NON-NLS-1$
					// Keeps the raw text. A q that is not a number, such as 'q=high', later parses
					// to 0, and the range is skipped.
					q = param.substring(2).trim();
				}
			}
			// An empty entry, such as one from a trailing comma, is dropped.
			if (type.length() > 0) {
				ranges.add(new String[] { type, q });
			}
		}
		// Collections.sort is stable, so equal q values keep header order, and comparing b to a
		// puts the highest quality first. For example, 'text/plain;q=0.5, application/json' tries
		// application/json first.
		Collections.sort(ranges, new Comparator<String[]>() {
			@Override
			public int compare(String[] a, String[] b) {
				return Double.compare(quality(b[1]), quality(a[1]));
			}
		});
		for (String[] range : ranges) {
			if (quality(range[1]) <= 0) {
				continue;
			}
			String type = range[0];
			if (defaultType != null && supported.contains(defaultType) && matches(type, defaultType)) {
				return defaultType;
			}
			// Otherwise the first match in the set's iteration order is returned, so with several
			// matches the result depends on the kind of Set passed.
			for (String candidate : supported) {
				if (matches(type, candidate)) {
					return candidate;
				}
			}
		}
		throw new HttpNotAcceptableException("None of the content types " + supported + " is acceptable for: " + accept); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * An unparsable quality counts as 0, which the caller treats as not acceptable.
	 */
	private static double quality(String q) {
		try {
			return Double.parseDouble(q);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static boolean matches(String range, String type) {
		if ("*/*".equals(range) || "*".equals(range)) { //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}
		String candidate = type.toLowerCase(Locale.ENGLISH);
		if (range.endsWith("/*")) { //$NON-NLS-1$
			return candidate.startsWith(range.substring(0, range.length() - 1));
		}
		return range.equals(candidate);
	}
}

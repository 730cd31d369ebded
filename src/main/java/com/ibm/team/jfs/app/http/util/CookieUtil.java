/*
 * Parses Cookie request headers into servlet Cookie objects and formats Set-Cookie values. Parsing
 * splits every header on semicolons and commas and keeps each well-formed name=value pair. Writing
 * appends an optional Path and an Expires date in GMT.
 */
package com.ibm.team.jfs.app.http.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.Cookie;

/**
 * Reads the cookies of Cookie request headers and writes Set-Cookie header values.
 */
public final class CookieUtil {

	/** The date form of the Expires attribute (Netscape cookie form, always GMT). */
	private static final String EXPIRES_PATTERN = "EEE, dd-MMM-yyyy HH:mm:ss 'GMT'"; //$NON-NLS-1$

	private CookieUtil() {
	}

	/**
	 * Parses the cookies of Cookie headers. Each header holds {@code name=value} pairs separated
	 * by ';' (or ','). A value may be quoted; the quotes are removed. Attributes such as
	 * {@code $Path} and pairs without a name or without '=' are skipped.
	 *
	 * @param headers the values of the Cookie headers, may be null
	 * @return the cookies in header order, never null
	 */
	public static Cookie[] getCookies(Enumeration<String> headers) {
		List<Cookie> cookies = new ArrayList<Cookie>();
		if (headers == null) {
			return new Cookie[0];
		}
		while (headers.hasMoreElements()) {
			String header = headers.nextElement();
			if (header == null) {
				continue;
			}
			// For example, the header a=1; $Path=/; b="x" splits into three pairs and yields the
			// cookies a=1 and b=x, since $Path is skipped below.
			for (String pair : header.split("[;,]")) { //$NON-NLS-1$
				int eq = pair.indexOf('=');
				// An index of -1 means there is no '=', and 0 means the name is empty; both are
				// skipped before any substring is taken.
				if (eq <= 0) {
					continue;
				}
				String name = pair.substring(0, eq).trim();
				// The value runs to the end of the pair, so later '=' signs stay in it: t=a=b
				// gives the value a=b.
				String value = pair.substring(eq + 1).trim();
				if (name.length() == 0 || name.startsWith("$")) { //$NON-NLS-1$
					continue;
				}
				// The length check keeps a value made of a single quote mark as is, rather than
				// failing on substring(1, 0).
				if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
					value = value.substring(1, value.length() - 1);
				}
				try {
					cookies.add(new Cookie(name, value));
				} catch (IllegalArgumentException e) {
					// a name the servlet API does not allow, such as one with spaces, is skipped
				}
			}
		}
		return cookies.toArray(new Cookie[cookies.size()]);
	}

	/**
	 * Builds a Set-Cookie header value, for example
	 * {@code name=value; Path=/rs; Expires=Thu, 01-Jan-1970 00:00:00 GMT}.
	 *
	 * @param path the cookie path, left out when null or empty
	 * @param expires when the cookie expires, left out (a session cookie) when null
	 */
	public static String createSetCookieHeader(String name, String value, String path, Date expires) {
		// A null value is written as an empty one, giving name=.
		StringBuilder header = new StringBuilder(name).append('=').append(value == null ? "" : value); //$NON-NLS-1$
		if (path != null && path.length() > 0) {
			header.append("; Path=").append(path); //$NON-NLS-1$
		}
		if (expires != null) {
			// A new formatter is made on each call because SimpleDateFormat instances cannot be
			// shared between threads; Locale.US keeps day and month names in English whatever the
			// server's locale.
			SimpleDateFormat format = new SimpleDateFormat(EXPIRES_PATTERN, Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
			header.append("; Expires=").append(format.format(expires)); //$NON-NLS-1$
		}
		return header.toString();
	}
}

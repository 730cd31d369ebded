/*
 * Formats dates into the RFC 822 header form and parses header and cookie dates by trying several
 * patterns in turn. Each pattern gets a fresh US-locale, GMT, non-lenient formatter, so no
 * formatter state is shared between threads.
 */
package com.ibm.team.jfs.app.http.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats and parses the dates of HTTP and mail headers.
 */
public final class DateUtil {

	/** RFC 822 / RFC 1123 date, as used by mail and HTTP headers, always in GMT. */
	private static final String RFC822_PATTERN = "EEE, dd MMM yyyy HH:mm:ss zzz"; //$NON-NLS-1$
	/** The obsolete RFC 850 form still accepted in HTTP headers. */
	private static final String RFC850_PATTERN = "EEEE, dd-MMM-yy HH:mm:ss zzz"; //$NON-NLS-1$
	/** The C asctime() form still accepted in HTTP headers. */
	private static final String ASCTIME_PATTERN = "EEE MMM d HH:mm:ss yyyy"; //$NON-NLS-1$
	/** The form used by cookie Expires attributes. */
	private static final String COOKIE_PATTERN = "EEE, dd-MMM-yyyy HH:mm:ss zzz"; //$NON-NLS-1$

	/**
	 * Every formatter is set to this zone, so a pattern without a zone field, such as the asctime
	 * one, is read as GMT.
	 */
	private static final TimeZone GMT = TimeZone.getTimeZone("GMT"); //$NON-NLS-1$

	private DateUtil() {
	}

	private static SimpleDateFormat format(String pattern) {
		// SimpleDateFormat is not thread safe, so each call gets its own
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(GMT);
		// Non-lenient parsing refuses out-of-range fields such as a 31st of February or hour 25,
		// instead of rolling them into the next month or day.
		format.setLenient(false);
		return format;
	}

	/**
	 * @return the date in RFC 822 form, for example {@code Sun, 06 Nov 1994 08:49:37 GMT}
	 */
	public static String formatTimeRFC822(Date date) {
		return format(RFC822_PATTERN).format(date);
	}

	/**
	 * Parses a date in any of the forms HTTP allows (RFC 1123, RFC 850, asctime), or in the
	 * cookie Expires form.
	 *
	 * @return the date, or null if the text is in none of these forms
	 */
	public static Date parseDate(String text) {
		if (text == null) {
			return null;
		}
		String value = text.trim();
		// The length check stops a lone quote character from being cut with substring(1, 0), which
		// would throw. A quoted value such as "Sun, 06 Nov 1994 08:49:37 GMT" loses both quotes.
		if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
			value = value.substring(1, value.length() - 1);
		}
		// The first pattern that parses wins; DateFormat.parse reads from the start of the text
		// and ignores anything left after a match.
		for (String pattern : new String[] { RFC822_PATTERN, COOKIE_PATTERN, RFC850_PATTERN, ASCTIME_PATTERN }) {
			try {
				return format(pattern).parse(value);
			} catch (ParseException e) {
				// try the next form
			}
		}
		return null;
	}
}

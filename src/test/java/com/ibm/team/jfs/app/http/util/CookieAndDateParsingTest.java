/*
 * Checks CookieUtil's parsing of Cookie request headers and its building of Set-Cookie headers.
 * Also checks DateUtil's formatting of dates and its parsing of the several HTTP date forms.
 */
package com.ibm.team.jfs.app.http.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import javax.servlet.http.Cookie;

import org.junit.Test;

public class CookieAndDateParsingTest {

	@Test
	public void cookieHeadersAreSplitIntoCookies() {
		Cookie[] cookies = CookieUtil.getCookies(Collections.enumeration(Arrays.asList(
				"jfs-oauth-access-token2=abc; $Path=/rs; secret=\"x=y\"", "broken; other = 1")));

		// Two headers give three cookies. The $Path attribute and the value-less "broken" are not
		// cookies, and the spaces around '=' in "other = 1" are trimmed.
		assertEquals(3, cookies.length);
		assertEquals("jfs-oauth-access-token2", cookies[0].getName());
		assertEquals("abc", cookies[0].getValue());
		assertEquals("quotes removed, '=' kept", "x=y", cookies[1].getValue());
		assertEquals("other", cookies[2].getName());
		assertEquals("1", cookies[2].getValue());
		// A null header enumeration yields an empty array, not null.
		assertEquals(0, CookieUtil.getCookies(null).length);
	}

	@Test
	public void setCookieHeaderCarriesPathAndGmtExpiry() {
		// Date(1000) is one second after the epoch. It is written in GMT with dashes between day,
		// month and year.
		assertEquals("t=v; Path=/rs; Expires=Thu, 01-Jan-1970 00:00:01 GMT",
				CookieUtil.createSetCookieHeader("t", "v", "/rs", new Date(1000)));
		// An empty path and a null expiry leave out the Path and Expires attributes entirely.
		assertEquals("t=v", CookieUtil.createSetCookieHeader("t", "v", "", null));
	}

	@Test
	public void datesAreFormattedAndParsedInEveryHttpForm() {
		Date date = new Date(784111777000L);
		assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", DateUtil.formatTimeRFC822(date));

		assertEquals(date, DateUtil.parseDate("Sun, 06 Nov 1994 08:49:37 GMT"));
		// The RFC 850 form, where the two-digit year 94 must be read as 1994.
		assertEquals(date, DateUtil.parseDate("Sunday, 06-Nov-94 08:49:37 GMT"));
		// The asctime form: no zone, and the day of the month is not zero-padded.
		assertEquals(date, DateUtil.parseDate("Sun Nov 6 08:49:37 1994"));
		assertEquals(date, DateUtil.parseDate("Sun, 06-Nov-1994 08:49:37 GMT"));
		assertEquals(date, DateUtil.parseDate(DateUtil.formatTimeRFC822(date)));
		// Unparseable text and null both give null rather than an exception.
		assertNull(DateUtil.parseDate("yesterday"));
		assertNull(DateUtil.parseDate(null));
	}
}

/*
 * Reads headers of an Apache HttpClient request: either a single header value, or every Accept
 * header parsed into MediaRange objects sorted by falling q value.
 * MediaRange.computePreferredMediaRange relies on that order when it negotiates content.
 */
package com.ibm.team.jfs.app.http.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpRequest;
import org.apache.http.NameValuePair;

/**
 * Reads headers of HTTP requests.
 */
public final class HttpParseUtil {

	private HttpParseUtil() {
	}

	/**
	 * @return the value of the first header with the name, or null if there is none
	 */
	public static String getHeaderValue(String name, HttpRequest request) {
		Header header = request.getFirstHeader(name);
		return header == null ? null : header.getValue();
	}

	/**
	 * Parses the Accept headers of the request into media ranges, highest q value first (ties
	 * keep header order). Parameters after q are extensions; those before it belong to the type.
	 * A range whose q value is not a number counts as q=0.
	 *
	 * @return the ranges, empty when the request has no Accept header
	 */
	public static List<MediaRange> parseAcceptContentHeaders(HttpRequest request) {
		List<MediaRange> ranges = new ArrayList<MediaRange>();
		for (Header header : request.getHeaders("Accept")) { //$NON-NLS-1$
			// getElements splits the header on commas, so "text/html, application/xml;q=0.9" gives
			// two elements, each with its own parameters.
			for (HeaderElement element : header.getElements()) {
				String type = element.getName();
				if (element.getValue() != null) {
					// the element is name=value only when the header is malformed
					type = type + '=' + element.getValue();
				}
				// An empty element, such as one left by a trailing comma, is skipped.
				if (type.trim().length() == 0) {
					continue;
				}
				Map<String, String> parameters = null;
				Map<String, String> extensions = null;
				Float quality = null;
				for (NameValuePair param : element.getParameters()) {
					// Only the first q parameter sets the quality; a later one is stored as an
					// extension. For "text/html;level=1;q=0.5;x=y" the parameters are {level=1},
					// the quality is 0.5 and the extensions are {x=y}.
					if (quality == null && "q".equalsIgnoreCase(param.getName())) { //$NON-NLS-1$
						try {
							quality = Float.valueOf(param.getValue());
						} catch (RuntimeException e) {
							// A q without a value makes Float.valueOf throw NullPointerException,
							// and text such as "high" makes it throw NumberFormatException. Both
							// give q=0.
							quality = Float.valueOf(0f);
						}
					} else if (quality == null) {
						if (parameters == null) {
							parameters = new LinkedHashMap<String, String>();
						}
						parameters.put(param.getName(), param.getValue());
					} else {
						if (extensions == null) {
							extensions = new LinkedHashMap<String, String>();
						}
						extensions.put(param.getName(), param.getValue());
					}
				}
				ranges.add(new MediaRange(type, parameters, quality, extensions));
			}
		}
		// Collections.sort is stable, and that stability keeps ranges of equal quality in header
		// order.
		Collections.sort(ranges, new Comparator<MediaRange>() {
			@Override
			public int compare(MediaRange a, MediaRange b) {
				return Float.compare(b.getQuality(), a.getQuality());
			}
		});
		return ranges;
	}
}

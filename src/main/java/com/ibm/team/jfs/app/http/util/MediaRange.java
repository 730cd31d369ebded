/*
 * Models one Accept media range, or one media type a resource offers, together with its
 * parameters, q value and extensions. computePreferredMediaRange gets the request's ranges from
 * HttpParseUtil, already sorted by falling q value, and scores each offered type against them
 * through matches.
 */
package com.ibm.team.jfs.app.http.util;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpRequest;

/**
 * A media range of an Accept header, such as {@code text/*;q=0.5}, or a media type a resource can
 * produce with its own preference.
 */
public class MediaRange {

	private final String type;
	private final Map<String, String> parameters;
	/**
	 * Stays null when no q was given, so toString can leave the q out while getQuality still
	 * reports 1.
	 */
	private final Float quality;
	private final Map<String, String> extensions;

	/**
	 * @param type the media type or range, such as {@code application/xml} or {@code text/*}
	 * @param parameters the media type parameters, may be null
	 * @param quality the q value, null meaning 1
	 * @param extensions the accept-extensions after the q value, may be null
	 */
	public MediaRange(String type, Map<String, String> parameters, Float quality, Map<String, String> extensions) {
		// Types are stored in lower case so that matches can compare them exactly. A null type
		// throws NullPointerException here.
		this.type = type.trim().toLowerCase(Locale.ENGLISH);
		this.parameters = parameters;
		this.quality = quality;
		this.extensions = extensions;
	}

	/** @return the media type or range, in lower case */
	public String getType() {
		return type;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	/** @return the q value, 1 when none was given */
	public float getQuality() {
		return quality == null ? 1.0f : quality.floatValue();
	}

	public Map<String, String> getExtensions() {
		return extensions;
	}

	/**
	 * @return true if this range covers the media type: equal types, {@code type/*} for any
	 *         subtype, or {@code *}{@code /*}
	 */
	public boolean matches(String mediaType) {
		String other = mediaType.toLowerCase(Locale.ENGLISH);
		if (type.equals("*/*") || type.equals("*")) { //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}
		if (type.endsWith("/*")) { //$NON-NLS-1$
			return other.startsWith(type.substring(0, type.length() - 1));
		}
		return type.equals(other);
	}

	/**
	 * Chooses which of the available media types to answer the request with. Each available type
	 * scores its own quality times the quality of the most specific Accept range covering it;
	 * the highest score wins, ties going to the type listed first. A request without an Accept
	 * header accepts everything.
	 *
	 * @return the chosen type, or null if the request accepts none of them
	 */
	public static MediaRange computePreferredMediaRange(List<MediaRange> available, HttpRequest request) {
		List<MediaRange> accepted = HttpParseUtil.parseAcceptContentHeaders(request);
		MediaRange best = null;
		float bestScore = 0f;
		for (MediaRange candidate : available) {
			// The value -1 marks a candidate that no range covers, and the acceptQuality > 0 test
			// below then excludes it. With no Accept header every candidate gets 1.
			float acceptQuality = accepted.isEmpty() ? 1.0f : -1f;
			int specificity = -1;
			for (MediaRange range : accepted) {
				if (!range.matches(candidate.getType())) {
					continue;
				}
				int rangeSpecificity = range.type.startsWith("*") ? 0 : range.type.endsWith("/*") ? 1 : 2; //$NON-NLS-1$ //$NON-NLS-2$
				if (rangeSpecificity > specificity) {
					specificity = rangeSpecificity;
					acceptQuality = range.getQuality();
				}
			}
			float score = acceptQuality * candidate.getQuality();
			if (acceptQuality > 0 && score > bestScore) {
				best = candidate;
				bestScore = score;
			}
		}
		return best;
	}

	@Override
	public String toString() {
		return quality == null ? type : type + ";q=" + quality; //$NON-NLS-1$
	}
}

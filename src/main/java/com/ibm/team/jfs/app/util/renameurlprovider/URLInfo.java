/*
 * Holds one URL prefix with its description, optional rename target, occurrence count and longest
 * matching URL length, all fixed at construction. A single shared comparator sorts these records
 * by prefix text.
 */
package com.ibm.team.jfs.app.util.renameurlprovider;

import java.util.Comparator;

/**
 * A URL prefix found in the data: how often it occurs and the longest URL that starts with it.
 */
public class URLInfo {

	/**
	 * Uses String.compareTo, so the order is case-sensitive and follows UTF-16 code units: "B"
	 * sorts before "a". A null url throws a NullPointerException during sorting.
	 */
	private static final Comparator<URLInfo> ASC_BY_URL = new Comparator<URLInfo>() {
		@Override
		public int compare(URLInfo a, URLInfo b) {
			return a.url.compareTo(b.url);
		}
	};

	private final String url;
	private final String description;
	private final String newUrl;
	private final Integer count;
	private final Integer maxLength;

	/**
	 * @param newUrl the URL this prefix is renamed to, or null
	 */
	public URLInfo(String url, String description, String newUrl, int count, int maxLength) {
		this.url = url;
		this.description = description;
		this.newUrl = newUrl;
		this.count = Integer.valueOf(count);
		this.maxLength = Integer.valueOf(maxLength);
	}

	/** @return the order of the URLs' text */
	public static Comparator<URLInfo> getAscByUrlComparator() {
		return ASC_BY_URL;
	}

	public String getUrl() {
		return url;
	}

	public String getDescription() {
		return description;
	}

	public String getNewUrl() {
		return newUrl;
	}

	public Integer getCount() {
		return count;
	}

	public Integer getMaxLength() {
		return maxLength;
	}
}

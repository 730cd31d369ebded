package com.ibm.team.jfs.app.util.jpimapping;

import com.ibm.team.jfs.app.util.renameurlprovider.URLInfo;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * A urlSet container class that collects urls and stores them with their common prefix to a set of urlPrefixes.
 *
 * Usage:
 *  - Call the {@link #UrlPrefixSet(Collection, String) constructor} with:
 *    - a collection of prefixes to ignore
 *    - a String describing the type of url that is added (context information for the urlPrefix)
 *  - add one or more urls via {@link #addUrl(String, String)}.
 *  - retrieve the result via {@link #getPrefixes()} or write it directly to a {@link Writer} via {@link #writeTo(Writer)}.
 *
 * When a url is added, it is reduced to its prefix (protocol, host and first path segment). Urls with an identical
 * prefix are grouped, collecting their occurrence count, the maximum string-length of all grouped urls and the
 * different context descriptions.
 *
 */
public class UrlPrefixSet {

	private Map<String, UrlMatch> prefixes = new HashMap<String, UrlMatch>();

	// Group 1 = URL-Prefix containing protocol, host and the first path level; group 2 = protocol
	private Pattern matchPattern = Pattern
			.compile("((http[s]?|ftp[s]?)://(?!(localhost))\\p{L}[^/#%&\\?]*(/[^/#%&\\?]+)?).*");
	private List<String> ignorePrefixes = new ArrayList<String>();

	private String urlDescription;



	public UrlPrefixSet(Collection<String>ignorePrefixes, String urlDescription) {
		if (ignorePrefixes != null) {
			for (String s : ignorePrefixes) {
				Matcher m = matchPattern.matcher(s.trim());
				if (m.matches()) {
					this.ignorePrefixes.add(m.group(1).toLowerCase());
				}
			}
		}
		this.urlDescription = urlDescription;
	}

	public void addUrl(String url, String desc) {
		if (url == null) return;
		String origUrl = url;
		// Only lowercase schemes match. The host must start with a letter, so numeric addresses do
		// not match, and it must not start with "localhost". Urls that do not match are dropped
		// silently.
		Matcher m = matchPattern.matcher(url.trim());
		if (!m.matches()) {
			return;
		}
		url = m.group(1);

		String urlLC = url.toLowerCase();
		for (String ignorePrefix : ignorePrefixes) {
			if (urlLC.startsWith(ignorePrefix)) {
				return;
			}
		}

		UrlMatch urlMatch = prefixes.get(url);
		if (urlMatch == null) {
			urlMatch = new UrlMatch(url);
			prefixes.put(url, urlMatch);
		}
		urlMatch.count++;
		// The length is that of the url as passed, before trimming.
		urlMatch.maxLength = Math.max(urlMatch.maxLength, origUrl.length());
		urlMatch.desc.add(desc);
	}

	public List<URLInfo> getPrefixes() {
		// The set is ordered by URLInfo's comparator; entries it treats as equal keep only the
		// first.
		Set<URLInfo> l = new TreeSet<URLInfo>(URLInfo.getAscByUrlComparator());
		for (UrlMatch m : prefixes.values()) {
			// A single context description is shown as is; several are shown as "*".
			String desc = String.format("%s (%s)", urlDescription, (m.desc.size() > 1) ? "*" : m.desc.iterator().next());
			l.add(new URLInfo(m.url, desc, null, m.count, m.maxLength));
		}
		return new ArrayList<URLInfo>(l);
	}

	public void writeTo(Writer w) throws IOException {
		for (URLInfo urlInfo : getPrefixes()) {
			w.append(urlInfo.getUrl()).append(' ')
					.append('(').append(urlInfo.getCount().toString())
					.append(',').append(urlInfo.getMaxLength().toString()).append(')')
					.append('\n');
		}
	}

	private class UrlMatch {
		public String url;
		public int count = 0;
		public int maxLength = 0;
		public Set<String> desc = new TreeSet<String>();

		public UrlMatch(String url) {
			this.url = url;
			count=0;
			// This replaces the TreeSet from the field initialiser with a HashSet, which also
			// holds a null description.
			desc = new HashSet<String>();
		}
	}
}

package com.ibm.team.integration.reporting.common.serverrename;

import java.util.Comparator;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlPrefixMap extends TreeMap<String, String> {
	
	private static final long serialVersionUID = 1L;
	private Pattern pattern;

	
	public UrlPrefixMap() {
		// sorts the map in descending order of key length, hence the parameter
		super(new Comparator<String>() {
			@Override
			public int compare(String url1, String url2) {
				// Equal lengths fall back to string order, because returning 0 would make the
				// TreeMap treat two distinct keys as one.
				final int comparison = url2.length() - url1.length();
				if (comparison == 0) {
					return url1.compareTo(url2);
				}
				return comparison;
			}
		});
	}
	
	public UrlPrefixMap append(String source, String target) {
		pattern = null;
		put(source, target);
		return this;
	}
	
	@Override
	public String put(String source, String target) {
		// Every insertion drops the cached pattern so that it is rebuilt with the new key.
		pattern = null;
		return super.put(source, target);
	}
	
	public Pattern getMatchingPattern() {
		if (pattern == null) {
			final StringBuilder re = new StringBuilder().append('(');
			for (final String sourceUrl : keySet()) {
				re.append(Pattern.quote(sourceUrl))
				  .append("(?!\\w)") // negative lookahead, ensures the match is not incomplete
				  .append('|');
			}
			// the trailing '|' becomes the closing parenthesis
			re.setCharAt(re.length() - 1, ')');
			// With an empty map the builder holds only "(", which becomes ")" and fails to
			// compile, so at least one entry is needed.
			pattern = Pattern.compile(re.toString());
		}
		return pattern;
	}
	
	/**
	 * Replaces, one by one, the prefixes in the map.
	 * 
	 * @param input
	 *            The input string to perform the replacements on.
	 * @return The result of the replacements, or null if nothing matched.
	 */
	public String replaceUrls(final String input) {
		final Matcher m = getMatchingPattern().matcher(input);
		final StringBuffer sb = new StringBuffer();
		// Group 1 is the whole alternation, so it is exactly one quoted key and get finds its
		// target. Targets go through appendReplacement, so "$" and "\" in them are read as group
		// references and escapes.
		while (m.find()) {
			// only replace the matched prefixes with the target URL
			m.appendReplacement(sb, get(m.group(1)));
		}
		if (sb.length() == 0) {
			// there was no match
			return null;
		}
		m.appendTail(sb);
		return sb.toString();
	}
}

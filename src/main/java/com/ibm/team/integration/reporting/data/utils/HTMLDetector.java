/*
 * Detects and strips markup with regular expressions. isHTMLText looks for a tag or an entity.
 * stripHTMLTags turns break-like tags into new lines before removing the remaining tags.
 */
package com.ibm.team.integration.reporting.data.utils;

import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Tells HTML-formatted values (rich text attributes) from plain text and reduces them to text.
 */
public class HTMLDetector {

	/** An opening, closing or self-closing tag, or an HTML comment. */
	private static final Pattern TAG = Pattern.compile("<!--.*?-->|</?[a-zA-Z][a-zA-Z0-9]*(\\s[^<>]*)?/?>", Pattern.DOTALL); //$NON-NLS-1$
	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#x[0-9a-fA-F]+|[a-zA-Z]+);"); //$NON-NLS-1$
	private static final Pattern BREAK = Pattern.compile("<br\\s*/?>|</p>|</div>|</li>", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

	private HTMLDetector() {
	}

	/**
	 * True when the text holds an HTML tag or a character entity.
	 */
	public static boolean isHTMLText(String text) {
		// A text with neither < nor & cannot match either pattern, so the regular expressions are
		// skipped. "1 < 2" still returns false because a tag needs a letter after <.
		if (text == null || text.indexOf('<') < 0 && text.indexOf('&') < 0) {
			return false;
		}
		return TAG.matcher(text).find() || ENTITY.matcher(text).find();
	}

	/**
	 * Removes the tags (line breaks and ends of paragraphs become new lines) and decodes the
	 * entities.
	 */
	public static String stripHTMLTags(String text) {
		if (text == null) {
			return null;
		}
		// Breaks are replaced first because the TAG pass would otherwise remove them:
		// "a<br/>b&amp;c" becomes a, then a new line, then b&c.
		String result = BREAK.matcher(text).replaceAll("\n"); //$NON-NLS-1$
		result = TAG.matcher(result).replaceAll(""); //$NON-NLS-1$
		return StringEscapeUtils.unescapeHtml4(result).trim();
	}
}

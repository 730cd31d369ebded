/*
 * Converts the text index language setting into a Locale, falling back to English when the setting
 * is blank.
 */
package com.ibm.team.integration.lqe.lib.dataset.lucene;

import java.util.Locale;

/**
 * Helpers for the Lucene text index.
 */
public class LuceneUtil {

	private LuceneUtil() {
	}

	/**
	 * The locale of the text index language setting (lqe.fts.lang), e.g. "ja" or "de_DE". An
	 * empty setting means English.
	 */
	public static Locale getLocale(String ftsLang) {
		if (ftsLang == null || ftsLang.trim().isEmpty()) {
			return Locale.ENGLISH;
		}
		// Underscores become hyphens because Locale.forLanguageTag reads hyphenated tags, so
		// "de_DE" becomes "de-DE".
		return Locale.forLanguageTag(ftsLang.trim().replace('_', '-'));
	}
}

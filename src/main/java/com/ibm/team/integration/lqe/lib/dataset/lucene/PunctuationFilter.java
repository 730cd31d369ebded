/*
 * Drops punctuation characters from each token in an analysis chain, compacting the term buffer in
 * place and discarding tokens that end up empty.
 */
package com.ibm.team.integration.lqe.lib.dataset.lucene;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * A {@link TokenFilter} that removes leading, embedded and trailing punctuation from each token,
 * e.g. "o'neil" becomes "oneil" and "u.s.a" becomes "usa". A token made only of punctuation
 * produces no token at all.
 */
public final class PunctuationFilter extends TokenFilter {
	private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);

	protected PunctuationFilter(TokenStream input) {
		super(input);
	}

	/**
	 * Only the Unicode punctuation categories count. Symbols such as '+', '$' or '©' are kept.
	 */
	static boolean isPunctuation(int c) {
		switch (Character.getType(c)) {
		case Character.CONNECTOR_PUNCTUATION:
		case Character.DASH_PUNCTUATION:
		case Character.START_PUNCTUATION:
		case Character.END_PUNCTUATION:
		case Character.INITIAL_QUOTE_PUNCTUATION:
		case Character.FINAL_QUOTE_PUNCTUATION:
		case Character.OTHER_PUNCTUATION:
			return true;
		default:
			return false;
		}
	}

	@Override
	public boolean incrementToken() throws IOException {
		while (input.incrementToken()) {
			final char[] buffer = termAtt.buffer();
			final int length = termAtt.length();
			int out = 0;
			// Kept characters are shifted left over the removed ones. For "(a-b)" the buffer
			// becomes "ab" and the length becomes 2.
			for (int i = 0; i < length; i++) {
				if (!isPunctuation(buffer[i])) {
					buffer[out++] = buffer[i];
				}
			}
			// An empty result means the loop reads the next input token, so several
			// all-punctuation tokens in a row are all skipped.
			if (out > 0) {
				termAtt.setLength(out);
				return true;
			}
			// only punctuation: skip the token
		}
		return false;
	}
}

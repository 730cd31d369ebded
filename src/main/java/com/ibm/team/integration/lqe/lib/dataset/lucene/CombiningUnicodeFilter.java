package com.ibm.team.integration.lqe.lib.dataset.lucene;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * A {@link TokenFilter} that removes combining Unicode characters.
 */
public final class CombiningUnicodeFilter extends TokenFilter {
	private CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);

	/**
	 * @param input  {@link TokenStream} which contains the tokens you wish to have filtered.
	 */
	protected CombiningUnicodeFilter(TokenStream input) {
		super(input);
	}

	/**
	 * Is the specified character a unicode combining character?
	 * <p>
	 * Note that this test only covers the Combining Diacritical Marks block (U+0300 to U+036F),
	 * expand this test as required to include more
	 * 
	 * @param codePoint the character to test
	 * @return true if the character is a combining character
	 */
	private boolean isCombiningUnicode(char codePoint) {
		// Compares single UTF-16 units; every mark in this block lies in the Basic Multilingual
		// Plane, so one char covers each of them.
		if ('\u0300' <= codePoint && codePoint <= '\u036f') {
			return true;
		} else {
			return false;
		}
	}

	/** Returns the next input token with combining characters removed.
	 * If the entire token consists of combining characters, the token is skipped entirely.
	 * 
	 * @return true if a token is available.
	 * @throws IOException
	 */
	@Override
	public boolean incrementToken() throws IOException {

		// holds the entire next token
		if (!input.incrementToken())
			return false;

		char[] buffer = termAtt.buffer();
		int resultStart = -1; // -1 means it hasn't been started to change
		int actualLength = termAtt.length();

		// Removal is done in place: each run of marks is closed by shifting the rest of the buffer
		// left over it. Example: "a", U+0301, "b" (length 3) sets resultStart to 1, then at "b"
		// copies one char to index 1, giving "ab" with length 2.
		for (int i = 0; i < actualLength; i++) {
			char c = buffer[i];
			if (isCombiningUnicode(c)) {
				// we've found a combining character, either start or continue the gap
				if (resultStart == -1)
					resultStart = i;

			} else {
				// we've not found a combining character
				if (resultStart != -1) {
					// we've found a combining character earlier but not currently
					// means we've previously been in a gap, so now shuffle back
					// the non-removed character values from i until the end of the
					// string back i - length
					System.arraycopy(buffer, i, buffer, resultStart, actualLength - i);
					actualLength -= ((i) - resultStart);
					// Resume just after the shifted character, which is already known not to be a
					// mark.
					i = resultStart;
					resultStart = -1;

				}
				// otherwise this normal case, so do nothing!
			}
		}
		// A run of marks that reaches the end of the token is simply cut off.
		if (resultStart != -1)
			actualLength = resultStart;

		if (actualLength != termAtt.length()) {
			if (actualLength == 0) // after removing combining characters, we're left with nothing
				return incrementToken(); // do it all again!
			termAtt.copyBuffer(buffer, 0, actualLength);
		}

		// return next word!
		return true;
	}
}

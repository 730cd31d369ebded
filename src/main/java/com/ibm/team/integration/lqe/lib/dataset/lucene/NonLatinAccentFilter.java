/*
 * Strips combining accents from non-ASCII letters in each token by Unicode decomposition.
 * incrementToken lets all-ASCII tokens through untouched. It rebuilds the others one character at
 * a time, using isAccent to drop the marks, and writes the term back only when it changed.
 */
package com.ibm.team.integration.lqe.lib.dataset.lucene;

import java.io.IOException;
import java.text.Normalizer;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * A {@link TokenFilter} that removes the accents of the letters that ASCII folding leaves alone,
 * such as Greek and Cyrillic letters: "&#940;" becomes "&#945;" and "&#1081;" becomes "&#1080;".
 * A letter is replaced by its canonical decomposition without the combining marks; Hangul
 * syllables are kept as they are.
 */
public final class NonLatinAccentFilter extends TokenFilter {
	private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);

	protected NonLatinAccentFilter(TokenStream input) {
		super(input);
	}

	static boolean isAccent(char c) {
		// Only nonspacing marks (category Mn) count as accents; enclosing and spacing marks are
		// kept.
		return Character.getType(c) == Character.NON_SPACING_MARK;
	}

	@Override
	public boolean incrementToken() throws IOException {
		if (!input.incrementToken()) {
			return false;
		}
		final char[] buffer = termAtt.buffer();
		final int length = termAtt.length();
		boolean ascii = true;
		// This is a fast path: a token whose characters are all ASCII is returned without being
		// copied.
		for (int i = 0; i < length && ascii; i++) {
			ascii = buffer[i] < 0x80;
		}
		if (ascii) {
			return true;
		}
		final StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			final char c = buffer[i];
			// Hangul syllables are kept because NFD would split them into separate jamo.
			// Surrogates are kept because half a pair cannot be normalized on its own. Accented
			// Latin letters are not in either range, so they are decomposed here as well.
			if (c < 0x80 || (c >= '\uac00' && c <= '\ud7a3') || Character.isSurrogate(c)) {
				sb.append(c);
				continue;
			}
			final String decomposed = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
			for (int j = 0; j < decomposed.length(); j++) {
				final char d = decomposed.charAt(j);
				// The first character of the decomposition is always kept, so a combining mark
				// standing alone in the token survives.
				if (!isAccent(d) || j == 0) {
					sb.append(d);
				}
			}
		}
		if (sb.length() != length || !sb.toString().equals(termAtt.toString())) {
			termAtt.setEmpty().append(sb);
		}
		return true;
	}
}

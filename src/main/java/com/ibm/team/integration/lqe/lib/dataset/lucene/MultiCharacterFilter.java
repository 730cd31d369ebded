/*
 * Expands umlauts in the tokens of a Lucene analysis chain. expand rewrites a term buffer using
 * expansion and returns null when nothing changes. incrementToken then, depending on mode,
 * rewrites the term in place or holds the expanded form back in pending. The held form is emitted
 * on the next call as an extra token at the same position. Each call emits at most one token, so
 * the pending fields carry state between calls and reset clears them.
 */
package com.ibm.team.integration.lqe.lib.dataset.lucene;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.AttributeSource;

/**
 * A {@link TokenFilter} for the letters that stand for two letters when written without accents:
 * the umlauts &auml;, &ouml; and &uuml; (ae, oe, ue). The mode is a set of flags:
 * <ul>
 * <li>{@link #INDEX} (indexing): the token is kept, and its expanded form ("mueller" for
 * "m&uuml;ller") is added at the same position, so a query may use either spelling;</li>
 * <li>{@link #KEEP} (querying): the token is kept as it is;</li>
 * <li>{@link #EXPAND} (querying with umlauts expanded): the token is replaced by its expanded
 * form.</li>
 * </ul>
 * Tokens without such letters pass unchanged. Folding of other accents is left to the filters
 * that follow.
 */
public final class MultiCharacterFilter extends TokenFilter {

	/**
	 * The flags are tested with INDEX first, so INDEX combined with EXPAND behaves like INDEX.
	 * KEEP is never tested: any mode without INDEX or EXPAND leaves tokens unchanged.
	 */
	public static final int INDEX = 1;
	public static final int KEEP = 2;
	public static final int EXPAND = 4;

	private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
	private final PositionIncrementAttribute posIncAtt = addAttribute(PositionIncrementAttribute.class);
	private final int mode;

	/**
	 * The captured attributes of the original token, reused for the extra expanded token.
	 */
	private AttributeSource.State pending;
	private String pendingTerm;

	protected MultiCharacterFilter(TokenStream input, int mode) {
		super(input);
		this.mode = mode;
	}

	static String expansion(char c) {
		switch (c) {
		case '\u00e4': return "ae"; //$NON-NLS-1$
		case '\u00f6': return "oe"; //$NON-NLS-1$
		case '\u00fc': return "ue"; //$NON-NLS-1$
		case '\u00c4': return "Ae"; //$NON-NLS-1$
		case '\u00d6': return "Oe"; //$NON-NLS-1$
		case '\u00dc': return "Ue"; //$NON-NLS-1$
		default: return null;
		}
	}

	/**
	 * @return the expanded term, or null when the term has no letter to expand
	 */
	static String expand(char[] buffer, int length) {
		StringBuilder sb = null;
		for (int i = 0; i < length; i++) {
			final String e = expansion(buffer[i]);
			if (e != null && sb == null) {
				// The builder is created only at the first expandable letter, with the letters
				// before it copied in. For "müller", i=1 gives "m", then "ue" is appended, then
				// "ller", giving "mueller". The capacity is only a starting size.
				sb = new StringBuilder(length + 4).append(buffer, 0, i);
			}
			if (sb != null) {
				if (e != null) {
					sb.append(e);
				} else {
					sb.append(buffer[i]);
				}
			}
		}
		return (sb == null) ? null : sb.toString();
	}

	@Override
	public boolean incrementToken() throws IOException {
		// Restoring the saved state copies the original token's other attributes, such as offsets.
		// A position increment of 0 places the expanded term on the same position.
		if (pending != null) {
			restoreState(pending);
			termAtt.setEmpty().append(pendingTerm);
			posIncAtt.setPositionIncrement(0);
			pending = null;
			pendingTerm = null;
			return true;
		}
		if (!input.incrementToken()) {
			return false;
		}
		final String expanded = expand(termAtt.buffer(), termAtt.length());
		if (expanded != null) {
			if ((mode & INDEX) != 0) {
				// The original token is returned now, and its expanded form follows on the next
				// call.
				pending = captureState();
				pendingTerm = expanded;
			} else if ((mode & EXPAND) != 0) {
				termAtt.setEmpty().append(expanded);
			}
		}
		return true;
	}

	@Override
	public void reset() throws IOException {
		super.reset();
		// Clearing here keeps an expansion left over from an earlier use of the stream from being
		// emitted first.
		pending = null;
		pendingTerm = null;
	}
}

package com.ibm.team.integration.lqe.lib.dataset.lucene;

import java.util.Locale;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.StopwordAnalyzerBase;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.en.EnglishPossessiveFilter;
import org.apache.lucene.analysis.en.PorterStemFilter;
import org.apache.lucene.analysis.icu.ICUFoldingFilter;
import org.apache.lucene.analysis.ja.JapaneseAnalyzer;
import org.apache.lucene.analysis.ja.JapaneseBaseFormFilter;
import org.apache.lucene.analysis.ja.JapaneseKatakanaStemFilter;
import org.apache.lucene.analysis.ja.JapanesePartOfSpeechStopFilter;
import org.apache.lucene.analysis.ja.JapaneseTokenizer;
import org.apache.lucene.analysis.miscellaneous.ASCIIFoldingFilter;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;

/**
 * <p>
 * Lucene Analyzer for LQE.
 * </p>
 * If locale is Japanese then a special analyzer is used optimized for Japanese. Otherwise, the standard
 * English one is used.
 * <p>
 * Tokenizes the input using the {@link StandardTokenizer} for English.
 * </p>
 * 
 */
public class LQEAnalyzer extends StopwordAnalyzerBase {
	/** Type of analysis to be performed for either indexing or querying. */
	public static enum Mode {
		INDEXING, QUERY
	};

	private Mode _mode;
	private Locale _locale;
	private boolean _expandUmlaut;

	/**
	 * Constructs an analyzer for the specified locale.
	 * 
	 * @param mode
	 *            tokenize for indexing or querying
	 * @param locale
	 *            for the language to be tokenized
	 * @param expandUmlaut
	 *            should umlauts/diaeresis/welsh y-hat letters be expanded?
	 */
	public LQEAnalyzer(Mode mode, Locale locale, boolean expandUmlaut) {
		// The stop set given to the base class is read by neither chain below; the Japanese chain
		// builds its own StopFilter from the same default set, and the other chain has none.
		super(JapaneseAnalyzer.getDefaultStopSet());
		_mode = mode;
		_locale = locale;
		_expandUmlaut = expandUmlaut;
	}

	/**
	 * Build a {@link TokenStreamComponents} instance setup to tokenize the given field. If locale is Japanese
	 * then a Japanese filter chain is used. Otherwise, use the standard built LQE analyzer.
	 * 
	 * @param fieldName
	 *            field to tokenise.
	 * @return new {@link Analyzer.TokenStreamComponents} instance that holds the tokenizer and the
	 *         filters to apply.
	 */
	@Override
	protected Analyzer.TokenStreamComponents createComponents(String fieldName) {
		// _locale must not be null. Only the language code is compared, so any Japanese locale,
		// with or without a country, takes the Japanese chain, where mode and expandUmlaut have no
		// effect.
		String current = _locale.getLanguage();
		Analyzer.TokenStreamComponents result = null;

		if (Locale.JAPANESE.getLanguage().equals(current)) {
			// build special Japanese only analysis
			Tokenizer tokenizer = new JapaneseTokenizer(null, true, JapaneseTokenizer.Mode.SEARCH);
			TokenStream stream;

			stream = new JapaneseBaseFormFilter(tokenizer);
			stream = new JapanesePartOfSpeechStopFilter(stream, JapaneseAnalyzer.getDefaultStopTags());
			stream = new ICUFoldingFilter(stream);
			stream = new StopFilter(stream, JapaneseAnalyzer.getDefaultStopSet());
			stream = new JapaneseKatakanaStemFilter(stream);
			stream = new LowerCaseFilter(stream);

			result = new TokenStreamComponents(tokenizer, stream);

		} else {
			Tokenizer tokenizer = new StandardTokenizer();
			TokenStream stream;

			stream = new StandardFilter(tokenizer);

			// remove English possessives 's
			stream = new EnglishPossessiveFilter(stream);
			// Lower-casing has to come before stemming, because the Porter stemmer only handles
			// lower-case input.
			stream = new LowerCaseFilter(stream);

			// Process leading, embedded and trailing punctuation
			stream = new PunctuationFilter(stream);

			// Stem before any 'normalization' of the logical characters
			PorterStemFilter porterStemFilter = new PorterStemFilter(stream);
			// After the character stream has been stemmed, logical
			// characters are mapped depending on the mode:
			// 1 for indexing, 4 for querying with expanded umlauts, 2 otherwise
			stream = new MultiCharacterFilter(porterStemFilter, _mode == LQEAnalyzer.Mode.INDEXING
					? 1
					: _expandUmlaut == true
							? 4
							: 2);

			// ASCII folding runs after MultiCharacterFilter so the mode-dependent mapping still
			// sees the original accented letters; folding first would reduce them to plain base
			// letters before that mapping.
			stream = new ASCIIFoldingFilter(stream);
			stream = new NonLatinAccentFilter(stream);
			// Placed last, so combining marks left by the earlier filters are dropped; a token
			// made only of such marks produces no token at all.
			stream = new CombiningUnicodeFilter(stream);

			result = new TokenStreamComponents(tokenizer, stream);
		}
		return result;
	}
}

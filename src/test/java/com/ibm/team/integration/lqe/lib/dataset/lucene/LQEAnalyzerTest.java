/*
 * Runs LQEAnalyzer over short strings and compares the token lists it yields, covering punctuation
 * removal, umlaut expansion, accent folding and the language-to-Locale mapping in LuceneUtil.
 */
package com.ibm.team.integration.lqe.lib.dataset.lucene;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.junit.Test;

/**
 * The text analysis chain: punctuation, umlaut expansion, accent folding and combining marks.
 */
public class LQEAnalyzerTest {

    /**
     * Follows Lucene's TokenStream contract: reset before the first incrementToken, then end and
     * close. A "+" prefix marks a token with position increment 0, one that shares its position
     * with the token before it.
     */
    private static List<String> tokens(Analyzer analyzer, String text) throws IOException {
        List<String> result = new ArrayList<String>();
        TokenStream stream = analyzer.tokenStream("lex", text);
        CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
        PositionIncrementAttribute pos = stream.addAttribute(PositionIncrementAttribute.class);
        stream.reset();
        while (stream.incrementToken()) {
            result.add((pos.getPositionIncrement() == 0 ? "+" : "") + term.toString());
        }
        stream.end();
        stream.close();
        return result;
    }

    private static Analyzer analyzer(LQEAnalyzer.Mode mode, boolean expand) {
        // The expand flag chooses between folding umlauts to the base letter and expanding them to
        // a two-letter spelling.
        return new LQEAnalyzer(mode, LuceneUtil.getLocale(null), expand);
    }

    @Test
    public void punctuationInsideWordsIsRemoved() throws IOException {
        // Apostrophes and dots inside words are dropped and letters lowercased, so "O'Neil"
        // becomes oneil and "U.S.A" becomes usa.
        assertEquals("[oneil, usa]", tokens(analyzer(LQEAnalyzer.Mode.QUERY, false), "O'Neil U.S.A").toString());
    }

    @Test
    public void indexingKeepsBothSpellingsOfAnUmlaut() throws IOException {
        // At index time both forms are emitted at one position, so a query folded to muller and
        // one expanded to mueller both match.
        assertEquals("[muller, +mueller]", tokens(analyzer(LQEAnalyzer.Mode.INDEXING, true), "Müller").toString());
    }

    @Test
    public void queriesFoldOrExpandUmlauts() throws IOException {
        assertEquals("[muller]", tokens(analyzer(LQEAnalyzer.Mode.QUERY, false), "Müller").toString());
        // A query uses one form only: the folded one without expand, the expanded one with it.
        assertEquals("[mueller]", tokens(analyzer(LQEAnalyzer.Mode.QUERY, true), "Müller").toString());
    }

    @Test
    public void accentsOfNonLatinLettersAreRemoved() throws IOException {
        // Greek alpha with tonos, and Cyrillic short i
        assertEquals("[\u03b1\u03b2, \u0438\u0433]", tokens(analyzer(LQEAnalyzer.Mode.QUERY, false), "\u03ac\u03b2 \u0439\u0433").toString());
    }

    @Test
    public void localesFromTheLanguageSetting() {
        // An empty setting gives English, and a language_country setting such as de_DE fills in
        // the country.
        assertEquals(Locale.ENGLISH, LuceneUtil.getLocale(""));
        assertEquals("ja", LuceneUtil.getLocale("ja").getLanguage());
        assertEquals("DE", LuceneUtil.getLocale("de_DE").getCountry());
    }
}

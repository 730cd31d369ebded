/*
 * Walks the input once as a small state machine. strip enters the default state, which hands off
 * to the IRI, quoted-string or comment state; each of these consumes code points until its
 * terminator and then returns. All states share the read cursor nextCharIndex and append to the
 * after buffer, so text outside comments is copied unchanged. A second strip call finds the cursor
 * at the end and returns the same text.
 */
package com.ibm.team.integration.reporting.model.utils;

/**
 * The purpose of this class is to strip comments, i.e. any string that follows
 * a # character, up until the end of the line, from SPARQL queries. Comments
 * are not removed if the # character appears within an IRI or a string.
 */
public class SparqlCommentStripper {

    private final String before;
    private final StringBuilder after;
    private int nextCharIndex;

    public SparqlCommentStripper(String commnentedSparql) {
        before = commnentedSparql;
        after = new StringBuilder(commnentedSparql.length());
    }

    public String strip() {
        inDefaultState();
        return after.toString();
    }

    private void inDefaultState() {
        int c;
        while ((c = nextChar()) != -1) {
            switch (c) {
            // Any '<' opens IRI mode, so everything up to the next '>' is copied verbatim even if
            // it contains '#'.
            case '<':
                inIriState();
                break;
            case '\'':
            case '"':
                inString(c);
                break;
            case '#':
                inCommentState();
                break;
            default:
                after.appendCodePoint(c);
            }
        }
    }

    private void inString(final int openingQuote) {
        assert openingQuote == '\'' || openingQuote == '"';
        // The two following quotes are consumed here and written back by the triple-quoted state,
        // which emits all three.
        if (isAtTripleQuote(openingQuote)) {
            skipChars(2);
            inTripleQuotedStringState(openingQuote);
        } else {
            inSingleQuotedStringState(openingQuote);
        }
    }

    private void inSingleQuotedStringState(final int openingQuote) {
        after.appendCodePoint(openingQuote);
        int c;
        while ((c = nextChar()) != -1) {
            after.appendCodePoint(c);
            switch (c) {
            case '\\':
                // Escape sequences have no effect on which character terminates
                // a short quoted string.
                after.appendCodePoint(nextChar());
                break;
            case '\r':
            case '\n':
                // A short quoted string ends at the end of the line.
                return;
            case '\'':
            case '"':
                if (c == openingQuote)
                    return;
                break;
            }
        }
    }

    private void inTripleQuotedStringState(final int openingQuote) {
        after.appendCodePoint(openingQuote).appendCodePoint(openingQuote)
            .appendCodePoint(openingQuote);
        int c;
        while ((c = nextChar()) != -1) {
            after.appendCodePoint(c);
            switch (c) {
            case '\\':
                after.appendCodePoint(nextChar());
                break;
            case '\'':
            case '"':
                // The string closes only on three matching quotes in a row; a lone quote, or a
                // quote of the other kind, stays inside the string.
                if (c == openingQuote && isAtTripleQuote(c)) {
                    after.appendCodePoint(nextChar()).appendCodePoint(
                        nextChar());
                    return;
                }
                break;
            }
        }
    }

    private void inIriState() {
        after.appendCodePoint('<');
        int c;
        while ((c = nextChar()) != -1) {
            after.appendCodePoint(c);
            switch (c) {
            case '>':
                return;
            }
        }
    }

    /**
     * Comment text is dropped but the ending CR or LF is kept, so line breaks survive; end of
     * input also ends the comment.
     */
    private void inCommentState() {
        int c;
        while ((c = nextChar()) != -1) {
            switch (c) {
            case '\r':
            case '\n':
                after.appendCodePoint(c);
                return;
            }
        }
    }

    private boolean isAtTripleQuote(final int quoteChar) {
        return quoteChar == peekChar(0) && quoteChar == peekChar(1);
    }

    private void skipChars(final int count) {
        for (int i = 0; i < count; ++i)
            nextChar();
    }

    /**
     * Advances by one code point, so a surrogate pair is read and copied as one character.
     */
    private int nextChar() {
        int c = peekChar(0);
        if (c == -1)
            return -1;
        nextCharIndex = before.offsetByCodePoints(nextCharIndex, 1);
        return c;
    }

    /**
     * Offsets count code points; any position at or past the end reads as -1, which ends every
     * state's loop.
     */
    private int peekChar(int offset) {
        int peekIndex = before.offsetByCodePoints(nextCharIndex, offset);
        if (peekIndex >= before.length())
            return -1;
        return before.codePointAt(peekIndex);
    }
}

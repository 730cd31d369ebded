/*
 * Both methods walk the string one code point at a time through charLength, which treats a valid
 * surrogate pair as one four-byte character.
 */
package com.ibm.team.integration.lqe.lib.utils;

/**
 * Measures and cuts strings by the length of their UTF-8 encoding.
 */
public class Utf8Helper {

    private Utf8Helper() {
    }

    /**
     * @return the number of bytes of the UTF-8 encoding of s
     */
    public static int encodedLength(String s) {
        int length = 0;
        for (int i = 0; i < s.length(); i++) {
            length += charLength(s, i);
            // The low half of a pair was already counted in the four bytes, so it is skipped; "a€"
            // followed by one surrogate-pair character gives 1 + 3 + 4 = 8.
            if (Character.isHighSurrogate(s.charAt(i)) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
                i++;
            }
        }
        return length;
    }

    /**
     * @return the longest prefix of s whose UTF-8 encoding has at most maxBytes bytes; a
     *         character is never cut in half
     */
    public static String truncate(String s, int maxBytes) {
        int length = 0;
        int i = 0;
        while (i < s.length()) {
            final int n = charLength(s, i);
            // Stops before the first character that would go over the limit: truncating that
            // 8-byte string to 5 gives "a€" (4 bytes), and a maxBytes of 0 or less gives an empty
            // string.
            if (length + n > maxBytes) {
                break;
            }
            length += n;
            final boolean pair = Character.isHighSurrogate(s.charAt(i)) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1));
            i += pair ? 2 : 1;
        }
        return s.substring(0, i);
    }

    private static int charLength(String s, int i) {
        final char c = s.charAt(i);
        if (c < 0x80) return 1;
        if (c < 0x800) return 2;
        if (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) return 4;
        // Any other char, including an unpaired surrogate, counts as three bytes.
        return 3;
    }
}

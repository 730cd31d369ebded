/*
 * Parses Accept-style header values into ContentRange objects ordered by quality. parse splits the
 * value at commas and each element at semicolons with split, which ignores separators inside
 * quotes. It reads q with parseQ and sorts the other parameters into those before and after q. A
 * RangeParseCallback builds each range and may adjust the list before and after sorting. A range
 * does not change once built; its type is trimmed, and a null q means quality 1.
 */
package com.ibm.team.jis.lqe.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * One range of an Accept-style HTTP header (<code>Accept</code>, <code>Accept-Encoding</code>,
 * <code>Content-Type</code>...): a type with an optional quality value. A missing quality counts
 * as 1.
 */
public class ContentRange {

    protected final String _type;

    /**
     * null when the range had no q parameter. It is kept apart from getQuality so toString gives
     * back the input without adding q=1.
     */
    protected final Float _qValue;

    public ContentRange(String type, Float qValue) {
        if (type == null) {
            throw new IllegalArgumentException("type must not be null"); //$NON-NLS-1$
        }
        _type = type.trim();
        _qValue = qValue;
    }

    public String getType() {
        return _type;
    }

    /**
     * @return the q parameter as given, or <code>null</code> when it was absent
     */
    public Float getQValue() {
        return _qValue;
    }

    /**
     * @return the quality, 1 when no q parameter was given
     */
    public float getQuality() {
        return _qValue == null ? 1.0f : _qValue.floatValue();
    }

    @Override
    public String toString() {
        return _qValue == null ? _type : _type + ";q=" + _qValue; //$NON-NLS-1$
    }

    /**
     * Parses a comma separated list of ranges, each of the form
     * <code>type *( ";" name "=" value )</code>. The parameters before <code>q</code> are handed
     * to the callback as parameters, those after it as extensions. The result is sorted by
     * quality, highest first; ranges of equal quality keep their order.
     *
     * @param value the header value; <code>null</code> or blank gives an empty array
     * @param cb builds the range objects
     * @return the ranges, never <code>null</code>
     * @throws IllegalArgumentException if a q value is not a number between 0 and 1 or a
     *             parameter has no name
     */
    public static ContentRange[] parse(String value, RangeParseCallback cb) {
        ArrayList<ContentRange> ranges = new ArrayList<ContentRange>();
        if (value != null) {
            for (String element : split(value, ',')) {
                // Empty elements, as in "a,,b" or after a trailing comma, are skipped rather than
                // giving a range with an empty type.
                if (element.trim().length() == 0) {
                    continue;
                }
                List<String> parts = split(element, ';');
                // split always returns at least one part, so parts.get(0) exists even for
                // "text/html" with no parameters.
                String type = parts.get(0).trim();
                HashMap<String, String[]> parameters = new HashMap<String, String[]>();
                HashMap<String, String[]> extensions = new HashMap<String, String[]>();
                Float q = null;
                boolean afterQ = false;
                for (int i = 1; i < parts.size(); i++) {
                    String p = parts.get(i).trim();
                    if (p.length() == 0) {
                        continue;
                    }
                    int eq = p.indexOf('=');
                    // Names are lowercased and values unquoted. A part without "=" gives a null
                    // value, so "text/html;flag" gives parameter flag with value null.
                    String name = (eq < 0 ? p : p.substring(0, eq)).trim().toLowerCase();
                    String val = eq < 0 ? null : unquote(p.substring(eq + 1).trim());
                    if (name.length() == 0) {
                        throw new IllegalArgumentException("Parameter without a name in: " + element); //$NON-NLS-1$
                    }
                    // Only the first q separates parameters from extensions. In
                    // "a;x=1;q=0.5;y=2;q=0.3", x is a parameter, while y and the second q are
                    // extensions.
                    if (!afterQ && "q".equals(name)) { //$NON-NLS-1$
                        q = parseQ(val, element);
                        afterQ = true;
                        continue;
                    }
                    HashMap<String, String[]> target = afterQ ? extensions : parameters;
                    // A repeated name gets another array entry, so "a;x=1;x=2" gives x mapped to
                    // {"1","2"}.
                    target.put(name, append(target.get(name), val));
                }
                // The callback may return null to drop the range, and a dropped range takes no
                // part in sorting.
                ContentRange r = cb.rangeParsed(type, parameters, q, extensions);
                if (r != null) {
                    ranges.add(r);
                }
            }
        }
        cb.preSort(ranges);
        // Collections.sort is stable, so "a;q=0.5, b, c;q=0.5" sorts to b, a, c: b has quality 1,
        // and a stays before c.
        Collections.sort(ranges, new Comparator<ContentRange>() {
            @Override
            public int compare(ContentRange a, ContentRange b) {
                return Float.compare(b.getQuality(), a.getQuality());
            }
        });
        cb.postSort(ranges);
        return ranges.toArray(new ContentRange[ranges.size()]);
    }

    private static Float parseQ(String val, String element) {
        try {
            float f = Float.parseFloat(val);
            // Both ends are accepted, so "0" and "1.0" pass. "1.5" and "-0.1" are rejected with
            // the element in the message.
            if (f < 0f || f > 1f) {
                throw new IllegalArgumentException("q value out of range in: " + element); //$NON-NLS-1$
            }
            return Float.valueOf(f);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid q value in: " + element, e); //$NON-NLS-1$
        } catch (NullPointerException e) {
            throw new IllegalArgumentException("Missing q value in: " + element, e); //$NON-NLS-1$
        }
    }

    private static String[] append(String[] values, String value) {
        if (values == null) {
            return new String[] { value };
        }
        String[] result = new String[values.length + 1];
        System.arraycopy(values, 0, result, 0, values.length);
        result[values.length] = value;
        return result;
    }

    private static String unquote(String s) {
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
            // Removes the enclosing quotes and then the backslash escapes of quote and backslash:
            // the quoted text a\"b gives a"b.
            return s.substring(1, s.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        return s;
    }

    /**
     * Splits at the separator, ignoring separators inside double quotes.
     */
    static List<String> split(String s, char separator) {
        List<String> result = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A quote preceded by a backslash does not toggle the quoted state, so a separator
            // after an escaped quote still counts as inside the quotes.
            if (c == '"' && (i == 0 || s.charAt(i - 1) != '\\')) {
                quoted = !quoted;
            }
            if (c == separator && !quoted) {
                result.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        // The text after the last separator is always added, so "" gives [""] and "a," gives ["a",
        // ""].
        result.add(current.toString());
        return result;
    }
}

/*
 * Models one media range of an Accept or Content-Type header and performs content negotiation.
 * parse turns a header value into MediaRange objects through ContentRange's generic parser,
 * handing it a callback that builds each range. match then scores every server offer against the
 * client's accepted ranges, using mostSpecificMatch to find the accept that governs each offer and
 * specificityFor to rank how closely it covers it.
 */
package com.ibm.team.jis.lqe.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A media range of an <code>Accept</code> or <code>Content-Type</code> HTTP header, such as
 * <code>text/*;q=0.5</code>, and the content negotiation between the ranges a client accepts and
 * those a server offers.
 */
public class MediaRange extends ContentRange {

    /**
     * The parts either side of the single slash, lower case and trimmed.
     */
    private final String _mainType;

    private final String _subType;

    /**
     * Media type parameters given before q; an empty map when none were passed, never null, so
     * lookups need no null check.
     */
    private final Map<String, String[]> _parameters;

    private final Map<String, String[]> _extensions;

    public MediaRange(String type, HashMap<String, String[]> parameters, Float qValue,
            HashMap<String, String[]> extensions) {
        // Lower-casing with a fixed English locale keeps case mapping independent of the server's
        // default locale, so the comparisons below can use plain equals on types.
        super(type.trim().toLowerCase(Locale.ENGLISH), qValue);
        int slash = _type.indexOf('/');
        // Exactly one slash, neither first nor last, is required: "text/", "/html" and "a/b/c" are
        // all rejected.
        if (slash <= 0 || slash == _type.length() - 1 || _type.indexOf('/', slash + 1) >= 0) {
            throw new IllegalArgumentException("Invalid media range: " + type); //$NON-NLS-1$
        }
        _mainType = _type.substring(0, slash).trim();
        _subType = _type.substring(slash + 1).trim();
        if ("*".equals(_mainType) && !"*".equals(_subType)) { //$NON-NLS-1$ //$NON-NLS-2$
            throw new IllegalArgumentException("Invalid media range: " + type); //$NON-NLS-1$
        }
        _parameters = parameters == null ? Collections.<String, String[]> emptyMap() : parameters;
        _extensions = extensions == null ? Collections.<String, String[]> emptyMap() : extensions;
    }

    /**
     * @return the type and subtype, e.g. <code>application/json</code>, without parameters
     */
    @Override
    public String getType() {
        return _type;
    }

    public String getMainType() {
        return _mainType;
    }

    public String getSubType() {
        return _subType;
    }

    /**
     * @return the first value of the media type parameter, e.g. <code>charset</code>, or
     *         <code>null</code>
     */
    public String getParameter(String name) {
        // The name is lower-cased before lookup, so a key stored with capitals is never found; a
        // multi-valued parameter yields its first value.
        String[] v = _parameters.get(name.toLowerCase(Locale.ENGLISH));
        return v == null || v.length == 0 ? null : v[0];
    }

    public Map<String, String[]> getParameters() {
        return _parameters;
    }

    public Map<String, String[]> getExtensions() {
        return _extensions;
    }

    /**
     * Parses the value of an <code>Accept</code> or <code>Content-Type</code> header.
     *
     * @param value the header value; <code>null</code> gives an empty array
     * @return the media ranges ordered by quality, highest first
     * @throws IllegalArgumentException if the value is not a list of media ranges
     */
    public static MediaRange[] parse(String value) {
        RangeParseCallback cb = new RangeParseCallback() {
            @Override
            public ContentRange rangeParsed(String type, HashMap<String, String[]> parameters, Float qValue,
                    HashMap<String, String[]> extensions) {
                return new MediaRange(type, parameters, qValue, extensions);
            }

            @Override
            public void preSort(ArrayList<ContentRange> range) {
            }

            @Override
            public void postSort(ArrayList<ContentRange> range) {
            }
        };
        // Every element was built by rangeParsed as a MediaRange, which lets System.arraycopy fill
        // the MediaRange array; the empty preSort and postSort hooks leave ContentRange's ordering
        // untouched.
        ContentRange[] range = parse(value, cb);
        MediaRange[] result = new MediaRange[range.length];
        System.arraycopy(range, 0, result, 0, range.length);
        return result;
    }

    /**
     * Picks the offer the client prefers. For each offer the most specific accepted range that
     * covers it gives its quality (exact type before <code>type/*</code> before
     * <code>*&#47;*</code>, more matching parameters first); that quality times the offer's own
     * quality ranks the offers, and ties go to the offer listed first. An offer whose quality is
     * 0 is not acceptable.
     *
     * @param accepts the ranges the client accepts
     * @param offers the ranges the server can produce
     * @return the chosen offer, or <code>null</code> if none is acceptable
     */
    public static MediaRange match(MediaRange[] accepts, MediaRange[] offers) {
        if (accepts == null || offers == null) {
            return null;
        }
        MediaRange best = null;
        // Starting at 0 with a strict comparison means an offer whose combined quality is 0 never
        // wins, and a later offer with an equal score never displaces an earlier one.
        float bestQuality = 0f;
        for (MediaRange offer : offers) {
            MediaRange accept = mostSpecificMatch(accepts, offer);
            if (accept == null) {
                continue;
            }
            float quality = accept.getQuality() * offer.getQuality();
            if (quality > bestQuality) {
                best = offer;
                bestQuality = quality;
            }
        }
        return best;
    }

    private static MediaRange mostSpecificMatch(MediaRange[] accepts, MediaRange offer) {
        MediaRange found = null;
        // Starting at -1 excludes accepts that do not cover the offer at all; on equal scores the
        // accept listed first is kept.
        int foundSpecificity = -1;
        for (MediaRange accept : accepts) {
            int specificity = accept.specificityFor(offer);
            if (specificity > foundSpecificity) {
                found = accept;
                foundSpecificity = specificity;
            }
        }
        return found;
    }

    /**
     * @return -1 if this range does not cover the given one, else a score that grows with how
     *         specifically it does
     */
    private int specificityFor(MediaRange other) {
        int score;
        if ("*".equals(_mainType)) { //$NON-NLS-1$
            score = 0;
        } else if (!_mainType.equals(other._mainType) && !"*".equals(other._mainType)) { //$NON-NLS-1$
            return -1;
        } else if ("*".equals(_subType)) { //$NON-NLS-1$
            score = 100;
        } else if (!_subType.equals(other._subType) && !"*".equals(other._subType)) { //$NON-NLS-1$
            return -1;
        } else {
            score = 200;
        }
        // A parameter both sides name must have the same value; one side only is ignored.
        for (Map.Entry<String, String[]> e : _parameters.entrySet()) {
            String[] otherValue = other._parameters.get(e.getKey());
            if (otherValue == null) {
                continue;
            }
            // Only first values are compared, ignoring case: charset=utf-8 against charset=UTF-8
            // adds one, so text/html;charset=utf-8 scores 201 for that offer, while a differing
            // value rules the accept out entirely.
            String mine = e.getValue() == null || e.getValue().length == 0 ? null : e.getValue()[0];
            String theirs = otherValue.length == 0 ? null : otherValue[0];
            if (mine == null ? theirs != null : !mine.equalsIgnoreCase(theirs)) {
                return -1;
            }
            score++;
        }
        return score;
    }

    @Override
    public String toString() {
        // Each value of a multi-valued parameter becomes its own ";name=value", a null value
        // writes only ";name", and extensions are never written; text/html with charset utf-8 and
        // q 0.5 prints "text/html;charset=utf-8;q=0.5".
        StringBuilder sb = new StringBuilder(_type);
        for (Map.Entry<String, String[]> e : _parameters.entrySet()) {
            for (String v : e.getValue()) {
                sb.append(';').append(e.getKey());
                if (v != null) {
                    sb.append('=').append(v);
                }
            }
        }
        if (_qValue != null) {
            sb.append(";q=").append(_qValue); //$NON-NLS-1$
        }
        return sb.toString();
    }
}

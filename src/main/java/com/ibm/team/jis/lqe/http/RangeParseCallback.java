package com.ibm.team.jis.lqe.http;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lets a {@link ContentRange} subclass build its own range objects while
 * {@link ContentRange#parse(String, RangeParseCallback)} parses an Accept-style header.
 */
public interface RangeParseCallback {

    /**
     * Called for every range of the header.
     *
     * @param type the range, e.g. <code>text/html</code> or <code>gzip</code>
     * @param parameters the parameters before the q parameter (media type parameters)
     * @param qValue the q parameter, or <code>null</code> when absent
     * @param extensions the parameters after the q parameter (accept extensions)
     * @return the range to keep, or <code>null</code> to drop it
     */
    ContentRange rangeParsed(String type, HashMap<String, String[]> parameters, Float qValue,
            HashMap<String, String[]> extensions);

    /** Called with all parsed ranges before they are sorted by quality. */
    void preSort(ArrayList<ContentRange> range);

    /** Called with the ranges after they are sorted by quality. */
    void postSort(ArrayList<ContentRange> range);
}

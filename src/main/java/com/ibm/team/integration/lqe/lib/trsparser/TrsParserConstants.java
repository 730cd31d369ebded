/*
 * Holds shared constants for the TRS parser: request header names and values, wait values, numeric
 * code lists, and default retry parameters kept as strings.
 */
package com.ibm.team.integration.lqe.lib.trsparser;

import java.util.HashMap;
import java.util.Map;

public interface TrsParserConstants
{
    public static final String OP_ID_HEADER_NAME = "X-LQE-OP-ID";
    public static final String OP_TYPE_HEADER_NAME = "X-LQE-OP-TYPE";
    public static final String OP_TYPE_HEADER_VALUE_INDEX = "Index";
    public static final String OP_TYPE_HEADER_VALUE_VALIDATE = "Validate";
    public static final String OP_TYPE_HEADER_VALUE_DOWNLOAD = "Download";
    public static final String SYSPROP_HTTP_USE_ACCEPT_HEADER_20 = "lqe.http.useAcceptHeader20";
    public static final String BACKLINK_HEADER_VALUE = "LDX/1.0";
    public static final String XMLNS_LQE = "http://jazz.net/ns/lqe#";
    public static final String XMLNS_JAZZ = "http://jazz.net/ns/jazz#";

    /**
     * No unit is fixed here; the code that reads these values decides it.
     */
    public static final long AWAIT_TERMINATION_TIMEOUT = 2;
    /**
     * Evaluates to 300, in the same unit as the other wait values.
     */
    public static final long TOTAL_TERMINATATION_WAIT = 5 * 60;
    public static final long FUTURE_COMPLETION_TIMEOUT = 2;

    public static final long SLEEP_TIME_SHORT = 100;

    /**
     * These lists include values outside the three-digit HTTP range, such as 5000 and 5020, so
     * they cannot be treated as plain HTTP statuses.
     */
    public static final int[] SKIP_CANDIDATES = { 400, 401, 402, 403, 404, 405, 406, 407, 408, 409, 410, 411, 412, 413, 414, 415,
            416, 417, 500, 501, 502, 504, 505, 5000, 5002, 5010, 5020 };
    public static final int[] SKIPPED_RETRYABLES = { 502, 503, 504, 598, 599, 5000, 5013, 5014, 5015, 5016 };
    public static final int[] DEFAULT_RETRYABLES = { 408, 500, 503, 504, 5000, 5001 };

    public static final String PARAM_NAME_INTERVAL_MULTIPLIER = "intervalMultiplier";
    public static final String PARAM_NAME_INTERVAL_THRESHOLD = "intervalThreshold";
    public static final String PARAM_NAME_NUMBER_OF_RETRIES = "numberOfRetries";
    /**
     * The defaults are strings so they fit the String-to-String map below, which means readers
     * must parse them into numbers.
     */
    public static final String DEFAULT_INTERVAL_MULTIPLIER = "2";
    public static final String DEFAULT_INTERVAL_THRESHOLD = "60";
    public static final String DEFAULT_NUMBER_OF_RETRIES = "0";

    /**
     * An anonymous HashMap subclass whose instance initializer fills in the three defaults, keyed
     * by the PARAM_NAME constants. For example, numberOfRetries maps to "0".
     */
    public static final Map<String, String> DEFAULT_RETRY_PARAMS = new HashMap<String, String>()
    {
        {
            put(PARAM_NAME_INTERVAL_MULTIPLIER, DEFAULT_INTERVAL_MULTIPLIER);
            put(PARAM_NAME_INTERVAL_THRESHOLD, DEFAULT_INTERVAL_THRESHOLD);
            put(PARAM_NAME_NUMBER_OF_RETRIES, DEFAULT_NUMBER_OF_RETRIES);
        }
    };

    public static final String MODEL_RESPONSE_CALLBACK_ATTR = "model-response-callback";
}

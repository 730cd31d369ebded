/*
 * Shared constants for the indexer. They cover a system property name, a header value and
 * namespace, timeout and sleep values, and default worker counts. They also hold error code sets
 * for skip and retry configuration, retry policy parameter names with their default values, an
 * internal principal, and metric and attribute key names.
 */
package com.ibm.team.integration.lqe.lib.indexer.common;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

public interface IndexerConstants {
	
	public static final String SYSPROP_HTTP_USE_ACCEPT_HEADER_20 = "lqe.http.useAcceptHeader20";
	
	public static final String BACKLINK_HEADER_VALUE = "LDX/1.0";
	
	public static final String XMLNS_LQE = "http://jazz.net/ns/lqe#";
	
	public static final long AWAIT_TERMINATION_TIMEOUT = 2;
	
	public static final long TOTAL_TERMINATATION_WAIT = 300;
	
	public static final long FUTURE_COMPLETION_TIMEOUT = 2;
	
	public static final long SLEEP_TIME_SHORT = 100;
	
	/**
	 * All three default worker counts are one.
	 */
	public static final int DEFAULT_FETCHER_COUNT = 1;
	
	public static final int DEFAULT_BATCHER_COUNT = 1;

	public static final int DEFAULT_WRITER_COUNT = 1;	
	
	
	/*
	 * The set of errors that can be configured to be skipped
	 */
	public static final int[] SKIP_CANDIDATES = new int[] {
		400, 401, 402, 403, 404, 405, 406, 407, 408, 409, 410, 411, 412, 413, 414, 415, 416, 417, 500, 501, 502, 504, 505,
		5000, 5002, 5010, 5020
	};

	/* 
	 * The set of errors that can be configured to be retried
	 */
	public static final int [] RETRY_CANDIDATES = new int [] {
		408, 500, 503, 504, 5000, 5001
	};
	
	/*
	 *	Set of errors retried by default
	 */
	public static final int [] DEFAULT_RETRYABLES = new int [] {
		408, 500, 503, 504, 5000, 5001
	};
	
	/*
	 * Retry policy parameter names
	 */
	public static final String PARAM_NAME_INTERVAL_MULTIPLIER = "intervalMultiplier";
	
	public static final String PARAM_NAME_INTERVAL_THRESHOLD = "intervalThreshold";
	
	public static final String PARAM_NAME_NUMBER_OF_RETRIES = "numberOfRetries";
	
	/*
	 * Retry policy parameter default values
	 */
	public static final String DEFAULT_INTERVAL_MULTIPLIER =  "2";
	
	public static final String DEFAULT_INTERVAL_THRESHOLD = "60";
	
	public static final String DEFAULT_NUMBER_OF_RETRIES = "0";
	
	/**
	 * Filled from the three default strings, keyed by the parameter names above; for example,
	 * looking up numberOfRetries gives "0" and intervalMultiplier gives "2".
	 */
	public static final Map<String, String> DEFAULT_RETRY_PARAMS = new HashMap<String, String>() { 
		{ 
			put(IndexerConstants.PARAM_NAME_INTERVAL_MULTIPLIER, IndexerConstants.DEFAULT_INTERVAL_MULTIPLIER);
            put(IndexerConstants.PARAM_NAME_INTERVAL_THRESHOLD, IndexerConstants.DEFAULT_INTERVAL_THRESHOLD);
            put(IndexerConstants.PARAM_NAME_NUMBER_OF_RETRIES, IndexerConstants.DEFAULT_NUMBER_OF_RETRIES);
		} 
    }; 
	
	/**
	 * Shares the value 2 with AWAIT_TERMINATION_TIMEOUT and FUTURE_COMPLETION_TIMEOUT, but each is
	 * a separate constant and can be changed on its own.
	 */
	public static final long QUEUE_WAIT_TIMEOUT = 2; 
	
	/**
	 * A single shared anonymous Principal named lqe-internal; it does not override equals, so
	 * equality with it is reference identity.
	 */
	public static final Principal INTERNAL_USER = new Principal() {
		@Override
		public String getName() {
			return "lqe-internal";
		}
	};

	public static final String BASEMETRICS = "basemetric";

	public static final String DELETION_METRIC_NAME = "deletionmetric";
	
	/**
	 * Same string as BASEMETRICS, so the two constants are interchangeable by value.
	 */
	public static final String BASE_METRIC_NAME = "basemetric";
	
    public static final String KEY_ATTR_DATASOURCE = "datasource";
    
    /**
     * Evaluates to "datasource_label".
     */
    public static final String KEY_ATTR_DATASOURCE_LABEL = KEY_ATTR_DATASOURCE + "_" + "label";
}

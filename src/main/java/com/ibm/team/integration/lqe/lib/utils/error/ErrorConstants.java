/*
 * Defines numeric identifiers for error and warning conditions, one int constant per condition, so
 * that failures can be reported and classified by number.
 */
package com.ibm.team.integration.lqe.lib.utils.error;

public interface ErrorConstants {

	/**
	 * The only negative id, used as the catch-all when no specific condition applies. The named
	 * ids run consecutively from 5000 upward.
	 */
	public static final int ERROR_ID_UNKNOWN_ERROR = -1;
	public static final int ERROR_ID_SOCKET_TIMEOUT_EXCEPTION = 5000;
	public static final int ERROR_ID_HOST_CONNECT_EXCEPTION = 5001;
	public static final int ERROR_ID_INVALID_RDF_RESOURCE_EXCEPTION = 5002;
	public static final int ERROR_ID_TRUNCATED_CHANGE_LOG = 5003;
	public static final int ERROR_ID_ROLLBACK_DETECTED_EXCEPTION = 5004;
	public static final int ERROR_ID_NEEDS_INITIAL_INDEX_EXCEPTION = 5005;
	public static final int ERROR_ID_TASK_ABORTED_EXCEPTION = 5006;
	public static final int ERROR_ID_DATASET_PROVIDER_EXCEPTION = 5007;
	public static final int ERROR_ID_MALFORMED_URL_EXCEPTION = 5008;
	public static final int ERROR_ID_INVALID_TRS_EXCEPTION = 5009;
	public static final int ERROR_ID_CLIENT_PROTOCOL_EXCEPTION = 5010;
	public static final int ERROR_ID_UNKNOWN_HOST_EXCEPTION = 5011;
	public static final int ERROR_ID_OUT_OF_DISK_SPACE_EXCEPTION = 5012;
	public static final int ERROR_ID_JSA_AUTH_INVALID_CONFIG_EXCEPTION = 5013;
	public static final int ERROR_ID_JSA_AUTH_INVALID_CLIENT_CREDS_EXCEPTION = 5014;
	public static final int ERROR_ID_JSA_AUTH_INVALID_EXPIRED_TOKEN_EXCEPTION = 5015;
	public static final int ERROR_ID_JSA_AUTH_INVALID_RESPONSE_EXCEPTION = 5016;
	public static final int ERROR_ID_INVALID_ACP_CONTENT_TYPE = 5017;
	/**
	 * The one id in the range that is named as a warning rather than an error. It sits in sequence
	 * between the errors at 5017 and 5019.
	 */
	public static final int WARNING_ID_ACP_RESPONSE_TIME = 5018;
	public static final int ERROR_ID_AUTH_REQUIRED = 5019;
	public static final int ERROR_ID_JENA_EXCEPTION = 5020;
	public static final int ERROR_ID_INVALID_PATCH = 5021;
	/**
	 * The highest id so far. Each constant has its own number, so a new one needs an unused value
	 * such as 5023.
	 */
	public static final int ERROR_ID_PGS_TIMEOUT = 5022;

}

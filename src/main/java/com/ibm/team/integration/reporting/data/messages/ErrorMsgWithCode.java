/*
 * Declares message keys for errors in the data layer, extending the model-level class with the
 * same simple name. It adds keys for the result, data and front services, update query checks,
 * result processors and transform failures. Each constant is a key string rather than message
 * text, and nearly all equal their own field name.
 */
package com.ibm.team.integration.reporting.data.messages;

public class ErrorMsgWithCode extends com.ibm.team.integration.reporting.model.messages.ErrorMsgWithCode {
	public static final String RawResultService_catch_exception ="RawResultService_catch_exception"; //$NON-NLS-1$
	public static final String RestDataService_catch_exception ="RestDataService_catch_exception"; //$NON-NLS-1$

	public static final String FrontResultService_NoDelegateServiceFound = "FrontResultService_NoDelegateServiceFound"; //$NON-NLS-1$

	public static final String FrontResultService_Catch_Exception_WhenFindDelegateService = "FrontResultService_Catch_Exception_WhenFindDelegateService"; //$NON-NLS-1$

	/**
	 * The field name contains INFO but the value does not, so any message lookup must use the
	 * shorter value as its key, not the field name.
	 */
	public static final String ResultBaseService_INFO_LQE_authorization_required = "ResultBaseService_LQE_authorization_required"; //$NON-NLS-1$

	public static final String ResultBaseService_INFO_LQE_authorization_required_RDF = "ResultBaseService_INFO_LQE_authorization_required_RDF"; //$NON-NLS-1$

	public static final String ResultBaseService_Unexpected_response_endpoint1 = "ResultBaseService_Unexpected_response_endpoint1"; //$NON-NLS-1$

	public static final String ResultBaseService_Unexpected_response_endpoint2 = "ResultBaseService_Unexpected_response_endpoint2"; //$NON-NLS-1$

	public static final String DataServiceUtil_Unexpected_response_contentType = "DataServiceUtil_Unexpected_response_contentType";  //$NON-NLS-1$

	public static final String DataService_updateQuery_exception  = "DataService_updateQuery_exception";  //$NON-NLS-1$
	public static final String DataService_updateQuery_variableNotMatch  = "DataService_updateQuery_variableNotMatch";  //$NON-NLS-1$
	public static final String DataService_updateQuery_invalidVariable  = "DataService_updateQuery_invalidVariable";  //$NON-NLS-1$

	/**
	 * Keys for creating, reading and caching failures of query result processors. The file-based
	 * processor wraps any XML read failure in an exception carrying the read key.
	 */
	public static final String QueryResults_processor_create_error  = "QueryResults_processor_create_error";  //$NON-NLS-1$
	public static final String QueryResults_processor_read_error  = "QueryResults_processor_read_error";  //$NON-NLS-1$
	public static final String QueryResults_processor_caching_error  = "QueryResults_processor_caching_error";  //$NON-NLS-1$

	public static final String DataServiceUtil_catch_exception_whenTransform = "DataServiceUtil_catch_exception_whenTransform";  //$NON-NLS-1$

}

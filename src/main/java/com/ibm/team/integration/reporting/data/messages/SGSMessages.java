/*
 * Provides message keys for informational logging and for labels in the paged result display,
 * extending the model-level class with the same simple name. Every field is a public static but
 * non-final String initialised to its own name. Until some code assigns a localized text to a
 * field, reading it yields just the key. Because the fields are mutable, any class can overwrite a
 * value, and every later reader of that field sees the change.
 */
package com.ibm.team.integration.reporting.data.messages;

public class SGSMessages extends com.ibm.team.integration.reporting.model.messages.SGSMessages {
	
	/**
	 * Keys used around the result base service. Each value equals its field name, so renaming a
	 * field also changes its key.
	 */
	public static String ResultBaseService_oauthProviderProperties_not_obtained_from_discovery = "ResultBaseService_oauthProviderProperties_not_obtained_from_discovery"; //$NON-NLS-1$
	public static String ResultBaseService_endPoint_query_url = "ResultBaseService_endPoint_query_url"; //$NON-NLS-1$

	public static String RestDataService_inputFields = "RestDataService_inputFields"; //$NON-NLS-1$
	public static String RestDataService_updateURL = "RestDataService_updateURL"; //$NON-NLS-1$
	public static String RestDataService_parameter = "RestDataService_parameter"; //$NON-NLS-1$
	public static String RestDataService_realParameter = "RestDataService_realParameter"; //$NON-NLS-1$

	public static String RestDataService_generateFilterExpr = "RestDataService_generateFilterExpr"; //$NON-NLS-1$
	public static String RestDataService_xpathFilterCondition = "RestDataService_xpathFilterCondition"; //$NON-NLS-1$

	/**
	 * Keys for the streaming XML transformation and the charset it uses, plus the start and end of
	 * data processing.
	 */
	public static String RestDataService_startStAXTransformation = "RestDataService_startStAXTransformation"; //$NON-NLS-1$
	public static String RestDataService_transformation_charset = "RestDataService_transformation_charset"; //$NON-NLS-1$
	public static String RestDataService_runStAXTransformation = "RestDataService_runStAXTransformation"; //$NON-NLS-1$
	public static String DataService_dataprocessStart = "DataService_dataprocessStart"; //$NON-NLS-1$
	public static String DataService_dataprocessComplete = "DataService_dataprocessComplete"; //$NON-NLS-1$

	public static String RestDataService_showResultUsing = "RestDataService_showResultUsing"; //$NON-NLS-1$

	public static String FrontResultService_info_requestURL = "FrontResultService_info_requestURL"; //$NON-NLS-1$
	public static String FrontResultService_info_getQueryID = "FrontResultService_info_getQueryID"; //$NON-NLS-1$
	public static String FrontResultService_info_getDataService = "FrontResultService_info_getDataService"; //$NON-NLS-1$

	/**
	 * Key group for the result view: page labels and tooltips for previous, next, first and last
	 * page, going to a page, item range text with a truncated variant, and empty or needs-input
	 * notices.
	 */
	public static String UIResult_PageLabel = "UIResult_PageLabel"; //$NON-NLS-1$
	public static String UIResult_PreviousPageLabel = "UIResult_PreviousPageLabel"; //$NON-NLS-1$
	public static String UIResult_PreviousPageTooltip = "UIResult_PreviousPageTooltip"; //$NON-NLS-1$
	public static String UIResult_NextPageLabel = "UIResult_NextPageLabel"; //$NON-NLS-1$
	public static String UIResult_NextPageTooltip = "UIResult_NextPageTooltip"; //$NON-NLS-1$
	public static String UIResult_QueryResourceChanged = "UIResult_QueryResourceChanged"; //$NON-NLS-1$
	public static String UIResult_EmptyResult = "UIResult_EmptyResult"; //$NON-NLS-1$
	public static String UIResult_EmptyChartResult = "UIResult_EmptyChartResult"; //$NON-NLS-1$
	/**
	 * Two separate keys for the needs-input notice; each needs its own entry wherever these keys
	 * are resolved.
	 */
	public static String UIResult_NeedInputResult = "UIResult_NeedInputResult"; //$NON-NLS-1$
	public static String UIResult_NeedInputResult2 = "UIResult_NeedInputResult2"; //$NON-NLS-1$
	public static String UIResult_FirstPageTooltip = "UIResult_FirstPageTooltip"; //$NON-NLS-1$
	public static String UIResult_LastPageTooltip = "UIResult_LastPageTooltip"; //$NON-NLS-1$
	public static String UIResult_GotoPage = "UIResult_GotoPage"; //$NON-NLS-1$
	public static String UIResult_ItemsRange = "UIResult_ItemsRange"; //$NON-NLS-1$
	public static String UIResult_ItemsRangeTruncate = "UIResult_ItemsRangeTruncate"; //$NON-NLS-1$
	public static String UIResult_RemovePaginationTooltip = "UIResult_RemovePaginationTooltip"; //$NON-NLS-1$
	public static String UIResult_Reconfigure = "UIResult_Reconfigure"; //$NON-NLS-1$
	
	public static String UIResult_LQE_Cached = "UIResult_LQE_Cached"; //$NON-NLS-1$
	public static String UIResult_Average = "UIResult_Average"; //$NON-NLS-1$

	/**
	 * Separate empty-chart key for template queries, kept apart from the general empty chart key
	 * above.
	 */
	public static String UIResult_TemplateQueryEmptyChartResult = "UIResult_TemplateQueryEmptyChartResult"; //$NON-NLS-1$
}

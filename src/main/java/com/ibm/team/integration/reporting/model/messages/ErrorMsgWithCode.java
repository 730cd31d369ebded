/*
 * Adds String constants to the shared ErrorMsgWithCode class, grouped by the prefix of their
 * names: context building, the TDBResourceStore checks, endpoints, queries, schedules, exports,
 * report definitions, the query builder and unzipping. Nothing here runs; each field is a public
 * static final String whose text is what callers pass on. As compile-time constants they are
 * copied into every class that reads them, so a changed value takes effect only after those
 * classes are recompiled.
 */
package com.ibm.team.integration.reporting.model.messages;

public class ErrorMsgWithCode extends com.ibm.team.integration.reporting.common.messages.ErrorMsgWithCode {
	
	/**
	 * These values spell out their own field names, so the text a caller passes matches the
	 * identifier it wrote; renaming a field without changing its string keeps the old text in use.
	 */
	public static final String BaseContextBuilder_dbDirCreationErr = "BaseContextBuilder_dbDirCreationErr";
	public static final String BaseContextBuilder_metadataDirCreationErr = "BaseContextBuilder_metadataDirCreationErr";
	
	/**
	 * Declared in this subclass, these fields hide any same-named field of the superclass when
	 * read through this class, while reading through the superclass type still gives the
	 * superclass value.
	 */
	public static final String TDBResourceStore_ModelCanNotInit = "TDBResourceStore_ModelCanNotInit";
	 
	public static final String ResultBaseService_Query_MissingEndpoint = "ResultBaseService_Query_MissingEndpoint";
	
	/**
	 * One constant per resource kind (endpoint, query, schedule, export result) for a rejected
	 * PUT, so each kind can carry its own text; "final static" and "static final" mean the same in
	 * Java.
	 */
	public final static String BeyondEndpointIndividual_Put_MedthodNotAllowed = "BeyondEndpointIndividual_Put_MedthodNotAllowed";
	
	public final static String BeyondQueryIndividual_Put_MedthodNotAllowed = "BeyondQueryIndividual_Put_MedthodNotAllowed";
	
	public final static String BeyondScheduleIndividual_Put_MethodNotAllowed = "BeyondScheduleIndividual_Put_MethodNotAllowed";
	
	public final static String BeyondExportResultIndividual_Put_MethodNotAllowed = "BeyondExportResultIndividual_Put_MethodNotAllowed";
	
	/**
	 * Shared by all individual resources rather than split per kind like the PUT constants above.
	 */
	public static final String Individual_CannotPost = "Individual_CannotPost";
	
	public static final String Individual_CannotDelete = "Individual_CannotDelete";
	
	/**
	 * A single constant covers both delete and move.
	 */
	public static final String NoPermissionsToDeleteMove = "NoPermissionsToDeleteMove";
	
	/**
	 * Service updates have two constants: an exception caught during the update here, and missing
	 * information at Service_UpdateService_missing_Info further down.
	 */
	public static final String Service_UpdateService_catchAnException = "Service_UpdateService_catchAnException";
	
	public static final String TDBResourceStore_AddEndPoint_ErrorWhenReadInRDF = "TDBResourceStore_AddEndPoint_ErrorWhenReadInRDF";
	
	public static final String TDBResourceStore_AddEndPoint_missing_endpointURL = "TDBResourceStore_AddEndPoint_missing_endpointURL";
	
	/**
	 * The URL checks come in numbered sets per URL kind (endpoint, request token, authorization,
	 * access token, discovery, Jauth check, auth server, auth discovery); each number is a
	 * separate constant with its own distinct string, so the variants stay distinguishable.
	 */
	public static final String TDBResourceStore_ValidateURL_endpointURL1 = "TDBResourceStore_ValidateURL_endpointURL1";
	
	public static final String TDBResourceStore_ValidateURL_endpointURL2 = "TDBResourceStore_ValidateURL_endpointURL2";

	public static final String TDBResourceStore_ValidateURL_endpointURL3 = "TDBResourceStore_ValidateURL_endpointURL3";
	
	public static final String TDBResourceStore_ValidateURL_oauthRequestTokenURL1 = "TDBResourceStore_ValidateURL_oauthRequestTokenURL1";
	
	public static final String TDBResourceStore_ValidateURL_oauthRequestTokenURL2 = "TDBResourceStore_ValidateURL_oauthRequestTokenURL2";

	public static final String TDBResourceStore_ValidateURL_oauthRequestTokenURL3 = "TDBResourceStore_ValidateURL_oauthRequestTokenURL3";
	
	public static final String TDBResourceStore_ValidateURL_oauthAuthorizationURL1 = "TDBResourceStore_ValidateURL_oauthAuthorizationURL1";
	
	public static final String TDBResourceStore_ValidateURL_oauthAuthorizationURL2 = "TDBResourceStore_ValidateURL_oauthAuthorizationURL2";

	public static final String TDBResourceStore_ValidateURL_oauthAuthorizationURL3 = "TDBResourceStore_ValidateURL_oauthAuthorizationURL3";
	
	public static final String TDBResourceStore_ValidateURL_oauthAccessTokenURL1 = "TDBResourceStore_ValidateURL_oauthAccessTokenURL1";
	
	public static final String TDBResourceStore_ValidateURL_oauthAccessTokenURL2 = "TDBResourceStore_ValidateURL_oauthAccessTokenURL2";
	
	public static final String TDBResourceStore_ValidateURL_oauthAccessTokenURL3 = "TDBResourceStore_ValidateURL_oauthAccessTokenURL3";
	
	/**
	 * Referential-integrity constants exist per removable kind: endpoint here, query and report
	 * further down.
	 */
	public static final String TDBResourceStore_RemoveEndpoint_ReferentialIntegrity = "TDBResourceStore_RemoveEndpoint_ReferentialIntegrity";
	
	public static final String Endpoint_AddEndPoint_missing_endpointTitle = "Endpoint_AddEndPoint_missing_endpointTitle";
	
	/**
	 * Endpoints have a second duplicate-title constant, Endpoint_AddEndpoint_DuplicateTitle,
	 * further down; the two strings differ, so they are not interchangeable.
	 */
	public static final String Endpoint_AddEndPoint_duplicate_endpointTitle = "Endpoint_AddEndPoint_duplicate_endpointTitle";
	
	/**
	 * Named for both add and update, unlike its neighbours, which are split by operation.
	 */
	public static final String Endpoint_AddUpdateEndPoint_duplicate_endpointUrl = "Endpoint_AddUpdateEndPoint_duplicate_endpointUrl";

	public static final String Endpoint_AddEndPoint_catchAnException = "Endpoint_AddEndPoint_catchAnException";
	
	public static final String Endpoint_UpdateEndPoint_catchAnException = "Endpoint_UpdateEndPoint_catchAnException";
	
	public static final String Endpoint_UpdateEndPointList_catchAnException = "Endpoint_UpdateEndPointList_catchAnException";
	
	public static final String TDBResourceStore_ValidateURL_discoveryURL1 = "TDBResourceStore_ValidateURL_discoveryURL1";

	public static final String TDBResourceStore_ValidateURL_discoveryURL2 = "TDBResourceStore_ValidateURL_discoveryURL2";

	public static final String TDBResourceStore_ValidateURL_discoveryURL3 = "TDBResourceStore_ValidateURL_discoveryURL3";
	
	public static final String TDBResourceStore_ValidateURL_OAuthProviderJauthCheckURL1 = "TDBResourceStore_ValidateURL_OAuthProviderJauthCheckURL1";

	public static final String TDBResourceStore_ValidateURL_OAuthProviderJauthCheckURL2 = "TDBResourceStore_ValidateURL_OAuthProviderJauthCheckURL2";
	
	public static final String TDBResourceStore_ValidateURL_OAuthProviderJauthCheckURL3 = "TDBResourceStore_ValidateURL_OAuthProviderJauthCheckURL3";

	/**
	 * Discovery has a fourth variant declared apart from the first three; its position in the
	 * class has no effect on its value.
	 */
	public static final String TDBResourceStore_ValidateURL_discoveryURL4 = "TDBResourceStore_ValidateURL_discoveryURL4";

	/**
	 * Emptiness checks come one constant per credential field: key and secret here, client ID and
	 * client secret below.
	 */
	public static final String TDBResourceStore_ValidateOAuth_keyIsEmpty = "TDBResourceStore_ValidateOAuth_keyIsEmpty";
	
	public static final String TDBResourceStore_ValidateOAuth_secretIsEmpty = "TDBResourceStore_ValidateOAuth_secretIsEmpty";
	
	public static final String TDBResourceStore_ValidateURL_authServerURL1 = "TDBResourceStore_ValidateURL_authServerURL1";

	public static final String TDBResourceStore_ValidateURL_authServerURL2 = "TDBResourceStore_ValidateURL_authServerURL2";
	
	public static final String TDBResourceStore_ValidateURL_authServerURL3 = "TDBResourceStore_ValidateURL_authServerURL3";
	
	public static final String TDBResourceStore_ValidateOAuth_clientIDIsEmpty = "TDBResourceStore_ValidateOAuth_clientIDIsEmpty";
	
	public static final String TDBResourceStore_ValidateOAuth_clientSecretIsEmpty = "TDBResourceStore_ValidateOAuth_clientSecretIsEmpty";
	
	public static final String TDBResourceStore_ValidateURL_auth_discoveryURL1 = "TDBResourceStore_ValidateURL_auth_discoveryURL1";

	public static final String TDBResourceStore_ValidateURL_auth_discoveryURL2 = "TDBResourceStore_ValidateURL_auth_discoveryURL2";
	
	public static final String TDBResourceStore_ValidateURL_auth_discoveryURL3 = "TDBResourceStore_ValidateURL_auth_discoveryURL3";

	public static final String TDBResourceStore_ValidateDiscovery_noEndpoint = "TDBResourceStore_ValidateDiscovery_noEndpoint";
	
	public static final String Endpoint_AddEndpoint_DuplicateTitle = "Endpoint_AddEndpoint_DuplicateTitle";
	
	public static final String TDBResourceStore_ValidateEndpoint_invalidLocation = "TDBResourceStore_ValidateEndpoint_invalidLocation";
	
	public static final String TDBResourceStore_ValidateEndpoint_noLocationPassowrd = "TDBResourceStore_ValidateEndpoint_noLocationPassowrd";

	public static final String TestSQLCOnnection_Invalid = "TestSQLCOnnection_Invalid";
	
	/**
	 * The endpoint constants end with a missing request token in a response and an endpoint absent
	 * from the cache.
	 */
	public static final String EndPoint_NoRequestTokenInResponse = "EndPoint_NoRequestTokenInResponse";
	
	public static final String EndPoint_NoEndPointInCache = "EndPoint_NoEndPointInCache";
	
	public static final String TDBResourceStore_AddQuery_EndpointMissing = "TDBResourceStore_AddQuery_EndpointMissing";

	public static final String TDBResourceStore_AddQuery_ErrorWhenReadInRDF = "TDBResourceStore_AddQuery_ErrorWhenReadInRDF";
	
	public static final String TDBResourceStore_AddQuery_Incongruent_Variables = "TDBResourceStore_AddQuery_Incongruent_Variables";
	
	public static final String TDBResourceStore_Incongruent_Variables_Positons_Err = "TDBResourceStore_Incongruent_Variables_Positons_Err";
	
	public static final String TDBResourceStore_AddQuery_VariablesMissingFrRDF = "TDBResourceStore_AddQuery_VariablesMissingFrRDF";

	/**
	 * Validation failures are split by query language, SPARQL and SQL, with a separate size
	 * failure for SQL.
	 */
	public static final String AddQuery_CatchExceptionWhenValidateSparql = "AddQuery_CatchExceptionWhenValidateSparql";
	
	public static final String AddQuery_CatchExceptionWhenValidateSql = "AddQuery_CatchExceptionWhenValidateSql";
	
	public static final String AddQuery_SizeExceptionWhenValidateSql = "AddQuery_SizeExceptionWhenValidateSql";
	
	public static final String Query_AddQuery_EndpointMissingOrQuery = "Query_AddQuery_EndpointMissingOrQuery";
	
	/**
	 * Replace has only an ID-missing constant here; add, delete, update and update-list each have
	 * their own exception constant below.
	 */
	public static final String Query_ReplaceQuery_IDMissing = "Query_ReplaceQuery_IDMissing";
	
	public static final String Query_AddQuery_catchAnException = "Query_AddQuery_catchAnException";
	
	public static final String Query_DeleteQuery_catchAnException = "Query_DeleteQuery_catchAnException";
	
	public static final String Query_UpdateQuery_catchAnException = "Query_UpdateQuery_catchAnException";
	
	public static final String Query_UpdateQueryList_catchAnException = "Query_UpdateQueryList_catchAnException";

	public static final String Query_AddQuery_TitleMissing = "Query_AddQuery_TitleMissing";
	
	public static final String Query_AddQuery_MissingQuery = "Query_AddQuery_MissingQuery";
	
	public final static String DataService_invalid_template = "DataService_invalid_template";
	
	public static final String TDBResourceStore_AddQuery_Incongruent_TempVariables = "TDBResourceStore_AddQuery_Incongruent_TempVariables";

	public static final String Query_AddQuery_MissingQueryTemplate = "Query_AddQuery_MissingQueryTemplate";
	
	public static final String UIResultService_catch_exception = "UIResultService_catch_exception";
	
	/**
	 * Duplicate-title checks for queries use this TDBResourceStore constant, while endpoints and
	 * schedules use their own.
	 */
	public static final String TDBResourceStore_AddQuery_DuplicateTitle = "TDBResourceStore_AddQuery_DuplicateTitle";
	
	public static final String TDBResourceStore_RemoveQuery_ReferentialIntegrity = "TDBResourceStore_RemoveQuery_ReferentialIntegrity";
	
	public static final String TDBResourceStore_RemoveReport_ReferentialIntegrity = "TDBResourceStore_RemoveReport_ReferentialIntegrity";
	
	public static final String TDBResourceStore_ErrorRebuildingList = "TDBResourceStore_ErrorRebuildingList";
	
	/**
	 * Schedule validation constants: missing property, date format, frequency, days of week, end
	 * date before start date, a start in the past and a duplicate title, each a separate string.
	 */
	public static final String TDBResourceStore_ValidateSchedule_PropertyMissing = "TDBResourceStore_ValidateSchedule_PropertyMissing";
	
	public static final String TDBResourceStore_ValidateSchedule_IncorrectDateFormat = "TDBResourceStore_ValidateSchedule_IncorrectDateFormat";
	
	public static final String TDBResourceStore_ValidateSchedule_InvalidFrequencyValue = "TDBResourceStore_ValidateSchedule_InvalidFrequencyValue";
	
	public static final String TDBResourceStore_ValidateSchedule_InvalidDaysofWeekValue = "TDBResourceStore_ValidateSchedule_InvalidDaysofWeekValue";
	
	public static final String TDBResourceStore_ValidateSchedule_Enddate_Before_Startdate = "TDBResourceStore_ValidateSchedule_Enddate_Before_Startdate";
	
	public static final String TDBResourceStore_ValidateSchedule_Cannot_Add_Schedule_in_Past = "TDBResourceStore_ValidateSchedule_Cannot_Add_Schedule_in_Past";
	
	public static final String TDBResourceStore_ValidateSchedule_duplicate_scheduleTitle = "TDBResourceStore_ValidateSchedule_duplicate_scheduleTitle";				
	
	/**
	 * Add and update exception constants exist for schedules, and an update one for export
	 * results, mirroring the endpoint and query sets.
	 */
	public static final String Schedule_AddSchedule_catchAnException = "Schedule_AddSchedule_catchAnException";
	
	public static final String Schedule_UpdateSchedule_catchAnException = "Schedule_UpdateSchedule_catchAnException";
	
	public static final String ExportResult_UpdateExportResult_catchAnException = "ExportResult_UpdateExportResult_catchAnException";
	
	/**
	 * Each kind read from RDF (endpoint, query, schedule, export data, export result) has its own
	 * ErrorWhenReadInRDF constant.
	 */
	public static final String TDBResourceStore_AddSchedule_ErrorWhenReadInRDF= "TDBResourceStore_AddSchedule_ErrorWhenReadInRDF";
	
	public static final String TDBResourceStore_AddExportData_ErrorWhenReadInRDF= "TDBResourceStore_AddExportData_ErrorWhenReadInRDF";
	
	public static final String TDBResourceStore_AddExportResult_ErrorWhenReadInRDF= "TDBResourceStore_AddExportResult_ErrorWhenReadInRDF";
	
	public static final String Service_UpdateService_missing_Info = "Service_UpdateService_missing_Info";
	
	/**
	 * Report definition constants distinguish a parse failure, missing required information, a
	 * general exception and validation details.
	 */
	public final static String AddEditReportDefinition_CatchExceptionWhenReportDefinitionParseException = "AddEditReportDefinition_CatchExceptionWhenReportDefinitionParseException";
	
	public final static String AddEditReportDefinition_RequiredInformationMissing = "AddEditReportDefinition_RequiredInformationMissing";
	
	public final static String AddEditReportDefinition_catchAnException = "AddEditReportDefinition_catchAnException";
	
	public final static String AddEditReportDefinition_ValidationErrorInfo = "AddEditReportDefinition_ValidationErrorInfo";
	
	/**
	 * Validation constants without a component prefix cover duplicated entries, disallowed values,
	 * missing values, values that may not repeat and the NonEmptyReportDefUrl case.
	 */
	public static final String ValidationErrorDuplicatedResourceEntry = "ValidationErrorDuplicatedResourceEntry";
	
	public static final String ValidationErrorValueNotAllowed = "ValidationErrorValueNotAllowed";
	
	public static final String ValidationErrorMissingValue = "ValidationErrorMissingValue";
	
	public static final String ValidationErrorNoMultipleValue = "ValidationErrorNoMultipleValue";
	
	public static final String ValidationErrorNonEmptyReportDefUrl = "ValidationErrorNonEmptyReportDefUrl";
	
	public static final String QueryNameError = "QueryNameError";
	
	public static final String ExportReportDefinition_UnknownQueries = "ExportReportDefinition_UnknownQueries";
	
	public static final String RestOperationError = "RestOperationError"; 
	
	/**
	 * This constant and RestOperationError carry no component prefix, so they are not tied by name
	 * to one service.
	 */
	public final static String ErrorRetrievingEndPointMetaData = "ErrorRetrievingEndPointMetaData";
	
	/**
	 * Query builder constants for saving cover empty content, filters, property and type, custom
	 * expressions, an ETag, relationships and result columns, and aggregate modifiers, where
	 * MIN/MAX and AVG/SUM have separate constants.
	 */
	public static final String SaveQueryBuilder_Empty = "SaveQueryBuilder_Empty";
	
	public static final String SaveQueryBuilder_IrrelvantFilter = "SaveQueryBuilder_IrrelvantFilter";

	public static final String SaveQueryBuilder_InvalidFilterNumber = "SaveQueryBuilder_InvalidFilterNumber";

	public static final String SaveQueryBuilder_InvalidFilterDate = "SaveQueryBuilder_InvalidFilterNumber";
	
	public static final String SaveQueryBuilder_MissingProperty = "SaveQueryBuilder_MissingProperty";
	
	public static final String SaveQueryBuilder_MissingType = "SaveQueryBuilder_MissingType";
	
	public static final String SaveQueryBuilder_InvalidCustomExpression = "SaveQueryBuilder_InvalidCustomExpression";
	
	public static final String SaveQueryBuilder_ETagExpired = "SaveQueryBuilder_ETagExpired";
	
	public static final String SaveQueryBuilder_SameRelationshipTwice = "SaveQueryBuilder_SameRelationshipTwice";
	
	public static final String SaveQueryBuilder_DisconnectedPath = "SaveQueryBuilder_DisconnectedPath";
	
	public static final String SaveQueryBuilder_IrrelvantResultColumn = "SaveQueryBuilder_IrrelvantResultColumn";
	
	public static final String SaveQueryBuilder_InvalidModifierMIN_MAX = "SaveQueryBuilder_InvalidModifierMIN_MAX";
	
	public static final String SaveQueryBuilder_InvalidModifierAVG_SUM = "SaveQueryBuilder_InvalidModifierAVG_SUM";
	
	public static final String SaveQueryBuilder_IncompatibleRelationships = "SaveQueryBuilder_IncompatibleRelationships";
	
	/**
	 * Unzip constants close the class; SGSMessages in this package declares further SaferUnzipper
	 * constants of its own.
	 */
	public static final String UnzipErrorSecurityIncident = "UnzipErrorSecurityIncident"; 
	
	public static final String UnzipErrorInvalidDirs = "UnzipErrorInvalidDirs"; 
	
}

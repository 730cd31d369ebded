/*
 * Resolves localized message text from one properties-based resource bundle, by key. The public
 * static String fields hold the lookup keys, which callers pass to containsKey, getString or
 * getClientString. The server-side getString overloads read a bundle loaded once, for the JVM
 * default locale, when the class is initialized. A missing key comes back as the key wrapped in
 * exclamation marks, not as an exception. Client-facing text goes through ClientMessages, using
 * locales taken from an HTTP request or given directly. Two further methods walk a fixed list of
 * sixteen locale codes, to build OpenSocial message-bundle markup or to list the supported
 * locales.
 */
package com.ibm.team.integration.reporting.common.messages;

import com.ibm.icu.text.MessageFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds only static state and static methods, and no method here needs an instance. Every lookup
 * goes through BUNDLE_NAME or RESOURCE_BUNDLE.
 */
public class SGSMessages {

    /**
     * This base name is handed to ResourceBundle.getBundle and to ClientMessages. It must name a
     * bundle on the class path, such as messages.properties in this package, with locale variants
     * like messages_de.properties beside it.
     */
    private static final String BUNDLE_NAME = "com.ibm.team.integration.reporting.common.messages.messages"; //$NON-NLS-1$

    /**
     * Loaded once, during static initialization, for the default locale at that moment. Later
     * changes to the default locale do not affect it. If the base bundle cannot be found,
     * getBundle throws MissingResourceException, class initialization fails, and every use of this
     * class then fails.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
    
    /**
     * Key constants for the configuration builder's log-configuration messages. Their values match
     * their names, so a properties entry must use the same text. These early fields are not final,
     * so callers read their values at run time.
     */
    public static String BaseContextBuilder_logConfigFileNotFound = "BaseContextBuilder_logConfigFileNotFound";
    public static String BaseContextBuilder_createDefaultConfigFile = "BaseContextBuilder_createDefaultConfigFile";
    
    /**
     * Keys for the registration flow: OAuth key, discovery and root URLs, saving config
     * properties, endpoint discovery and version checks. Changing a value here means renaming the
     * matching properties entry too, or getString returns the "!key!" form.
     */
    public static String JtsRegistration_setOauthKey = "JtsRegistration_setOauthKey";
    public static String JtsRegistration_missingOauthKey = "JtsRegistration_missingOauthKey";
    public static String JtsRegistration_setDiscoveryURL = "JtsRegistration_setDiscoveryURL";
    public static String JtsRegistration_missingDiscoveryURL = "JtsRegistration_missingDiscoveryURL";
    public static String JtsRegistration_setJTSRootURL = "JtsRegistration_setJTSRootURL";
    public static String JtsRegistration_missinJTSRootURL = "JtsRegistration_missinJTSRootURL";
    public static String JtsRegistration_setAppRootURL = "JtsRegistration_setAppRootURL";
    public static String JtsRegistration_missinAppRootURL = "JtsRegistration_missinAppRootURL";
    public static String JtsRegistration_saveConfigProp = "JtsRegistration_saveConfigProp";
    public static String JtsRegistration_ResponseFromLQESCRNotRDF = "JtsRegistration_ResponseFromLQESCRNotRDF";
    public static String JtsRegistration_GETLQEEndpointURL = "JtsRegistration_GETLQEEndpointURL";
    public static String JtsRegistration_USE_DEFAULT_LQEEndpointURL = "JtsRegistration_USE_DEFAULT_LQEEndpointURL";
    public static String JtsRegistration_FailToGETLQEEndpointURLByJTS = "JtsRegistration_FailToGETLQEEndpointURLByJTS";
    public static String JtsRegistration_FailToGETLQEEndpointURLByLQE = "JtsRegistration_FailToGETLQEEndpointURLByLQE";
    public static String JtsVersionCheck_IncompatibleJtsVersion = "JtsVersionCheck_IncompatibleJtsVersion";
    public static String JtsRegistration_setJSAAuthServerUrl = "JtsRegistration_setJSAAuthServerUrl";
    public static String JtsRegistration_missingJSAAuthServerUrl = "JtsRegistration_missingJSAAuthServerUrl";
    public static String JtsRegistration_alreadyRegisteredWithAnotherJTS = "JtsRegistration_alreadyRegisteredWithAnotherJTS";
    
    /**
     * Keys for the servlet context listener's property-clearing and application-name messages.
     */
    public static String ServletContextListener_clearProperties = "ServletContextListener_clearProperties";
    public static String ServletContextListener_setAppName = "ServletContextListener_setAppName";
    
    /**
     * Keys for the service layer's OAuth steps: whether OAuth is needed, loading consumer and
     * provider properties, and the cookie names for access tokens.
     */
    public static String BaseService_no_oauth_needed = "BaseService_no_oauth_needed";
    public static String BaseService_oauth_needed = "BaseService_oauth_needed";
    public static String BaseService_obtain_oauth_consumer_properties = "BaseService_obtain_oauth_consumer_properties";
    public static String BaseService_obtain_oauth_provider_properties = "BaseService_obtain_oauth_provider_properties";
    public static String BaseService_obtain_oauth_accessToken_cookie_name = "BaseService_obtain_oauth_accessToken_cookie_name";
    public static String BaseService_obtain_oauth_accessTokenSecret_cookie_name = "BaseService_obtain_oauth_accessTokenSecret_cookie_name";

    /**
     * Further OAuth keys, covering token retrieval and exchange, authorization redirects and
     * discovery results.
     */
    public static String BaseService_obtain_accessToken = "BaseService_obtain_accessToken";
    public static String BaseService_exchange_accessToken = "BaseService_exchange_accessToken";
    public static String BaseService_set_accessToken = "BaseService_set_accessToken";
    public static String BaseService_redirectToAuthorization = "BaseService_redirectToAuthorization";
    public static String BaseService_set_accessToken_to_context = "BaseService_set_accessToken_to_context";
    public static String BaseService_oauthProviderProperties_try_discovery = "BaseService_oauthProviderProperties_try_discovery";
    public static String BaseService_oauthProviderProperties_obtained_from_discovery = "BaseService_oauthProviderProperties_obtained_from_discovery";
    public static String BaseService_oauthProviderProperties_not_obtained_from_discovery = "BaseService_oauthProviderProperties_not_obtained_from_discovery";
    public static String BaseService_obtain_requestToken = "BaseService_obtain_requestToken";
    public static String BaseService_obtain_authorizationURL = "BaseService_obtain_authorizationURL";
    public static String BaseService_redirect_to_authorizationURL = "BaseService_redirect_to_authorizationURL";
    public static String BaseService_redirect_to_AppRootEquivalent = "BaseService_redirect_to_AppRootEquivalent";
    public static String BaseService_oauthCheckAuthUri_obtained_from_discovery = "BaseService_oauthCheckAuthUri_obtained_from_discovery";

    /**
     * Keys for data-service responses whose status is not OK, including the case the JFS handles.
     */
    public static String DataService_reservice_needed = "DataService_reservice_needed";
    public static String DataService_JFSresponse_status_notOK = "DataService_JFSresponse_status_notOK";
    public static String DataService_JFSresponse_status_notOK_handledBy_JFS = "DataService_JFSresponse_status_notOK_handledBy_JFS";
    
    /**
     * Keys for the current-user service lookup and redirect.
     */
    public static String WhoAmIServiceService_obtainCurrentUserServiceURL = "WhoAmIServiceService_obtainCurrentUserServiceURL";
    public static String WhoAmIServiceService_obtainLoggedInUserAndRedirect = "WhoAmIServiceService_obtainLoggedInUserAndRedirect";
    
    /**
     * Keys for the setup pages: data-source and report-import descriptions, links, prompts,
     * results and task-progress notices. Keys ending in Singular and Plural are separate entries,
     * so the caller picks one by count.
     */
    public static String Setup_AddDataSources_Desc = "Setup_AddDataSources_Desc";
    
    public static String Setup_ImportReports_Desc = "Setup_ImportReports_Desc";
    
    public static String Setup_ImportUpdatedReports_Desc = "Setup_ImportUpdatedReports_Desc";
    
    public static String Setup_ChooseReportManagers_Desc_List = "Setup_ChooseReportManagers_Desc_List";
    
    public static String Setup_ChooseReportManagers_Desc = "Setup_ChooseReportManagers_Desc";
    
    public static String Setup_NoReportManagersDefined = "Setup_NoReportManagersDefined";
    
    public static String Setup_AddDataSources_Link = "Setup_AddDataSources_Link";
    
    public static String Setup_ImportReports_Link = "Setup_ImportReports_Link";
    
    public static String Setup_ImportReports_CLMDashboardBlurb = "Setup_ImportReports_CLMDashboardBlurb";
    public static String Setup_AddDataSources_Connected1 = "Setup_AddDataSources_Connected1";
    public static String Setup_AddDataSources_Connected2 = "Setup_AddDataSources_Connected2";
    public static String Ellipsis = "Ellipsis";
	public static String Setup_AddDataSources_NoDataSourcesCreated = "Setup_AddDataSources_NoDataSourcesCreated";
	public static String Setup_AddDataSources_DataSourcesCreated = "Setup_AddDataSources_DataSourcesCreated";
    public static String WebUI_Setup_AddDataSources_Prompt_Skip = "WebUI_Setup_AddDataSources_Prompt_Skip";
    public static String Setup_AddDataSources_Prompt_Desc1 = "Setup_AddDataSources_Prompt_Desc1";
    public static String Setup_AddDataSources_Prompt_Desc2 = "Setup_AddDataSources_Prompt_Desc2";
    public static String Setup_AddDataSources_Prompt_Desc3 = "Setup_AddDataSources_Prompt_Desc3";
	public static String Setup_AddDataSources_Password_Label = "Setup_AddDataSources_Password_Label";
	public static String Setup_AddDataSources_Results = "Setup_AddDataSources_Results";
	public static String Setup_ImportReports_Results_Ok_Singular = "Setup_ImportReports_Results_Ok_Singular";
	public static String Setup_ImportReports_Results_Ok_Plural = "Setup_ImportReports_Results_Ok_Plural";
	public static String Setup_ImportReports_Results_Errors_Singular = "Setup_ImportReports_Results_Errors_Singular";
	public static String Setup_ImportReports_Results_Errors_Plural = "Setup_ImportReports_Results_Errors_Plural";
	public static String Setup_ImportReports_Results_SeeLog = "Setup_ImportReports_Results_SeeLog";
	public static String Setup_Endpoint_Exists = "Setup_Endpoint_Exists";
	public static String Setup_Info_TaskInProgress = "Setup_Info_TaskInProgress";
	public static String Setup_Info_ImportOOTBStarted = "Setup_Info_ImportOOTBStarted";
	public static String Setup_Info_ImportOOTBCompleted = "Setup_Info_ImportOOTBCompleted";
	public static String Setup_Info_ImportOOTBCompletedNoReports = "Setup_Info_ImportOOTBCompletedNoReports";
	public static String Setup_Error_ImportOOTBCompletedWithErrors = "Setup_Error_ImportOOTBCompletedWithErrors";
	/**
	 * Keys for metamodel load and refresh, including the refresh-time and period property checks.
	 */
	public static String MetamodelLoad_start = "MetamodelLoad_start";
	public static String MetamodelRefresh_start = "MetamodelRefresh_start";
    public static String MetamodelLoad_end = "MetamodelLoad_end";
	public static String MetamodelRefresh_end = "MetamodelRefresh_end";
	public static String MetamodelRefresh_noTimeProp = "MetamodelRefresh_noTimeProp";
	public static String MetamodelRefresh_invalidTimeProp = "MetamodelRefresh_invalidTimeProp";
	public static String MetamodelRefresh_invalidPeriodProp = "MetamodelRefresh_invalidPeriodProp";
	/**
	 * Keys for archived data sources and for system endpoint names and descriptions.
	 */
	public static String WebUI_DataSourceIsArchived = "WebUI_DataSourceIsArchived";
	public static String WebUI_DataSourceForReportIsArchived = "WebUI_DataSourceForReportIsArchived";
	public static String System_LQE_SPARQL_Endpoint_Name = "System_LQE_SPARQL_Endpoint_Name";
	public static String System_LQE_SPARQL_Endpoint_Description = "System_LQE_SPARQL_Endpoint_Description";
	public static String System_LQE_SPARQL_ConfigEndpoint_Name = "System_LQE_SPARQL_ConfigEndpoint_Name";
	public static String System_LQE_SPARQL_ConfigEndpoint_Description = "System_LQE_SPARQL_ConfigEndpoint_Description";
	public static String System_LQE_GREMLIN_Endpoint_Name = "System_LQE_GREMLIN_Endpoint_Name";
	public static String System_LQE_GREMLIN_Endpoint_Description = "System_LQE_GREMLIN_Endpoint_Description";
	public static String System_LQE_GREMLIN_ConfigEndpoint_Name = "System_LQE_GREMLIN_ConfigEndpoint_Name";
	public static String System_LQE_GREMLIN_ConfigEndpoint_Description = "System_LQE_GREMLIN_ConfigEndpoint_Description";
	public static String System_DW_SQL_Endpoint_Name = "System_DW_SQL_Endpoint_Name";
	public static String System_DW_SQL_Endpoint_Name_Rational = "System_DW_SQL_Endpoint_Name_Rational";
	public static String System_DW_SQL_Endpoint_Description = "System_DW_SQL_Endpoint_Description";
	public static String System_DW_SQL_Endpoint_Description_Rational = "System_DW_SQL_Endpoint_Description_Rational";
	public static String WebUI_Endpoint_NoPrimaryDataSource = "WebUI_Endpoint_NoPrimaryDataSource";
	public static String WebUI_Query_CopyName = "WebUI_Query_CopyName";
	public static String WebUI_MyQueriesAndReports = "WebUI_MyQueriesAndReports";
	public static String WebUI_ReportDefinitions = "WebUI_ReportDefinitions";
	public static String WebUI_Queries = "WebUI_Queries";
	public static String WebUI_None = "WebUI_None";
	public static String WebUI_LoadingPleaseWait = "WebUI_LoadingPleaseWait";
	public static String WebUI_Archived = "WebUI_Archived";
	
	/**
	 * From here down the fields are final String constants. The compiler copies their values into
	 * calling classes, so changing one requires recompiling those callers.
	 */
	public static final String Redirect_message = "Redirect_message";
	public static final String Method_message = "Method_message";
	public static final String ResponseContentType = "ResponseContentType";
	public static final String RequestContentType = "RequestContentType";
	public static final String Front_newRequest = "Front_newRequest";
	public static final String Front_newRequestURL = "Front_newRequestURL";
	public static final String Front_newRequestURLContainsSlash= "Front_newRequestURLContainsSlash";
	public static final String Front_authenticationNeeded = "Front_authenticationNeeded";
	public static final String Front_userLoggedin = "Front_userLoggedin";
	public static final String Front_authenicationIsDone = "Front_authenicationIsDone";
	/**
	 * Keys for the configuration builder's setup steps: config locations, database and store
	 * directories, and config-file timestamps.
	 */
	public static final String BaseContextBuilder_SetCustomizedConfigLoc = "BaseContextBuilder_SetCustomizedConfigLoc";
	public static final String BaseContextBuilder_SetJazzConfigLoc = "BaseContextBuilder_SetJazzConfigLoc";
	public static final String BaseContextBuilder_shuttingModel = "BaseContextBuilder_shuttingModel";
	public static final String BaseContextBuilder_configureAppFile = "BaseContextBuilder_configureAppFile";
	public static final String BaseContextBuilder_setPropertyToServletContext = "BaseContextBuilder_setPropertyToServletContext";
	public static final String BaseContextBuilder_setupDBAt = "BaseContextBuilder_setupDBAt";
	public static final String BaseContextBuilder_createMetadataDir= "BaseContextBuilder_createMetadataDir";
	public static final String BaseContextBuilder_obtainQueryStoreDir = "BaseContextBuilder_obtainQueryStoreDir";
	public static final String BaseContextBuilder_setStores = "BaseContextBuilder_setStores";
	/**
	 * Keys for closing HTTP input streams and switching context class loaders.
	 */
	public static final String HTTPCLient_CloseIS = "HTTPCLient_CloseIS";
	public static final String GetContextClassLoader = "GetContextClassLoader";
	public static final String SetSystemClassLoader = "SetSystemClassLoader";
	public static final String PutContextClassLoader = "PutContextClassLoader";
	public static final String BaseContextBuilder_SetlogConfigFileLastModified = "BaseContextBuilder_SetlogConfigFileLastModified";
	public static final String BaseContextBuilder_ResetlogConfigFileLastModified = "BaseContextBuilder_ResetlogConfigFileLastModified";
	
	public static final String BaseContextBuilder_ResetRuntimeConfigFileLastModified = "BaseContextBuilder_ResetRuntimeConfigFileLastModified";
	public static final String BaseContextBuilder_SetRuntimeConfigFileLastModified = "BaseContextBuilder_SetRuntimeConfigFileLastModified";
	
	/**
	 * Keys for connection and socket timeout resets.
	 */
	public static final String Connection_Reset_ConnectionTimeout = "Connection_Reset_ConnectionTimeout";
	public static final String Connection_Reset_SocketTimeout = "Connection_Reset_SocketTimeout";
	public static final String BaseContextBuilder_createDBDir = "BaseContextBuilder_createDBDir";
	/**
	 * Keys for the server-rename status tracking and for each step of processing a rename,
	 * including TDB dump, read, load and rename.
	 */
	public static final String ServerRenameStatus_init = "ServerRenameStatus_init";
	public static final String ServerRenameStatus_setStateSetStatus = "ServerRenameStatus_setStateSetStatus";
	
	public static final String ServerRenameStatus_readMappingEvent = "ServerRenameStatus_readMappingEvent";
	public static final String ServerRenameStatus_obtainMappingEventFeed = "ServerRenameStatus_obtainMappingEventFeed";
	public static final String ServerRenameStatus_obtainServerRenameStatusURL = "ServerRenameStatus_obtainServerRenameStatusURL";
	public static final String ServerRename_startProcess = "ServerRename_startProcess";
	public static final String ServerRename_obtainMappingFeed = "ServerRename_obtainMappingFeed";
	
	public static final String ServerRename_processEvent = "ServerRename_processEvent";
	public static final String ServerRename_updateConfigForPair = "ServerRename_updateConfigForPair";
	public static final String ServerRename_updateThisConfigForPair = "ServerRename_updateThisConfigForPair";
	public static final String ServerRename_updateTDB = "ServerRename_updateTDB";
	public static final String ServerRename_setupWorkSpace = "ServerRename_setupWorkSpace";
	public static final String ServerRename_renameTDB= "ServerRename_renameTDB";
	public static final String ServerRename_dumpTDB = "ServerRename_dumpTDB";
	public static final String ServerRename_readTDB = "ServerRename_readTDB";
	public static final String ServerRename_loadTDB = "ServerRename_loadTDB";
	public static final String ServerRenameStatus_MappingEventNotExist = "ServerRenameStatus_MappingEventNotExist";
	public static final String ServerRename_FoundCorruptResource = "ServerRename_FoundCorruptResource";
	
	/**
	 * Keys for switching a POST or PUT request to a GET.
	 */
	public static final String Request_switchPostToGet = "Request_switchPostToGet";
	public static final String Request_switchPutToGet = "Request_switchPutToGet";
	
	/**
	 * Keys for query and report drafts, and for folder operations in the web UI: move, copy,
	 * delete, create and rename, with their permission errors.
	 */
	public static final String QueryReport_DraftTitle = "QueryReport_DraftTitle";
	public static final String QueryReport_DraftTag = "QueryReport_DraftTag";
	public static final String QueryReport_NoDatasources = "QueryReport_NoDatasources";
	public static final String WebUI_URLLinked = "WebUI_URLLinked";
	public static final String WebUI_All = "WebUI_All";
	public static final String WebUI_Filter = "WebUI_Filter";
	public static final String WebUI_ItemsPerPage = "WebUI_ItemsPerPage";
	public static final String WebUI_MoveFromFolderDoesNotExist = "WebUI_MoveFromFolderDoesNotExist";
	public static final String WebUI_MoveFromReportDoesNotExist = "WebUI_MoveFromReportDoesNotExist";
	public static final String WebUI_PasteAncestorFolder = "WebUI_PasteAncestorFolder";
	public static final String WebUI_TargetFolderIsNotExists = "WebUI_TargetFolderIsNotExists";
	public static final String WebUI_FolderNotDeleted = "WebUI_FolderNotDeleted";
	public static final String WebUI_FolderNotFound = "WebUI_FolderNotDeleted";
	public static final String NoPermissionsToDeleteMoveFolder ="NoPermissionsToDeleteMoveFolder";
	public static final String RemoveAddTag_OOTBReport ="RemoveAddTag_OOTBReport";
	public static final String RemoveAddTag_OOTBReport_Single ="RemoveAddTag_OOTBReport_Single";
	public static final String WebUI_FolderCannotBeMovedToItself = "WebUI_FolderCannotBeMovedToItself";
	public static final String WebUI_ReportCannotBeCopied = "WebUI_ReportCannotBeCopied";
	public static final String WebUI_FolderCannotBeCopied = "WebUI_FolderCannotBeCopied";
	public static final String WebUI_FolderCannotBeCopiedToItself = "WebUI_FolderCannotBeCopiedToItself";
	public static final String WebUI_FolderCannotBeMovedToSubFolders = "WebUI_FolderCannotBeMovedToSubFolders";
	public static final String WebUI_FolderCannotBeCopiedToSubFolders = "WebUI_FolderCannotBeCopiedToSubFolders";
	public static final String NoPermissionsToDeleteMove = "NoPermissionsToDeleteMove";
	public static final String WebUI_FolderCannotBeDeleted = "WebUI_FolderCannotBeDeleted";
	public static final String WebUI_FolderCannotBeCreated = "WebUI_FolderCannotBeCreated";
	public static final String WebUI_FolderContainsNonDeletable = "WebUI_FolderContainsNonDeletable";
	public static final String WebUI_FailedToDeletReportDefinition = "WebUI_FailedToDeletReportDefinition";
	public static final String WebUI_CannotGetDetails = "WebUI_CannotGetDetails";
	public static final String WebUI_CannotModifyFolder = "WebUI_CannotModifyFolder";
	public static final String WebUI_FolderName_label = "WebUI_FolderName_label";
	public static final String WebUI_FolderDesc_label = "WebUI_FolderDesc_label";
	public static final String WebUI_CannotAddAfolderNamed_Root = "WebUI_CannotAddAfolderNamed_Root";
	public static final String WebUI_CannotRenameTo_Root = "WebUI_CannotRenameTo_Root";
	
	/**
	 * Keys for the About panel and the functional user label.
	 */
	public static final String About_Version = "About_Version";
	public static final String About_BuildID = "About_BuildID";
	public static final String FunctionalUser = "FunctionalUser";
	
	/**
	 * Keys for trend-chart titles and totals in the web UI.
	 */
	public static final String WebUI_Trend_TotalCount = "WebUI_Trend_TotalCount";
	public static final String WebUI_Trend_Turnaround = "WebUI_Trend_Turnaround";
	public static final String WebUI_Trend_ReleaseTurnaround = "WebUI_Trend_ReleaseTurnaround";
	public static final String WebUI_Trend_Aging = "WebUI_Trend_Aging";
	public static final String WebUI_Trend_Closure = "WebUI_Trend_Closure";
	public static final String WebUI_Trend_Creation = "WebUI_Trend_Creation";
	public static final String WebUI_Trend_Failure = "WebUI_Trend_Failure";
	public static final String WebUI_Trend_Resolution = "WebUI_Trend_Resolution";
	public static final String WebUI_MultipleArtifacts = "WebUI_MultipleArtifacts";
	public static final String WebUI_Trend_ReleaseTotal = "WebUI_Trend_ReleaseTotal";
	public static final String WebUI_TrendForArtifact ="WebUI_TrendForArtifact";
	public static final String WebUI_Trend_ProjectTotal = "WebUI_Trend_ProjectTotal";
	public static final String WebUI_Trend_IterationTotal = "WebUI_Trend_IterationTotal";
	public static final String WebUI_Trend_LiveTotalCount = "WebUI_Trend_LiveTotalCount";

	public static final String WebUI_Trend_Change ="WebUI_Trend_Change";
	public static final String WebUI_Trend_Complexity ="WebUI_Trend_Complexity";
	
	/**
	 * Keys for authentication errors, empty values and totals.
	 */
	public static final String WASDK_unableToAuthenticateWithWA ="WASDK_unableToAuthenticateWithWA";
	public static final String WebUI_NoSetValue = "WebUI_NoSetValue";
	public static final String WebUI_Totals = "WebUI_Totals";
	public static final String WebUI_Total = "WebUI_Total";

	/**
	 * Keys for report-definition load failures in the explorer.
	 */
	public static final String Explorer_loadReportDef_catch_exception = "Explorer_loadReportDef_catch_exception";
	public static final String Explorer_loadReportDef_missing_query = "Explorer_loadReportDef_missing_query";	
	
	/**
	 * Subject and body template keys for export notification mail, one success and one failure
	 * form of each. The templates are meant to go through the substituting getString overload.
	 */
	public static final String Export_Notification_Mail_Subject_Template_For_Export_Success ="Export_Notification_Mail_Subject_Template_For_Export_Success";
	public static final String Export_Notification_Mail_Subject_Template_For_Export_Failure ="Export_Notification_Mail_Subject_Template_For_Export_Failure";
	
	public static final String Export_Notification_Mail_Body_Template_For_Export_Success ="Export_Notification_Mail_Body_Template_For_Export_Success";
	public static final String Export_Notification_Mail_Body_Template_For_Export_Failure ="Export_Notification_Mail_Body_Template_For_Export_Failure";
	
	/**
	 * Keys for error prefix and type text.
	 */
	public static final String JRS_Prefix_Error = "JRS_Prefix_Error";
	public static final String JRS_Type_Error = "JRS_Type_Error";
	
	
	
    /**
     * Answers true when the default-locale bundle or one of its parents defines the key. This lets
     * a caller tell a real entry apart from the "!key!" fallback that getString returns. A null
     * key throws NullPointerException.
     */
    public static boolean containsKey(String key) {
        return RESOURCE_BUNDLE.containsKey(key);
    }

    /**
     * Retrieve the translated value for the given key
     */
    public static String getString(String key) {
        // Returns the stored text as it is, with no MessageFormat processing, so any {0}
        // placeholders and apostrophes come back unchanged. A call with only a key binds to this
        // overload rather than the varargs one, because Java prefers a method that needs no
        // varargs expansion.
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // Adding a char to a String concatenates them. For a missing key "Foo" the result is
            // "!Foo!", which makes an untranslated key easy to spot in the UI or a log. A null key
            // throws NullPointerException, which this catch does not handle.
            return '!' + key + '!';
        }
    }

    /**
     * Retrieve the translated value for the given key and substitute {n} value
     * with substitutions[n]
     */
    public static String getString(String key, String... substitutions) {
        // The substitutions array is passed to ICU MessageFormat as Object[], so {n} in the
        // pattern is replaced by substitutions[n].
        try {
            String message = RESOURCE_BUNDLE.getString(key);
            // For example, the pattern "Loaded {0} of {1}" with ("3", "5") gives "Loaded 3 of 5".
            // MessageFormat applies its quoting rules, so an apostrophe in the stored text can act
            // as a quote, which it never does in the one-argument overload. A malformed pattern
            // throws IllegalArgumentException, which is not caught here.
            return MessageFormat.format(message, (Object[]) substitutions);
        } catch (MissingResourceException e) {
            // Only a missing key falls back to "!key!". Formatting errors still propagate to the
            // caller.
            return '!' + key + '!';
        }
    }
    
    /**
     * Passes this class, the bundle base name, the key and the locale list that
     * ClientMessages.getLocales builds from the request. The result comes from
     * ClientMessages.getString.
     */
    public static String getClientString(String key, HttpServletRequest request) {
        return ClientMessages.getString(SGSMessages.class, BUNDLE_NAME, key, ClientMessages.getLocales(request));
    }

    /**
     * Same lookup as the request-only overload, but also forwards the substitution values to
     * ClientMessages.getString.
     */
    public static String getClientString(String key, HttpServletRequest request, Object... substitutions) {
        return ClientMessages.getString(SGSMessages.class, BUNDLE_NAME, key, ClientMessages.getLocales(request), substitutions);
    }

    /**
     * Takes a single given Locale instead of reading the request, and calls
     * ClientMessages.getClientString, which takes the key before the bundle name and takes no
     * class argument.
     */
    public static String getClientString(String key, Locale locale, Object... substitutions) {
        return ClientMessages.getClientString(key, BUNDLE_NAME, locale, substitutions);
    }



    /**
     * One msg element per message id. The first %s is the id, the second is the localized text,
     * and a newline ends each element.
     */
    private static final String OS_MSGBUNDLE_MSG_NODE_FORMAT = "<msg name=\"%s\">%s</msg>\n";

    /**
     * One Locale element per locale code. The second %s is either an empty string or a
     * leading-space country attribute, so a language-only code renders as <Locale lang="en" > with
     * one space before the closing bracket.
     */
    private static final String OS_MSGBUNDLE_LOCALE_NODE_FORMAT = "<Locale lang=\"%s\"%s >%s</Locale>";

    /**
     * Sixteen codes, which set both the order of the Locale elements and of the list that
     * getSupportedLocales returns. A code with an underscore is split into a language and a
     * country, such as pt_BR into "pt" and "BR"; any other code is a language only.
     */
    private static final String[] LOCALE_CODES = new String[] { "en", "cs", "de", "es", "fr", "hu", "it", "ja", "ko",
            "pl", "pt_BR", "ru", "tr", "zh_HK", "zh_TW", "zh" };

    /**
     * The separator is passed to String.split as a regular expression. An underscore has no
     * special meaning there, so it splits literally.
     */
    private static final String LOCALE_SEP = "_";

    /**
     * Get message bundles for open social gadget definition
     */
    public static String getOpenSocialInlineMessageBundles(String... ids) {
        // Collects the Locale elements for all codes, one after another, with no enclosing root
        // element.
        StringBuilder sb = new StringBuilder();
        // Builds a Locale from each code and loads a bundle for it, then formats every requested
        // id into msg elements inside that locale's element.
        for (String code : LOCALE_CODES) {
            // lang + '_' + country
            String lang = code;
            String country = "";
            Locale locale = null;
            // Codes without an underscore keep country as an empty string, which becomes the empty
            // second argument of the Locale-node format.
            if (code.indexOf(LOCALE_SEP) > -1) {
                // split returns two parts for these codes, so parts[0] is the language and
                // parts[1] the country. For pt_BR that is "pt" and "BR".
                String[] parts = code.split(LOCALE_SEP);
                lang = parts[0];
                country = parts[1];
                locale = new Locale(lang, country);
                // The country value is reused to hold attribute text, so for pt_BR it becomes '
                // country="BR"' just after being used to build the Locale.
                country = new StringBuilder(" country=\"").append(country).append("\"").toString();
            } else {
                // A language-only Locale, such as new Locale("ja"), is used for the bundle lookup.
                locale = new Locale(lang);
            }

            // getBundle searches from the most specific candidate down to the base bundle, and can
            // fall back to the default locale. A code with no file of its own still gets a bundle,
            // built from the nearest match.
            ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
            if (bundle != null) {
                // Reset for each locale, so each Locale element holds only its own messages. An
                // empty ids array gives an empty element for every code.
                String msgNodes = "";
                for (String id : ids) {
                    // bundle.getString throws MissingResourceException for an id found in neither
                    // the bundle nor its parents. That exception leaves this method; there is no
                    // "!key!" fallback here. The text is inserted as it is, without MessageFormat
                    // processing.
                    msgNodes += String.format(OS_MSGBUNDLE_MSG_NODE_FORMAT, id, bundle.getString(id));
                }
                // For "en" with one id "A" whose text is "x", this appends <Locale lang="en" ><msg
                // name="A">x</msg>\n</Locale>.
                sb.append(String.format(OS_MSGBUNDLE_LOCALE_NODE_FORMAT, lang, country, msgNodes));
            }
        }

        // The returned string is empty only if no Locale element was appended.
        return sb.toString();
    }

    /**
     * Returns a new mutable list on each call. It holds one Locale per entry in LOCALE_CODES, in
     * that order, so sixteen in total.
     */
    public static List<Locale> getSupportedLocales() {
        List<Locale> locales = new ArrayList<Locale>();
        for (String code : LOCALE_CODES) {
            String lang = code;
            String country = "";
            Locale locale = null;
            // An underscore found after the first character marks a language_country code, such as
            // zh_HK giving Locale("zh", "HK"). Plain codes such as "zh" give a language-only
            // Locale.
            if (code.indexOf(LOCALE_SEP) > 0) {
                String[] parts = code.split(LOCALE_SEP);
                lang = parts[0];
                country = parts[1];
                locale = new Locale(lang, country);
            } else {
                locale = new Locale(lang);
            }
            if (null != locale) {
                locales.add(locale);
            }
        }
        // The list contains zh_HK and zh_TW as well as plain zh, so callers comparing by equals
        // see them as three distinct locales.
        return locales;
    }

}

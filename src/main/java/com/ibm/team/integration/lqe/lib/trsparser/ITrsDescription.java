package com.ibm.team.integration.lqe.lib.trsparser;

import com.ibm.team.integration.lqe.lib.utils.props.SynchronizedProperty;

import java.util.Map;

/**
 * The description of a ITRS 1.0/TRS 2.0 server.
 * 
 */
public interface ITrsDescription
{
    public static final long DEFAULT_REFRESH_RATE   = 60;

    public static final int DEFAULT_MAX_THREADS_FETCH_BASE     = 2;
    public static final int DEFAULT_MAX_THREADS_PGS_BASE       = 2;
    public static final int DEFAULT_MAX_THREADS_CHANGE_LOG     = 2;


    public static final boolean DEFAULT_CONTINUE_WITH_UPDATE                    = true;
    /**
     * These are the same array and map objects as in TrsParserConstants, so a change made through
     * either name shows in both.
     */
    public static final int [] DEFAULT_RETRYABLE_ERROR_TYPES                    = TrsParserConstants.DEFAULT_RETRYABLES;
    public static final Map<String, String> DEFAULT_RETRY_PARAMS                        = TrsParserConstants.DEFAULT_RETRY_PARAMS;
    public static final boolean DEFAULT_SKIP_ALL                                = true;
    public static final int [] DEFAULT_SKIPPABLE_ERROR_TYPES                    = TrsParserConstants.SKIP_CANDIDATES;
    /**
     * Default for getBusyRetryCount, the number of retries on 503 Server Busy responses.
     */
    public static final int DEFAULT_BUSY_RETRY_COUNT                            = 6;
    public static final int DEFAULT_VERSION                                     = 0;
    /**
     * In minutes, the unit returned by getMinutesBeforeRefetchingInvalidUpdates.
     */
    public static final long DEFAULT_MINUTES_BEFORE_REFETCHING_INVALID_UPDATES  = 60L;
    
    /* TRS log levels */
    public static final String TRS_LOG_OFF              = "OFF";
    public static final String TRS_LOG_DEBUG            = "DEBUG";
    public static final String TRS_LOG_TRACE            = "TRACE";
    /**
     * Logging stays off unless trsLog returns DEBUG or TRACE.
     */
    public static final String DEFAULT_TRS_LOG          = TRS_LOG_OFF;
    
    // Authentication related constants
    public static final String KEY_AUTH_TYPE                   = "authType";
    public static final String KEY_OAUTH_CONSUMER_KEY          = "oAuth.consumerKey";
    public static final String KEY_OAUTH_CONSUMER_SECRET       = "oAuth.consumerSecret";
    public static final String KEY_OAUTH_REQUEST_TOKEN_URL     = "oAuth.requestTokenURL";
    public static final String KEY_OAUTH_USER_AUTHORIZATION_URL = "oAuth.userAuthorizationURL";
    public static final String KEY_OAUTH_ACCESS_TOKEN_URL      = "oAuth.accessTokenURL";
    //Rewrite pattern
	public static final String KEY_REWRITE_PATTERN = "rewrite-pattern";

    
    /**
     * Auth type values that go with KEY_AUTH_TYPE.
     */
    public static final String VALUE_AUTH_TYPE_JTS_PRECONFIGURED   = "jts-preconfigured";
    public static final String VALUE_AUTH_TYPE_JSA_SSO              = "jsa-sso";
    public static final String VALUE_AUTH_TYPE_OAUTH10A             = "oauth10a";
    public static final String VALUE_AUTH_TYPE_NOAUTH               = "noauth";

    /**
     * URL of the ITRS in this description.
     * Note that for ITRS-1.0 this is also the URL of the Base.
     * @return the URL.
     */
    public String getUrl();

    /**
     * Label for the ITRS in this description. 
     * @return the label
     */
    public String getLabel();
    
    /**
     * Short description for the ITRS in this description. 
     * @return the description
     */
    public String getDescription();
    
    /**
     * @return the refresh rate of this TRS description
     */
    public long getRefreshRate();
    
    /**
     * @return the maximum number of threads used to fetch the base
     */
    public int getMaxThreadsFetchBase();
    
    /**
     * @return the maximum number of threads used to fetch the change log
     */
    public int getMaxThreadsChangeLog();

    
    /**
     * Properties need to authenticate against an TRS 
     * @return the authentication properties needed to provide access to this TRS. Note that the
     *          supplied map is not writeable. 
     */
    public Map<String, String> getAuthProperties();

    /**
     * Get whether to continue with the update process (e.g. parsing changes and
     * indexing) or not.
     * @return boolean
     */
    public boolean continueWithUpdate();

    /**
     * Get the minutes to let pass before refreshing the database for the
     * invalid entries. Also, indicates for how long an extracted UPDATE event
     * shall remain in the invalid_uris table and not be re-queued for indexing
     * @return long
     */
    public long getMinutesBeforeRefetchingInvalidUpdates();
    
    /**
     * Get the retryable error types parsed from the server.
     * @return the retryable error types parsed from the server.
     */
    public int [] getRetryableErrorTypes();

    /**
     * Get the retry params parsed from the server.
     * @return the a map containing the retry params.
     */
    public Map<String, String> getRetryParams();

    /**
     * Get whether to skip all errors.
     * @return boolean
     */
    public boolean skipAll();

    /**
     * Get the skippable errors types parsed from the server.
     * @return the skippable error types parsed from the server.
     */
    public int [] getSkippableErrorTypes();
    
    /** @return the url for accessing the ACLs for this TRS Provider **/
    public String getAclUrl();

    /**
     * Gets the type of TRS in this description.
     * @return the type.
     */
    public String getType();

    /**
     * Gets the title of the ATOM feed for this TRS.
     * @return the title.
     */
	public String getTitle();
    
    /**
     * Get the operation that has been requested for this trs description.
     * These are identified by their respective op types. The op types specify which
     * fields are mandatory or optional to be set, as well as what they mean.
     * 
     * For Reindexing, for example, the "Scheduled Time" field specifies when the reindexing
     * should start. If no reindexing is scheduled, then it's null.
     */
    public IOperation getRequestedOperation();

    /**
     * Get the node operation that has been requested for this trs description.
     */
    public INodeOperation getRequestedNodeOperation();

    /**
     * @return the configured number of retries available upon encountering 503 Server Busy errors.
     */
    public int getBusyRetryCount();

    /** @return the version of the ITRSMetadata that populated this snapshot */
    public int getVersion();
    
    /**
     * @return url to which VCC diagnostic report can be posted to, only initialized when this URL is known in some way.
     */
    public SynchronizedProperty<String> getDiagnosticUrl();
    
    /**
     * @return TRS log level: trace, debug or default (i.e. off)
     */
    public String trsLog();
    
    /**
     * @return validation operation configuration
     */
    public IValidationSchedule getValidationSchedule();

    /**
     * @return boolean true if label for the description is the default value (i.e user has not set label).
     */
    public boolean hasDefaultLabel();
}

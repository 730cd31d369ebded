package com.ibm.team.integration.reporting.data.query;

import com.ibm.team.integration.reporting.common.beans.JSAUserAccountBean;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.OauthHandleException;
import com.ibm.team.integration.reporting.common.exceptions.STParseException;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModelManager;
import com.ibm.team.integration.reporting.common.metamodel.MetaModelManagerAccessor;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.common.restservices.WhoAmIService;
import com.ibm.team.integration.reporting.common.utils.AuthenticationUtil;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.data.cache.QueryResultsCache;
import com.ibm.team.integration.reporting.data.utils.Utils;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.TemplateVariableBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;
import com.ibm.team.integration.reporting.model.exceptions.GremlinParseException;
import com.ibm.team.integration.reporting.model.exceptions.IncongruentVariableException;
import com.ibm.team.integration.reporting.model.exceptions.InfoInsufficientException;
import com.ibm.team.integration.reporting.model.exceptions.InvalidDataTypeException;
import com.ibm.team.integration.reporting.model.exceptions.SPARQLRuntimeException;
import com.ibm.team.integration.reporting.model.exceptions.SparqlParseException;
import com.ibm.team.integration.reporting.model.utils.ConfigurationUtil;
import com.ibm.team.integration.reporting.model.utils.DataSourceTypeRegistry;
import com.ibm.team.integration.reporting.model.utils.StringUtils;
import com.ibm.team.jfs.app.ServletThreadContext;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

public final class QueryRunner
{
    /**
     * The CachingType enum indicates the results caching options supported.
     */
    public enum CachingType
    {
        NoCaching,
        DiskCaching,
        MemoryCaching
    }

    private static Logger logger = Logger.getLogger(QueryRunner.class.getName());

    /**
     * This method enables the use of an alternate runQuery methods
     */
    private static IQueryRunnerFactory queryRunnerFactory = null;
    /**
     * Static setting that affects every QueryRunner created afterwards. The previous factory is
     * returned so the caller can restore it.
     */
    public static IQueryRunnerFactory setQueryRunnerFactory(IQueryRunnerFactory factory)
    {
        IQueryRunnerFactory oldFactory = queryRunnerFactory;
        queryRunnerFactory = factory;
        return oldFactory;
    }

    public static final String LIMIT_PARAM = "limit=";
    public static final String TIMEOUT_PARAM = "timeout=";

    /**
     * Characters removed from names and values that go into cache file names: space, both quote
     * marks, slash, @, # and $.
     */
    private static final String REGEX_NORMALIZE_CHARS = "[ \"'/\\@#$]";

    private BaseRestService service = null;
    private QueryBean query = null;
    private Map<String,String[]> runtimeParams = null; // optional; includes runtime variable settings
    private String queryString = null; // may include template variable substitution
    private EndpointBean endpoint = null;
    /**
     * -1 means no limit has been set.
     */
    private int resultsLimit = -1;
    private CachingType cacheType = CachingType.NoCaching;
    private String cacheFileName = null;
    private int cacheTimeoutInSeconds = 0;
    private boolean useCached = false;
    private UserAccountBean userRunningQuery = null;
    private String configurationUri = null;

    // time zone of the user running the query
    private String userTimeZone = null;


    /**
     * QueryRunner for a QueryBean
     * @param service          – the REST service running the query
     * @param query            – QueryBean; this must include a datasource
     * @param cacheType        – the caching option (memory, disk, none)
     * @param updateOption     – Whether or not the queryString should be updated
     *                           for fields. 0=don't. 1=update the query based on the 'fields' parameter, 2=update the query based on HTTP parameters specified
     * @param useCached        – Whether or not to bypass loading from the cache
     *                           true=don't bypass, false=do bypass
     * @throws IncongruentVariableException
     * @throws ModelHandleException
     * @throws OauthHandleException
     * @throws SPARQLRuntimeException
     * @throws InvalidDataTypeException
     * @throws InfoInsufficientException
     */
    public QueryRunner(BaseRestService service, QueryBean query, CachingType cacheType, int updateOption, boolean useCached)
                      throws STParseException, SparqlParseException, GremlinParseException, InvalidDataTypeException, SPARQLRuntimeException, ModelHandleException, InfoInsufficientException, OauthHandleException, IncongruentVariableException
    {
        this.service = service;
        this.query = query;
        // While an alternate runner factory is installed, caching is always off.
        if ( queryRunnerFactory == null)
        {
            this.cacheType = cacheType;
        }
        else
        {
            this.cacheType = CachingType.NoCaching;
        }
        endpoint = query.getEndpoint();
        this.cacheTimeoutInSeconds = computeCacheTimout();

        // A configured timeout of 0 disables caching whatever type was requested.
        if (cacheTimeoutInSeconds == 0){
            this.cacheType = CachingType.NoCaching;
        }

        // Disk caching is downgraded to memory caching when the application is configured for
        // memory only.
        if (this.cacheType == CachingType.DiskCaching && AppConfiguration.getInstance().useOnlyMemoryCaching())
        {
            this.cacheType = CachingType.MemoryCaching;
        }

        runtimeParams = ServletThreadContext.getCurrent().getServletRequest().getParameterMap();

        Utils.updateQueryBeanForTemplateInRuntime(query, runtimeParams);

        UserAccountBean userBean = getUserRunningQuery();
        userTimeZone = (userBean != null) ? userBean.getUserTimeZone() : null;
        // For a functional user, either directly or through a JSA principal, the override account
        // from the request is used for dynamic filtering if one is present.
        if (userBean != null && (userBean.isFunctionalUser() || ((Object) userBean instanceof JSAUserAccountBean && ((JSAUserAccountBean) (Object) userBean).getJsaPrincipal().isFunctionalUser()))) {
        	UserAccountBean origUserBean = HttpUtil.getUserOverrideAccountFromRequest(this.service.getHttpRequest());
        	if (origUserBean != null)
        		userBean = origUserBean;
        }       
        queryString = Utils.updateDynamicallyFilteredQueryString(query, userBean, runtimeParams);

        if (endpoint == null)
        {
            OauthHandleException oe = new OauthHandleException("ResultBaseService_Query_MissingEndpoint");
            logger.error(oe.getMessage());
            throw oe;
        }
        // This may replace endpoint with its paired non-configuration data source. It must
        // therefore run before the limit and the cache name are derived from endpoint.
        getConfigurationUriFromRequest(endpoint);
        // Limit precedence: servlet request parameter, then HttpRequest parameter, then the
        // endpoint default. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        if (runtimeParams.get("limit") != null)
        {
            String limit = runtimeParams.get("limit")[0];
            resultsLimit = Integer.parseInt(limit);
        }
        else if (this.service.getHttpRequest().getParams().getParameter("limit") != null)
        {
            String limit = (String)this.service.getHttpRequest().getParams().getParameter("limit");
            resultsLimit = Integer.parseInt(limit);
        }
        else
        {
            resultsLimit = Utils.getQueryResultsLimit(endpoint);
        }
        boolean queryModifiedForLimit = false;

        if (this.cacheType != CachingType.NoCaching)
        {   // compute the caching file name
            // The cache name includes updateOption and the fields parameter, so it can be computed
            // before queryString is rewritten below.
            this.cacheFileName = computeCacheFileName(runtimeParams, updateOption);
        }

        if (updateOption == 1)
        {   // insert fields into the query
            String fields = "";
            // block to get parameter passed in
            if(runtimeParams.get("fields") != null)
            {
                fields = runtimeParams.get("fields")[0];
            }
            // An empty fields value is treated as if it were absent.
            if (fields != null && !fields.equals("")) {
                this.queryString = Utils.modifyQueryForFields(query, fields, resultsLimit);
                queryModifiedForLimit = true;
            }
        }
        else if (updateOption == 2)
        {
            //Modify query string to replace HTTP parameters to retrieve values for filtering
            if(runtimeParams != null && runtimeParams.size() > 0){
                this.queryString = Utils.modifyQueryForHttpParameters(query, runtimeParams, resultsLimit);
                queryModifiedForLimit = true;    
            }     
        }        
        // Options 1 and 2 already apply the limit when they rewrite the query. Otherwise only a
        // positive limit rewrites it; -1 leaves it unchanged.
        if (!queryModifiedForLimit && resultsLimit > 0)
        {   // update the SPARQL query for limit or to quote template parameters
            this.queryString = Utils.modifyQueryForLimitParameter(query, resultsLimit);
        }
        this.useCached = useCached;


    }


    /**
     * QueryRunner for a QueryBean
     * @param service          – the REST service running the query
     * @param query            – QueryBean; this must include a datasource
     * @param cacheType        – the caching option (memory, disk, none)
     * @param updateOption     – Whether or not the queryString should be updated
     *                           for fields. 0=don't. 1=update the query based on the 'fields' parameter, 2=update the query based on HTTP parameters specified
     * @throws IncongruentVariableException
     * @throws ModelHandleException
     * @throws OauthHandleException
     * @throws SPARQLRuntimeException
     * @throws InvalidDataTypeException
     * @throws InfoInsufficientException
     */
    public QueryRunner(BaseRestService service, QueryBean query, CachingType cacheType, int updateOption)
                      throws STParseException, SparqlParseException, GremlinParseException, InvalidDataTypeException, SPARQLRuntimeException, ModelHandleException, InfoInsufficientException, OauthHandleException, IncongruentVariableException
    {
       // Always bypasses loading from the cache.
       this(service, query, cacheType, updateOption, false);
    }

    /**
     * QueryRunner for a saved queryString
     * @param service            – the REST service running the query
     * @param queryString        – the SPARQL query string to execute
     * @param endpoint           – an EndpointBean describing the LQE server
     * @param cacheType          – the caching option (memory, disk, none)
     * @param uniqueName         – a unique name to identify the cache
     *                             results associated with this query/endpoint
     * @throws OauthHandleException
     */
    public QueryRunner(BaseRestService service, String queryString, EndpointBean endpoint, CachingType cacheType, String uniqueName) 
                               throws OauthHandleException
    {
        this.service = service;
        this.queryString = queryString;
        if ( queryRunnerFactory == null )
        {
            this.cacheType = cacheType;
        }
        else
        {
            this.cacheType = CachingType.NoCaching;
        }
        this.endpoint = endpoint;
        this.cacheTimeoutInSeconds = computeCacheTimout();
        
        if (cacheTimeoutInSeconds == 0){
            this.cacheType = CachingType.NoCaching;
        }

        if (endpoint == null)
        {   //LQE query requires an endpoint
            OauthHandleException oe = new OauthHandleException("ResultBaseService_Query_MissingEndpoint");
            logger.error(oe.getMessage());
            throw oe;
        }
        getConfigurationUriFromRequest(endpoint);
        
        // With a null uniqueName no cache name is set, so nothing is cached even when cacheType
        // asks for it.
        if (this.cacheType != CachingType.NoCaching && uniqueName != null)
        {   // save the file name to use if caching query results
            // Example: endpoint index 3 and uniqueName "my report/v2" give
            // "QueryResults_endpoint_3_myreportv2".
            StringBuilder fileName = new StringBuilder("QueryResults_endpoint_");
            fileName.append(endpoint.getIndex()).append('_');
            fileName.append(uniqueName.replaceAll(REGEX_NORMALIZE_CHARS, "")); 
            this.cacheFileName = fileName.toString();
        }
    }

    /**
     * Removes cached results
     */
    public void removeCachedResults()
    {
        // No-op when caching was not set up.
        if(cacheFileName != null)
        {
            QueryResultsCache.INSTANCE.removeCachedResults(cacheFileName);
        }
    }

     /**
     * 	Runs a query based on options set when the QueryRunner was instantiated
     * @return the query results.
     */
    public IQueryResults runQuery()
    {
        IQueryResults results = null;
        boolean cacheResults = false;

        if (cacheFileName != null)
        {
            Date queryModTime = null;
            if (query != null)
            {
                // DatatypeConverter.parseDateTime expects xsd:dateTime text and throws
                // IllegalArgumentException for any other format.
                queryModTime = DatatypeConverter.parseDateTime(query.getModified()).getTime();
            }
            // The query's modification time and useCached are passed to the cache, which decides
            // whether the stored entry may be returned.
            results = QueryResultsCache.INSTANCE.getCachedResults(cacheFileName, queryModTime, useCached);
        }

        if (results == null)
        {   // no cached results; run the query again
            String endpointURL = endpoint.getEndpointURL();
            boolean logError = true;
            try
            {
                if (service == null)
                {   // should never happen
                    // This failure is not logged.
                    logError = false;
                    throw new NullPointerException("null service");
                }
                if (queryString == null)
                {
                    throw new NullPointerException("null queryString");  
                }
                if (endpoint == null)
                {   // should never happen as endpoint verified earlier
                    throw new NullPointerException("null endpoint");  
                }
                // The limit is added only for SPARQL and Gremlin sources, and only when the URL
                // has no "limit=" yet. It is set as a thread-local URL so the shared EndpointBean
                // keeps its own URL, and the finally block clears it again. For example, with
                // limit 500, ".../sparql" becomes ".../sparql?limit=500", and ".../sparql?x=1"
                // becomes ".../sparql?x=1&limit=500".
                if ((endpoint.getIsDataSourceSPARQL() || endpoint.getIsDataSourceGREMLIN()) && endpointURL.indexOf(LIMIT_PARAM) < 0)
                {   // append a limit to the endpoint if one isn't already there
                    boolean firstParam = (endpointURL.indexOf('?') < 0);
                    endpoint.setThreadLocalEndpointURL(new StringBuilder(endpointURL).append(firstParam ? '?' : '&').append(LIMIT_PARAM).append(resultsLimit).toString());
                }
                 
                Object rawResults = runQueryRaw();
                // combine raw results with a Results object that describes the data's columns.
                results = new QueryResults(rawResults, query, getConfigurationUri());
                // Only non-null raw results are cached.
                cacheResults = (rawResults != null) && (cacheFileName != null);
                if (cacheResults)
                {   // if not caching in memory then compress the query results and save in a file
                    // Disk caching passes the file name; memory caching passes null so the results
                    // stay in memory.
                    results.prepareForCaching((cacheType == CachingType.DiskCaching) ? cacheFileName : null, resultsLimit, userTimeZone);
                }
            }
            catch (Exception e)
            {
                cacheResults = false;
                if (logError)
                {   // log the error and the failing query string
                    logger.error(e.getMessage(), e);
                    logger.error(new StringBuilder("The failing query was:\n").append(queryString).toString());
                }
                if (results != null)
                {   // close the results
                    // Close partly built results before they are replaced by the error result.
                    results.close();
                }
                // Failures are never thrown to the caller; they come back as a QueryResults that
                // wraps the exception.
                results = new QueryResults(e, query);
            }
            finally
            {   // remove the limit parameter from the endpoint since it modifies the endpoint
                // but does not otherwise impact it.
            	endpoint.setThreadLocalEndpointURL(null);
            	// Successful results are stored with the configured timeout. On any other outcome
            	// the entry is overwritten with null and timeout 0, so an older cached result for
            	// the same name is not served after a failure.
            	if (cacheResults)
                {
                    QueryResultsCache.INSTANCE.putCachedResults(cacheFileName, results, cacheTimeoutInSeconds);
                }
                else
                {   // make sure any earlier cached results are removed
                    if (cacheFileName != null)
                    {
                        QueryResultsCache.INSTANCE.putCachedResults(cacheFileName, null, 0);
                    }
                }
            }
        }

        if (results == null)
        {   // something very weird; should never happen
            results = new QueryResults(new IllegalStateException("QueryRunner.runQuery() has null queryResults"), query);
        }
        return results;
    }

    /**
     * Runs the query with the query runner matching the data source.
     * @throws Exception
     *             backend specific exception
     */
 
   public Object runQueryRaw() 
                  throws Exception
   {
       Object rawResults = null;
       BaseQueryRunner runner = null;
       UserAccountBean origUser = null;
       // With a factory installed no user is resolved, because factory runners are not given one.
       if (queryRunnerFactory == null) {
           origUser = getUserRunningQuery();
           if (origUser !=null && origUser.isFunctionalUser()) {
               HttpRequest request = service.getHttpRequest();
               if (request != null) {
                   try {
                       UserAccountBean tempUser = HttpUtil.getUserOverrideAccountFromRequest(request);
                       if (tempUser != null)
                           origUser = tempUser;
                   }catch( Exception e){
                       logger.error(e);
                   }
               }
           }
       }

       // Runners from the factory receive any configuration URI. The built-in runners below
       // receive it only when the endpoint is configuration aware.
       if (queryRunnerFactory != null)
       {   // use the alternate query runner factory
           runner = queryRunnerFactory.createQueryRunner(queryString, endpoint);
           // The factory path sets the URI here, and the common block below may set it again.
           String configurationUri = getConfigurationUri();
           if (configurationUri!=null)
               runner.setConfigurationUri(configurationUri);
       }
       else if( DataSourceTypeRegistry.isSparqlLqeDataSource(endpoint) )
       {   // LQE, run SPARQL
           if (query!=null && query.getQueryComment()!=null) {
               runner = new SparqlQueryRunner(service, queryString, endpoint, origUser, isTimeSeries(), query.getQueryComment());
           } else {
               runner = new SparqlQueryRunner(service, queryString, endpoint, origUser, isTimeSeries());
           }
       }
       else if (DataSourceTypeRegistry.isGremlinLqeDataSource(endpoint))
       {   // LQE, run Gremlin
    	   runner = new GremlinQueryRunner(service, queryString, endpoint, origUser, isTimeSeries());
       }
       else
       {   // SQL datasource
           // SQL runners take the limit directly, because no limit is added to their URL.
           runner = new SqlQueryRunner(service, queryString, endpoint, origUser, resultsLimit);
       }
       if(runner!=null){
           String configurationUri = getConfigurationUri();
           if (configurationUri!=null && endpoint.isConfigurationAware())
               runner.setConfigurationUri(getConfigurationUri());
           rawResults = runner.runQuery();
       }
       return rawResults;
    }

    /*
     * Return true if this is a time series query. This test relies on a special name
     * for the hard-coded variable returned from a METRICS() query.
     */
    private boolean isTimeSeries(){
        if (query != null && query.getDataTypes() != null){
            for (VariableBean var : query.getDataTypes()){
                // Relies on the METRICSVAR prefix of the variable returned by a METRICS() query.
                if (var.getName().startsWith("METRICSVAR"))
                    return true;
            }
        }
        return false;
    }

    private String computeCacheFileName(Map<String,String[]> runtimeParams, int updateOption)
                                        throws InvalidDataTypeException, SPARQLRuntimeException, ModelHandleException
    {
        String fileName = new String("QueryResults_query_");
        fileName += query.getIndex() + "_" + updateOption;
        

        // The order of appends below fixes the hash. Reordering or adding parts changes every
        // cache name, so existing cache entries are no longer found.
        StringBuilder paramBuilder = new StringBuilder();

        // For each parameter add it to the paramBuilder
        List<TemplateVariableBean> templateParameters = query.getTemplateVariables();
        if( query.isTemplate() && templateParameters!=null)
        {   // this is a parameterized SPARQL query
            Map<String,Object> parameterValues = Utils.getQueryParameterValues(query,runtimeParams);

            // Create a new template parameter set suitable for the builder.
            for( TemplateVariableBean tempParam : templateParameters)
            {   // The non-runtime parameters all have values from the view collector
                Object o = parameterValues.get(tempParam.getName());
                String paramValue;
                if( o != null)
                {   // Trim out characters that might indicate file path
                    // Values lose the characters in REGEX_NORMALIZE_CHARS before they become part
                    // of the hashed key.
                    paramValue = o.toString().replaceAll(REGEX_NORMALIZE_CHARS,"");
                }
                else
                    paramValue = "x";
                paramBuilder.append('_').append(paramValue);
            }
        }

        //Add any runtime variables from the http parameters to the string that is hashed for a filename
        Map<String, ArrayList<String>> varsFromParameterMap = Utils.getRuntimeVarsFromParameterMap(runtimeParams, true, false);
        for (String var : varsFromParameterMap.keySet()) {
            paramBuilder.append(var);
            ArrayList<String> values = varsFromParameterMap.get(var);
            if (values != null) {
                paramBuilder.append("_");
                paramBuilder.append(StringUtils.join(values, "_"));
            }
        }

        //Add any fields from the http parameters to the string that is hashed for a filename
        //This is different from the loop above. Fields are not runtime variables.
        String[] runtimeParamsFields = runtimeParams.get("fields");
        if (runtimeParamsFields != null) {
            paramBuilder.append('_').append(runtimeParamsFields[0]);
        }

        //Check for configuration 
        if (getConfigurationUri()!=null) {
            paramBuilder.append('_').append(getConfigurationUri());
            String[] values= runtimeParams.get("lqeQueryTracing");
            // Tracing only changes the key when a configuration URI is set and the parameter is
            // exactly "1".
            if (values !=null && values.length!=0 && values[0].equals("1")) {
            	 paramBuilder.append('_').append("lqeQueryTracing");
            }
        }

        // Add a description of the user when using authentication
        UserAccountBean user = getUserRunningQuery();
        if( user != null)
        {   // Add a description of the user to the parameterization
            // The access-context digest is per endpoint index. When it is missing for a
            // non-functional user, the meta model manager is asked to compute it and it is read
            // again. If it is still empty, the user URL is used instead, so cached results stay
            // separate per user.
            String userAccessContextDigest = user.getUserAccessContextDigest(endpoint.getIndex());
            if( (userAccessContextDigest == null || userAccessContextDigest.length() == 0) && !user.isFunctionalUser()) {               
                IMetaModelManager manager = MetaModelManagerAccessor.getMetaModelManager();
                if( manager != null)     {               
                    manager.cacheEndpointUserAccessContextDigest(com.ibm.team.integration.reporting.model.utils.Utils.indexToEndpointUrl(endpoint.getIndex()), user, service);
                    userAccessContextDigest = user.getUserAccessContextDigest(endpoint.getIndex());
                }
            }
            if( userAccessContextDigest != null && userAccessContextDigest.length() != 0) {
                paramBuilder.append('_').append(userAccessContextDigest);
            }
            else {
                paramBuilder.append('_').append(user.getUserURL());
            }
            // The time zone is part of the key because results are prepared for caching with the
            // user's time zone.
            if( user.getUserTimeZone() != null)
                paramBuilder.append('_').append(user.getUserTimeZone());
        }
        // Add the query
        if(query.getQueryString() != null)
        {
            paramBuilder.append("_").append(query.getQueryString());
        }
         
        // The limit is always appended, so paramBuilder is never empty and the MD5 suffix is
        // always added. For example, query index 12 with updateOption 1 gives
        // "QueryResults_query_12_1_" followed by 32 hex digits.
        paramBuilder.append("_").append(this.resultsLimit);

        // If there are any parameters or additional file path information:
        if( paramBuilder.length() > 0)
            fileName += "_" + DigestUtils.md5Hex(paramBuilder.toString());

        return fileName.toString();
    }

    /**
     * Calculates the timout value for the cache according the endpoint type
     * @return the cache timeout in seconds
     */
    private int computeCacheTimout(){
    	// Only the two LQE data source types use the LQE timeout; every other type uses the DW
    	// timeout. A result of 0 turns caching off in the constructors.
    	boolean isLqe = "ds.sparql.lqe".equals(endpoint.getDataSourceType()) || "ds.gremlin.lqe".equals(endpoint.getDataSourceType());
    	int timeout = 0;
        if(isLqe) {
            timeout = AppConfiguration.getInstance().getQueryResultsTimeoutLQE();
        } else {
            timeout = AppConfiguration.getInstance().getQueryResultsTimeoutDW();
        }
        return timeout;
    }

    /**
     * Returns a string representation of the QueryRunner object
     *  @return a string representation of the object.
     */
    public String toString()
    {
        StringBuilder theString = new StringBuilder("QueryRunner: query # ");
        // The string constructor has no QueryBean, so it shows as "<internal>".
        String queryIndex = (query != null) ? Integer.toString(query.getIndex()) : "<internal>";
        theString.append(queryIndex);
        theString.append("  cacheType=").append(cacheType.name());
        if (cacheFileName != null)
        {
            theString.append("  cache file=").append(cacheFileName);
        }
        return theString.toString();
    } // toString

    private UserAccountBean getUserRunningQuery() {
        // The user is looked up once and kept. A null result is not kept, so a later call tries
        // again.
        if (userRunningQuery == null) {
            // get account information from the request 
            HttpRequest request = service.getHttpRequest();
            if (request != null) {
                try {
                    userRunningQuery = HttpUtil.getUserAccountFromRequest(request);
                } catch (Exception e) {
                    logger.error(e);
                }
            }
            if (userRunningQuery == null) {
                // A fresh HttpContext is installed for the lookups below, and the previous one is
                // restored in finally, so the caller's thread context is left unchanged.
                HttpContext preContext = ThreadContext.get();
                try {
                    HttpContext context = new BasicHttpContext();
                    ThreadContext.set(context);
                    // Fallback order: account from the request, then OAuth using the endpoint's
                    // consumer key, then WhoAmIService. Lookup errors are only logged, and null
                    // may be returned.
                    if (endpoint != null && endpoint.isOauth_enabled()) {
                        HttpServletRequest servletRequest = ServletThreadContext.getCurrent().getServletRequest();
                        String jtsDiscoveryURL = endpoint.getServiceDiscoveryURL();
                        OAuthConsumerProperties endpointConsumer = new OAuthConsumerProperties(endpoint.getConsumerKey(), endpoint.getConsumerSecret());
                        userRunningQuery = AuthenticationUtil.getUserAccount(servletRequest, jtsDiscoveryURL, endpointConsumer);
                    }
                    if (userRunningQuery == null) {
                        // get the account info for the user running the query from the authentication layers
                        HttpResponse response = service.getHttpResponse();
                        WhoAmIService whoAmIService = new WhoAmIService();
                        if (request != null && response != null) {
                            whoAmIService.service(null, request, response);
                            userRunningQuery = whoAmIService.getUserAccount(request, response);
                        }
                    }
                } catch (Exception e) {
                    logger.error(e);
                } finally {
                    ThreadContext.set(preContext);
                }
            }
        }
        return userRunningQuery;
    }

    /**
     * @param configurationUri configuration context, e.g. stream, snapshot or workspace
     */
    public void setConfigurationUri(String configurationUri) {
        this.configurationUri = configurationUri;
    }

    /**
     * @return the configurationUri
     */
    private String getConfigurationUri() {
        return configurationUri;
    }

    /**
     * Obtains configuration context from the http header or request parameters.
     * Note, this call may replace the endpoint with its paired non-configuration data source.
     * @param dataSource involved in the data query
     */
    private void getConfigurationUriFromRequest(EndpointBean dataSource) {
        if (dataSource.isConfigurationAware()) {
            HttpRequest request = service.getHttpRequest();
            Header header = request.getFirstHeader("Configuration-Context");
            if (header!=null) 
            	setConfigurationUri(header.getValue());
            
            ServletThreadContext servletThreadContext = ServletThreadContext.getCurrent();
            HttpServletRequest servletRequest = servletThreadContext != null ? servletThreadContext.getServletRequest() : null;
            if (servletRequest != null)
            {   // block to check for context parameter in the request 
                // The oslc_config.context parameter is set after the header, so it wins when both
                // are present.
                Map<String, String[]> params = servletRequest.getParameterMap();
                String[] configParam = params.get("oslc_config.context");

                if (configParam != null && configParam.length > 0)
                {
                    setConfigurationUri(configParam[0]);
                }
            }

            // Check if we need to pair up with a non-configurable data source
            boolean  lqeRequiresConfiguration = true;
            // With no configuration from the request and none on the endpoint, the paired
            // non-configuration data source is used if one exists. This replaces the endpoint
            // field, not the dataSource argument.
            if (lqeRequiresConfiguration && getConfigurationUri() == null && endpoint.getConfigurationUri() == null)
            {
                EndpointBean nonConfigDataSource = ConfigurationUtil.getPairedDataSource(endpoint);
                if (nonConfigDataSource != null)
                {
                    endpoint = nonConfigDataSource;
                }
            }
        }
    }
}

/*
 * Builds JSON and status objects for the data source admin pages from the config, state and
 * health-metric key-value stores held in the servlet context. getDataSourcesStatus turns TRS
 * config and state pairs into lookup maps and sorts data sources by label. For each node it calls
 * getDataSourceStatus, which either picks one of the nested status classes or delegates to
 * IndexerUtil. The first node that has a state also supplies access-control status and the global
 * operation schedule, which addGlobalOperationSchedule builds. getEditDataSourceArgs assembles the
 * edit form fields from an ITrsDescription; other helpers read backup and change-log metrics,
 * detect in-progress operations and test a TRS URL by building it once.
 */
package com.ibm.team.jis.lqe.web;

import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.pgs.IPgsConfig;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.indexer.IOperationStatus;
import com.ibm.team.integration.lqe.lib.indexer.IOperationStatus.OpStatus;
import com.ibm.team.integration.lqe.lib.indexer.ITrsIndexingState;
import com.ibm.team.integration.lqe.lib.indexer.metrics.DataSourceIndexingStatus;
import com.ibm.team.integration.lqe.lib.indexer.metrics.IDataSourceIndexingStatus;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateErrorStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.nodeutils.INode;
import com.ibm.team.integration.lqe.lib.nodeutils.INodeStatusProvider;
import com.ibm.team.integration.lqe.lib.trsparser.IOperation;
import com.ibm.team.integration.lqe.lib.trsparser.IOperation.OpType;
import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.integration.lqe.lib.trsparser.IValidationSchedule;
import com.ibm.team.integration.lqe.lib.trsparser.InvalidTRSException;
import com.ibm.team.integration.lqe.lib.trsparser.TRSFactory;
import com.ibm.team.integration.lqe.lib.trsparser.reader.FetchException;
import com.ibm.team.integration.lqe.lib.trsparser.retry.IRetryOnErrorAdvisor;
import com.ibm.team.integration.lqe.lib.trsparser.retry.IRetryParams;
import com.ibm.team.integration.lqe.lib.utils.DateUtil;
import com.ibm.team.integration.lqe.lib.utils.service.SchedulerUtils;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;
import com.ibm.team.integration.lqe.lib.utils.task.TaskController;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig;
import com.ibm.team.jis.lqe.compaction.CompactionWebUtil;
import com.ibm.team.jis.lqe.config.pojo.TrsConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.config.pojo.TrsStateCore;
import com.ibm.team.jis.lqe.config.pojo.TrsStateCoreKey;
import com.ibm.team.jis.lqe.discovery.IDiscoveryHelper;
import com.ibm.team.jis.lqe.health.metrics.IHealthMetricsKV;
import com.ibm.team.jis.lqe.indexer.IndexerUtil;
import com.ibm.team.jis.lqe.indexer.TrsDescription;
import com.ibm.team.jis.lqe.indexer.TrsState;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.permissions.AccessControlUtil;
import com.ibm.team.jis.lqe.pgs.PgsSetup;
import com.ibm.team.jis.lqe.util.NodeUtil;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.validation.ValidationSchedule;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpClient;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class DataSourceUtil {    

	public static final Log logger = LogFactory.getLog(DataSourceUtil.class);

	
	/**
	 * Returns true while the provider map is still null or any provider is not open yet. An empty
	 * map counts as initialized because the loop never runs and false is returned.
	 * getDataSourceStatus shows InitializingStatus while this is true.
	 */
	public static final boolean isInitializing(final Map<String, IDatasetProvider> indexDatasetProviders){
		if(indexDatasetProviders == null){
			return true;
		}
		//ensure all datasets are open
		for(final IDatasetProvider dataset : indexDatasetProviders.values()){
			if(!dataset.isOpen()){
				return true; //still initialising
			}
		}
		
		//all datasets are open		
		return false; //not currently initializing
	}

	/**
	 * Returns a JSONArray of server names from the lqe configuration
	 * 
	 * @param sc
	 * @return a JSONArray containing server names
	 */
	@SuppressWarnings("unchecked")
	public static final JSONArray getDataSource(ServletContext sc) throws JSONException {
		IKVStoreReader<ConfigStoreId> reader = SCUtil.lookupReaderByName(sc, StoreIdFactory.Config);
		JSONArray arr = new JSONArray();		
		// The key is built with "%" as its URL part and passed to find as the pattern that selects
		// the TRS config entries.
		List<KeyValuePair> trsConfigKvps = reader.find(new TrsConfigKey("%").toString());

		for(KeyValuePair kvp : trsConfigKvps){
			JSONObject json = new JSONObject();
			// The URL comes from the parsed key and the display name from the deserialized config
			// value. Array order follows the order in which find returned the pairs.
			json.put("url", TrsConfigKey.fromKey(kvp.key).getTrsUrl());
			json.put("name", new TrsConfig(kvp.value).getLabel());
			arr.add(json);
		}	
		return arr;
	}	
	
	/**
	 * Creates a JSONObject with the appropriate information necessary to populate the JSP
	 * 
	 * @param request
	 * @param sc
	 * @param trsDesc
	 * @param trsState
	 * @return a JSONObject with the appropriate information necessary to populate the JSP
	 */
	@SuppressWarnings("unchecked")
	public final static JSONObject getEditDataSourceArgs(HttpServletRequest request, ServletContext sc, ITrsDescription trsDesc, 
			ITrsIndexingState trsState) throws IOException, JSONException{
		JSONObject json = new JSONObject();		
		// Both the writable store and the reader are needed: the reader supplies the inbound auth
		// config, and the store is used later to load the node list.
		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		IKVStoreReader<ConfigStoreId> lqeConfigReader = SCUtil.lookupReaderByName(sc, StoreIdFactory.Config);
		
		IInboundAuthConfig inboundAuthConfig = ConfigUtil.getInboundAuthConfig(lqeConfigReader);

		// A missing discovery helper leaves isDiscoverable false with no error. An IOException
		// also leaves it false, but stores a localized error message for the page and logs it.
		boolean discoverable = false;
		String discoverError = null;
		try{
			final IDiscoveryHelper dh = (IDiscoveryHelper)sc.getAttribute("lqe.discoveryHelper");
			if(dh != null) {
				discoverable = dh.isTrsInDiscovery(trsDesc.getUrl());
			}
		}catch(IOException e){
			discoverError = Messages.getClientString("DataSourceUtil.0", request);
			logger.error(discoverError, e);
		}

		json.put("isJsaEnabled", inboundAuthConfig.get(IInboundAuthConfig.LQE_AUTH_TYPE) == IInboundAuthConfig.AuthType.JSA);
		json.put("isDiscoverable", discoverable);
		json.put("discoverableError", discoverError);
		json.put("dataSourceUrl", trsDesc.getUrl());
		json.put("aclUrl", trsDesc.getAclUrl());
		json.put("diagnosticUrl", trsDesc.getDiagnosticUrl().toJSON());
		json.put("dataSourceLabel", trsDesc.getLabel());
		json.put("type", trsDesc.getType());
		
		Map<String, String> authProps = trsDesc.getAuthProperties();
		String authType = authProps.get("authType");
		
		// Maps the stored authType strings to the constants the page expects. Any other value
		// leaves "authType" unset in the JSON.
		if ("jsa-sso".equals(authType)) {
			json.put("authType", "JSA_SSO");
		} else if("jts-preconfigured".equals(authType)) {
			json.put("authType", "JTS_PRECONFIGURED");	
			// Only the pre-configured JTS type is checked for a rewrite pattern; when one is
			// present, the warning names the product abbreviation.
			if (authProps.get("rewrite-pattern") != null) {
				json.put("deprecatedProxyWarning", MessageFormat.format(Messages.getClientString("DataSourceUtil.deprecatedProxyWarning",request),SCUtil.getProductAbbreviation(sc)));
			}
		} else if("oauth10a".equals(authType)) {
			json.put("authType", "OAUTH");
		} else if("noauth".equals(authType)) {
			json.put("authType", "NO_AUTH");
		}
		
		// Add in the extra fields for these authTypes
		if ("oauth10a".equals(authType)) {
			// OAuth fields
			if (authProps.containsKey("oAuth.consumerKey")) {
				json.put("oauthConsumerKey", authProps.get("oAuth.consumerKey"));
			}
			// Only the presence of a consumer secret is reported, by a fixed mask, so the stored
			// value never reaches the page.
			if (authProps.containsKey("oAuth.consumerSecret")) {
				// don't send down real secret, but we need to indicate if it is set
				json.put("oauthConsumerSecret", "********");
			}
			if (authProps.containsKey("oAuth.requestTokenURL")) {
				json.put("oauthRequestTokenUrl", authProps.get("oAuth.requestTokenURL"));
			}
			if (authProps.containsKey("oAuth.userAuthorizationURL")) {
				json.put("oauthUserAuthorizationUrl", authProps.get("oAuth.userAuthorizationURL"));
			}
			if (authProps.containsKey("oAuth.accessTokenURL")) {
				json.put("oauthAccessTokenUrl", authProps.get("oAuth.accessTokenURL"));
			}
		}
		// End auth specific fields
		
		json.put("refreshRate", trsDesc.getRefreshRate());
		json.put("baseThreads", trsDesc.getMaxThreadsFetchBase());
		json.put("changelogThreads", trsDesc.getMaxThreadsChangeLog());

		json.put("continueAfterSkipped", trsDesc.continueWithUpdate());
		// With no indexing state the data source is reported as not paused.
		json.put("isPaused", (trsState != null && trsState.isPaused()));
		
		json.put("busyRetries", trsDesc.getBusyRetryCount());
		
		// The schedule is serialized only when it is the local ValidationSchedule implementation;
		// any other implementation, or none, puts a null "validation" value.
		JSONObject valJson = null;
		IValidationSchedule validation = trsDesc.getValidationSchedule(); 
		if(validation != null) {
			if(validation instanceof ValidationSchedule){
				valJson = ((ValidationSchedule)validation).toJson();
			}
		}
		json.put("validation", valJson);

		// Retry values are copied as the stored strings, one per known key, under a nested
		// "retryParams" object.
		Map<String, String> retryParams = trsDesc.getRetryParams();
		JSONObject retry = new JSONObject();  
		retry.put("numberOfRetries", retryParams.get("numberOfRetries"));
		retry.put("intervalMultiplier", retryParams.get("intervalMultiplier"));
		retry.put("intervalThreshold", retryParams.get("intervalThreshold"));
		json.put("retryParams", retry);
		
		// Writes any scheduled or in-progress operation keys straight into this same JSON object.
		addGlobalOperationSchedule(json, trsDesc, trsState);
		
		String myNodeId = (String)sc.getAttribute("lqe.node.id");		
		// With PGS activated the node list comes from getNodesFromStorage, otherwise from
		// getLqeNodesFromStorage.
		Map<String, INode> nodes = (PgsSetup.isActivated(sc)) ? NodeUtil.getNodesFromStorage(lqeConfigStore) : NodeUtil.getLqeNodesFromStorage(lqeConfigStore);
		String[] nodeIds = NodeUtil.getSortedNodeIds(nodes);
		
		//add sorted list of node ids, names and this node's timezone.
		JSONArray nodesArray = new JSONArray();
		for (String nodeId : nodeIds){
			JSONObject nodeObj = new JSONObject();
			nodeObj.put("id", nodeId);
			nodeObj.put("name", nodes.get(nodeId).getName());
			nodesArray.add(nodeObj);
			
			// The offset is set only for the node whose id matches this server's "lqe.node.id" and
			// only when that node stores a timezone id. It is in milliseconds at the current
			// instant, so a zone one hour ahead of UTC without daylight saving gives 3600000.
			if(nodeId.equals(myNodeId)){
				String tzId = nodes.get(nodeId).getTimezoneId();
				if(tzId != null){
					TimeZone tz = TimeZone.getTimeZone(tzId);
					json.put("timezoneOffset", tz.getOffset(System.currentTimeMillis()));	
				}
			}
		}
		json.put("nodes", nodesArray);
		
		Configuration fileConfig = (Configuration)sc.getAttribute("lqe.fileconfig");
		// Falls back to 60 both when no file configuration is in the context and when the key is
		// absent from it.
		Long minRefreshRate = (fileConfig == null) ? 60L : fileConfig.getLong("lqe.minimum.trs.refresh.rate",60L);
		json.put("minRefreshRate", minRefreshRate);		

		return json;
	}

    /** Returns a JSONObject with the latest backup information */
    @SuppressWarnings("unchecked")
	public final static JSONObject getLatestBackupMetrics(IHealthMetricsKV metricskv) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        // "%" as the node id is passed so backup metrics of every node are returned.
        params.put("nodeId", "%");		
        LinkedHashMap<String, Object> backupMetrics = metricskv.getMetrics(HealthMetricType.backup, params);
        long latest = 0L;
        JSONObject latestJson = new JSONObject();
        // Keeps the metric with the largest endTime; on a tie the earlier entry wins because the
        // test is strictly greater. For endTimes 100, 250, 250 the first 250 is returned. With no
        // metrics, or none with endTime above 0, an empty JSONObject is returned.
        for(String key : backupMetrics.keySet()) {
            try {
                JSONObject metricJson = new JSONObject((String)backupMetrics.get(key));
                long time = ((Long)metricJson.get("endTime")).longValue();
                if(time > latest) {
                    latest = time;
                    latestJson = metricJson;
                }
            } catch (JSONException e) {
                // An unparseable metric is logged and skipped, so one bad entry does not hide the
                // others.
                logger.error(Messages.getServerString("Web.backupMetrics"), e); //$NON-NLS-1$
            }
        }
        return latestJson;
    }

	/**
	 * Returns a JSONArray of change log metrics in reverse order of retrieval
	 * 
	 * @param trsUrl
	 * @param trsLabel
	 * @return a JSONArray of change log metrics in reverse order of retrieval
	 */
	@SuppressWarnings("unchecked")
	public static final JSONArray getRawChangeLogMetrics(String trsUrl, String trsLabel, IHealthMetricsKV metricskv) {		
		JSONArray json = new JSONArray();
		LinkedHashMap<String, String> changeLogParams = new LinkedHashMap<String, String>();		
		changeLogParams.put("datasource", trsUrl);
		changeLogParams.put("datasource_label", trsLabel);
		// Metrics are filtered by both the data source URL and its label.
		LinkedHashMap<String, Object> changeLogMetrics = metricskv.getMetrics(HealthMetricType.changelog, changeLogParams);
		List<Object> metricsList = new ArrayList<Object>(changeLogMetrics.values());
		//reverse the input list
		Collections.reverse(metricsList);
		
		for(Object metric : metricsList){
			try{
				// Entries that fail to parse are logged and left out rather than failing the whole
				// array.
				json.add(new JSONObject((String)metric));
			}catch(JSONException e){
				logger.error(Messages.getServerString("Web.changeLogMetrics"), e); //$NON-NLS-1$
			}
		}		
		return json;		
	}

	/**
	 * Returns a JSONArray of data sources and statuses
	 * 
	 * @param req
	 * @param trsConfigKvps
	 * @param trsStateKvps
	 * @param timezoneOffset
	 * @return a JSONArray of data sources and statuses
	 */
	@SuppressWarnings("unchecked")	
	public final static JSONArray getDataSourcesStatus(HttpServletRequest req, List<KeyValuePair> trsConfigKvps, List<KeyValuePair> trsStateKvps, Integer timezoneOffset, IPgsConfig pgsConfig) throws JSONException, IOException {
		ServletContext sc = req.getServletContext();
		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		IKeyValueStore<StateStoreId> lqeStateStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.State); 
		IKeyValueStore<StateErrorStoreId> lqeStateErrorStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.StateError); 

		//make it faster to look up by url
		final Map<String, TrsConfig> trsConfigs = new HashMap<String, TrsConfig>();
		//make it faster to look up by url and node id
		final Map<String, Map<String, TrsState>> trsStates = new HashMap<String, Map<String, TrsState>>();

		// If two config pairs share a URL, the later one overwrites the earlier.
		for(KeyValuePair kvp : trsConfigKvps){	
			trsConfigs.put(TrsConfigKey.fromKey(kvp.key).getTrsUrl(), new TrsConfig(kvp.value));
		}
		logger.trace("Finished deserializing trs descriptions");
		
		// Unlike getEditDataSourceArgs, this always uses getNodesFromStorage whether or not PGS is
		// activated.
		Map<String, INode> nodes = NodeUtil.getNodesFromStorage(lqeConfigStore);
		logger.trace("Finished loading nodes from store");
		
		// Groups states by TRS URL and then by node id; a repeated url/node pair keeps the last
		// state read.
		for(KeyValuePair kvp : trsStateKvps){				
			TrsStateCoreKey stateKey = TrsStateCoreKey.fromKey(kvp.key);
			String trsUrl = stateKey.getTrsUrl();
			String nodeId = stateKey.getNodeId();
			if(!trsStates.containsKey(trsUrl)){
				trsStates.put(trsUrl, new HashMap<String, TrsState>());
			}
			trsStates.get(trsUrl).put(nodeId, new TrsState(nodeId , trsUrl, new TrsStateCore(kvp.value), lqeStateStore, lqeStateErrorStore, true)); 
		}
		logger.trace("Finished deserializing trs states");
		
		// Only URLs that have a config are listed, so state entries without a matching config
		// never appear in the output.
		String[] trsUrls = trsConfigs.keySet().toArray(new String[trsConfigs.size()]);
		String[] nodeIds = NodeUtil.getSortedNodeIds(nodes);
		
		// Data sources are ordered by display label, not by URL.
		Arrays.sort(trsUrls, new Comparator<String>(){
			public int compare(String o1, String o2) {
				return trsConfigs.get(o1).getLabel().compareTo(trsConfigs.get(o2).getLabel());				
			}
		});
		logger.trace("Finished sorting");		
		
		JSONArray dsStatus = new JSONArray();
		Map<String, IDatasetProvider> indexDatasetProviders = (Map<String, IDatasetProvider>) sc.getAttribute("lqe.indexDatasetProviders");
		INodeStatusProvider nsp = (INodeStatusProvider)sc.getAttribute("lqe.nodeStatusProvider");
		// Each data source gets one entry per node in sorted node-id order. Nodes without a state
		// for it are still listed and receive a null state.
		for(String trsUrl : trsUrls){			
			TrsConfig trsConfig = trsConfigs.get(trsUrl);
			JSONObject dsJson = new JSONObject();
			JSONArray allStatusJson;
			boolean globalStatusAdded = false;
			
			dsJson.put("url", trsUrl);
			dsJson.put("label", trsConfig.getLabel());
			dsJson.put("description", trsConfig.getDescription());
			
			allStatusJson = new JSONArray();
			Map<String, TrsState> curStates = trsStates.get(trsUrl);
			
			for (int j = 0; j < nodeIds.length; j++){
				TrsState state = (curStates == null) ? null : curStates.get(nodeIds[j]);
				
				// Access-control status and the global schedule come from the first node in sorted
				// order that has a state. If no node has one, the "accessControl" and schedule
				// keys are absent for that data source.
				if(!globalStatusAdded && state != null){
					//only need to add this once.
					//pass in a trs state since it has the scheduled repeating validation
					JSONObject acStatusJson = AccessControlUtil.getAccessControlStatus(trsUrl, nodeIds[j], req.getContextPath(),state,LQEUtil.getResponseLocale(req));
					dsJson.put("accessControl", acStatusJson);
					addGlobalOperationSchedule(dsJson, new TrsDescription(nodeIds[j], trsConfig), state);
					globalStatusAdded = true;
				}
				// The locale and product short name are looked up anew for every node; the status
				// is then serialized and tagged with the node's id and name.
				IDataSourceIndexingStatus status = getDataSourceStatus(nsp,nodeIds[j],lqeConfigStore, trsConfig, state, req.getContextPath(), LQEUtil.getResponseLocale(req), timezoneOffset, pgsConfig, indexDatasetProviders, SCUtil.getProductShortName(sc));
				JSONObject nodeStatusJson = DataSourceIndexingStatus.toJson(status);
				nodeStatusJson.put("nodeId", nodeIds[j]);
				nodeStatusJson.put("nodeName", nodes.get(nodeIds[j]).getName());
				allStatusJson.add(nodeStatusJson);
			}
			dsJson.put("nodes", allStatusJson);			
			dsStatus.add(dsJson);
			logger.trace("Finished creating json for " + trsUrl);
		}
		logger.trace("Finished creating json");
		
		return dsStatus;
	}
	

	/**
	 * Returns the status of a particular datasource
	 * 
	 * @param nodeId
	 * @param lqeConfigStore
	 * @param trsConfig
	 * @param state
	 * @param rootUrl
	 * @param locale
	 * @param timezoneOffset
	 * @return the status of a particular datasource
	 */
	public static IDataSourceIndexingStatus getDataSourceStatus(INodeStatusProvider nsp, String nodeId, IKeyValueStore<ConfigStoreId> lqeConfigStore, TrsConfig trsConfig, ITrsIndexingState state, String rootUrl, Locale locale, Integer timezoneOffset, IPgsConfig pgsConfig, Map<String, IDatasetProvider> indexDatasetProviders, String appName) throws IOException{
		
		final IDataSourceIndexingStatus status;
		
		// A node that is not alive always gets OfflineNodeStatus, whatever else is running.
		if (nsp.isAlive(nodeId)){
			// Checks run in a fixed precedence: PGS maintenance, then backup, then compaction,
			// then initialization, then indexer on/off. A live node with a backup running while
			// datasets are still opening therefore reports BackupNodeStatus.
			if(PgsUtil.isMaintenanceRunning(lqeConfigStore,nodeId)){
				status = new PgsMaintenanceStatus(locale);	
			}else if(BackupUtil.isBackupRunningOnNode(lqeConfigStore,nodeId,false)){
				status = new BackupNodeStatus(locale);
			}else if(CompactionWebUtil.isCompactionRunningOnNode(lqeConfigStore,nodeId,false)){
				status = new CompactionNodeStatus(locale);
			}else if(isInitializing(indexDatasetProviders)){
				status = new InitializingStatus(locale);
			}else{
				//if this is the pgs node, we still want to respect the ON/OFF indexer but not the TDB (i.e. index node) on/off
				if(nodeId.equals("PropertyGraph")){
					if(!pgsConfig.get(IPgsConfig.PGS_ENABLED) || !nsp.isPgsAvailable()){
						 // nodeId is "PropertyGraph" in this branch, so isTdb is false and the PGS
						 // details message is used.
						 status = new OffIndexingNodeStatus(locale,!nodeId.equals("PropertyGraph"));
					}else{
						status = IndexerUtil.getStatus(new TrsDescription(nodeId, trsConfig), state, true, rootUrl, locale, timezoneOffset, nodeId, appName);
					}
				}else{
					if(!nsp.isIndexing(nodeId)){
						// In this branch nodeId is never "PropertyGraph", so isTdb is true and the
						// TDB details message is used.
						status = new OffIndexingNodeStatus(locale,!nodeId.equals("PropertyGraph"));
					}else{
						status = IndexerUtil.getStatus(new TrsDescription(nodeId, trsConfig), state, true, rootUrl, locale, timezoneOffset, nodeId, appName);
					}
				}					
			}			
		}else{	
		    // The heartbeat may be null; OfflineNodeStatus then shows empty details.
		    final Timestamp heartbeat = nsp.getLastHeartbeat(nodeId);
			status = new OfflineNodeStatus(heartbeat, locale, timezoneOffset);
		}
		return status;
	}

	/**
	 * Returns true at the first state whose latest operation is IN_PROGRESS and whose type is one
	 * of opType. With no types given the result is always false. States that fail to parse are
	 * logged at debug level and skipped.
	 */
	public static boolean isOpInProgress(List<KeyValuePair> trsStateKvps, OpType ... opType) {
		List<OpType> opTypeList = Arrays.asList(opType);
		for (KeyValuePair kvp : trsStateKvps) {
			try {
				TrsStateCore stateCore = new TrsStateCore(kvp.value);
				IOperationStatus opStatus = stateCore.getLatestOperation();
				if (OpStatus.IN_PROGRESS.equals(opStatus.getStatus()) && opTypeList.contains(opStatus.getType())) {
					return true;
				}
			} catch (JSONException e) {
				logger.debug(MessageFormat.format("Error loading data source state with key {0}", kvp.key), e);
			}
		}
		return false;
	}
	
	
	@SuppressWarnings("unchecked")
	public final static void testDataSourceConnection(String dataSourceUrl, HttpClient httpClient, IHttpContextFactory httpContextFactory) throws IOException, InvalidTRSException, FetchException  {
		TRSFactory trsFactory = new TRSFactory(httpClient);
		ITaskController taskController = new TaskController();
		// The advisor returns null retry parameters for every error.
		IRetryOnErrorAdvisor retryAdvisor = new IRetryOnErrorAdvisor() {

			public IRetryParams getRetryParams(Throwable th) {
				return null;
			}
			
		};
		try {
			// The URL is trimmed and parsed first, so a malformed value fails as a wrapped
			// MalformedURLException before any request is made.
			String url = dataSourceUrl.trim(); 
			new URL(url);
			// Building the TRS description is the whole test: InvalidTRSException and
			// FetchException propagate unchanged, while abort and interrupt are rethrown as
			// IOException.
			trsFactory.create(url, httpContextFactory, taskController, retryAdvisor, null, null, null, null);
			//if no exception is thrown, the datasource URL is good. 

		} catch (TaskAbortedException e) {
			throw new IOException(e);
		} catch (InterruptedException e) {
			throw new IOException(e);
		} catch (MalformedURLException e) {
			throw new IOException(e);
		}				
	}
	
	/**
	 * Adds a summary of the global operation schedule to the statuses, attempting to be robust in the case of any
	 * transitioning states of the trs state.
	 * @param json 
	 * @param trsDesc
	 * @param trsState
	 * @throws JSONException 
	 */
	@SuppressWarnings("unchecked")
    private static void addGlobalOperationSchedule(JSONObject json, ITrsDescription trsDesc, ITrsIndexingState trsState) throws JSONException{
		// Compares the operation requested in the description with the latest operation recorded
		// in the state. The state may be null, in which case latestOp is null.
		IOperation requestedOp = trsDesc.getRequestedOperation();
		IOperationStatus latestOp = (trsState == null) ? null : trsState.getLatestOperation();

		boolean hasGlobalOp = false;
		if(requestedOp != null){
			IOperation.OpType type = requestedOp.getType();
			Long schedule = requestedOp.getScheduledTime();
			
			// Outer test: true when the schedule lies in the future or the latest operation with
			// the same id has left SCHEDULED and IN_PROGRESS. Otherwise, including a null or past
			// schedule with no matching finished operation, the operation is reported as in
			// progress. For example, a past schedule with latestOp null yields
			// "initialIndexInProgress".
			if(type == IOperation.OpType.INITIAL_INDEXING){
				//the schedule will only be added if we know nothing
				//has taken it yet; otherwise the operation is reported as in progress.
				if((schedule != null && schedule > System.currentTimeMillis()) ||
						(latestOp != null && latestOp.getUniqueId().equals(requestedOp.getUniqueId()) && 
						latestOp.getStatus() != OpStatus.SCHEDULED && latestOp.getStatus() != OpStatus.IN_PROGRESS)){	
					// Inner test: reports the scheduled time only if it exists, the request is not
					// cancelled, and no same-id latest operation has moved past SCHEDULED. A
					// schedule ten minutes ahead with latestOp null gives "initialIndexScheduled".
					// A same-id operation that has completed gives nothing, so the
					// repeating-validation fallback below can apply.
					if(schedule != null && !requestedOp.isCancelled() &&
							(latestOp == null || !latestOp.getUniqueId().equals(requestedOp.getUniqueId()) || latestOp.getStatus() == OpStatus.SCHEDULED)){
						json.put("initialIndexScheduled", schedule);
						hasGlobalOp = true;
					}
				}else{
					json.put("initialIndexInProgress", true);
					hasGlobalOp = true;
				}
			}else if(type == IOperation.OpType.REINDEX){
				// Same rule as initial indexing, reported under the reindex keys.
				if((schedule != null && schedule > System.currentTimeMillis()) ||
						(latestOp != null && latestOp.getUniqueId().equals(requestedOp.getUniqueId()) && 
						latestOp.getStatus() != OpStatus.SCHEDULED && latestOp.getStatus() != OpStatus.IN_PROGRESS)){	
					if(schedule != null && !requestedOp.isCancelled()&&
							(latestOp == null || !latestOp.getUniqueId().equals(requestedOp.getUniqueId()) || latestOp.getStatus() == OpStatus.SCHEDULED)){
						json.put("reindexScheduled", schedule);
						hasGlobalOp = true;
					}
				}else{
					json.put("reindexInProgress", true);
					hasGlobalOp = true;
				}
			}else if(type == IOperation.OpType.VALIDATION){
				// Same rule, reported under the validation keys. A one-off validation therefore
				// suppresses the repeating-validation fallback.
				if((schedule != null && schedule > System.currentTimeMillis()) || 
						(latestOp != null && latestOp.getUniqueId().equals(requestedOp.getUniqueId()) && 
						latestOp.getStatus() != OpStatus.SCHEDULED && latestOp.getStatus() != OpStatus.IN_PROGRESS)){	
					if(schedule != null && !requestedOp.isCancelled()&&
							(latestOp == null || !latestOp.getUniqueId().equals(requestedOp.getUniqueId()) || latestOp.getStatus() == OpStatus.SCHEDULED)){
						json.put("validationScheduled", schedule);
						hasGlobalOp = true;
					}
				}else{
					json.put("validationInProgress", true);
					hasGlobalOp = true;
				}
			}else if(type == IOperation.OpType.REMOVE){
				// Same rule, reported under the remove keys. Any other operation type adds nothing
				// and leaves hasGlobalOp false.
				if((schedule != null && schedule > System.currentTimeMillis()) ||
						(latestOp != null && latestOp.getUniqueId().equals(requestedOp.getUniqueId()) && 
						latestOp.getStatus() != OpStatus.SCHEDULED && latestOp.getStatus() != OpStatus.IN_PROGRESS)){	
					if(schedule != null && !requestedOp.isCancelled() &&
							(latestOp == null || !latestOp.getUniqueId().equals(requestedOp.getUniqueId()) || latestOp.getStatus() == OpStatus.SCHEDULED)){
						json.put("removeScheduled", schedule);
						hasGlobalOp = true;
					}
				}else{
					json.put("removeInProgress", true);
					hasGlobalOp = true;
				}
			}
		}
		
		// Only when no requested operation was reported, an enabled validation schedule adds its
		// next run time and marks it as repeating. A computed value of -1 adds nothing.
		if(!hasGlobalOp){
			//check if there is a validation schedule set and if that is the only thing that is running			
			IValidationSchedule validation = trsDesc.getValidationSchedule(); 
			if(validation != null && validation.isEnabled()){
				long now = System.currentTimeMillis();
				long nextTime = SchedulerUtils.computeNextRun(now, validation);
				if(nextTime != -1){
					json.put("validationScheduled",nextTime);
					json.put("validationRepeating", true);
				}
			}
		}
	}
	
  /**
   * Shown for a live node whose indexer, or for "PropertyGraph" whose PGS, is off. Reports
   * "unknown" with no required actions.
   */
  public final static class OffIndexingNodeStatus implements IDataSourceIndexingStatus {
    
    private final Locale locale;
    private final boolean isTdb;

    public OffIndexingNodeStatus(Locale locale, boolean isTdb) {
      this.isTdb = isTdb;
      this.locale = locale;
    }

    public String getStatus() {
      return "unknown";
    }

    public String getTitle() {
      return Messages.getClientString("DataSourceUtil.nodeOffIndexing", locale);
    }

    public String getDetails() {
      // isTdb only selects which localized details message explains the off state.
      if(this.isTdb){
        return Messages.getClientString("DataSourceUtil.nodeOffIndexingTdb", locale);
      }else{
        return Messages.getClientString("DataSourceUtil.nodeOffIndexingPgs", locale);
      }
    }

    public List<String> getRequiredActions() {
      return Collections.emptyList();
    }    
  }

  /**
   * Shown for a node that is not alive. Reports "warnings" and asks for the restart-or-remove
   * action.
   */
  public final static class OfflineNodeStatus implements IDataSourceIndexingStatus {

    private final Timestamp lastHeartbeat;
    private final Locale locale;
    private final Integer timezoneOffset;
    
    public OfflineNodeStatus(Timestamp lastHeartbeat, final Locale locale, final Integer timezoneOffset) {
      this.lastHeartbeat = lastHeartbeat;
      this.locale = locale;
      this.timezoneOffset = timezoneOffset;
    }

    public String getStatus() {
      return "warnings";
    }
    
    public String getTitle() {
      return Messages.getClientString("DataSourceUtil.nodeOffline", locale);
    }

    public String getDetails() {
      // The last-online text needs heartbeat, timezone offset and locale all present; otherwise
      // details are an empty string.
      if(lastHeartbeat != null && timezoneOffset != null && locale != null){
        return MessageFormat.format(Messages.getClientString("DataSourceUtil.lastOnline", locale),
            DateUtil.getDisplayDateTime(lastHeartbeat.getTime(), locale, timezoneOffset));
      }
      return "";
    }

    public List<String> getRequiredActions() {
      return Collections.singletonList("RESTART_REMOVE_NODE");
    }
    
  }

  /**
   * Shown while a backup runs on the node. Reports "backup" with no required actions.
   */
  public final static class BackupNodeStatus implements IDataSourceIndexingStatus {
    
    private final Locale locale;

    public BackupNodeStatus(final Locale locale) {
      this.locale = locale;
    }

    public String getStatus() {
      return "backup";
    }

    public String getTitle() {
      return Messages.getClientString("DataSourceUtil.nodeBackup", locale);
    }

    public String getDetails() {       
      return Messages.getClientString("DataSourceUtil.nodeBackupDetails", locale);
    }

    public List<String> getRequiredActions() {
      return Collections.emptyList();
    }
    
  }
  /**
   * Shown while compaction runs on the node. Reports "compaction" with no required actions.
   */
  public final static class CompactionNodeStatus implements IDataSourceIndexingStatus {
    
    private final Locale locale;

    public CompactionNodeStatus(final Locale locale) {
      this.locale = locale;
    }

    public String getStatus() {
      return "compaction";
    }

    public String getTitle() {
      return Messages.getClientString("DataSourceUtil.nodeCompaction", locale);
    }

    public String getDetails() {       
      return Messages.getClientString("DataSourceUtil.nodeCompactionDetails", locale);
    }

    public List<String> getRequiredActions() {
      return Collections.emptyList();
    }    
  }  
  
  /**
   * Shown during PGS maintenance. Reuses the "backup" status value but has its own localized title
   * and details.
   */
  public final static class PgsMaintenanceStatus implements IDataSourceIndexingStatus {
    
    private final Locale locale;

    public PgsMaintenanceStatus(final Locale locale) {
      this.locale = locale;
    }

    public String getStatus() {
      return "backup";
    }

    public String getTitle() {
      return Messages.getClientString("DataSourceUtil.pgs", locale);
    }

    public String getDetails() {       
      return Messages.getClientString("DataSourceUtil.pgsDetails", locale);
    }

    public List<String> getRequiredActions() {
      return Collections.emptyList();
    }    
  }    

  /**
   * Shown while any index dataset is still opening. Reports "warnings" with no required actions.
   */
  public final static class InitializingStatus implements IDataSourceIndexingStatus {
    
    private final Locale locale;

    public InitializingStatus(final Locale locale) {
      this.locale = locale;
    }

    public String getStatus() {
      return "warnings";
    }

    public String getTitle() {
      return Messages.getClientString("DataSourceUtil.init", locale);
    }

    public String getDetails() {       
      return Messages.getClientString("DataSourceUtil.initDetails", locale);
    }

    public List<String> getRequiredActions() {
      return Collections.emptyList();
    }    
  }  
}

/*
 * Holds the settings for one TRS source, moves them between a Java object and a JSON form, and
 * checks incoming JSON before it becomes a config. A config is built either with fixed defaults or
 * from stored bytes, and each missing key in those bytes falls back to the same default the
 * no-argument constructor sets. toBytes and toStorageBytes write the stored form, while
 * toBytesWithDefaults and toString write a form that always carries every section and strips the
 * OAuth consumer secret. validateJSON is static and works on raw JSON only, so it never sees or
 * changes an instance.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.indexer.NodeOperation;
import com.ibm.team.integration.lqe.lib.indexer.Operation;
import com.ibm.team.integration.lqe.lib.trsparser.INodeOperation;
import com.ibm.team.integration.lqe.lib.trsparser.IOperation;
import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;
import com.ibm.team.integration.lqe.lib.trsparser.IValidationSchedule;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.integration.lqe.lib.utils.props.SynchronizedProperty;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.validation.ValidationSchedule;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.http.Consts;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Represents configuration for a TRS source: URL (identifier), label, description,
 * refresh rate (in seconds), authentication properties and TRS version
 */
public class TrsConfig {
	
	/**
	 * These strings are the JSON keys shared by the byte constructor, every writer and
	 * validateJSON, so renaming one changes the stored format and makes older stored configs lose
	 * that value on read.
	 */
	public static final String URL                                              = "url"; //$NON-NLS-1$
	public static final String LABEL                                            = "label"; //$NON-NLS-1$
	public static final String DESCRIPTION                                      = "description"; //$NON-NLS-1$
	public static final String REFRESH_RATE                                     = "refreshRate"; //$NON-NLS-1$
	public static final String MAX_THREADS_BASE                                 = "maxBaseIndexingThreads"; //$NON-NLS-1$
	public static final String MAX_THREADS_CHANGE_LOG                           = "maxIncrementalIndexingThreads"; //$NON-NLS-1$
	public static final String AUTH_PROPERTIES                                  = "authProperties"; //$NON-NLS-1$
	public static final String CONTINUE_WITH_UPDATE                             = "continueWithIncrementalUpdate"; //$NON-NLS-1$
	public static final String MINUTES_BEFORE_REFETCHING_INVALID_UPDATES        = "minutesBeforeRefetchingInvalidUpdates"; //$NON-NLS-1$
	public static final String RETRYABLE_ERROR_TYPES                            = "retryableErrorTypes"; //$NON-NLS-1$
	public static final String RETRY_PARAMS                                     = "retryParams"; //$NON-NLS-1$
	public static final String SKIP_ALL                                         = "skipAll"; //$NON-NLS-1$
	public static final String SKIPPABLE_ERROR_TYPES                            = "skippableErrorTypes"; //$NON-NLS-1$
	public static final String ACL_URL                                          = "aclUrl"; //$NON-NLS-1$
	public static final String TYPE                                             = "type"; //$NON-NLS-1$
	public static final String TITLE                                            = "title"; //$NON-NLS-1$
	public static final String SCHEDULE                                         = "schedule"; //$NON-NLS-1$
	public static final String AUTHTYPE                                         = "authType"; //$NON-NLS-1$
	
	/** 
	 * The requested operation.
	 **/
	public static final String REQUESTED_GLOBAL_OPERATION                       = "requestedGlobalOperation"; //$NON-NLS-1$
	/**
	 * These keys live inside the nested requestedGlobalOperation object, so "type" and "schedule"
	 * here do not collide with the top-level TYPE and SCHEDULE keys.
	 */
	public static final String REQUESTED_GLOBAL_OPERATION_UNIQUEID              = "uniqueId"; //$NON-NLS-1$
	public static final String REQUESTED_GLOBAL_OPERATION_TYPE                  = "type"; //$NON-NLS-1$
	public static final String REQUESTED_GLOBAL_OPERATION_SCHEDULE              = "schedule"; //$NON-NLS-1$
	public static final String REQUESTED_GLOBAL_OPERATION_CANCELLED             = "cancelled"; //$NON-NLS-1$
	
	/** 
	 * Node-specific requested operations. 
	 **/
	public static final String REQUESTED_NODE_OPERATIONS                        = "requestedNodeOperations"; //$NON-NLS-1$
	/**
	 * Keys inside each per-node entry of the requestedNodeOperations object, which is itself keyed
	 * by node ID.
	 */
	public static final String REQUESTED_NODE_OPERATION_UNIQUEID                = "uniqueId"; //$NON-NLS-1$
	public static final String REQUESTED_NODE_OPERATION_TYPE                    = "type"; //$NON-NLS-1$

	
	public static final String BUSY_RETRY_COUNT                                 = "busyRetries"; //$NON-NLS-1$
	public static final String VERSION                                          = "version"; //$NON-NLS-1$
	public static final String DIAGNOSTIC_URL                                   = "diagnosticUrl"; //$NON-NLS-1$
	public static final String TRS_LOG                                          = "trsLog"; //$NON-NLS-1$
	public static final String VALIDATION                                       = "validation"; //$NON-NLS-1$
	
	public static final String HAS_DEFAULT_LABEL                                = "hasDefaultLabel"; //$NON-NLS-1$

	public static final  String MAX_THREADS_BASE_PGS = "maxBaseIndexingThreadsPgs";

	
	/**
	 * The key whitelist handed to ConfigUtil.validateJSONKeys at the start of validateJSON. The
	 * OAuth settings appear here as flat dotted names, while validateJSON reads the same names
	 * from inside the authProperties object.
	 */
	private static final List<String> allowedKeys = Arrays.asList(new String[] {
			URL,
			LABEL,
			DESCRIPTION,
			REFRESH_RATE,
			MAX_THREADS_BASE,
			MAX_THREADS_BASE_PGS,
			MAX_THREADS_CHANGE_LOG,
			CONTINUE_WITH_UPDATE,
			MINUTES_BEFORE_REFETCHING_INVALID_UPDATES,
			ACL_URL,
			TYPE,
			TITLE,
			"oAuth.accessTokenURL", //$NON-NLS-1$
			"oAuth.consumerKey", //$NON-NLS-1$
			"oAuth.consumerSecret", //$NON-NLS-1$
			"oAuth.requestTokenURL", //$NON-NLS-1$
			"oAuth.userAuthorizationURL", //$NON-NLS-1$
			AUTHTYPE,
			SCHEDULE,
			REQUESTED_GLOBAL_OPERATION,
			REQUESTED_NODE_OPERATIONS,
			AUTHTYPE,
			AUTH_PROPERTIES,
			RETRYABLE_ERROR_TYPES,
			SKIP_ALL,
			SKIPPABLE_ERROR_TYPES,
			RETRY_PARAMS,
			BUSY_RETRY_COUNT,
			VERSION,
			DIAGNOSTIC_URL,
			TRS_LOG,
			VALIDATION,
			HAS_DEFAULT_LABEL});
	
	
	/**
	 * The TRS URL, which also identifies the source; validateJSON requires it and requires it to
	 * be absolute with an authority.
	 */
	private String url;
	private String label;
	private String description;
	/**
	 * In seconds. The initializer matters only to the no-argument constructor, because the byte
	 * constructor always assigns this field, and the 60 it falls back to equals this initializer.
	 */
	private long   refreshRate = 60; // sec
	private int    maxThreadsBaseFetch;
	private int    maxThreadsChangeLog;
	private Map<String, String> authProperties;
	private boolean continueWithUpdate;
	/**
	 * Final and without a setter, so after construction it only changes by building a new config
	 * from bytes that hold a different value.
	 */
	private final long minutesBeforeRefetchingInvalidUpdates;
	private int[] retryableErrorTypes;
	private Map<String, String> retryParams;
	private boolean skipAll;
	private int[] skippableErrorTypes;
	private String aclUrl;
	private String type;
	private String title;
	private IOperation operation; // null means no requested further operation
	/**
	 * Requested operations keyed by node ID. Both constructors create the map, and
	 * setRequestedNodeOperation adds or removes entries in it.
	 */
	private final Map<String, INodeOperation> nodeOperations;
	private int busyRetryCount;
	private int version;
	/**
	 * A value plus a fromSynchronizer flag; the byte constructor builds it from the "value" and
	 * "fromSynchronizer" keys of the stored object, or from a bare string, which gets false.
	 */
	private SynchronizedProperty<String> diagnosticUrl;
	private String trsLog;
	/**
	 * Starts as ValidationSchedule.DISABLED_CONFIG unless a validation object was stored.
	 */
	private ValidationSchedule validationSchedule;
	private boolean hasDefaultLabel;
	
	/**
	 * Sets the same defaults the byte constructor falls back to. url, label, description,
	 * authProperties, aclUrl, type, title and operation stay null until set.
	 */
	public TrsConfig() {
		maxThreadsBaseFetch = 2;
		maxThreadsChangeLog = 2;
		continueWithUpdate = true;
		minutesBeforeRefetchingInvalidUpdates = 60; //1 hour
		retryableErrorTypes = ITrsDescription.DEFAULT_RETRYABLE_ERROR_TYPES;
		// A copy of the shared default map, so edits made through getRetryParams on this config do
		// not reach ITrsDescription.DEFAULT_RETRY_PARAMS.
		retryParams = new HashMap<String, String> (ITrsDescription.DEFAULT_RETRY_PARAMS);
		skipAll = true;
		skippableErrorTypes = ITrsDescription.DEFAULT_SKIPPABLE_ERROR_TYPES;
		this.nodeOperations = new HashMap<String, INodeOperation>();
		this.busyRetryCount = 6;
		this.version = 0;
		this.diagnosticUrl  = new SynchronizedProperty<String>("", false);
		this.trsLog = "OFF";
		this.validationSchedule = ValidationSchedule.DISABLED_CONFIG;
		this.hasDefaultLabel = false;
	}
	
	/**
	 * Rebuilds a config from bytes written by toBytes or toStorageBytes. Null input is rejected at
	 * once with IllegalArgumentException, and a stored operation whose required keys are missing
	 * stops construction with an exception.
	 */
	public TrsConfig(byte[] serialized) throws JSONException {
		if (serialized == null) {
			throw new IllegalArgumentException("serialized must not be null");
		}
		JSONObject json = new LqeJsonObject(new ByteArrayInputStream(serialized));
		
		url				 = ConfigUtil.getString(json, URL, null);
		label			 = ConfigUtil.getString(json, LABEL, null);
		description      = ConfigUtil.getString(json, DESCRIPTION, null);
		refreshRate		 = ConfigUtil.getLong(json, REFRESH_RATE, 60L);
		maxThreadsBaseFetch = ConfigUtil.getInteger(json, MAX_THREADS_BASE, 2);
		maxThreadsChangeLog = ConfigUtil.getInteger(json, MAX_THREADS_CHANGE_LOG, 2);
		authProperties	 = ConfigUtil.getStringMap(json, AUTH_PROPERTIES, null);
		continueWithUpdate = ConfigUtil.getBoolean(json, CONTINUE_WITH_UPDATE, true);
		minutesBeforeRefetchingInvalidUpdates = ConfigUtil.getLong(json, MINUTES_BEFORE_REFETCHING_INVALID_UPDATES, 60L);
		retryableErrorTypes = ConfigUtil.getIntArray(json, RETRYABLE_ERROR_TYPES, ITrsDescription.DEFAULT_RETRYABLE_ERROR_TYPES);
		retryParams		 = ConfigUtil.getStringMap(json, RETRY_PARAMS, ITrsDescription.DEFAULT_RETRY_PARAMS);
		skipAll			 = ConfigUtil.getBoolean(json, SKIP_ALL, true);
		skippableErrorTypes = ConfigUtil.getIntArray(json, SKIPPABLE_ERROR_TYPES, ITrsDescription.DEFAULT_SKIPPABLE_ERROR_TYPES);
		aclUrl = ConfigUtil.getString(json, ACL_URL, null); 
		type = ConfigUtil.getString(json, TYPE, null); 
		title = ConfigUtil.getString(json, TITLE, null); 
		this.busyRetryCount = ConfigUtil.getInteger(json, BUSY_RETRY_COUNT, 6);
		this.version = ConfigUtil.getInteger(json, VERSION, 0);
		this.trsLog =  ConfigUtil.getString(json, TRS_LOG, "OFF"); //$NON-NLS-1$
		this.hasDefaultLabel = ConfigUtil.getBoolean(json, HAS_DEFAULT_LABEL, false);
		
		// deserialize diagnosticUrl. It can be serialized in two ways
		if (json.containsKey(DIAGNOSTIC_URL)) {
			// optJSONObject gives null when the value is present but is not an object, which sends
			// old string-form values to the branch below.
			JSONObject diagnosticJson = json.optJSONObject(DIAGNOSTIC_URL);
			if (diagnosticJson == null) {
				// this entry may be serialized as a String in old configs. check for a string. If thats not
				// it, then this is corrupted, so throw an IllegalArgumentException
				String url = json.optString(DIAGNOSTIC_URL);
				if (url == null) {
					throw new IllegalArgumentException("The value of '" + DIAGNOSTIC_URL + "' is not a JSONObject or a String");
				} else {
					// Its Ok, we got the string, so interpret it as the last synchronized value
					this.diagnosticUrl = new SynchronizedProperty<String>(url, false);
				}
			} else {
				// its a SynchronizedProperty
				this.diagnosticUrl = new SynchronizedProperty<String>(
						ConfigUtil.getString(diagnosticJson, "value", ""),  //$NON-NLS-1$ //$NON-NLS-2$
						ConfigUtil.getBoolean(diagnosticJson, "fromSynchronizer", false)); //$NON-NLS-1$
			}
		} else {
			// No entry present. Use the default of empty string with false
			this.diagnosticUrl = new SynchronizedProperty<String>("", false);
		}
		
		// The global operation needs uniqueId and type, read with getString. Schedule and
		// cancelled are optional, and a missing cancelled reads as false.
		if (json.containsKey(REQUESTED_GLOBAL_OPERATION)) {
			JSONObject opJson = json.getJSONObject(REQUESTED_GLOBAL_OPERATION);
			String uniqueId = opJson.getString(REQUESTED_GLOBAL_OPERATION_UNIQUEID);
			// A stored type name that matches no OpType constant makes valueOf throw
			// IllegalArgumentException and aborts the whole constructor.
			IOperation.OpType type = IOperation.OpType.valueOf(opJson.getString(REQUESTED_GLOBAL_OPERATION_TYPE));
			// Null when absent, which matches toBytes leaving the key out for an operation with no
			// scheduled time, so a round trip keeps the null.
			Long schedule = opJson.containsKey(REQUESTED_GLOBAL_OPERATION_SCHEDULE) ? opJson.getLong(REQUESTED_GLOBAL_OPERATION_SCHEDULE) : null;
			boolean cancelled = opJson.optBoolean(REQUESTED_GLOBAL_OPERATION_CANCELLED, false);
			this.operation = new Operation(uniqueId, type, schedule, cancelled);
		}
		
		// Assigned here rather than in a field initializer because the field is final and the
		// constructors must each set it exactly once.
		this.nodeOperations = new HashMap<String, INodeOperation>();
		if (json.containsKey(REQUESTED_NODE_OPERATIONS)) {
			JSONObject nodeOpsJson = json.getJSONObject(REQUESTED_NODE_OPERATIONS);
			@SuppressWarnings("unchecked")
			Iterator<Object> keyIt = nodeOpsJson.keys();
			while (keyIt.hasNext()) {
				String key = (String) keyIt.next();
				JSONObject opJson = nodeOpsJson.getJSONObject(key);
				String uniqueId = opJson.getString(REQUESTED_NODE_OPERATION_UNIQUEID);
				// Node operation types go through NodeOpType.handleLegacyValueOf, not the plain
				// valueOf used for the global operation type above.
				INodeOperation.NodeOpType type = INodeOperation.NodeOpType.handleLegacyValueOf(opJson.getString(REQUESTED_NODE_OPERATION_TYPE));
				this.nodeOperations.put(key, new NodeOperation(uniqueId, type));
			}
		}
		
		// A stored validation object is parsed by the ValidationSchedule constructor; without one
		// the config gets the shared disabled schedule.
		if (json.containsKey(VALIDATION)) {
			JSONObject vJson = json.getJSONObject(VALIDATION);
			this.validationSchedule = new ValidationSchedule(vJson);
		} else {
			this.validationSchedule = ValidationSchedule.DISABLED_CONFIG;
		}
	}

	/**
	 * Convert this object to JSON for storage.
	 *
	 * @return The UTF-8 encoded JSON representation of this object
	 */
	public byte[] toBytes() throws JSONException {
		// Each ConfigUtil.put call receives the field value together with the default the byte
		// constructor falls back to for the same key, which keeps writing and reading in step.
		JSONObject json = new JSONObject();
		ConfigUtil.put(json, URL,				 url,            null);
		ConfigUtil.put(json, LABEL,				 label,          null);
		ConfigUtil.put(json, DESCRIPTION,        description,    null);
		ConfigUtil.put(json, REFRESH_RATE,       refreshRate,    Long.valueOf(60));
		ConfigUtil.put(json, MAX_THREADS_BASE,   maxThreadsBaseFetch, Integer.valueOf(2));
		ConfigUtil.put(json, MAX_THREADS_CHANGE_LOG, maxThreadsChangeLog, Integer.valueOf(2));
		ConfigUtil.put(json, AUTH_PROPERTIES,    authProperties, null);
		ConfigUtil.put(json, CONTINUE_WITH_UPDATE, continueWithUpdate, true);
		ConfigUtil.put(json, MINUTES_BEFORE_REFETCHING_INVALID_UPDATES, minutesBeforeRefetchingInvalidUpdates, Long.valueOf(60));
		ConfigUtil.put(json, RETRYABLE_ERROR_TYPES, retryableErrorTypes, ITrsDescription.DEFAULT_RETRYABLE_ERROR_TYPES);
		ConfigUtil.put(json, RETRY_PARAMS, retryParams, ITrsDescription.DEFAULT_RETRY_PARAMS);
		ConfigUtil.put(json, SKIP_ALL, skipAll, true);
		ConfigUtil.put(json, SKIPPABLE_ERROR_TYPES, skippableErrorTypes, ITrsDescription.DEFAULT_SKIPPABLE_ERROR_TYPES);
		ConfigUtil.put(json, ACL_URL, aclUrl, null);
		ConfigUtil.put(json, TYPE, type, null);
		ConfigUtil.put(json, TITLE, title, null);
		ConfigUtil.put(json, BUSY_RETRY_COUNT, Integer.valueOf(this.busyRetryCount), Integer.valueOf(6));
		ConfigUtil.put(json, VERSION, Integer.valueOf(this.version), Integer.valueOf(0));
		ConfigUtil.put(json, TRS_LOG, trsLog, "OFF"); //$NON-NLS-1$
		ConfigUtil.put(json, HAS_DEFAULT_LABEL, Boolean.valueOf(hasDefaultLabel), Boolean.valueOf(false));
		
		// Null only after setDiagnosticUrl(null); the key is then left out, and reading the bytes
		// back gives the empty-string default with fromSynchronizer false.
		if(this.diagnosticUrl != null) {
			json.put(DIAGNOSTIC_URL, this.diagnosticUrl.toJSON());
		}
		
		if (this.operation != null) {
			JSONObject opJson = new JSONObject();
			opJson.put(REQUESTED_GLOBAL_OPERATION_UNIQUEID, this.operation.getUniqueId());
			opJson.put(REQUESTED_GLOBAL_OPERATION_TYPE, this.operation.getType().name());
			// Written only when present, so the constructor's containsKey check yields null again
			// on read.
			Long schedule = this.operation.getScheduledTime();
			if (schedule != null) {
				opJson.put(REQUESTED_GLOBAL_OPERATION_SCHEDULE, schedule);
			}
			opJson.put(REQUESTED_GLOBAL_OPERATION_CANCELLED, this.operation.isCancelled());
			json.put(REQUESTED_GLOBAL_OPERATION, opJson);
		}
		
		// An empty map writes no key at all, and the constructor then starts with an empty map, so
		// the round trip still gives the same result.
		if (this.nodeOperations != null && !this.nodeOperations.isEmpty()) {
			JSONObject nodeOpsJson = new JSONObject();
			for (String key : this.nodeOperations.keySet()) {
				JSONObject opJson = new JSONObject();
				INodeOperation op = this.nodeOperations.get(key);
				opJson.put(REQUESTED_NODE_OPERATION_UNIQUEID, op.getUniqueId());
				opJson.put(REQUESTED_NODE_OPERATION_TYPE, op.getType().name());
				nodeOpsJson.put(key, opJson);
			}
			
			json.put(REQUESTED_NODE_OPERATIONS, nodeOpsJson);
		}
		
		if (this.validationSchedule != null) {
			json.put(VALIDATION, this.validationSchedule.toJson());
		}
		// The JSON text is encoded as UTF-8 bytes.
		return json.toString().getBytes(Consts.UTF_8);
	}
	
	/** 
	 * Writes the serialized version of the Trs Config. In addition, 
	 * it can make sure that it writes with all default values. This is 
	 * useful to distinguish between supported and unsupported properties
	 * in a configuration.
	 */
	public byte[] toBytesWithDefaults() throws JSONException {
		// Uses the same JSON that toString prints, so the output also has the OAuth consumer
		// secret removed and carries the node-operation, diagnostic and validation sections even
		// when they are empty or null.
		return toJsonWithDefaults().toString().getBytes(Consts.UTF_8);
	}
	
	/**
	 * Writes the same format as toBytes().
	 */
	public byte[] toStorageBytes() throws JSONException {
		// Writes the same keys, defaults and conditional sections as toBytes, in the same order.
		JSONObject json = new JSONObject();
		ConfigUtil.put(json, URL,				 url,            null);
		ConfigUtil.put(json, LABEL,				 label,          null);
		ConfigUtil.put(json, DESCRIPTION,        description,    null);
		ConfigUtil.put(json, REFRESH_RATE,       refreshRate,    Long.valueOf(60));
		ConfigUtil.put(json, MAX_THREADS_BASE,   maxThreadsBaseFetch, Integer.valueOf(2));
		ConfigUtil.put(json, MAX_THREADS_CHANGE_LOG, maxThreadsChangeLog, Integer.valueOf(2));
		ConfigUtil.put(json, AUTH_PROPERTIES,    authProperties, null);
		ConfigUtil.put(json, CONTINUE_WITH_UPDATE, continueWithUpdate, true);
		ConfigUtil.put(json, MINUTES_BEFORE_REFETCHING_INVALID_UPDATES, minutesBeforeRefetchingInvalidUpdates, Long.valueOf(60));
		ConfigUtil.put(json, RETRYABLE_ERROR_TYPES, retryableErrorTypes, ITrsDescription.DEFAULT_RETRYABLE_ERROR_TYPES);
		ConfigUtil.put(json, RETRY_PARAMS, retryParams, ITrsDescription.DEFAULT_RETRY_PARAMS);
		ConfigUtil.put(json, SKIP_ALL, skipAll, true);
		ConfigUtil.put(json, SKIPPABLE_ERROR_TYPES, skippableErrorTypes, ITrsDescription.DEFAULT_SKIPPABLE_ERROR_TYPES);
		ConfigUtil.put(json, ACL_URL, aclUrl, null);
		ConfigUtil.put(json, TYPE, type, null);
		ConfigUtil.put(json, TITLE, title, null);
		ConfigUtil.put(json, BUSY_RETRY_COUNT, Integer.valueOf(this.busyRetryCount), Integer.valueOf(6));
		ConfigUtil.put(json, VERSION, Integer.valueOf(this.version), Integer.valueOf(0));
		ConfigUtil.put(json, TRS_LOG, trsLog, "OFF"); //$NON-NLS-1$
		ConfigUtil.put(json, HAS_DEFAULT_LABEL, Boolean.valueOf(hasDefaultLabel), Boolean.valueOf(false));
		
		if(this.diagnosticUrl != null) {
			json.put(DIAGNOSTIC_URL, this.diagnosticUrl.toJSON());
		}
		
		if (this.operation != null) {
			JSONObject opJson = new JSONObject();
			opJson.put(REQUESTED_GLOBAL_OPERATION_UNIQUEID, this.operation.getUniqueId());
			opJson.put(REQUESTED_GLOBAL_OPERATION_TYPE, this.operation.getType().name());
			Long schedule = this.operation.getScheduledTime();
			if (schedule != null) {
				opJson.put(REQUESTED_GLOBAL_OPERATION_SCHEDULE, schedule);
			}
			opJson.put(REQUESTED_GLOBAL_OPERATION_CANCELLED, this.operation.isCancelled());
			json.put(REQUESTED_GLOBAL_OPERATION, opJson);
		}
		
		if (this.nodeOperations != null && !this.nodeOperations.isEmpty()) {
			JSONObject nodeOpsJson = new JSONObject();
			for (String key : this.nodeOperations.keySet()) {
				JSONObject opJson = new JSONObject();
				INodeOperation op = this.nodeOperations.get(key);
				opJson.put(REQUESTED_NODE_OPERATION_UNIQUEID, op.getUniqueId());
				opJson.put(REQUESTED_NODE_OPERATION_TYPE, op.getType().name());
				nodeOpsJson.put(key, opJson);
			}
			
			json.put(REQUESTED_NODE_OPERATIONS, nodeOpsJson);
		}
		
		if (this.validationSchedule != null) {
			json.put(VALIDATION, this.validationSchedule.toJson());
		}
		return json.toString().getBytes(Consts.UTF_8);
	}
	

	/**
	 * @return the ValidationSchedule for the TRS
	 */
	public IValidationSchedule getValidationSchedule() {
		// Exposed through the IValidationSchedule interface, although the field holds the concrete
		// ValidationSchedule.
		return this.validationSchedule;
	}
	
	public String getUrl() {
		return url;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
	
	/** Returns the refresh rate in seconds previously set.
	 * @return the refresh rate in seconds */
	public long getRefreshRate()
	{
		return this.refreshRate;
	}
	
	public int getMaxThreadsBaseFetch() {
		return maxThreadsBaseFetch;
	}
	
	public int getMaxThreadsChangeLog() {
		return maxThreadsChangeLog;
	}
	
	/** Returns the authentication properties previously set, or <code>null</code> if no
	 * authentication properties have been set. */
	public Map<String, String> getAuthProperties() {
		// Returns the stored map itself, so changes made by a caller alter this config.
		// setAuthProperties, by contrast, stores a copy.
		return this.authProperties;
	}
	
	public boolean continueWithUpdate() {
		return this.continueWithUpdate;
	}
	
	/**
	 * The number of minutes to wait until refetching TRS entries that previously appeared invalid.
	 *
	 * Defaults to 60 minutes (1 hour)
	 *
	 * @return the value described above
	 */
	public long getMinutesBeforeRefetchingInvalidUpdates() {
		return this.minutesBeforeRefetchingInvalidUpdates;
	}
	
	public int[] getRetryableErrorTypes(){
		// Returns the stored array, which may be the shared ITrsDescription default array when no
		// value was set or stored.
		return retryableErrorTypes;
	}
	
	public Map<String, String> getRetryParams(){
		// The stored map itself, not a copy. It is null only after setRetryParams(null).
		return retryParams;
	}
	
	public boolean skipAll() {
		return skipAll;
	}
	
	/**
	 * Tells whether logging is enabled for this TRS URL. Defaults to "OFF".
	 * 
	 * @return the logging setting
	 */
	public String trsLog() {
		return this.trsLog;
	}
	
	public int[] getSkippableErrorTypes(){
		return skippableErrorTypes;
	}
	
	public String getAclUrl() {
		return aclUrl;
	}

	public String getType() {
		return type;
	}
	
	public String getTitle() {
		return title;
	}
	
	/**
	 * Gets the (possible) operation to perform. If
	 * there is no operation requested, returns null. 
	 */
	public IOperation getRequestedOperation() {
		return this.operation;
	}
	
	/**
	 * Gets the (possible) operation to perform for the given node. If
	 * there is no operation requested, returns null. 
	 */
	public INodeOperation getRequestedNodeOperation(final String nodeId) {
		// Null when no operation is recorded for that node ID.
		return this.nodeOperations.get(nodeId);
	}
	
	public int getBusyRetryCount() {
		return this.busyRetryCount;
	}
	
	public int getVersion() {
		return this.version;
	}
	
	public void setUrl(final String url) {
		this.url = url;
	}
	
	public void setLabel(final String label) {
		this.label = label;
	}
	
	/**
	 * Sets the description for this TRS.
	 */
	public void setDescription(final String description) {
		this.description = description;
	}
	
	public void setRefreshRate(long seconds) {
		this.refreshRate = seconds;
	}

	public void setMaxThreadsBaseFetch(int maxThreadsBase) {
		this.maxThreadsBaseFetch = maxThreadsBase;
	}
	
	public void setMaxThreadsChangeLog(int maxThreadsChangeLog) {
		this.maxThreadsChangeLog = maxThreadsChangeLog;
	}
		
	public void setAuthProperties(final Map<String, String> authProperties) {
		// Copies the given map, so later changes to the caller's map do not reach this config;
		// null clears the properties.
		this.authProperties = authProperties == null ? null : new HashMap<String, String>(authProperties);
	}
	
	public void setContinueWithUpdate(boolean continueWithUpdate) {
		this.continueWithUpdate = continueWithUpdate;
	}
	
	public void setRetryableErrorTypes(int[] retryableErrorTypes) {
		// Stores the array as given, with no copy.
		this.retryableErrorTypes = retryableErrorTypes;
	}
	
	public void setRetryParams(Map<String,String> retryParams) {
		this.retryParams = retryParams == null ? null : new HashMap<String, String>(retryParams);
	}
	
	public void setSkipAll(boolean skipAll) {
		this.skipAll = skipAll;
	} 
	
	/**
	 * Set the value indicating whether logging of events occurring during
	 * this TRS's synchronization are logged or not.
	 * @param trsLog
	 */
	public void setTrsLog(String trsLog) {
		this.trsLog = trsLog;
	}
	
	public void setSkippableErrorTypes(int[] skippableErrorTypes) {
		this.skippableErrorTypes = skippableErrorTypes;
	}
	
	public void setAclUrl(String aclUrl) {
		this.aclUrl = aclUrl;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Request that indexing process execute the given (global) operation. 
	 * Setting to null clears any requested operation.
	 * @param op the requested operation
	 */
	public void setRequestedOperation(final IOperation op) {
		this.operation = op;
	}
	
	/**
	 * Sets the requested node (re-)index operation for the given node ID. If the operation is null, 
	 * clears the requested operation for the node. 
	 */
	public void setRequestedNodeOperation(final String nodeId, final INodeOperation op) {
		// Passing null removes any entry for the node instead of storing a null value, so
		// getRequestedNodeOperation and every writer see the node as having no request.
		if (op == null) {
			this.nodeOperations.remove(nodeId);
		} else {
			this.nodeOperations.put(nodeId, op);
		}
	}
	
	public void setBusyRetryCount(int count) {
		this.busyRetryCount = count;
	}
	
	/**
	 * Sets version of the object.
	 * @param version
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	public SynchronizedProperty<String> getDiagnosticUrl(){
		return this.diagnosticUrl;
	}
	
	/**
	 * Sets the diagnostic URL of the TRS.
	 * 
	 * @param url
	 */
	public void setDiagnosticUrl(SynchronizedProperty<String> url){
		// Null is accepted; toBytes then leaves the key out, while toJsonWithDefaults writes an
		// empty value with fromSynchronizer false.
		this.diagnosticUrl = url;		
	}
	
	/** 
	 * Tells whether the TRS has the default label or if 
	 * a custom label was provided.
	 */
	public boolean hasDefaultLabel() {
		return this.hasDefaultLabel;
	}
	
	public void setHasDefaultLabel(boolean isDefault) {
		this.hasDefaultLabel = isDefault;
	}

	@Override
	public String toString() {
		try {
			// Prints the defaults form, so the consumer secret is not shown. The checked
			// JSONException is rethrown unchecked because toString cannot declare it.
			return toJsonWithDefaults().toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Builds the JSON behind toString and toBytesWithDefaults. Each put passes true as an extra
	 * argument, and unlike toBytes the node operation, diagnostic and validation sections are
	 * written even when empty or null.
	 */
	private JSONObject toJsonWithDefaults() throws JSONException {
		JSONObject json = new JSONObject(); 
		ConfigUtil.put(json, URL,				 url,			 null, true);
		ConfigUtil.put(json, LABEL,				 label,			 null, true);
		ConfigUtil.put(json, DESCRIPTION,		 description,	 null, true);
		ConfigUtil.put(json, REFRESH_RATE,		 refreshRate,	 Long.valueOf(60), true);
		ConfigUtil.put(json, MAX_THREADS_BASE,	 maxThreadsBaseFetch, Integer.valueOf(2), true);
		ConfigUtil.put(json, MAX_THREADS_CHANGE_LOG, maxThreadsChangeLog, Integer.valueOf(2), true);
		
		// copy our authprops and remove the consumer secret, so it wont be displayed
		Map<String, String> strippedAuthProps = null;
		// For the jts-preconfigured auth type only the authType entry is kept, so every other auth
		// property is left out of this output.
		if (authProperties != null && "jts-preconfigured".equals(authProperties.get(AUTHTYPE))) { //$NON-NLS-1$
			strippedAuthProps = new HashMap<String, String>();
			strippedAuthProps.put(AUTHTYPE, "jts-preconfigured"); //$NON-NLS-1$
		} else if (authProperties != null) {
			// For any other auth type all properties are copied except oAuth.consumerSecret; the
			// copy keeps the stored map intact for toBytes.
			strippedAuthProps = new HashMap<String, String>(authProperties);
			strippedAuthProps.remove("oAuth.consumerSecret"); //$NON-NLS-1$
		}
		ConfigUtil.put(json, AUTH_PROPERTIES,    strippedAuthProps, null, true);
		ConfigUtil.put(json, CONTINUE_WITH_UPDATE,	continueWithUpdate,	true, true);
		ConfigUtil.put(json, MINUTES_BEFORE_REFETCHING_INVALID_UPDATES, minutesBeforeRefetchingInvalidUpdates, Long.valueOf(60), true);
		ConfigUtil.put(json, RETRYABLE_ERROR_TYPES, retryableErrorTypes, ITrsDescription.DEFAULT_RETRYABLE_ERROR_TYPES, true);
		ConfigUtil.put(json, RETRY_PARAMS, retryParams, ITrsDescription.DEFAULT_RETRY_PARAMS, true);
		ConfigUtil.put(json, SKIP_ALL, skipAll, true, true);
		ConfigUtil.put(json, SKIPPABLE_ERROR_TYPES, skippableErrorTypes, ITrsDescription.DEFAULT_SKIPPABLE_ERROR_TYPES, true);
		ConfigUtil.put(json, ACL_URL, aclUrl, null, true);
		ConfigUtil.put(json, TYPE, type, null, true);
		ConfigUtil.put(json, TITLE, title, null, true);
		ConfigUtil.put(json, BUSY_RETRY_COUNT, Integer.valueOf(this.busyRetryCount), Integer.valueOf(6), true);
		ConfigUtil.put(json, VERSION, Integer.valueOf(this.version), Integer.valueOf(0), true);
		ConfigUtil.put(json, TRS_LOG, trsLog, "OFF", true); //$NON-NLS-1$
		ConfigUtil.put(json, HAS_DEFAULT_LABEL, Boolean.valueOf(hasDefaultLabel), Boolean.valueOf(false), true);
		
		// The fallback object uses the same empty value and false flag that the constructors use
		// as their default.
		if(this.diagnosticUrl != null) {
			json.put(DIAGNOSTIC_URL, this.diagnosticUrl.toJSON());
		} else {
			JSONObject diagnosticJson = new JSONObject();
			diagnosticJson.put("value", ""); //$NON-NLS-1$ //$NON-NLS-2$
			diagnosticJson.put("fromSynchronizer", false); //$NON-NLS-1$
			json.put(DIAGNOSTIC_URL, diagnosticJson);
		}
		
		if (this.operation != null) {
			JSONObject opJson = new JSONObject();
			opJson.put(REQUESTED_GLOBAL_OPERATION_UNIQUEID, this.operation.getUniqueId());
			opJson.put(REQUESTED_GLOBAL_OPERATION_TYPE, this.operation.getType().name());
			Long schedule = this.operation.getScheduledTime();
			if (schedule != null) {
				opJson.put(REQUESTED_GLOBAL_OPERATION_SCHEDULE, schedule);
			}
			opJson.put(REQUESTED_GLOBAL_OPERATION_CANCELLED, this.operation.isCancelled());
			json.put(REQUESTED_GLOBAL_OPERATION, opJson);
		}
		
		// Created outside the if, so the key is written even when there are no node operations, as
		// an empty object.
		JSONObject nodeOpsJson = new JSONObject();
		if (this.nodeOperations != null && !this.nodeOperations.isEmpty()) {
			for (String key : this.nodeOperations.keySet()) {
				JSONObject opJson = new JSONObject();
				INodeOperation op = this.nodeOperations.get(key);
				opJson.put(REQUESTED_NODE_OPERATION_UNIQUEID, op.getUniqueId());
				opJson.put(REQUESTED_NODE_OPERATION_TYPE, op.getType().name());
				nodeOpsJson.put(key, opJson);
			}
		}
		json.put(REQUESTED_NODE_OPERATIONS, nodeOpsJson);
		
		// A null schedule is written as the disabled config's JSON, which is what the byte
		// constructor would assign when the key is missing.
		if (this.validationSchedule != null) {
			json.put(VALIDATION, this.validationSchedule.toJson());
		} else {
			json.put(VALIDATION, ValidationSchedule.DISABLED_CONFIG.toJson());
		}
		
		return json;
	}
	
	/**
	 * Checks raw JSON in a fixed order and throws JSONException with a localized message at the
	 * first failure. url and label are required even when requireAllFields is false, and
	 * requireAllFields is also passed on to ValidationSchedule.validateJSON.
	 */
	public static void validateJSON(JSONObject json, boolean requireAllFields) throws JSONException {
		
		ConfigUtil.validateJSONKeys(json, allowedKeys, requireAllFields, true);
		
		String host = null;
		// The URL key is required whatever requireAllFields says.
		if (!json.containsKey(URL)) {
			throw new JSONException(MessageFormat.format(Messages.getServerString("JSONKey.empty"), URL));//$NON-NLS-1$
		} else {
			URL testUrl = null;
			try {
				// Only the main URL is trimmed before parsing, so surrounding spaces are tolerated
				// here but not in the diagnostic URL below.
				testUrl = new URL(((String)json.get(URL)).trim());
				URI testUri = testUrl.toURI();
				// Parsing alone is not enough: a file URL written with a single slash after the
				// scheme parses and is absolute but has no authority, so it is rejected here.
				if(!testUri.isAbsolute() || testUri.getAuthority() == null) {
					throw new JSONException(MessageFormat.format(Messages.getServerString("JSONKey.validation.malformedURL"), json.get(URL))); //$NON-NLS-1$
				}
				// Kept for the diagnostic URL check below. Any path that leaves it unset has
				// already thrown.
				host = testUri.getHost();
			}
			 catch (MalformedURLException e) {
				throw new JSONException(MessageFormat.format(Messages.getServerString("JSONKey.validation.malformedURL"), StringEscapeUtils.escapeHtml4(json.get(URL).toString()))); //$NON-NLS-1$
			} catch (URISyntaxException e) {
				throw new JSONException(MessageFormat.format("{0} : {1}", e.getReason(), StringEscapeUtils.escapeHtml4(e.getInput()))); //$NON-NLS-1$
			}
		}

		// Only the object form is checked; a diagnostic URL stored as a plain string makes
		// optJSONObject return null and skips the whole check.
		JSONObject diagnosticUrl = json.optJSONObject(DIAGNOSTIC_URL);
		if (diagnosticUrl != null) {
			// An object without a "value" key makes getString throw. An empty value means no
			// diagnostic URL and is not checked.
			String value = diagnosticUrl.getString("value"); //$NON-NLS-1$
			if (!value.isEmpty()) {
				try {
					URL testUrl = new URL(value);
					URI testUri = testUrl.toURI();
					if(!testUri.isAbsolute() || testUri.getAuthority() == null) {
						throw new JSONException(MessageFormat.format(Messages.getServerString("JSONKey.validation.malformedURL"), diagnosticUrl)); //$NON-NLS-1$
					} else if (!testUri.getHost().equals(host)) {
						throw new JSONException(MessageFormat.format(Messages.getServerString("JSONKey.validation.diagnosticHostMismatch"), testUri.getHost())); //$NON-NLS-1$
					}
				} catch (MalformedURLException e) {
					throw new JSONException(MessageFormat.format(Messages.getServerString("JSONKey.validation.malformedURL"), StringEscapeUtils.escapeHtml4(json.get(DIAGNOSTIC_URL).toString()))); //$NON-NLS-1$
				} catch (URISyntaxException e) {
					throw new JSONException(MessageFormat.format("{0} : {1}", e.getReason(), StringEscapeUtils.escapeHtml4(e.getInput()))); //$NON-NLS-1$
				}
			}
		}
		
		if (!json.containsKey(LABEL)) {
			throw new JSONException(MessageFormat.format(Messages.getServerString("JSONKey.empty"), LABEL));//$NON-NLS-1$
		}
		
		// The OAuth checks apply only when authType is exactly "oauth10a". Other auth types pass
		// without any key or URL check.
		if (json.containsKey(AUTH_PROPERTIES)) {
			JSONObject authProps = (JSONObject) json.get(AUTH_PROPERTIES);
			if (authProps.containsKey(AUTHTYPE) && authProps.get(AUTHTYPE).equals("oauth10a")) { //$NON-NLS-1$
				// All five OAuth keys must be present before any of them is parsed.
				if (!(authProps.containsKey("oAuth.consumerKey") && //$NON-NLS-1$
						authProps.containsKey("oAuth.consumerSecret") && //$NON-NLS-1$
						authProps.containsKey("oAuth.accessTokenURL") && //$NON-NLS-1$
						authProps.containsKey("oAuth.requestTokenURL") && //$NON-NLS-1$
						authProps.containsKey("oAuth.userAuthorizationURL"))) { //$NON-NLS-1$
					throw new JSONException(Messages.getServerString("JSONKey.validation.incompleteOAuthParams")); //$NON-NLS-1$
				}
				// The three OAuth endpoint URLs are parsed in order, and the first that fails
				// either step ends validation.
				URL oUrl = null;
				try {
					if (authProps.get(AUTHTYPE).equals("oauth10a")) { //$NON-NLS-1$
						if (authProps.containsKey("oAuth.accessTokenURL")) { //$NON-NLS-1$
							oUrl = new URL((String)authProps.get("oAuth.accessTokenURL")); //$NON-NLS-1$
							oUrl.toURI();
						}
						if (authProps.containsKey("oAuth.requestTokenURL")) { //$NON-NLS-1$
							oUrl = new URL((String)authProps.get("oAuth.requestTokenURL")); //$NON-NLS-1$
							oUrl.toURI();
						}
						
						if (authProps.containsKey("oAuth.userAuthorizationURL")) { //$NON-NLS-1$
							oUrl = new URL((String)authProps.get("oAuth.userAuthorizationURL")); //$NON-NLS-1$
							oUrl.toURI();
						}
					}
				} catch (URISyntaxException e) {
					throw new JSONException(MessageFormat.format("{0} : {1}", e.getReason(), StringEscapeUtils.escapeHtml4(e.getInput()))); //$NON-NLS-1$	
				} catch (MalformedURLException e) {
					throw new JSONException(MessageFormat.format(Messages.getServerString("JSONKey.validation.malformedURL"), oUrl != null ? StringEscapeUtils.escapeHtml4(oUrl.toString()) : "")); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		
		// Accepts a number or a string that NumberUtils.isCreatable accepts, such as "30", "1.5"
		// or "0x1E". No range or sign is checked, so "-5" passes.
		if (json.containsKey(REFRESH_RATE)) {
			if (!(json.get(REFRESH_RATE) instanceof Number) &&
				!(NumberUtils.isCreatable((String)json.get(REFRESH_RATE)))) {
				throw new JSONException(Messages.getServerString("TrsConfigServlet.invalidRefresh"));
			}
		}
		
		// An Integer or a string that NumberUtils.isCreatable accepts. It applies equally to both
		// thread counts, busy retries and version below.
		if (json.containsKey(MAX_THREADS_BASE)) {
			if (!(json.get(MAX_THREADS_BASE) instanceof Integer) &&
				!(NumberUtils.isCreatable((String)json.get(MAX_THREADS_BASE)))) {
				throw new JSONException(Messages.getServerString("TrsConfigServlet.invalidBaseFetcherThreads"));
			}
		}
		
		if (json.containsKey(MAX_THREADS_BASE_PGS)) {
			if (!(json.get(MAX_THREADS_BASE_PGS) instanceof Integer) &&
				!(NumberUtils.isCreatable((String)json.get(MAX_THREADS_BASE_PGS)))) {
				throw new JSONException(Messages.getServerString("TrsConfigServlet.invalidBasePgsThreads"));
			}
		}

		if (json.containsKey(MAX_THREADS_CHANGE_LOG)) {
			if (!(json.get(MAX_THREADS_CHANGE_LOG) instanceof Integer) &&
				!(NumberUtils.isCreatable((String)json.get(MAX_THREADS_CHANGE_LOG)))) {
				throw new JSONException(Messages.getServerString("TrsConfigServlet.invalidChangeLogFetcherThreads"));
			}
		}
		
		// The label and title strings go to ConfigUtil.checkForXSSInput, each with its own message
		// key.
		if(json.containsKey(LABEL)) {
			ConfigUtil.checkForXSSInput(json.get(LABEL), "TrsConfigServlet.invalidTRSLabel"); //$NON-NLS-1$
		}
		
		if(json.containsKey(TITLE)) {
			ConfigUtil.checkForXSSInput(json.get(TITLE), "TrsConfigServlet.invalidTitle"); //$NON-NLS-1$
		}
		
		// The type is optional and an empty string passes. A non-empty value must parse as a URL
		// and convert to a URI.
		if(json.containsKey(TYPE)) {
			URL typeUrl = null;
			try {
				String t = (String)json.get(TYPE);
				if (t != null && !t.isEmpty()) {
					typeUrl = new URL(t);
					typeUrl.toURI();
				}
				
			} catch (URISyntaxException e) {
				throw new JSONException(MessageFormat.format("{0} : {1}", e.getReason(), StringEscapeUtils.escapeHtml4(e.getInput()))); //$NON-NLS-1$	
			} catch (MalformedURLException e) {
				throw new JSONException(MessageFormat.format(Messages.getServerString("JSONKey.validation.malformedURL"), typeUrl != null ? StringEscapeUtils.escapeHtml4(typeUrl.toString()) : StringEscapeUtils.escapeHtml4(json.get(TYPE).toString())));
			}
		}
		
		if (json.containsKey(BUSY_RETRY_COUNT)) {
			if (!(json.get(BUSY_RETRY_COUNT) instanceof Integer) &&
				!(NumberUtils.isCreatable((String)json.get(BUSY_RETRY_COUNT)))) {
				throw new JSONException(Messages.getServerString("TrsConfigServlet.invalidBusyRetryCount"));
			}
		}
		
		if (json.containsKey(VERSION)) {
			if (!(json.get(VERSION) instanceof Integer) &&
				!(NumberUtils.isCreatable((String)json.get(VERSION)))) {
				throw new JSONException(Messages.getServerString("TrsConfigServlet.invalidVersion"));
			}
		}
		
		// Delegates to ValidationSchedule.validateJSON with the same requireAllFields flag the
		// caller passed in.
		if (json.containsKey(VALIDATION)) {
			JSONObject vJson = json.getJSONObject(VALIDATION);
			ValidationSchedule.validateJSON(vJson, requireAllFields);
		}
	}

}

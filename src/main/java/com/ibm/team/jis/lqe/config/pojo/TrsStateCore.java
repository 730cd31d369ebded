/*
 * Holds core TRS processing state and converts it to and from UTF-8 JSON bytes. That state is the
 * latest global and node operations, the paused, retry-skipped, change-log-in-progress and
 * initial-indexing flags, the last and previous last processed change log entries, a list of
 * earlier processed entries, a cut-off event string and the latest task metric. The byte
 * constructor reads each JSON key that is present and leaves absent ones null or false. toBytes
 * leaves out null objects and empty lists, so they read back as null. setLatestTaskMetric depends
 * on the latest operation, so the order of those two setters matters.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.indexer.ILatestTaskMetric;
import com.ibm.team.integration.lqe.lib.indexer.IOperationStatus;
import com.ibm.team.integration.lqe.lib.indexer.LatestTaskMetric;
import com.ibm.team.integration.lqe.lib.indexer.NodeOperation;
import com.ibm.team.integration.lqe.lib.indexer.NodeOperationStatus;
import com.ibm.team.integration.lqe.lib.indexer.Operation;
import com.ibm.team.integration.lqe.lib.indexer.OperationStatus;
import com.ibm.team.integration.lqe.lib.indexer.metrics.InitialIndexHealthMetrics;
import com.ibm.team.integration.lqe.lib.trsparser.ChangeKind;
import com.ibm.team.integration.lqe.lib.trsparser.ChangeLogEntry;
import com.ibm.team.integration.lqe.lib.trsparser.INodeOperation;
import com.ibm.team.integration.lqe.lib.trsparser.INodeOperationStatus;
import com.ibm.team.integration.lqe.lib.trsparser.IOperation;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.LinkedList;

import org.apache.http.Consts;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * This class can be used to (de)serialize "core" TRS state information.
 */
public class TrsStateCore {

    // Latest operation (global)
    private static final String    LATEST_GLOBAL_OPERATION             = "latestGlobalOperation";
    /**
     * Sub-keys live inside their own nested object, so names such as uniqueId, type and status can
     * repeat across objects without clashing at the top level.
     */
    private static final String    LATEST_GLOBAL_OPERATION_UNIQUEID    = "uniqueId";
    private static final String    LATEST_GLOBAL_OPERATION_TYPE        = "type";
    private static final String    LATEST_GLOBAL_OPERATION_SCHEDULE    = "schedule";
    private static final String    LATEST_GLOBAL_OPERATION_STATUS      = "status";
    private static final String    LATEST_GLOBAL_OPERATION_TASK_IN_PROGRESS = "taskInProgress";

	 // latest Node operation
	private static final String    LATEST_NODE_OPERATION                   = "latestNodeOperation";
    private static final String    LATEST_NODE_OPERATION_UNIQUEID          = "uniqueId";
    private static final String    LATEST_NODE_OPERATION_TYPE              = "type";
    private static final String    LATEST_NODE_OPERATION_STATUS            = "status";

    // Paused
    private static final String    PAUSED                          = "paused";

    // Retry skipped requested
    private static final String    RETRY_SKIPPED_REQUESTED = "retrySkippedRequested";

    // Change log processing in progress
    private static final String    CHANGE_LOG_PROCESSING_IN_PROGRESS = "changeLogProcessingInProgress";

    // Initial indexing required
    private static final String    INITIAL_INDEXING_REQUIRED       = "initialIndexingRequired";

    // Last processed change log entry
    private static final String    LAST_PROCESSED                  = "lastProcessed";
    private static final String    LAST_PROCESSED_ID               = "id";
    private static final String    LAST_PROCESSED_KIND             = "kind";
    private static final String    LAST_PROCESSED_RESOURCE         = "resource";
    /**
     * The order goes into JSON as the decimal string of a BigInteger rather than a number, so a
     * value beyond the long range, e.g. 18446744073709551616, survives unchanged.
     */
    private static final String    LAST_PROCESSED_ORDER            = "order";

    // Last reported task status
    private static final String LATEST_TASK_METRIC_TYPE = "latestTaskMetricType";
    /**
     * The metric object is read back only when this type key is also present; toBytes writes the
     * two together.
     */
    private static final String LATEST_TASK_METRIC      = "latestTaskMetric";

    // Cut-off event
    private static final String    CUTOFF_EVENT                    = "cutoffEvent";

    // Previous last processed change log entry
    private static final String    PREVIOUS_LAST_PROCESSED                  = "previousLastProcessed";
    private static final String    PREVIOUS_LAST_PROCESSED_ID               = "id";
    private static final String    PREVIOUS_LAST_PROCESSED_KIND             = "kind";
    private static final String    PREVIOUS_LAST_PROCESSED_RESOURCE         = "resource";
    private static final String    PREVIOUS_LAST_PROCESSED_ORDER            = "order";
    /**
     * Key of a JSON array of entry objects, each using the four sub-keys below in the same layout
     * as lastProcessed.
     */
    private static final String    PREVIOUS_PROCESSED_ENTRIES               = "previousProcessedEntries";
    private static final String    PROCESSED_ID                             = "id";
    private static final String    PROCESSED_KIND                           = "kind";
    private static final String    PROCESSED_RESOURCE                       = "resource";
    private static final String    PROCESSED_ORDER                          = "order";

    /**
     * Read only, as a fallback for stored state that uses the older name. toBytes never writes it,
     * so state loaded under this key is saved again as retrySkippedRequested.
     */
    @Deprecated
    private static final String REPLAY_SKIPPED_REQUESTED = "replaySkippedRequested";

    // Fields
    private IOperationStatus latestOperation;
    private INodeOperationStatus latestNodeOperation;
    private boolean paused;
    private boolean retrySkippedRequested;
    private boolean changeLogProcessingInProgress;
    private boolean initialIndexingRequired;
    private ChangeLogEntry lastProcessed; 
    private ILatestTaskMetric latestTaskMetric;
    private String cutoffEvent;
    private ChangeLogEntry previousLastProcessed; 
    /**
     * Filled in array order when read. An empty list is not written, so after a round trip it
     * comes back as null rather than empty.
     */
    private LinkedList<ChangeLogEntry> previousProcessedEntries;
    
    /**
     * The flags are set to false explicitly, matching Java's default. Every object field starts
     * null and is left out of toBytes output until set.
     */
    public TrsStateCore() {
        
        // defaults
        paused = false;
        retrySkippedRequested = false;
        changeLogProcessingInProgress = false;
        initialIndexingRequired = false;
    }
    
    /**
     * Deserialize from bytes.
     * @param serialized The serialized bytes.
     * @throws JSONException 
     */
    public TrsStateCore(final byte[] serialized) throws JSONException {
        
        // must not be null
        if(serialized == null) {
            // Null input fails here with IllegalArgumentException before any parsing starts.
            throw new IllegalArgumentException("serialized must not be null"); 
        }
        
        // Parsed with LqeJsonObject from the raw bytes; every field below is filled from this one
        // object.
        final JSONObject json = new LqeJsonObject(new ByteArrayInputStream(serialized));

        // Latest operation
        if(json.containsKey(LATEST_GLOBAL_OPERATION)) {
            JSONObject opJson = json.getJSONObject(LATEST_GLOBAL_OPERATION);
            // Each enum name goes through valueOf, so a stored name matching no constant throws
            // IllegalArgumentException and a null lookup result throws NullPointerException.
            // Either way the constructor fails as a whole rather than leaving the operation null.
            latestOperation = new OperationStatus(new Operation(ConfigUtil.getString(opJson, LATEST_GLOBAL_OPERATION_UNIQUEID, null),
                                                                IOperation.OpType.valueOf(ConfigUtil.getString(opJson, LATEST_GLOBAL_OPERATION_TYPE, null)), 
                                                                ConfigUtil.getLong(opJson, LATEST_GLOBAL_OPERATION_SCHEDULE, null)),
                                                  IOperationStatus.OpStatus.valueOf(ConfigUtil.getString(opJson, LATEST_GLOBAL_OPERATION_STATUS, null)),
                                                  IOperationStatus.OpTask.valueOf(ConfigUtil.getString(opJson, LATEST_GLOBAL_OPERATION_TASK_IN_PROGRESS, null)));
        }

        // Latest Node operation
        if (json.containsKey(LATEST_NODE_OPERATION)) {
            JSONObject opJson = json.getJSONObject(LATEST_NODE_OPERATION);
            // Only the type goes through handleLegacyValueOf. The status uses plain valueOf and
            // throws on a name that matches no constant.
            latestNodeOperation = new NodeOperationStatus(
                    new NodeOperation(ConfigUtil.getString(opJson, LATEST_NODE_OPERATION_UNIQUEID, null),
							INodeOperation.NodeOpType.handleLegacyValueOf(ConfigUtil.getString(opJson, LATEST_NODE_OPERATION_TYPE, null))),
					INodeOperationStatus.NodeOpStatus.valueOf(
							ConfigUtil.getString(opJson, LATEST_NODE_OPERATION_STATUS, null)));
		}

        // Paused
        paused = ConfigUtil.getBoolean(json, PAUSED, false);
       
        // Change log processing in progress
        changeLogProcessingInProgress = ConfigUtil.getBoolean(json,  CHANGE_LOG_PROCESSING_IN_PROGRESS, false);
        
        // Initial indexing required
        initialIndexingRequired = ConfigUtil.getBoolean(json, INITIAL_INDEXING_REQUIRED, false);
        
        // Retry skipped requested
        if (json.containsKey(REPLAY_SKIPPED_REQUESTED)) { // support legacy implementations
            // The deprecated key wins whenever it is present, even if the newer key is also
            // stored.
            retrySkippedRequested = ConfigUtil.getBoolean(json, REPLAY_SKIPPED_REQUESTED, false);
        } else {
            retrySkippedRequested = ConfigUtil.getBoolean(json, RETRY_SKIPPED_REQUESTED, false);
        }
        
        // Last processed change log entry
        if (json.containsKey(LAST_PROCESSED)) {
            JSONObject lastProcessedJson = json.getJSONObject(LAST_PROCESSED);
            // A non-numeric order string makes new BigInteger throw NumberFormatException. The
            // last argument to ChangeLogEntry.create is null because toBytes writes only id, kind,
            // order and resource.
            lastProcessed = ChangeLogEntry.create(ChangeKind.valueOf(ConfigUtil.getString(lastProcessedJson, LAST_PROCESSED_KIND, null)), 
                ConfigUtil.getString(lastProcessedJson, LAST_PROCESSED_RESOURCE, null),
                new BigInteger(ConfigUtil.getString(lastProcessedJson, LAST_PROCESSED_ORDER, null)),
                ConfigUtil.getString(lastProcessedJson, LAST_PROCESSED_ID, null),
                null);
        }
        
        // Cut-off event
        if (json.containsKey(CUTOFF_EVENT)) {
            cutoffEvent = json.getString(CUTOFF_EVENT);
        }

        // previousLastProcessed is read and written independently of lastProcessed; neither is
        // derived from the other here.
        if (json.containsKey(PREVIOUS_LAST_PROCESSED)) {
            JSONObject previousLastProcessedJson = json.getJSONObject(PREVIOUS_LAST_PROCESSED);
            // Same four-field layout and parsing as lastProcessed.
            previousLastProcessed = ChangeLogEntry.create(ChangeKind.valueOf(ConfigUtil.getString(previousLastProcessedJson, PREVIOUS_LAST_PROCESSED_KIND, null)), 
                                                          ConfigUtil.getString(previousLastProcessedJson, PREVIOUS_LAST_PROCESSED_RESOURCE, null),
                                                          new BigInteger(ConfigUtil.getString(previousLastProcessedJson, PREVIOUS_LAST_PROCESSED_ORDER, null)),
                                                          ConfigUtil.getString(previousLastProcessedJson, PREVIOUS_LAST_PROCESSED_ID, null),
                                                          null);
        }
        if (json.containsKey(PREVIOUS_PROCESSED_ENTRIES)) {
            JSONArray previousProcessedEntriesJson = json.getJSONArray(PREVIOUS_PROCESSED_ENTRIES);
            // A list is created only when the key exists, so a missing key leaves the field null.
            // Entries are appended by index, e.g. an array of three objects yields a list whose
            // first element came from index 0.
            previousProcessedEntries = new LinkedList<>();
            for (int i = 0; i < previousProcessedEntriesJson.size(); i++) {
                JSONObject entryJson = previousProcessedEntriesJson.getJSONObject(i);
                ChangeLogEntry entry = ChangeLogEntry.create(
                        ChangeKind.valueOf(ConfigUtil.getString(entryJson, PROCESSED_KIND, null)),
                        ConfigUtil.getString(entryJson, PROCESSED_RESOURCE, null),
                        new BigInteger(ConfigUtil.getString(entryJson, PROCESSED_ORDER, null)),
                        ConfigUtil.getString(entryJson, PROCESSED_ID, null),
                        null);
                previousProcessedEntries.add(entry);
            }
        }
        
        // Latest task metric
        if(json.containsKey(LATEST_TASK_METRIC_TYPE) && json.containsKey(LATEST_TASK_METRIC)) {
            // Both keys must be present, or latestTaskMetric stays null. The field is assigned
            // directly, so the re-index merge in setLatestTaskMetric does not apply when loading.
            ILatestTaskMetric.Type type = ILatestTaskMetric.Type.handleLegacyValueOf(json.getString(LATEST_TASK_METRIC_TYPE));
            JSONObject metric = json.getJSONObject(LATEST_TASK_METRIC);
            latestTaskMetric = new LatestTaskMetric(type, metric);
        }
    }
    
    /**
     * Serialize to bytes.
     * @return Serialized bytes.
     * @throws JSONException 
     */
    public byte[] toBytes() throws JSONException {
        
        // A fresh object is built on each call, so toBytes leaves this instance unchanged and can
        // be called repeatedly.
        final JSONObject json = new JSONObject();
        
        // Latest Operation
        if(latestOperation != null) {
            // All five values of the global operation are written together, because the
            // constructor passes the type, status and task names to valueOf and needs each one to
            // read the object back.
            final JSONObject opJson = new JSONObject();
            ConfigUtil.put(opJson, LATEST_GLOBAL_OPERATION_UNIQUEID, latestOperation.getUniqueId(), null);
            // Enums are written by name() so the constructor's valueOf can map them back; renaming
            // a constant makes state stored under the old name unreadable.
            ConfigUtil.put(opJson, LATEST_GLOBAL_OPERATION_TYPE, latestOperation.getType().name(), null);
            ConfigUtil.put(opJson, LATEST_GLOBAL_OPERATION_SCHEDULE, latestOperation.getScheduledTime(), null);
            ConfigUtil.put(opJson, LATEST_GLOBAL_OPERATION_STATUS, latestOperation.getStatus().name(), null);
            ConfigUtil.put(opJson, LATEST_GLOBAL_OPERATION_TASK_IN_PROGRESS, latestOperation.getTaskInProgress().name(), null);
            ConfigUtil.put(json, LATEST_GLOBAL_OPERATION, opJson, null);
        }
        
        // Latest Node Operation
		if (latestNodeOperation != null) {
			// Only uniqueId, type and status are written, exactly the three values the constructor
			// reads for the node operation.
			final JSONObject opJson = new JSONObject();
			ConfigUtil.put(opJson, LATEST_NODE_OPERATION_UNIQUEID, latestNodeOperation.getUniqueId(), null);
			ConfigUtil.put(opJson, LATEST_NODE_OPERATION_TYPE, latestNodeOperation.getType().name(), null);
			ConfigUtil.put(opJson, LATEST_NODE_OPERATION_STATUS, latestNodeOperation.getStatus().name(), null);
			ConfigUtil.put(json, LATEST_NODE_OPERATION, opJson, null);
		}

        // Paused
        ConfigUtil.put(json, PAUSED, paused, false);

        // Retry skipped requested
        ConfigUtil.put(json, RETRY_SKIPPED_REQUESTED, retrySkippedRequested, false);
        
        // Change log processing in progress
        ConfigUtil.put(json,  CHANGE_LOG_PROCESSING_IN_PROGRESS, changeLogProcessingInProgress, false);

        // Initial indexing required
        ConfigUtil.put(json, INITIAL_INDEXING_REQUIRED, initialIndexingRequired, false);

        // Last processed change log entry
        if(lastProcessed != null) {
            JSONObject lastProcessedJson = new JSONObject();
            ConfigUtil.put(lastProcessedJson, LAST_PROCESSED_ID, lastProcessed.getIdentifier(), null); 
            ConfigUtil.put(lastProcessedJson, LAST_PROCESSED_KIND,lastProcessed.getKind().name(), null); 
            // getOrder().toString() yields the decimal digits that the constructor feeds to new
            // BigInteger, keeping the order exact at any size.
            ConfigUtil.put(lastProcessedJson, LAST_PROCESSED_ORDER, lastProcessed.getOrder().toString(), null); 
            ConfigUtil.put(lastProcessedJson, LAST_PROCESSED_RESOURCE, lastProcessed.getChangedURI(), null); 
            ConfigUtil.put(json, LAST_PROCESSED, lastProcessedJson, null);
        }
        
        // Cut-off event
        if(cutoffEvent != null) {
            ConfigUtil.put(json, CUTOFF_EVENT, cutoffEvent, null);
        }
        
        if(previousLastProcessed != null) {
            JSONObject previousLastProcessedJson = new JSONObject();
            ConfigUtil.put(previousLastProcessedJson, PREVIOUS_LAST_PROCESSED_ID, previousLastProcessed.getIdentifier(), null); 
            ConfigUtil.put(previousLastProcessedJson, PREVIOUS_LAST_PROCESSED_KIND, previousLastProcessed.getKind().name(), null); 
            ConfigUtil.put(previousLastProcessedJson, PREVIOUS_LAST_PROCESSED_ORDER, previousLastProcessed.getOrder().toString(), null); 
            ConfigUtil.put(previousLastProcessedJson, PREVIOUS_LAST_PROCESSED_RESOURCE, previousLastProcessed.getChangedURI(), null); 
            ConfigUtil.put(json, PREVIOUS_LAST_PROCESSED, previousLastProcessedJson, null);
        }

        // An empty list is skipped like a null one, so an empty array is never written.
        if (previousProcessedEntries != null && !previousProcessedEntries.isEmpty()) {
            JSONArray previousProcessedEntriesJson = new JSONArray();
            for (ChangeLogEntry entry: previousProcessedEntries) {
                JSONObject entryJson = new JSONObject();
                ConfigUtil.put(entryJson, PROCESSED_ID, entry.getIdentifier(), null); 
                ConfigUtil.put(entryJson, PROCESSED_KIND, entry.getKind().name(), null); 
                ConfigUtil.put(entryJson, PROCESSED_ORDER, entry.getOrder().toString(), null); 
                ConfigUtil.put(entryJson, PROCESSED_RESOURCE, entry.getChangedURI(), null); 
                // Entries go into the array in list iteration order, which the constructor
                // restores by index.
                previousProcessedEntriesJson.add(entryJson);
                
            }
            // The array is attached only after every entry has been converted.
            ConfigUtil.put(json, PREVIOUS_PROCESSED_ENTRIES, previousProcessedEntriesJson, null);
        }
		
		// Latest task metric
		if (latestTaskMetric != null) {
			// Written with json.put directly. The type goes out by name() and is read back through
			// handleLegacyValueOf.
			json.put(LATEST_TASK_METRIC_TYPE, latestTaskMetric.getType().name());
            json.put(LATEST_TASK_METRIC, latestTaskMetric.getMetric());
        }

		// The JSON text is encoded as UTF-8 bytes for storage.
		return json.toString().getBytes(Consts.UTF_8);
    }

    // Accessors & mutators
    public IOperationStatus getLatestOperation() {
        return latestOperation;
    }

    /**
     * Changing the operation also changes whether later setLatestTaskMetric calls merge or
     * replace.
     */
    public void setLatestOperation(IOperationStatus op) {
        latestOperation = op;
    }

	public INodeOperationStatus getLatestNodeOperation() {
		return latestNodeOperation;
	}

	public void setLatestNodeOperation(INodeOperationStatus op) {
		latestNodeOperation = op;
	}

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
    
    public boolean isRetrySkippedRequested() {
        return retrySkippedRequested;
    }
    
    public void setRetrySkippedRequested(boolean retrySkippedRequested) {
        this.retrySkippedRequested = retrySkippedRequested;
    }

    public boolean isChangeLogProcessingInProgress() {
        return changeLogProcessingInProgress;
    }

    public void setChangeLogProcessingInProgress(boolean changeLogProcessingInProgress) {
        this.changeLogProcessingInProgress = changeLogProcessingInProgress;
    }
    
    public boolean isInitialIndexingRequired() {
        return initialIndexingRequired;
    }

    public void setInitialIndexingRequired(boolean initialIndexingRequired) {
        this.initialIndexingRequired = initialIndexingRequired;
    }

    public ChangeLogEntry getLastProcessed() {
        return lastProcessed;
    }

    public void setLastProcessed(ChangeLogEntry lastProcessed) {
        this.lastProcessed = lastProcessed;
    }

    public String getCutoffEvent() {
        return cutoffEvent;
    }

    public void setCutoffEvent(String cutoffEvent) {
        this.cutoffEvent = cutoffEvent;
    }
    
    public ChangeLogEntry getPreviousLastProcessed() {
        return previousLastProcessed;
    }

    public void setPreviousLastProcessed(ChangeLogEntry previousLastProcessed) {
        this.previousLastProcessed = previousLastProcessed;
    }

    /**
     * Returns the held list itself, so the caller's changes show up in the next toBytes.
     */
    public LinkedList<ChangeLogEntry> getPreviousProcessedEntries() {
        return previousProcessedEntries;
    }

    public void setPreviousProcessedEntries(LinkedList<ChangeLogEntry> previousProcessedEntries) {
        this.previousProcessedEntries = previousProcessedEntries;
    }

    public ILatestTaskMetric getLatestTaskMetric() {
        return latestTaskMetric;
    }

    /**
     * If the latest operation is REINDEX with status SCHEDULED or IN_PROGRESS, the new metric is
     * merged into the current one. For any other type or status, or with no operation set, it
     * replaces the old one. The choice reads the operation held at call time, so call
     * setLatestOperation first when both change.
     */
    public void setLatestTaskMetric(ILatestTaskMetric latestTaskMetric) {
        if (isReindex()) {
            // While a re-index is scheduled or in progress the new metric is merged into the current one
            this.latestTaskMetric = InitialIndexHealthMetrics.merge(this.latestTaskMetric, latestTaskMetric);
        } else {
            this.latestTaskMetric = latestTaskMetric;
        }
    }

    /**
     * Returns false when no latest operation is set, and true only for a REINDEX that is SCHEDULED
     * or IN_PROGRESS.
     */
    private boolean isReindex() {
        IOperationStatus latestOp = getLatestOperation();
        if (latestOp != null && latestOp.getType() == IOperation.OpType.REINDEX) {
            IOperationStatus.OpStatus status = latestOp.getStatus();
            if (status == IOperationStatus.OpStatus.SCHEDULED || status == IOperationStatus.OpStatus.IN_PROGRESS) {
                return true;
            }
        }
        return false;
    }
}

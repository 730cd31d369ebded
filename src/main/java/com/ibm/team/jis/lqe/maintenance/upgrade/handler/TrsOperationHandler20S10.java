/*
 * Rewrites each of this node's TRS state entries in the State store from its JSON form into a
 * TrsStateCore. When a requestedOperation is present, its type and schedule become an Operation
 * written onto the matching TrsConfig in the Config store. Unless its status is NOTSTARTED, a
 * latest OperationStatus is also recorded on the new state. The paused and processing flags, plus
 * the last processed change log entry, are then copied over, and the state entry is overwritten.
 * Both stores share the config table. A store error, a missing config key or bad JSON aborts the
 * step with an UpgradeException.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.indexer.IOperationStatus;
import com.ibm.team.integration.lqe.lib.indexer.Operation;
import com.ibm.team.integration.lqe.lib.indexer.OperationStatus;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.trsparser.ChangeKind;
import com.ibm.team.integration.lqe.lib.trsparser.ChangeLogEntry;
import com.ibm.team.integration.lqe.lib.trsparser.IOperation;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.config.pojo.TrsConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.config.pojo.TrsStateCore;
import com.ibm.team.jis.lqe.config.pojo.TrsStateCoreKey;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.Properties;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class TrsOperationHandler20S10 implements IUpgradeHandler {

    /**
     * Values of the old JSON taskInProgress field, each mapped to an IOperationStatus.OpTask
     * below.
     */
    private static final String DELETE = "DELETE";
    private static final String INDEX = "INDEX";

    /**
     * Values of the old JSON status field. NOTSTARTED records no latest operation; the others map
     * to IOperationStatus.OpStatus.
     */
    private static final String NOTSTARTED = "NOTSTARTED";
    private static final String SCHEDULED = "SCHEDULED";
    private static final String INPROGRESS = "INPROGRESS";
    private static final String COMPLETED = "COMPLETED";
    private static final String COMPLETED_WITH_ERRORS = "COMPLETED_WITH_ERRORS";
    private static final String ABORTED = "ABORTED";
    private static final String ABORTED_UNRECOVERABLE = "ABORTED_UNRECOVERABLE";

    public TrsOperationHandler20S10() {
    }

    @Override
    public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException {
        IKeyValueStore<ConfigStoreId> lqeConfigStore = new KeyValueStore<ConfigStoreId>(provider.getJDBCDataSource(), provider
                .getTableNames().getConfigTable(), StoreIdFactory.Config);
        IKeyValueStore<StateStoreId> lqeStateStore = new KeyValueStore<StateStoreId>(provider.getJDBCDataSource(), provider.getTableNames()
                .getConfigTable(), StoreIdFactory.State);
        try {
            // The "%" in place of a trsUrl selects every TRS state entry for this node only.
            for (KeyValuePair statekvp : lqeStateStore.find(new TrsStateCoreKey(provider.getNodeId(), "%").toString(), null, null)) {
                String trsUrl = TrsStateCoreKey.fromKey(statekvp.key).getTrsUrl();
                JSONObject statejson = new LqeJsonObject(new ByteArrayInputStream(statekvp.value));
                // A new object is filled only from the fields read below, and then its bytes
                // replace the old entry.
                TrsStateCore trsState = new TrsStateCore();
                JSONObject opjson = statejson.optJSONObject("requestedOperation");
                if (opjson != null) {
                    String type = ConfigUtil.getString(opjson, "type", null);
                    Long schedule = ConfigUtil.getLong(opjson, "schedule", null);
                    String status = ConfigUtil.getString(opjson, "status", null);
                    String taskInProgress = ConfigUtil.getString(opjson, "taskInProgress", null);
                    // The TRS config with the same trsUrl is loaded so the requested operation can
                    // be moved onto it. The KeyNotFoundException branch below turns a missing
                    // config into an UpgradeException.
                    KeyValuePair desckvp = lqeConfigStore.get(new TrsConfigKey(trsUrl).toString());
                    TrsConfig trsDesc = new TrsConfig(desckvp.value);
                    IOperation.OpType opType = null;
                    // Any type other than these three leaves opType null in the Operation.
                    if (type.equals("INITIALINDEX")) {
                        opType = IOperation.OpType.INITIAL_INDEXING;
                    } else if (type.equals("REINDEX")) {
                        opType = IOperation.OpType.REINDEX;
                    } else if (type.equals("REMOVE")) {
                        opType = IOperation.OpType.REMOVE;
                    }
                    Operation requestedOp = new Operation(opType, schedule);
                    trsDesc.setRequestedOperation(requestedOp);

                    // A NOTSTARTED operation is kept only as the requested operation. Any other
                    // status also becomes the state's latest operation.
                    if (!status.equals(NOTSTARTED)) {
                        IOperationStatus.OpTask taskObj = null;
                        if (DELETE.equals(taskInProgress)) {
                            taskObj = IOperationStatus.OpTask.DELETE;
                        } else if (INDEX.equals(taskInProgress)) {
                            taskObj = IOperationStatus.OpTask.INDEX;
                        }
                        // A status not listed below leaves statusObj null.
                        IOperationStatus.OpStatus statusObj = null;
                        if (SCHEDULED.equals(status)) {
                            statusObj = IOperationStatus.OpStatus.SCHEDULED;
                        } else if (INPROGRESS.equals(status)) {
                            statusObj = IOperationStatus.OpStatus.IN_PROGRESS;
                        } else if (COMPLETED.equals(status)) {
                            statusObj = IOperationStatus.OpStatus.COMPLETED;
                        } else if (COMPLETED_WITH_ERRORS.equals(status)) {
                            statusObj = IOperationStatus.OpStatus.COMPLETED_WITH_ERRORS;
                        } else if (ABORTED.equals(status)) {
                            statusObj = IOperationStatus.OpStatus.ABORTED;
                        } else if (ABORTED_UNRECOVERABLE.equals(status)) {
                            statusObj = IOperationStatus.OpStatus.ABORTED_UNRECOVERABLE;
                        }
                        // The latest status refers to the same Operation object that was just set
                        // on the config.
                        trsState.setLatestOperation(new OperationStatus(requestedOp, statusObj, taskObj));
                    }
                    // The config is rewritten only when the old state had a requestedOperation.
                    lqeConfigStore.forceSet(new TrsConfigKey(trsUrl).toString(), trsDesc.toBytes());
                }
                // Each flag that is missing from the old JSON becomes false.
                trsState.setPaused(ConfigUtil.getBoolean(statejson, "paused", false));
                trsState.setChangeLogProcessingInProgress(ConfigUtil.getBoolean(statejson, "changeLogProcessingInProgress", false));
                trsState.setInitialIndexingRequired(ConfigUtil.getBoolean(statejson, "initialIndexingRequired", false));
                // The old "replaySkippedRequested" flag is carried into the retry-skipped setting.
                trsState.setRetrySkippedRequested(ConfigUtil.getBoolean(statejson, "replaySkippedRequested", false));
                JSONObject lpjson = statejson.optJSONObject("lastProcessed");
                if (lpjson != null) {
                    // ChangeKind.valueOf requires the stored kind to match an enum constant name
                    // exactly, and the order string is parsed as a BigInteger. The entry is
                    // created with null as its last argument.
                    trsState.setLastProcessed(ChangeLogEntry.create(ChangeKind.valueOf(ConfigUtil.getString(lpjson, "kind", null)),
                            ConfigUtil.getString(lpjson, "resource", null), new BigInteger(ConfigUtil.getString(lpjson, "order", null)),
                            ConfigUtil.getString(lpjson, "id", null), null));
                }
                // forceSet overwrites the entry under a key rebuilt from the node id and the
                // trsUrl parsed from the old key.
                lqeStateStore.forceSet(new TrsStateCoreKey(provider.getNodeId(), trsUrl).toString(), trsState.toBytes());
            }
            // Reported once, after every state entry has been converted.
            monitor.worked();
        } catch (KeyValueStoreException e) {
            throw new UpgradeException(e);
        } catch (KeyNotFoundException e) {
            throw new UpgradeException(e);
        } catch (JSONException e) {
            throw new UpgradeException(e);
        }
    }

    @Override
    public int getTotalWorkUnits() {
        return 1;
    }

}

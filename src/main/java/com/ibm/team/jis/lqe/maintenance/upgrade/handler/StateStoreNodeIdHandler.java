/*
 * Moves three kinds of per-node entries (trsState, nonmembererror and membererror) out of the
 * store whose id is a NodeState built from this node's id, and into the shared State store in the
 * same config table. Each moved entry gets a key rebuilt from the node id plus the parameters
 * parsed from its old key, and keeps its original value and timestamp. Each source entry is
 * deleted only after its copy has been added. A store failure or a key collision in the target
 * stops the upgrade with an UpgradeException, and the single work unit is reported only on
 * success.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.config.pojo.MemberErrorKey;
import com.ibm.team.jis.lqe.config.pojo.NonMemberErrorKey;
import com.ibm.team.jis.lqe.config.pojo.TrsStateCoreKey;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;

import java.util.LinkedHashMap;
import java.util.Properties;

public class StateStoreNodeIdHandler implements IUpgradeHandler {

    public StateStoreNodeIdHandler() {
    }

    @Override
    public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException {
        String nodeId = provider.getNodeId();
        // Source and target open the same config table and differ only in their store id, so this
        // NodeState id decides which rows are read and then deleted.
        IKeyValueStore<NodeState> fromStore = new KeyValueStore<NodeState>(provider.getJDBCDataSource(), provider.getTableNames()
                .getConfigTable(), new NodeState(nodeId));
        IKeyValueStore<StateStoreId> toStore = new KeyValueStore<StateStoreId>(provider.getJDBCDataSource(), provider.getTableNames()
                .getConfigTable(), StoreIdFactory.State);
        try {
            // trsState entries under node-specific keys
            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
            // The "%" value acts as a wildcard, so the search key matches every trsState entry
            // whatever its trsUrl.
            params.put("trsUrl", "%");
            String searchKey = StorageKeyFactory.createStorageKey("trsState", params);
            for (KeyValuePair kvp : fromStore.find(searchKey, null, null)) {
                // The trsUrl is taken back out of the old key so it can be placed into the new
                // node-qualified key.
                String trsUrl = StorageKeyFactory.getParamFromKey(kvp.key, "trsUrl");
                // The add comes before the delete, so if add throws (for example
                // KeyAlreadyExistsException when the new key is already present), the source entry
                // is still there.
                toStore.add(new TrsStateCoreKey(nodeId, trsUrl).toString(), kvp.value, kvp.timestamp);
                fromStore.forceDelete(kvp.key);
            }
            // nonmembererror
            params = new LinkedHashMap<String, String>();
            params.put("trsUrl", "%");
            // The LinkedHashMap keeps trsUrl ahead of errorType in the order they were put when
            // createStorageKey builds the pattern.
            params.put("errorType", "%");
            searchKey = StorageKeyFactory.createStorageKey("nonmembererror", params);
            for (KeyValuePair kvp : fromStore.find(searchKey, null, null)) {
                String trsUrl = StorageKeyFactory.getParamFromKey(kvp.key, "trsUrl");
                String errorType = StorageKeyFactory.getParamFromKey(kvp.key, "errorType");
                toStore.add(new NonMemberErrorKey(nodeId, trsUrl, errorType).toString(), kvp.value, kvp.timestamp);
                fromStore.forceDelete(kvp.key);
            }
            // membererror
            params = new LinkedHashMap<String, String>();
            params.put("trsUrl", "%");
            params.put("errorType", "%");
            params.put("resourceUrl", "%");
            searchKey = StorageKeyFactory.createStorageKey("membererror", params);
            for (KeyValuePair kvp : fromStore.find(searchKey, null, null)) {
                String trsUrl = StorageKeyFactory.getParamFromKey(kvp.key, "trsUrl");
                String errorType = StorageKeyFactory.getParamFromKey(kvp.key, "errorType");
                String resourceUrl = StorageKeyFactory.getParamFromKey(kvp.key, "resourceUrl");
                // Member errors also carry a resourceUrl, so the new key takes all three
                // parameters along with the node id.
                toStore.add(new MemberErrorKey(nodeId, trsUrl, errorType, resourceUrl).toString(), kvp.value, kvp.timestamp);
                fromStore.forceDelete(kvp.key);
            }
        } catch (KeyValueStoreException e) {
            // Entries moved before the failure are not put back by this method. Both exception
            // kinds end the whole upgrade step.
            throw new UpgradeException(e);
        } catch (KeyAlreadyExistsException e) {
            throw new UpgradeException(e);
        }
        // This is reached only when all three loops finish, which matches the one unit from
        // getTotalWorkUnits.
        monitor.worked();
    }

    @Override
    public int getTotalWorkUnits() {
        return 1;
    }

}

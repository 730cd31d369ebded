/*
 * Replaces old "skipped" member error entries in the errors table with HTTP member error entries
 * keyed by a status code. doUpgrade runs two passes, each reporting one work unit. The first pass
 * finds every skipped key, queues replacement pairs through convert, and writes them in batches.
 * It also removes from the found list each key that gets no replacement. The second pass deletes
 * the keys left in that list in batches. Because all adds happen before any delete, a storage
 * failure between the passes leaves both old and new entries in place instead of losing either.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateErrorStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.config.pojo.HttpMemberErrorKey;
import com.ibm.team.jis.lqe.config.pojo.MemberErrorKey;
import com.ibm.team.jis.lqe.config.pojo.ResourceError;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;
import com.ibm.team.jis.lqe.nls.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

/**
 * Converts skipped member error keys to HTTP member error keys.
 */
public class SkippedResourceKeyHandler implements IUpgradeHandler {
    
    private static final Log logger = LogFactory.getLog(SkippedResourceKeyHandler.class);
    /**
     * Upper size of each add batch and each delete batch.
     */
    private static final int BATCH_SIZE = 450;
    /**
     * Assigned afresh on each doUpgrade call, over the errors table with the state error store id.
     */
    private IKeyValueStore<StateErrorStoreId> kvStore;
    
    @Override
    public int getTotalWorkUnits() {
        // One unit after the add pass and one after the delete pass.
        return 2;
    }
    
    @Override
    public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor)
            throws UpgradeException {
        monitor.setTitle(Messages.getServerString("SkippedResourceKeyHandler.title")); //$NON-NLS-1$
        
        kvStore = new KeyValueStore<StateErrorStoreId>(provider.getJDBCDataSource(), provider.getTableNames().getErrorsTable(), StoreIdFactory.StateError);

        try {
            // Get the list of keys for old format skipped keys
            String keyLike = new MemberErrorKey("%", "%", "skipped", "%").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            int count = 0;
            // This list doubles as the delete list. After the loop it holds only the keys whose
            // replacements were queued.
            List<String> keysToDelete = kvStore.findKeys(keyLike);
            int size = keysToDelete.size();
            
            List<KeyValuePair> keysToAdd = new ArrayList<KeyValuePair>(BATCH_SIZE);
            Iterator<String> itr = keysToDelete.iterator();
            while (itr.hasNext()) {
                String key = itr.next();
                
                count++;
                // The count covers every found key, including ones later dropped, so this message
                // ends at size/size.
                monitor.setMessage(MessageFormat.format(Messages.getServerString("RemoveMetricsPrefixHandler.status.add"), count, size)); //$NON-NLS-1$
                
                // Ignore all named httpStatus errors as they are transient. We don't need to convert them over.
                if (key.contains("httpStatus")) { //$NON-NLS-1$
                    // Dropping the key from the list means the entry is neither converted nor
                    // deleted, so it stays in the store.
                    itr.remove();
                    continue;
                }
                
                // Perform the conversion of keys
                KeyValuePair kvp = kvStore.get(key);
                if (kvp == null) {
                    // Just drop the key from the delete list in this case
                    itr.remove();
                    continue;
                }
                
                if (!convert(kvp, keysToAdd)) {
                    // No conversion occurred, so keep the original key.
                    itr.remove();
                    continue;
                }

                // With 1000 converted keys, this writes batches of 450 and 450, and the remaining
                // 100 are written after the loop.
                if (keysToAdd.size() >= BATCH_SIZE) {
                    kvStore.add(keysToAdd);
                    keysToAdd.clear();
                }
            }
            
            // Make sure nothing is left to be added
            if (!keysToAdd.isEmpty()) {
                kvStore.add(keysToAdd);
            }
            
            monitor.worked();

            // Do the delete
            count = 0;
            List<String> deletBatch = new ArrayList<String>(BATCH_SIZE);
            for (String key : keysToDelete) {
                count++;
                monitor.setMessage(MessageFormat.format(Messages.getServerString("RemoveMetricsPrefixHandler.status.remove"), count, size)); //$NON-NLS-1$
                
                deletBatch.add(key);
                
                if (deletBatch.size() >= BATCH_SIZE) {
                    kvStore.forceDeleteBatch(deletBatch);
                    deletBatch.clear();
                }
            }
            
            if (!deletBatch.isEmpty()) {
                kvStore.forceDeleteBatch(deletBatch);
            }
        } catch (KeyValueStoreException | KeyNotFoundException e) {
            throw new UpgradeException(Messages.getServerString("SkippedResourceKeyHandler.error.storage"), e); //$NON-NLS-1$
        }
        

        monitor.worked();
    }

    /**
     * Status used when an old error carries none.
     */
    private static final Integer UNKNOWN = new Integer(-1);
    /**
     * Parses the old key and value and queues a replacement pair keyed by node, TRS, type,
     * resource URL and status. It returns true when a pair was queued. It also returns true when
     * the key or value fails to parse as JSON, so an unreadable entry is deleted without a
     * replacement.
     */
    private boolean convert(KeyValuePair kvp, List<KeyValuePair> keysToAdd) throws KeyValueStoreException {
        boolean delete = false;

        // Convert the key, value pair
        HttpMemberErrorKey newKey = null;
        // The original value is reused unchanged unless its status has to be filled in.
        byte[] newBytes = kvp.value;
        // Both start empty so the warning still has text if the key fails to parse before they are
        // read.
        String url = ""; //$NON-NLS-1$
        String trs = ""; //$NON-NLS-1$
        try {
            // Read the original key in
            MemberErrorKey oldErrorKey = MemberErrorKey.fromKey(kvp.key);
            url = oldErrorKey.getResourceUrl();
            trs = oldErrorKey.getTrsUrl();
            
            // Read the old error data and give us a -1 status to indicate an unknown status error.
            ResourceError oldError = new ResourceError(kvp.value);
            Integer status = oldError.getStatusCode();
            // The -1 goes into both the stored value and the new key, so the two agree.
            if (status == null) {
                status = UNKNOWN;
                oldError.setStatusCode(UNKNOWN);
                newBytes = oldError.toBytes();
            }
            
            // Create the new key using a valid status code
            newKey = new HttpMemberErrorKey(oldErrorKey.getNodeId(), 
                                            trs, 
                                            oldErrorKey.getType(),
                                            url,
                                            status.intValue()
                                        );
        } catch (JSONException e1) {
            delete = true;
            logger.warn(MessageFormat.format(Messages.getServerString("SkippedResourceKeyHandler.warn"), url, trs), e1); //$NON-NLS-1$
        }
        
        if (newKey != null) {
            delete = true;
            // The replacement gets version 1 and keeps the original entry's timestamp.
            keysToAdd.add(new KeyValuePair(newKey.toString(), 1l, newBytes, kvp.timestamp));
        }
        
        return delete;
    }
}

/*
 * Refreshes two vocabulary entries in the vocabulary key-value store by passing each URI and
 * bundled resource path to the inherited upgradeVocab in the listed order. Store and JSON failures
 * are rethrown as UpgradeException, and one unit of work is reported once both succeed.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.id.VocabStoreId;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.maintenance.upgrade.AbstractVocabularyHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;
import com.ibm.team.jis.lqe.nls.Messages;

import java.util.Properties;

import org.apache.wink.json4j.JSONException;

public class Vocab70RC1Handler extends AbstractVocabularyHandler
{
    @Override
    public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException
    {
        monitor.setTitle(Messages.getServerString("Vocab70RC1Handler.title"));

        IKeyValueStore<VocabStoreId> vocabStore = provider.findStore(StoreIdFactory.Vocab);

        try
        {
	        // If this call throws, the second is never made, and nothing here reverts partial
	        // work.
	        upgradeVocab(vocabStore, "http://jazz.net/xmlns/prod/jazz/rqm/process/1.0/", "/vocab/rqm-process.ttl");
	        upgradeVocab(vocabStore, "http://jazz.net/ns/qm/rqm#", "/vocab/rqm-qm.ttl");
        }
        catch(KeyValueStoreException ex)
        {
        	throw new UpgradeException(ex);
        }
        catch(JSONException ex)
        {
        	// this should never happen because we maintain the prebuilt vocabularies
        	throw new UpgradeException(ex);
        }

        // Not reached on failure, so progress counts only a finished upgrade.
        monitor.worked();
    }

    /**
     * Returns 1 to match the single monitor.worked() call in doUpgrade.
     */
    @Override
    public int getTotalWorkUnits()
    {
        // 2 vocab updates, we'll just overwrite them
        return 1;
    }
}

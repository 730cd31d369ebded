/*
 * Refreshes three vocabulary entries in the vocabulary key-value store, handing each namespace URI
 * and its bundled resource path to the inherited upgradeVocab in sequence. A failure in any call
 * stops the rest and is rethrown as UpgradeException; otherwise one unit of work is reported.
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

public class Vocab70M7Handler extends AbstractVocabularyHandler
{
    @Override
    public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException
    {
        monitor.setTitle(Messages.getServerString("Vocab70M7Handler.title"));

        IKeyValueStore<VocabStoreId> vocabStore = provider.findStore(StoreIdFactory.Vocab);

        try
        {
	        // The calls run in the listed order, and earlier entries remain written if a later one
	        // fails.
	        upgradeVocab(vocabStore, "http://jazz.net/ns/enterprise_agile#", "/vocab/esa-vocabulary.ttl");
	        upgradeVocab(vocabStore, "http://jazz.net/ns/sse#", "/vocab/sse-vocabulary.ttl");
	        upgradeVocab(vocabStore, "http://jazz.net/ns/mec#", "/vocab/mec-vocabulary.ttl");
        }
        catch(KeyValueStoreException ex)
        {
        	// Converts the store error into the checked exception doUpgrade declares.
        	throw new UpgradeException(ex);
        }
        catch(JSONException ex)
        {
        	// this should never happen because we maintain the prebuilt vocabularies
        	throw new UpgradeException(ex);
        }

        // Not reached on failure, so progress counts only a finished batch.
        monitor.worked();
    }

    /**
     * Returns 1 to match the one monitor.worked() call.
     */
    @Override
    public int getTotalWorkUnits()
    {
        // 3 vocab updates, we'll just overwrite them
        return 1;
    }
}

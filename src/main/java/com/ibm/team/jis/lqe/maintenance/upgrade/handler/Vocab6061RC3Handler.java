/*
 * Refreshes two vocabulary entries in the vocabulary key-value store as one upgrade step. It
 * fetches the store from the accessor and passes each namespace URI, with its bundled resource
 * path, to the inherited upgradeVocab. It reports one unit of work on success. Store and JSON
 * errors both leave as UpgradeException, the only checked exception doUpgrade declares.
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

public class Vocab6061RC3Handler extends AbstractVocabularyHandler
{
    @Override
    public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException
    {
        monitor.setTitle(Messages.getServerString("Vocab6061RC3Handler.title"));

        IKeyValueStore<VocabStoreId> vocabStore = provider.findStore(StoreIdFactory.Vocab);

        try
        {
	        // The calls run in order inside one try block, so a failure on the first skips the
	        // second, and nothing here undoes a write that already happened.
	        upgradeVocab(vocabStore, "http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/", "/vocab/rtc-cm.xml");
	        upgradeVocab(vocabStore, "http://jazz.net/ns/process#", "/vocab/process-vocabulary.ttl");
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

        // Reached only when both calls succeed, so a failed upgrade reports no progress.
        monitor.worked();
    }

    /**
     * Returns 1 because doUpgrade calls monitor.worked() exactly once, after all vocabularies, not
     * once per vocabulary.
     */
    @Override
    public int getTotalWorkUnits()
    {
        // 2 vocab updates, we'll just overwrite them
        return 1;
    }
}

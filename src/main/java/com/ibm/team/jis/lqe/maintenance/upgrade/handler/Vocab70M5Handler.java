/*
 * Removes one vocabulary from the vocabulary key-value store and then refreshes six others, all
 * through inherited helpers. deleteVocab takes only a URI, while upgradeVocab pairs a URI with a
 * bundled resource path. Every call shares one try block, so a failure stops the remaining calls
 * and is rethrown as UpgradeException. One unit of work is reported once the whole batch
 * completes.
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

public class Vocab70M5Handler extends AbstractVocabularyHandler
{
    @Override
    public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException
    {
        monitor.setTitle(Messages.getServerString("Vocab70M5Handler.title"));

        IKeyValueStore<VocabStoreId> vocabStore = provider.findStore(StoreIdFactory.Vocab);

        try
        {
            // The delete runs first, so if it throws, none of the six upgrades are attempted.
            deleteVocab(vocabStore, "http://jazz.net/ns/pd#");
	        upgradeVocab(vocabStore, "http://www.ibm.com/xmlns/rdm/types/", "/vocab/rmltibmrdm-vocabulary.ttl");
	        upgradeVocab(vocabStore, "http://jazz.net/ns/rm/linktypes#", "/vocab/rmlt-vocabulary.ttl");
	        upgradeVocab(vocabStore, "http://jazz.net/ns/qm/rqm/labmanagement#", "/vocab/rqm-lm.ttl");
	        upgradeVocab(vocabStore, "http://jazz.net/xmlns/prod/jazz/rqm/process/1.0/", "/vocab/rqm-process.ttl");
	        upgradeVocab(vocabStore, "http://jazz.net/ns/qm/rqm#", "/vocab/rqm-qm.ttl");
	        upgradeVocab(vocabStore, "http://jazz.net/ns/mec#", "/vocab/mec-vocabulary.ttl");
        }
        catch(KeyValueStoreException ex)
        {
        	// Any delete or upgrade already done before the failure stays done; this handler does
        	// not roll back.
        	throw new UpgradeException(ex);
        }
        catch(JSONException ex)
        {
        	// this should never happen because we maintain the prebuilt vocabularies
        	throw new UpgradeException(ex);
        }

        monitor.worked();
    }

    /**
     * Returns 1 rather than one per call, because doUpgrade calls monitor.worked() once at the
     * end.
     */
    @Override
    public int getTotalWorkUnits()
    {
        // 6 vocab updates, we'll just overwrite them
        return 1;
    }
}

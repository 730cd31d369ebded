/*
 * Refreshes three vocabulary entries in the vocabulary key-value store, naming each by a URI and a
 * bundled resource path held in paired private constants. doUpgrade feeds each pair to the
 * inherited upgradeVocab in one try block and rethrows store or JSON failures as UpgradeException.
 * It reports one unit of work only after all three succeed.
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

public class Vocab60M8Handler extends AbstractVocabularyHandler
{
    /**
     * Each URI constant is passed together with the PATH constant that follows it, so keep them
     * paired, as upgradeVocab takes them as one URI-and-path argument pair.
     */
    private static final String OSLC_QM_VOCAB_URI = "http://open-services.net/ns/qm#";
    private static final String OSLC_QM_VOCAB_PATH = "/vocab/oslc-qm.ttl";
    private static final String RQM_VOCAB_URI = "http://jazz.net/ns/qm/rqm#";
    private static final String RQM_VOCAB_PATH = "/vocab/rqm-qm.ttl";
    private static final String RQM_PROCESS_VOCAB_URI = "http://jazz.net/xmlns/prod/jazz/rqm/process/1.0/";
    private static final String RQM_PROCESS_VOCAB_PATH = "/vocab/rqm-process.ttl";

    @Override
    public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException
    {
        monitor.setTitle(Messages.getServerString("Vocab60M8Handler.title"));

        IKeyValueStore<VocabStoreId> vocabStore = provider.findStore(StoreIdFactory.Vocab);

        try
        {
            // The calls run in sequence, so the first failure skips the rest and leaves any
            // earlier writes in place.
            upgradeVocab(vocabStore, OSLC_QM_VOCAB_URI, OSLC_QM_VOCAB_PATH);
	        upgradeVocab(vocabStore, RQM_VOCAB_URI, RQM_VOCAB_PATH);
	        upgradeVocab(vocabStore, RQM_PROCESS_VOCAB_URI, RQM_PROCESS_VOCAB_PATH);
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

        monitor.worked();
    }

    /**
     * Returns 1 because doUpgrade reports progress once, after all three calls.
     */
    @Override
    public int getTotalWorkUnits()
    {
        // 3 vocab updates, we'll just overwrite them
        return 1;
    }
}

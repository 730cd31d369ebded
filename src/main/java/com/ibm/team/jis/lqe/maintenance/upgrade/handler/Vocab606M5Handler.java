/*
 * Refreshes four entries in the vocabulary key-value store, each keyed by a URI and loaded from a
 * bundled resource path through the inherited upgradeVocab. The four calls share one try block, so
 * the first failure stops the rest and is rethrown as UpgradeException. One unit of work is
 * reported only after all four finish.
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

public class Vocab606M5Handler extends AbstractVocabularyHandler
{
    @Override
    public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException
    {
        monitor.setTitle(Messages.getServerString("Vocab606M5Handler.title"));

        IKeyValueStore<VocabStoreId> vocabStore = provider.findStore(StoreIdFactory.Vocab);

        try
        {
            upgradeVocab(vocabStore, "http://jazz.net/ns/jazz/shapes/ElectronicSignature", "/vocab/eSignatureShape.ttl");
            upgradeVocab(vocabStore, "http://jazz.net/ns/jazz#", "/vocab/eSignatureVocab.ttl");
            upgradeVocab(vocabStore, "http://open-services.net/ns/pl#", "/vocab/oslc_plVocabulary.ttl");
            upgradeVocab(vocabStore, "http://jazz.net/ns/cm/rtc/shapes/Schedule", "/vocab/scheduleShape.ttl");
        }
        catch(KeyValueStoreException ex)
        {
        	// Converts the store failure into the checked exception that doUpgrade declares.
        	throw new UpgradeException(ex);
        }
        catch(JSONException ex1)
        {
        	// this should never happen because we maintain the prebuilt vocabularies
        	throw new UpgradeException(ex1);
        }

        monitor.worked();
    }

    /**
     * One unit, not four: doUpgrade calls monitor.worked() once after the whole batch, so the
     * total matches that call count.
     */
    @Override
    public int getTotalWorkUnits()
    {
        // 4 vocab updates, we'll just overwrite them
        return 1;
    }
}

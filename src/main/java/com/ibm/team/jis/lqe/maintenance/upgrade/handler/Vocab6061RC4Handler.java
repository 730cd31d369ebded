/*
 * Refreshes the single vocabulary entry for one namespace URI in the vocabulary key-value store,
 * passing a bundled resource path to the inherited upgradeVocab, and reports one unit of work when
 * it succeeds; store and JSON failures are rethrown as UpgradeException.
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

public class Vocab6061RC4Handler extends AbstractVocabularyHandler
{
    @Override
    public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException
    {
        monitor.setTitle(Messages.getServerString("Vocab6061RC4Handler.title"));

        // The store is looked up by its id through the accessor passed in; the class has no
        // fields, so nothing is kept between calls.
        IKeyValueStore<VocabStoreId> vocabStore = provider.findStore(StoreIdFactory.Vocab);

        try
        {
            upgradeVocab(vocabStore, "http://jazz.net/ns/qm/rqm#", "/vocab/rqm-qm.ttl");
        }
        catch (KeyValueStoreException ex)
        {
            throw new UpgradeException(ex);
        }
        catch (JSONException ex)
        {
            // this should never happen because we maintain the prebuilt vocabularies
            throw new UpgradeException(ex);
        }

        // Skipped when an exception is thrown above, so progress is counted only for a completed
        // update.
        monitor.worked();
    }

    /**
     * Returns 1 to match the one monitor.worked() call in doUpgrade.
     */
    @Override
    public int getTotalWorkUnits()
    {
        // 1 vocab updates, we'll just overwrite it
        return 1;
    }
}

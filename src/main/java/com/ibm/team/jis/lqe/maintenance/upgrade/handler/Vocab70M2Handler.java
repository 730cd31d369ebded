/*
 * Refreshes two entries in the vocabulary key-value store, one from an XML resource and one from a
 * Turtle resource, by passing each URI and resource path to the inherited upgradeVocab. Store and
 * JSON failures become UpgradeException, and one unit of work is reported on success.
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

public class Vocab70M2Handler extends AbstractVocabularyHandler
{
    @Override
    public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException
    {
        monitor.setTitle(Messages.getServerString("Vocab70M2Handler.title"));

        IKeyValueStore<VocabStoreId> vocabStore = provider.findStore(StoreIdFactory.Vocab);

        try
        {
	        // Both resource formats go through the same upgradeVocab call; the file extension is
	        // the only difference visible here. A failure on this first call means the second is
	        // never attempted.
	        upgradeVocab(vocabStore, "http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/", "/vocab/rtc-cm.xml");
	        upgradeVocab(vocabStore, "http://jazz.net/ns/scm/shapes/ChangeSet", "/vocab/changeset-shape.ttl");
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

        // Not reached when either call throws, so no progress is reported for a failed upgrade.
        monitor.worked();
    }

    /**
     * Returns 1 to match the one monitor.worked() call.
     */
    @Override
    public int getTotalWorkUnits()
    {
        // 2 vocab updates, we'll just overwrite them
        return 1;
    }
}

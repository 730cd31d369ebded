/*
 * Refreshes five entries in the vocabulary key-value store: one vocabulary and four shape URIs,
 * each paired with a bundled resource path and handed to the inherited upgradeVocab. All five run
 * in one try block, so any store or JSON failure stops the remaining calls and surfaces as
 * UpgradeException. A single work unit is reported at the end.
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

public class Vocab60M11Handler extends AbstractVocabularyHandler
{
    @Override
    public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException
    {
        monitor.setTitle(Messages.getServerString("Vocab60M11Handler.title"));

        IKeyValueStore<VocabStoreId> vocabStore = provider.findStore(StoreIdFactory.Vocab);

        try
        {
	        // The calls run in the listed order, and entries written before a failure stay
	        // written, since nothing in this method reverts them.
	        upgradeVocab(vocabStore, "http://jazz.net/ns/process#", "/vocab/process-vocabulary.ttl");
	        upgradeVocab(vocabStore, "http://jazz.net/ns/process/shapes/Iteration", "/vocab/iteration-shape.ttl");
	        upgradeVocab(vocabStore, "http://jazz.net/ns/process/shapes/ProjectArea", "/vocab/project-area-shape.ttl");
	        upgradeVocab(vocabStore, "http://jazz.net/ns/process/shapes/TeamArea", "/vocab/team-area-shape.ttl");
	        upgradeVocab(vocabStore, "http://jazz.net/ns/process/shapes/Timeline", "/vocab/timeline-shape.ttl");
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
     * Returns 1 to match the single monitor.worked() call in doUpgrade, whatever the number of
     * vocabularies.
     */
    @Override
    public int getTotalWorkUnits()
    {
        // 5 vocab updates, we'll just overwrite them
        return 1;
    }
}

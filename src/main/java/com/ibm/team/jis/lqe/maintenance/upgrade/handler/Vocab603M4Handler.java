/*
 * Refreshes four vocabulary namespaces in the vocabulary key-value store, in the order written,
 * through the inherited upgradeVocab. All four share the store handle fetched first. The first
 * KeyValueStoreException or JSONException stops the remaining calls and is rethrown as
 * UpgradeException. One progress unit is reported only after every call returns.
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

public class Vocab603M4Handler extends AbstractVocabularyHandler {

	@Override
	public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor upgradeProvider, IMonitor monitor) throws UpgradeException {
		monitor.setTitle(Messages.getServerString("Vocab603M4Handler.title")); //$NON-NLS-1$
		final IKeyValueStore<VocabStoreId> vocabStore = upgradeProvider.findStore(StoreIdFactory.Vocab);
		try {
			// Both this pair and the next are also in Vocab601IFix3Handler's list, so they are
			// refreshed again here.
			upgradeVocab(vocabStore,"http://jazz.net/ns/dm/rhapsody/testing#","/vocab/testing-vocabulary.xml");
			upgradeVocab(vocabStore,"http://jazz.net/ns/dm/rhapsody/uml#","/vocab/rhapsody-vocabulary.xml");
			
			// SCM changeset shapes
			upgradeVocab(vocabStore,"http://jazz.net/ns/scm#","/vocab/scm-vocabulary.ttl");
			// Runs after the scm namespace above. Vocab604RC1Handler passes this same shape pair
			// again.
			upgradeVocab(vocabStore,"http://jazz.net/ns/scm/shapes/ChangeSet","/vocab/changeset-shape.ttl");
		} catch (KeyValueStoreException e) {
			throw new UpgradeException(e);
		} catch (JSONException e) {
			throw new UpgradeException(e);
		}
		// Skipped when any call above throws, so no progress is reported for a failed step.
		monitor.worked();
	}

	@Override
	public int getTotalWorkUnits() {
		return 1;
	}

}

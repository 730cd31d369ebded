/*
 * Refreshes three vocabulary namespaces in the vocabulary key-value store, in the order written,
 * through the inherited upgradeVocab. All three calls share one store handle. The first
 * KeyValueStoreException or JSONException stops the remaining calls and is rethrown as
 * UpgradeException. As a result, monitor.worked() runs only after all three succeed.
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

public class Vocab601M3Handler extends AbstractVocabularyHandler {

	@Override
	public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor upgradeProvider, IMonitor monitor) throws UpgradeException {
		monitor.setTitle(Messages.getServerString("Vocab601M3Handler.title")); //$NON-NLS-1$
		final IKeyValueStore<VocabStoreId> vocabStore = upgradeProvider.findStore(StoreIdFactory.Vocab);
		try {
			upgradeVocab(vocabStore,"http://jazz.net/ns/qm/rqm#", "/vocab/rqm-qm.ttl");
			upgradeVocab(vocabStore,"http://open-services.net/ns/qm#","/vocab/oslc-qm.ttl");
			// This is the last call. A failure in either earlier call means it never runs.
			upgradeVocab(vocabStore,"http://jazz.net/xmlns/prod/jazz/rqm/process/1.0/", "/vocab/rqm-process.ttl");	
		} catch (KeyValueStoreException e) {
			throw new UpgradeException(e);
		} catch (JSONException e) {
			throw new UpgradeException(e);
		}
		monitor.worked();
	}

	@Override
	public int getTotalWorkUnits() {
		// Counts the step as one unit, matching the single worked() call in doUpgrade rather than
		// the three vocabularies processed.
		return 1;
	}

}

/*
 * Refreshes two vocabulary namespaces in the vocabulary key-value store, one after the other,
 * through the inherited upgradeVocab. Both use the single store handle looked up first. Either
 * checked failure stops the step and is rethrown as UpgradeException. Otherwise one progress unit
 * is reported.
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

public class Vocab602M1Handler extends AbstractVocabularyHandler {

	@Override
	public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor upgradeProvider, IMonitor monitor) throws UpgradeException {
		monitor.setTitle(Messages.getServerString("Vocab602M1Handler.title")); //$NON-NLS-1$
		final IKeyValueStore<VocabStoreId> vocabStore = upgradeProvider.findStore(StoreIdFactory.Vocab);
		try {
			upgradeVocab(vocabStore,"http://jazz.net/ns/qm/rqm#", "/vocab/rqm-qm.ttl");
			// Runs only if the previous call returned normally. Its pair matches the last call of
			// Vocab601RC1Handler.
			upgradeVocab(vocabStore,"http://jazz.net/ns/qm/rqm/labmanagement#", "/vocab/rqm-lm.ttl");
		} catch (KeyValueStoreException e) {
			throw new UpgradeException(e);
		} catch (JSONException e) {
			throw new UpgradeException(e);
		}
		monitor.worked();
	}

	@Override
	public int getTotalWorkUnits() {
		// One unit for the whole step, even though two vocabularies are processed.
		return 1;
	}

}

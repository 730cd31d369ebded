/*
 * Upgrade step that refreshes one vocabulary namespace in the vocabulary key-value store by
 * passing its URI and resource path to the inherited upgradeVocab. Both checked failures from that
 * call become UpgradeException, which is what callers of doUpgrade see. On success, one progress
 * unit is reported.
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

public class Vocab601M5Handler extends AbstractVocabularyHandler{

	@Override
	public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor upgradeProvider, IMonitor monitor) throws UpgradeException {
		monitor.setTitle(Messages.getServerString("Vocab601M5Handler.title")); //$NON-NLS-1$
		final IKeyValueStore<VocabStoreId> vocabStore = upgradeProvider.findStore(StoreIdFactory.Vocab);
		try {
			// Vocab601RC1Handler passes this same namespace and resource path again as its first
			// call.
			upgradeVocab(vocabStore,"http://open-services.net/ns/config#", "/vocab/config-vocab.ttl");
		} catch (KeyValueStoreException e) {
			throw new UpgradeException(e);
		} catch (JSONException e) {
			throw new UpgradeException(e);
		}
		// Skipped when the call above throws, so a failed step reports no progress.
		monitor.worked();
	}

	@Override
	public int getTotalWorkUnits() {
		return 1;
	}

}

/*
 * Refreshes one vocabulary namespace in the vocabulary key-value store as an upgrade step, handing
 * its namespace URI and resource path to the inherited upgradeVocab. A KeyValueStoreException or
 * JSONException from that call is rethrown as UpgradeException. One progress unit is reported once
 * the call returns.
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

public class Vocab601M2Handler extends AbstractVocabularyHandler{

	@Override
	public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor upgradeProvider, IMonitor monitor) throws UpgradeException {
		monitor.setTitle(Messages.getServerString("Vocab601M2Handler.title")); //$NON-NLS-1$
		final IKeyValueStore<VocabStoreId> vocabStore = upgradeProvider.findStore(StoreIdFactory.Vocab);
		try {
			// The same namespace and resource pair is passed again by several other handlers in
			// this package, for example Vocab601M3Handler and Vocab604RC1Handler.
			upgradeVocab(vocabStore,"http://jazz.net/ns/qm/rqm#","/vocab/rqm-qm.ttl");
		} catch (KeyValueStoreException e) {
			throw new UpgradeException(e);
		} catch (JSONException e) {
			throw new UpgradeException(e);
		}
		monitor.worked();
	}

	@Override
	public int getTotalWorkUnits() {
		// One unit, matching the single monitor.worked() call that follows a successful upgrade.
		return 1;
	}

}

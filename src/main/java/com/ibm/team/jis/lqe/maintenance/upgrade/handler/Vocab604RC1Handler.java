/*
 * Refreshes two vocabulary namespaces in the vocabulary key-value store as one upgrade step,
 * calling the inherited upgradeVocab for each URI and resource path in turn. Both calls share one
 * store handle. Either checked failure ends the step as UpgradeException. One progress unit is
 * reported after both succeed.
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

public class Vocab604RC1Handler  extends AbstractVocabularyHandler  {

	@Override
	public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor upgradeProvider, IMonitor monitor) throws UpgradeException {
		monitor.setTitle(Messages.getServerString("Vocab604RC1Handler.title")); //$NON-NLS-1$
		final IKeyValueStore<VocabStoreId> vocabStore = upgradeProvider.findStore(StoreIdFactory.Vocab);
		try {
			// Same pair as the last call of Vocab603M4Handler.
			upgradeVocab(vocabStore,"http://jazz.net/ns/scm/shapes/ChangeSet","/vocab/changeset-shape.ttl");
			// Runs only after the shape pair above has returned normally.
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
		// One unit for the step, regardless of how many vocabularies doUpgrade processes.
		return 1;
	}

}

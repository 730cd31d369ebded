/*
 * Refreshes five vocabulary namespaces in the vocabulary key-value store as one upgrade step. It
 * calls the inherited upgradeVocab with each namespace URI and resource path in turn, all through
 * the store handle fetched at the start. A KeyValueStoreException or JSONException from any call
 * ends the sequence and is rethrown as UpgradeException. monitor.worked() follows only a full run.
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

public class Vocab601RC1Handler extends AbstractVocabularyHandler {

	@Override
	public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor upgradeProvider, IMonitor monitor) throws UpgradeException {
		monitor.setTitle(Messages.getServerString("Vocab601RC1Handler.title")); //$NON-NLS-1$
		final IKeyValueStore<VocabStoreId> vocabStore = upgradeProvider.findStore(StoreIdFactory.Vocab);
		try {
			// Several pairs here also appear in other handlers. This first one matches the only
			// call in Vocab601M5Handler, and the rqm and process pairs match Vocab601M3Handler.
			upgradeVocab(vocabStore,"http://open-services.net/ns/config#","/vocab/config-vocab.ttl");
			upgradeVocab(vocabStore,"http://jazz.net/ns/rm#", "/vocab/rm-vocabulary.xml");
			upgradeVocab(vocabStore,"http://jazz.net/ns/qm/rqm#", "/vocab/rqm-qm.ttl");
			upgradeVocab(vocabStore,"http://jazz.net/xmlns/prod/jazz/rqm/process/1.0/", "/vocab/rqm-process.ttl");
			upgradeVocab(vocabStore,"http://jazz.net/ns/qm/rqm/labmanagement#", "/vocab/rqm-lm.ttl");
		} catch (KeyValueStoreException e) {
			throw new UpgradeException(e);
		} catch (JSONException e) {
			throw new UpgradeException(e);
		}
		// Calls that completed before a failure are not undone here; the exception just propagates
		// as UpgradeException.
		monitor.worked();
	}

	@Override
	public int getTotalWorkUnits() {
		return 1;
	}

}

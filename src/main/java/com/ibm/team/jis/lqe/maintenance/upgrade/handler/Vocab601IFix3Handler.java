/*
 * Refreshes seven vocabulary namespaces in the vocabulary key-value store as one upgrade step,
 * then deletes one more namespace. doUpgrade fetches the store once and passes each namespace URI
 * and resource path to the inherited upgradeVocab, in the order written. It calls the inherited
 * deleteVocab last. Store and JSON failures become UpgradeException. One unit of progress is
 * reported only after every call returns.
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

public class Vocab601IFix3Handler extends AbstractVocabularyHandler {

	@Override
	public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor upgradeProvider, IMonitor monitor) throws UpgradeException {
		monitor.setTitle(Messages.getServerString("Vocab601IFix2Handler.title")); //$NON-NLS-1$
		// The store is fetched outside the try block, so a failure in this lookup is not wrapped
		// by the catches below. The one handle is shared by every call that follows.
		final IKeyValueStore<VocabStoreId> vocabStore = upgradeProvider.findStore(StoreIdFactory.Vocab);
		try {
			upgradeVocab(vocabStore,"http://jazz.net/ns/dm/rhapsody/HarmonySE#","/vocab/HarmonySE-vocabulary.xml");
			upgradeVocab(vocabStore,"http://jazz.net/ns/dm/rhapsody/uml#","/vocab/rhapsody-vocabulary.xml");
			upgradeVocab(vocabStore,"http://jazz.net/ns/dm/rhapsody/sysml#","/vocab/sysml-vocabulary.xml");
			upgradeVocab(vocabStore,"http://jazz.net/ns/dm/rhapsody/testing#","/vocab/testing-vocabulary.xml");
			upgradeVocab(vocabStore,"http://jazz.net/ns/dm/rhapsody/updml1#","/vocab/UPDM1_L1-vocabulary.xml");
			upgradeVocab(vocabStore,"http://jazz.net/ns/dm/rhapsody/UPDM2_MODAF#","/vocab/UPDM2_MODAF-vocabulary.xml");
			upgradeVocab(vocabStore,"http://jazz.net/ns/dm/rhapsody/updm2#","/vocab/UPDM2-vocabulary.xml");
			// Runs only after all seven upgradeVocab calls have returned. If any of them throws,
			// deleteVocab is never reached.
			deleteVocab(vocabStore,"http://jazz.net/ns/dm/rhapsody/updm20#");
		} catch (KeyValueStoreException e) {
			throw new UpgradeException(e);
		} catch (JSONException e) {
			throw new UpgradeException(e);
		}
		// Reached only when every call above succeeded. This is the single unit that
		// getTotalWorkUnits reports.
		monitor.worked();
	}

	@Override
	public int getTotalWorkUnits() {
		return 1;
	}

}

/*
 * Refreshes two related vocabulary namespaces in the vocabulary key-value store through the
 * inherited upgradeVocab, each from its own resource path. Both calls share one store handle. A
 * KeyValueStoreException or JSONException from either call is rethrown as UpgradeException. One
 * unit of progress is reported only after both return.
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

public class Vocab602M2Handler extends AbstractVocabularyHandler {

	@Override
	public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor upgradeProvider, IMonitor monitor) throws UpgradeException {
		monitor.setTitle(Messages.getServerString("Vocab602M2Handler.title")); //$NON-NLS-1$
		final IKeyValueStore<VocabStoreId> vocabStore = upgradeProvider.findStore(StoreIdFactory.Vocab);
		try {
			upgradeVocab(vocabStore,"http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/", "/vocab/rtc-cm.xml");
			// This URI extends the previous one with the path shapes/approval and is upgraded
			// separately from its own resource. It runs only after the first call succeeds.
			upgradeVocab(vocabStore,"http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/shapes/approval", "/vocab/rtc-cm-shape.xml");
		} catch (KeyValueStoreException e) {
			throw new UpgradeException(e);
		} catch (JSONException e) {
			throw new UpgradeException(e);
		}
		// Not reached if either call throws, so a partly done step reports no progress.
		monitor.worked();
	}

	@Override
	public int getTotalWorkUnits() {
		return 1;
	}

}

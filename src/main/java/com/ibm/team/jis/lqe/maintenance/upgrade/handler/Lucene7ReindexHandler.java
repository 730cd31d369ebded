/*
 * doUpgrade first requires the app data directory. It then collects every data partition config
 * from the config store, normalized against that directory, keeping only those with a text index
 * location. Only after the whole list is built does it call reindex for each, so a store or parse
 * error stops the step before any index is deleted. reindex deletes the index directory and loads
 * the partition's dataset through LQETripleStoreBuilder with the provider's configs. It opens the
 * dataset and, for a TDB dataset, rebuilds the Lucene index; the dataset is always closed
 * afterwards.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.IDataPartitionConfig;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.tdb.TdbDatasetProvider;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfig;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfigKey;
import com.ibm.team.jis.lqe.dataset.tdb.LQETripleStoreBuilder;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.DataPartitionUtil;
import com.ibm.team.jis.lqe.util.LQEErrorIdProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.wink.json4j.JSONException;

/**
 * Rebuilds the Lucene text index of every data partition that has one, since the Lucene 7
 * format of 6.0.6.1 cannot read the older indexes: each text index directory is deleted and
 * rebuilt from the partition's triples.
 */
public class Lucene7ReindexHandler implements IUpgradeHandler {

	@Override
	public int getTotalWorkUnits() {
		return 1;
	}

	@Override
	public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException {
		monitor.setTitle(Messages.getServerString("Lucene20Handler.title")); //$NON-NLS-1$
		// The directory is needed to normalize each partition config below; a null one fails the
		// step before any store read.
		File dir = provider.getAppDataDirectory();
		if (dir == null) {
			throw new UpgradeException(Messages.getServerString("Vocab20Handler.errorDir")); //$NON-NLS-1$
		}
		List<IDataPartitionConfig> partitions = new ArrayList<IDataPartitionConfig>();
		try {
			// DataPartitionConfigKey built with "%" gives a LIKE pattern that matches every
			// partition config key.
			for (KeyValuePair kvp : provider.findStore(StoreIdFactory.Config).find(new DataPartitionConfigKey("%").toString(), null, null)) { //$NON-NLS-1$
				IDataPartitionConfig config = DataPartitionUtil.normalizeDataPartitionConfig(dir, new DataPartitionConfig(kvp.value));
				// Partitions without a text index location have nothing to rebuild and are left
				// out.
				if (config.getTextIndexLocation() != null) {
					partitions.add(config);
				}
			}
		} catch (KeyValueStoreException e) {
			throw new UpgradeException(e);
		} catch (JSONException e) {
			throw new UpgradeException(e);
		} catch (IOException e) {
			throw new UpgradeException(e);
		}
		// Partitions are rebuilt one after another; a failure in one stops the rest, and those
		// already rebuilt stay rebuilt.
		for (IDataPartitionConfig partition : partitions) {
			reindex(partition, provider, monitor);
		}
		monitor.worked();
	}

	private void reindex(IDataPartitionConfig partition, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException {
		IDatasetProvider index = null;
		monitor.setMessage(Messages.getServerString("Lucene20Handler.opening")); //$NON-NLS-1$
		try {
			// The old directory is removed before the dataset is loaded, so the opened dataset
			// finds no old index files. A delete failure maps to the errorDelete message.
			FileUtils.deleteDirectory(new File(partition.getTextIndexLocation()));
			// Only partition, dataset and query config, HTTP context factories, the user prefs
			// reader and an error id provider are passed; the remaining arguments are null.
			index = LQETripleStoreBuilder.loadDataset(partition, provider.getDatasetProviderConfig(), provider.getQueryConfig(),
					provider.getHttpContextFactoryMap(), provider.findReader(StoreIdFactory.UserPrefs), null, null,
					new LQEErrorIdProvider(), null, null, null, null, null, null, null, null, null);
			index.open();
			monitor.setMessage(Messages.getServerString("Lucene20Handler.reindexing")); //$NON-NLS-1$
			// Only a TDB dataset provider is rebuilt; any other provider is opened and closed
			// without reindexing.
			if (index instanceof TdbDatasetProvider) {
				((TdbDatasetProvider) index).reindexLucene(monitor);
			}
		} catch (IOException e) {
			throw new UpgradeException(Messages.getServerString("Lucene20Handler.errorDelete"), e); //$NON-NLS-1$
		} catch (DatasetProviderException e) {
			// Wrapped with the exception's cause rather than the exception itself.
			throw new UpgradeException(Messages.getServerString("Lucene20Handler.errorUpdate"), e.getCause()); //$NON-NLS-1$
		} finally {
			monitor.setMessage(Messages.getServerString("Lucene20Handler.closing")); //$NON-NLS-1$
			// index stays null when deleting or loading failed, so close is called only on a
			// loaded dataset.
			if (index != null) {
				try {
					index.close();
				} catch (DatasetProviderException e) {
					// A close failure also ends the step, again wrapping the cause.
					throw new UpgradeException(Messages.getServerString("Vocab20Handler.errorClose"), e.getCause()); //$NON-NLS-1$
				}
			}
		}
	}
}

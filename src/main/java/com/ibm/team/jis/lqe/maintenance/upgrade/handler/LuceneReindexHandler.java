/*
 * Deletes the Lucene text index under the application data directory and rebuilds it from the
 * "indexTdb" triple store. The config, HTTP context map and data directory are checked first, so a
 * missing one fails the upgrade before anything is deleted. The dataset is then loaded with its
 * text index at the freshly emptied "textIndex" location, opened, and asked to reindex if it is a
 * TdbDatasetProvider. Whenever the dataset was created it is closed in the finally block, and the
 * single work unit is reported only after everything, including the close, succeeds.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.tdb.TdbDatasetProvider;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfig;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;
import com.ibm.team.jis.lqe.dataset.tdb.LQETripleStoreBuilder;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.LQEErrorIdProvider;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * This upgrade handler deletes and rebuilds the Lucene text index.
 */
public class LuceneReindexHandler implements IUpgradeHandler {

	@Override
	public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException {
		// Stays null until loading succeeds, so the finally block closes only a dataset that was
		// actually created.
		IDatasetProvider index = null;

		monitor.setTitle(Messages.getServerString("Lucene20Handler.title"));
		monitor.setMessage(Messages.getServerString("Lucene20Handler.opening"));

		try {

			try {

				IAppConfig appConfig = provider.getAppConfig();
				if (appConfig == null) {
					throw new UpgradeException(Messages.getServerString("Vocab20Handler.errorConfig"));
				}

				Map<String, IHttpContextFactory> httpContextFactoryMap = provider.getHttpContextFactoryMap();
				if (httpContextFactoryMap == null) {
					throw new UpgradeException(Messages.getServerString("Vocab20Handler.errorHttpContext"));
				}

				File dir = provider.getAppDataDirectory();
				if (dir == null) {
					throw new UpgradeException(Messages.getServerString("Vocab20Handler.errorDir"));
				}

				// ensure that we delete the text index.
				File luceneDir = new File(dir, "textIndex"); //$NON-NLS-1$
				// The old index is removed before the dataset is loaded, so the dataset is opened
				// against an empty text-index location that the reindex step then fills.
				if (luceneDir.exists()) {
					FileUtils.deleteDirectory(luceneDir);
				}

				// The partition is named "default" and points at "indexTdb" for triples and the
				// same "textIndex" directory just deleted; getCanonicalPath can throw IOException,
				// which is reported with the delete message below.
				index = LQETripleStoreBuilder.loadDataset(
						new DataPartitionConfig("default", new File(dir, "indexTdb").getCanonicalPath(), new File(dir, //$NON-NLS-1$ //$NON-NLS-2$
								"textIndex").getCanonicalPath(), null, null, Boolean.valueOf(true), Boolean.valueOf(false)), //$NON-NLS-1$
						provider.getDatasetProviderConfig(), provider.getQueryConfig(), httpContextFactoryMap, provider
								.findReader(StoreIdFactory.UserPrefs), null, null, //$NON-NLS-1$
						new LQEErrorIdProvider(), null, null, null, null, null, null, null, null, null);

				index.open();

			}
			catch (DatasetProviderException e) {
				// Failures from loading or opening the dataset are wrapped, passing on only their
				// cause.
				throw new UpgradeException(Messages.getServerString("Vocab20Handler.errorConnect"), e.getCause()); //$NON-NLS-1$
			}
			catch (IOException e) {
				// Covers both the directory delete and the canonical-path lookups above.
				throw new UpgradeException(Messages.getServerString("Lucene20Handler.errorDelete"), e); //$NON-NLS-1$
			}

			monitor.setMessage(Messages.getServerString("Lucene20Handler.reindexing")); //$NON-NLS-1$

			try {
				// Only a TdbDatasetProvider is reindexed; any other provider type skips this step
				// without error but is still closed.
				if (index instanceof TdbDatasetProvider) {
					TdbDatasetProvider tdb = (TdbDatasetProvider) index;
					tdb.reindexLucene(monitor);
				}
			}
			catch (DatasetProviderException e) {
				throw new UpgradeException(Messages.getServerString("Lucene20Handler.errorUpdate"), e.getCause()); //$NON-NLS-1$
			}

		}
		finally {
			monitor.setMessage(Messages.getServerString("Lucene20Handler.closing")); //$NON-NLS-1$
			if (index != null) {
				try {
					index.close();
				}
				catch (DatasetProviderException e) {
					throw new UpgradeException(Messages.getServerString("Vocab20Handler.errorClose"), e.getCause()); //$NON-NLS-1$
				}
			}
		}

		monitor.worked();
	}

	@Override
	public int getTotalWorkUnits() {
		// Matches the single monitor.worked() call made at the end of doUpgrade.
		return 1;
	}
}

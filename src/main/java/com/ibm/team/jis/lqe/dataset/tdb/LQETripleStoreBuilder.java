/*
 * Builds the dataset providers for a data partition. Each of the two static entry points first
 * makes sure the partition's TDB directory exists, then hands every collaborator to
 * DatasetProviderFactory. loadDataset builds the plain TDB provider. loadAccessControl20Dataset
 * builds the access-control 2.0 provider. That one takes a concrete ResourceGroupProvider, has no
 * user-preferences store reader and takes its arguments in a different order. A directory that
 * cannot be created ends the call with a DatasetProviderException before any provider is built.
 */
package com.ibm.team.jis.lqe.dataset.tdb;

import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.IDataPartitionConfig;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProviderConfig;
import com.ibm.team.integration.lqe.lib.dataset.IRunningQueryProvider;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;
import com.ibm.team.integration.lqe.lib.dataset.query.IQueryResultCache;
import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.load.ILoadProvider;
import com.ibm.team.integration.lqe.lib.httpclient.IHttpClientProvider;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.kvstore.id.UserPrefsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupPermissionsStore;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupProvider;
import com.ibm.team.integration.lqe.lib.usergroup.IUserGroupStore;
import com.ibm.team.integration.lqe.lib.utils.error.IErrorIdProvider;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;
import com.ibm.team.jis.lqe.health.metrics.IHealthMetricsKV;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.resourcegroups.ResourceGroupProvider;

import java.io.File;
import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LQETripleStoreBuilder {

	private final static Log _logger = LogFactory.getLog(LQETripleStoreBuilder.class.getName());

	/**
	 * Returns the provider the factory builds, and never returns null from this method's own code.
	 * Its only side effect is creating the TDB directory when it is absent.
	 */
	public static IDatasetProvider loadDataset(IDataPartitionConfig dataPartitionConfig,
			IDatasetProviderConfig datasetProviderConfig,
			IQueryConfig queryConfig, Map<String, IHttpContextFactory> httpContextFactoryMap,
			IKVStoreReader<UserPrefsStoreId> kvstorereader,
			IAsynchronousDispatcher<HealthMetric> metrics,
			IHealthMetricsKV metricskv,
			IErrorIdProvider errorHelper, IResourceGroupProvider rgProvider,
			IResourceGroupPermissionsStore rgpStore,
			IUserGroupStore userGroupStore, ILoadProvider loadProvider,
			IQueryResultCache resultCache,
			IConfigurationsProvider configDataProvider, IRunningQueryProvider runningQueryProvider,
			IHttpClientProvider sparqlHttpClientProvider,
			IHttpContextFactory sparqlHttpContextFactory) throws DatasetProviderException {

		// File.mkdir creates only the last path segment. A TDB location whose parent directory is
		// missing therefore fails here and is reported, rather than having parent directories
		// created.
		File tdbDir = new File(dataPartitionConfig.getTdbLocation());
		if (!tdbDir.exists()){
			if (!tdbDir.mkdir()){
				// The message comes from the server string bundle, filled with the absolute path.
				// It is logged and also carried in the exception, so callers and the log show the
				// same text.
				String message = MessageFormat.format(Messages.getServerString("LQETripleStoreBuilder.failed"),//$NON-NLS-1$
						tdbDir.getAbsolutePath());
				_logger.error(message);
				throw new DatasetProviderException(message);
			}
		}

		// Arguments are passed through unchanged. The factory call is where the TDB storage is
		// opened over the directory prepared above.
		IDatasetProvider indexDb = DatasetProviderFactory.createTdbProvider(dataPartitionConfig,
				datasetProviderConfig, queryConfig, httpContextFactoryMap, kvstorereader, metrics, metricskv, errorHelper, rgProvider,
				rgpStore, userGroupStore, loadProvider, resultCache, configDataProvider, runningQueryProvider, sparqlHttpClientProvider, sparqlHttpContextFactory);

		return indexDb;
	}

	/**
	 * Runs the same directory check as loadDataset, then delegates to the access-control 2.0
	 * factory method. Unlike loadDataset it needs no user-preferences store reader.
	 */
	public static IDatasetProvider loadAccessControl20Dataset(IDataPartitionConfig dataPartitionConfig,
			IDatasetProviderConfig datasetProviderConfig,
			IQueryConfig queryConfig, Map<String, IHttpContextFactory> httpContextFactoryMap,
			ResourceGroupProvider rgProvider,
			IResourceGroupPermissionsStore rgpStore,
			IUserGroupStore userGroupStore,
			IAsynchronousDispatcher<HealthMetric> metrics,
			IHealthMetricsKV metricskv,
			IErrorIdProvider errorHelper,
			ILoadProvider loadProvider,
			IQueryResultCache resultCache, IConfigurationsProvider configDataProvider, IRunningQueryProvider runningQueryProvider,
			IHttpClientProvider sparqlHttpClientProvider,
			IHttpContextFactory sparqlHttpContextFactory) throws DatasetProviderException {

		// The existence check is repeated here, so either entry point can be the first to touch a
		// new partition location.
		File tdbDir = new File(dataPartitionConfig.getTdbLocation());
		if (!tdbDir.exists()){
			if (!tdbDir.mkdir()){
				String message = MessageFormat.format(Messages.getServerString("LQETripleStoreBuilder.failed"),//$NON-NLS-1$
						tdbDir.getAbsolutePath());
				_logger.error(message);
				throw new DatasetProviderException(message);
			}
		}

		// The factory's argument order differs from loadDataset's, with resource groups and user
		// groups ahead of the metrics. Keep this order in step with the factory's signature.
		IDatasetProvider indexDb = DatasetProviderFactory.createAccessControl20Provider(dataPartitionConfig,
				datasetProviderConfig, queryConfig, httpContextFactoryMap, rgProvider, rgpStore, userGroupStore, metrics, metricskv, errorHelper, loadProvider,
				resultCache, configDataProvider, runningQueryProvider, sparqlHttpClientProvider, sparqlHttpContextFactory);

		return indexDb;
	}

}

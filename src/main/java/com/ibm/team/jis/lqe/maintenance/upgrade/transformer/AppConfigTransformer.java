/*
 * Returns the AppConfig object from the shared legacy appconfig conversion in
 * PropertiesConfigTransformer, so only the legacy properties routed to that object are stored. It
 * keeps the inherited identity transformKey, so the result stays under the original key, unlike
 * the sibling transformers that rename it.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.transformer;

import com.ibm.team.integration.lqe.lib.dataset.IDatasetProviderConfig;
import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;
import com.ibm.team.integration.lqe.lib.indexer.IIndexerConfig;
import com.ibm.team.integration.lqe.lib.utils.props.IPropertiesConfig;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;

import java.util.Map;

/**
 * Transforms the legacy AppConfig format into the new AppConfig format.
 *
 */
public class AppConfigTransformer extends PropertiesConfigTransformer {

	@Override
	protected IPropertiesConfig getPropertiesConfigToSave(IAppConfig appConfig, IInboundAuthConfig inboundAuthConfig, IIndexerConfig indexerConfig, IDatasetProviderConfig datasetProviderConfig,
			IQueryConfig queryConfig, Map<String, String> props) {
		return appConfig;
	}
}

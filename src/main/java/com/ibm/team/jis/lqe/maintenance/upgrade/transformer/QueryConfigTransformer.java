/*
 * Turns the legacy appconfig entry into a QueryConfig entry. It keeps the query object from the
 * shared conversion in PropertiesConfigTransformer, which includes the renamed legacy
 * ignore-access-control setting. transformKey rejects keys whose type is not appconfig and
 * rewrites the rest to the fixed QueryConfig.KEY.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.transformer;

import com.ibm.team.integration.lqe.lib.dataset.IDatasetProviderConfig;
import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;
import com.ibm.team.integration.lqe.lib.indexer.IIndexerConfig;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.utils.props.IPropertiesConfig;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;
import com.ibm.team.jis.lqe.config.pojo.QueryConfig;
import com.ibm.team.jis.lqe.nls.Messages;

import java.text.MessageFormat;
import java.util.Map;

/**
 * Transforms the legacy AppConfig format into the new QueryConfig format.
 *
 */
public class QueryConfigTransformer extends PropertiesConfigTransformer {

	@Override
	protected IPropertiesConfig getPropertiesConfigToSave(IAppConfig appConfig, IInboundAuthConfig inboundAuthConfig, IIndexerConfig indexerConfig, IDatasetProviderConfig datasetProviderConfig,
			IQueryConfig queryConfig, Map<String, String> props) {
		return queryConfig;
	}

	@Override
	public String transformKey(String nodeId, String patternName, String key) throws TransformException {
		String type = StorageKeyFactory.getTypeFromKey(key);
		if (type == null || !type.equals("appconfig")) {
			throw new TransformException(MessageFormat.format(Messages.getServerString("AppConfigTransformer.error.key"), key));
		}

		return QueryConfig.KEY;
	}

}

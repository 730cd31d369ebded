/*
 * Turns the legacy appconfig entry into a DatasetProviderConfig entry. The shared conversion in
 * PropertiesConfigTransformer spreads the legacy properties across several config objects, and
 * this class keeps only the dataset provider one. transformKey rewrites the key to the fixed
 * DatasetProviderConfig.KEY, so the output lands under that key whatever the input key's other
 * parts were.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.transformer;

import com.ibm.team.integration.lqe.lib.dataset.IDatasetProviderConfig;
import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;
import com.ibm.team.integration.lqe.lib.indexer.IIndexerConfig;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.utils.props.IPropertiesConfig;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig;
import com.ibm.team.jis.lqe.config.pojo.DatasetProviderConfig;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;
import com.ibm.team.jis.lqe.nls.Messages;

import java.text.MessageFormat;
import java.util.Map;

/**
 * Transforms the legacy AppConfig format into the new DatasetProviderConfig format.
 *
 */
public class DatasetProviderConfigTransformer extends PropertiesConfigTransformer {

	@Override
	protected IPropertiesConfig getPropertiesConfigToSave(IAppConfig appConfig, IInboundAuthConfig inboundAuthConfig, IIndexerConfig indexerConfig, IDatasetProviderConfig datasetProviderConfig,
			IQueryConfig queryConfig, Map<String, String> props) {
		return datasetProviderConfig;
	}

	@Override
	public String transformKey(String nodeId, String patternName, String key) throws TransformException {
		String type = StorageKeyFactory.getTypeFromKey(key);
		// This repeats the type check from transformValue, so a key of the wrong type is also
		// rejected before any new key is produced.
		if (type == null || !type.equals("appconfig")) {
			throw new TransformException(MessageFormat.format(Messages.getServerString("AppConfigTransformer.error.key"), key));
		}

		return DatasetProviderConfig.KEY;
	}

}

/*
 * Turns the legacy appconfig entry into an InboundAuthConfig entry. It keeps the inbound auth
 * object from the shared conversion in PropertiesConfigTransformer and may also adjust it from the
 * raw legacy properties. The key is rewritten to the fixed InboundAuthConfig.KEY after the same
 * appconfig type check that transformValue makes.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.transformer;

import com.ibm.team.integration.lqe.lib.dataset.IDatasetProviderConfig;
import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;
import com.ibm.team.integration.lqe.lib.indexer.IIndexerConfig;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.utils.props.IPropertiesConfig;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;
import com.ibm.team.jis.lqe.config.pojo.InboundAuthConfig;
import com.ibm.team.jis.lqe.nls.Messages;

import java.text.MessageFormat;
import java.util.Map;

/**
 * Transforms the legacy AppConfig format into the new InboundAuthConfig format.
 *
 */
public class InboundAuthConfigTransformer extends PropertiesConfigTransformer {

	@Override
	protected IPropertiesConfig getPropertiesConfigToSave(IAppConfig appConfig, IInboundAuthConfig inboundAuthConfig, IIndexerConfig indexerConfig, IDatasetProviderConfig datasetProviderConfig,
			IQueryConfig queryConfig, Map<String, String> props) {
		
		// if JTS is used there is a jts.consumerKey value in props
		if (props.containsKey("jts.consumerKey") && props.get("jts.consumerKey") != null) {
			// A non-null legacy jts.consumerKey forces the JTS auth type. This runs after
			// ConfigUtil has routed the properties, so it overrides any auth type set there;
			// otherwise the object is returned as the conversion left it.
			inboundAuthConfig.set(IInboundAuthConfig.LQE_AUTH_TYPE, IInboundAuthConfig.AuthType.JTS);
		}
		return inboundAuthConfig;
	}
	
	@Override
	public String transformKey(String nodeId, String patternName, String key) throws TransformException {
		String type = StorageKeyFactory.getTypeFromKey(key);
		if (type == null || !type.equals("appconfig")) {
			throw new TransformException(MessageFormat.format(Messages.getServerString("AppConfigTransformer.error.key"), key));
		}

		return InboundAuthConfig.KEY;
	}

}

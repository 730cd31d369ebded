/*
 * Shared conversion for the legacy appconfig entry. transformValue checks the key type, parses the
 * value as an RDF model, and reads its property map through AppConfigEntity. It then hands every
 * pair to ConfigUtil.setValueForKey along with six freshly built config objects. A subclass picks
 * one of those objects through getPropertiesConfigToSave, and that object's storage bytes are
 * returned. Because transformValue is final, subclasses vary only the chosen object and, by
 * overriding transformKey, the output key. Each call builds new objects, so nothing is shared
 * between calls.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.transformer;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.shared.JenaException;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProviderConfig;
import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;
import com.ibm.team.integration.lqe.lib.indexer.IIndexerConfig;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;
import com.ibm.team.integration.lqe.lib.utils.props.IPropertiesConfig;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig;
import com.ibm.team.jis.lqe.config.pojo.AppConfig;
import com.ibm.team.jis.lqe.config.pojo.DatasetProviderConfig;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;
import com.ibm.team.jis.lqe.config.pojo.InboundAuthConfig;
import com.ibm.team.jis.lqe.config.pojo.IndexerConfig;
import com.ibm.team.jis.lqe.config.pojo.PgsConfig;
import com.ibm.team.jis.lqe.config.pojo.QueryConfig;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.AppConfigEntity;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.ByteArrayInputStream;
import java.text.MessageFormat;
import java.util.Map;

import org.apache.wink.json4j.JSONException;

/**
 * Transforms the legacy AppConfig format into an IPropertiesConfig implementation.
 *
 */
abstract class PropertiesConfigTransformer extends AbstractKeyValueTransformer {

	@Override
	public final byte[] transformValue(String nodeId, String patternName, String key, ByteArrayInputStream value) throws TransformException {
		try {
			String type = StorageKeyFactory.getTypeFromKey(key);
			if (type == null || !type.equals("appconfig")) {
				throw new TransformException(MessageFormat.format(Messages.getServerString("AppConfigTransformer.error.key"), key));
			}

			// capture the old values in a legacy mapping entity
			Model model = ModelUtil.deserializeModel(value);
			
			AppConfigEntity entity = new AppConfigEntity(model);
			Map<String,String> props = entity.getProperties();
			
			AppConfig appConfig = new AppConfig();
			InboundAuthConfig inboundAuthConfig = new InboundAuthConfig();
			IndexerConfig indexerConfig = new IndexerConfig();
			DatasetProviderConfig datasetProviderConfig = new DatasetProviderConfig();
			QueryConfig queryConfig = new QueryConfig();
			PgsConfig pgsConfig = new PgsConfig();
			for (String k : props.keySet()) {
				Object v = props.get(k);
				// This is the one legacy key renamed on the way in. It becomes the query config's
				// ignore-access-control key, so setValueForKey can route it under its new name.
				if (k.equals("lqe.quadFilter.ignoreAccessControl")) {
					k = IQueryConfig.LQE_IGNORE_ACCESS_CONTROL.toString();
				}
				
				// only set the key, value pair on the config objects that have the corresponding key
				ConfigUtil.setValueForKey(appConfig, inboundAuthConfig, indexerConfig, datasetProviderConfig, queryConfig, pgsConfig, k, v);
			} 
			
			// The props map is passed along as well, so a subclass can inspect raw legacy values,
			// as InboundAuthConfigTransformer does for jts.consumerKey.
			return getPropertiesConfigToSave(appConfig, inboundAuthConfig, indexerConfig, datasetProviderConfig, queryConfig, props).toStorageBytes(false);
		} catch (JenaException e) {
			throw new TransformException(e);
		} catch (JSONException e) {
			throw new TransformException(e);
		}
	}
	
	/**
	 * Implementations must return a non-null config, because transformValue serializes the
	 * returned object immediately.
	 */
	protected abstract IPropertiesConfig getPropertiesConfigToSave(IAppConfig appConfig, IInboundAuthConfig inboundAuthConfig, IIndexerConfig indexerConfig, IDatasetProviderConfig datasetProviderConfig, IQueryConfig queryConfig, Map<String,String> props);
	
}

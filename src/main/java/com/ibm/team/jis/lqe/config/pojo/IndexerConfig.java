package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.indexer.IIndexerConfig;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.jis.lqe.config.props.ConfigPropertyFactory;
import com.ibm.team.jis.lqe.config.props.IConfigPropertyInfo;
import com.ibm.team.jis.lqe.config.props.PropertiesConfig;
import com.ibm.team.jis.lqe.config.props.PropertiesConfigType;

import java.util.LinkedHashMap;
import java.util.List;

import org.apache.wink.json4j.JSONException;

/**
 * Configuration for the indexer parameters, stored as properties of the {@link PropertiesConfigType#INDEXER} type.
 */

public class IndexerConfig extends PropertiesConfig implements IIndexerConfig {

	/**
	 * The parameter map is empty, so this is one fixed key for the indexer configuration.
	 */
	public static final String KEY = StorageKeyFactory.createStorageKey("indexerconfig", new LinkedHashMap<String, String>()); //$NON-NLS-1$
	/**
	 * Fetched once when the class loads and shared by every instance.
	 */
	private final static List<IConfigPropertyInfo<?>> props = ConfigPropertyFactory.FACTORY.getStorageProperties(PropertiesConfigType.INDEXER);

	/**
	 * @param content
	 *            The serialized JSON object containing values for the indexer properties.
	 * @throws JSONException
	 *             if there is a problem loading the data into the JSON object
	 */
	public IndexerConfig(byte[] content) throws JSONException {
		// Fills the INDEXER properties from the serialized content.
		super(PropertiesConfigType.INDEXER.name(), props, content);
	}

	/**
	 * Builds the configuration from the INDEXER property list alone, with no stored content.
	 */
	public IndexerConfig() {
		super(PropertiesConfigType.INDEXER.name(), props);
	}

}

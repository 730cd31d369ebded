/*
 * Reads configuration metadata for the configurations cache from a property graph, while the
 * superclass keeps the relational selection tables and batching settings. The constructor loads
 * four Groovy query scripts from the classpath next to this class, then installs a ConfigCache
 * built around this provider. Each map getter sends one script through the query provider's
 * internalSelect and reshapes the JSON result with ResultsJson, keyed on the "configs" column.
 * Query failures are logged and become an empty map rather than an exception.
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs;

import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.configurations.ConfigCache;
import com.ibm.team.integration.lqe.lib.dataset.configurations.rdb.RDBConfigDataProvider;
import com.ibm.team.integration.lqe.lib.dataset.pgs.query.IPgsQueryProvider;
import com.ibm.team.integration.lqe.lib.dataset.pgs.query.ResultsJson;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONObject;

public class PgsConfigurationsProvider extends RDBConfigDataProvider {

	private final static Log logger = LogFactory.getLog(PgsConfigurationsProvider.class);

	/**
	 * Runs every Gremlin script below; the constructor rejects null because each getter depends on
	 * it.
	 */
	private final IPgsQueryProvider query;
	/**
	 * The four script fields hold the selections, components, contributions and config-title
	 * queries, each read once at construction and reused on every call.
	 */
	private final String allSelections;
	private final String allComponents;
	private final String allContributions;
	private final String allConfigs;

	public PgsConfigurationsProvider(String selectionsTableName, String selectsTableName, IPgsQueryProvider provider,
			DataSource datasource, boolean batchEnabled, int batchSize, int maxRetries, int selCacheExpiration)
			throws IOException {
		super(selectionsTableName, selectsTableName, datasource, batchEnabled, batchSize, maxRetries);
		if (provider == null) {
			throw new IllegalArgumentException("pgs query provider can not be null");
		}
		query = provider;
		// Scripts are decoded with the JVM's default charset, and an IOException while reading one
		// propagates out of the constructor.
		allConfigs = IOUtils.toString(PgsConfigurationsProvider.class.getResourceAsStream("allConfigs.groovy"),
				Charset.defaultCharset());
		allComponents = IOUtils.toString(PgsConfigurationsProvider.class.getResourceAsStream("allComponents.groovy"),
				Charset.defaultCharset());
		allContributions = IOUtils.toString(
				PgsConfigurationsProvider.class.getResourceAsStream("allContributions.groovy"),
				Charset.defaultCharset());
		allSelections = IOUtils.toString(PgsConfigurationsProvider.class.getResourceAsStream("allSelections.groovy"),
				Charset.defaultCharset());
		// The cache is installed only after all four scripts are loaded, so the provider it
		// receives is fully initialised; selCacheExpiration is passed straight through as its
		// expiration.
		setCache(new ConfigCache(this, "PGS Configurations Cache", selCacheExpiration));
	}

	@Override
	public Set<String> getVersionedResources() {
		throw new UnsupportedOperationException(
				"Persisting configurations in the property graph doesn't support iterating over all versioned resources");
	}

	/**
	 * Shared by the multi-valued getters: it runs one script and groups the value column into
	 * lists per key. A DatasetProviderException is logged, not thrown, and a null map from either
	 * path becomes a new empty HashMap. Callers therefore never receive null, but cannot tell a
	 * failed query from an empty graph.
	 */
	private Map<String, List<String>> queryMapList(String gremlin, String key, String value) {
		Map<String, List<String>> map = null;
		try {
			JSONObject json = query.internalSelect(gremlin);
			map = ResultsJson.toMapList(json, key, value);
		} catch (DatasetProviderException e) {
			logger.error("An error occured reading configurations data from the property graph.", e);
		}
		if (map == null) {
			return new HashMap<>();
		}
		return map;
	}

	/**
	 * Single-valued counterpart of queryMapList with the same logging and empty-map fallback; what
	 * happens to a repeated key is up to ResultsJson.toMap.
	 */
	private Map<String, String> queryMap(String gremlin, String key, String value) {
		Map<String, String> map = null;
		try {
			JSONObject json = query.internalSelect(gremlin);
			map = ResultsJson.toMap(json, key, value);
		} catch (DatasetProviderException e) {
			logger.error("An error occured reading configurations data from the property graph.", e);
		}
		if (map == null) {
			return new HashMap<>();
		}
		return map;
	}

	@Override
	public Map<String, String> getConfigurationToNamesMap() {
		return queryMap(allConfigs, "configs", "title");
	}

	@Override
	public boolean isTopLevelConfig(String configUri) {
		// Runs the whole allConfigs query on every call instead of looking up one URI, so its cost
		// grows with the number of configurations; a failed query answers false.
		return getConfigurationToNamesMap().containsKey(configUri);
	}

	@Override
	public Map<String, List<String>> getConfigurationToSubconfigMap() {
		return queryMapList(allContributions, "configs", "subconfig");
	}

	@Override
	public Map<String, String> getConfigurationToComponentMap() {
		return queryMap(allComponents, "configs", "component");
	}

	@Override
	public Map<String, Set<String>> getConfigurationToSelectionsMap() {
		// Each list is copied into a HashSet, so duplicate selections for one configuration
		// collapse; for example, a list [a, a, b] becomes {a, b}.
		Map<String, List<String>> map = queryMapList(allSelections, "configs", "selections");
		// Pre-sized to the number of configurations, since the copy has exactly one entry per key.
		Map<String, Set<String>> copy = new HashMap<>(map.size());
		for (Map.Entry<String, List<String>> e : map.entrySet()) {
			copy.put(e.getKey(), new HashSet<>(e.getValue()));
		}
		return copy;
	}

	@Override
	public boolean isVersionedResource(String graphUrl) {
		throw new UnsupportedOperationException();
	}

}

/*
 * Stores property-graph storage settings as a PGS-typed PropertiesConfig, whose property list is
 * fetched once in a static initializer. validate checks the hostnames the chosen backends need. It
 * stops early when graph storage is disabled, kept in memory, or has no full-text backend.
 * createPgsConfiguration turns an IPgsConfig into a flat Configuration through the same early
 * exits. It adds optional values only when they differ from their defaults, plus backend-specific
 * values and default ports for cql and cassandra. Finally it copies any janusgraph-prefixed keys
 * from the outer configuration.
 */
package com.ibm.team.jis.lqe.config.pojo;

import com.ibm.team.integration.lqe.lib.dataset.pgs.IPgsConfig;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.utils.config.ConfigurationFactory;
import com.ibm.team.integration.lqe.lib.utils.props.ConfigPropertyId;
import com.ibm.team.jis.lqe.config.props.ConfigPropertyFactory;
import com.ibm.team.jis.lqe.config.props.IConfigPropertyInfo;
import com.ibm.team.jis.lqe.config.props.PropertiesConfig;
import com.ibm.team.jis.lqe.config.props.PropertiesConfigType;
import com.ibm.team.jis.lqe.nls.Messages;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;

public class PgsConfig extends PropertiesConfig implements IPgsConfig {

	private static final Log logger = LogFactory.getLog(PgsConfig.class);

	/**
	 * Storage key built from "pgsconfig" with an empty parameter map.
	 */
	public static final String KEY = StorageKeyFactory.createStorageKey("pgsconfig", new LinkedHashMap<>());

	private static final List<IConfigPropertyInfo<?>> props;

	static {
		// Resolved once at class load and shared by both constructors.
		props = ConfigPropertyFactory.FACTORY.getStorageProperties(PropertiesConfigType.PGS);

	}

	public PgsConfig(byte[] serialized) throws JSONException {
		super(PropertiesConfigType.PGS.name(), props, serialized);
	}

	public PgsConfig() {
		super(PropertiesConfigType.PGS.name(), props);
	}

	/**
	 * The checks run in order, and each early return skips every later check. A disabled config
	 * needs nothing, and an inmemory backend needs no hostname. A remote backend needs a storage
	 * hostname, and a full-text backend other than none also needs its own hostname. Errors are
	 * JSONExceptions carrying a message localized for the request.
	 */
	public static void validate(IPgsConfig config, HttpServletRequest request) throws JSONException {
		if (config == null) {
			throw new IllegalArgumentException("config can not be null");
		}

		if (!config.get(PGS_ENABLED))
			return;

		if (config.get(PGS_STORAGE_BACKEND).equals(StorageBackendType.inmemory))
			return;

		if (config.get(PGS_STORAGE_HOSTNAME).isEmpty())
			throw new JSONException(Messages.getClientString("PgsConfig.err.storage.hostname", request));

		if (config.get(PGS_FTS_BACKEND).equals(FtsBackend.none))
			return;

		if (config.get(PGS_FTS_HOSTNAME).isEmpty())
			throw new JSONException(Messages.getClientString("PgsConfig.err.fts.hostname", request));

	}

	public static Configuration createPgsConfiguration(IPgsConfig config, Configuration lqeConfig)
			throws ConfigurationException {

		if (config == null) {
			throw new IllegalArgumentException("config can not be null");
		}

		Configuration pgs = ConfigurationFactory.properties();
		// A disabled config yields an empty Configuration, not even carrying the backend name.
		if (!config.get(PGS_ENABLED)) {
			debug(pgs);
			return pgs;
		}

		StorageBackendType storage = config.get(PGS_STORAGE_BACKEND);

		// The backend is stored by enum name, and it is the only key in the result when the
		// backend is inmemory.
		pgs.addProperty(PGS_STORAGE_BACKEND.toString(), storage.name());
		if (storage.equals(StorageBackendType.inmemory)) {
			debug(pgs);
			return pgs;
		}

		// The hostname is added unconditionally; validate is what rejects an empty one.
		pgs.addProperty(PGS_STORAGE_HOSTNAME.toString(), config.get(PGS_STORAGE_HOSTNAME));
		optionalAdd(pgs, config, PGS_STORAGE_PORT);
		optionalAdd(pgs, config, PGS_STORAGE_USERNAME);
		optionalAdd(pgs, config, PGS_STORAGE_PASSWORD);

		optionalAdd(pgs, config, PGS_STORAGE_BUFFER_SIZE);
		optionalAdd(pgs, config, PGS_STORAGE_PAGE_SIZE);
		optionalAdd(pgs, config, PGS_STORAGE_CONN_TIMEOUT);
		optionalAdd(pgs, config, PGS_STORAGE_READ_TIMEOUT);
		optionalAdd(pgs, config, PGS_STORAGE_SETUP_TIMEOUT);
		optionalAdd(pgs, config, PGS_STORAGE_WRITE_TIMEOUT);

		// Fast-property querying, the cache flag and the backend-specific batch and frame sizes
		// are always written, even at their default values.
		pgs.addProperty(PGS_QUERY_FAST_PROPS.toString(), config.get(PGS_QUERY_FAST_PROPS));

		if (storage.equals(StorageBackendType.cql)) {
			optionalAdd(pgs, config, PGS_STORAGE_CQL_REPLICATION_FACTOR);
			pgs.addProperty(PGS_STORAGE_BATCH_SIZE.toString(), config.get(PGS_STORAGE_BATCH_SIZE));
			// The default port applies only when optionalAdd skipped the port because it equals
			// the property default. For example, a cql backend with the default port gets 9042,
			// while a configured 9043 is kept.
			if (!pgs.containsKey(PGS_STORAGE_PORT.toString())) {
				pgs.addProperty(PGS_STORAGE_PORT.toString(), 9042);
			}
		}

		if (storage.equals(StorageBackendType.cassandra)) {
			optionalAdd(pgs, config, PGS_STORAGE_CASS_REPLICATION_FACTOR);
			pgs.addProperty(PGS_STORAGE_CASS_FRAME_SIZE.toString(), config.get(PGS_STORAGE_CASS_FRAME_SIZE));
			// Same rule for cassandra, with 9160 as the fallback port.
			if (!pgs.containsKey(PGS_STORAGE_PORT.toString())) {
				pgs.addProperty(PGS_STORAGE_PORT.toString(), 9160);
			}
		}

		pgs.addProperty(PGS_CACHE_DB.toString(), config.get(PGS_CACHE_DB));
		optionalAdd(pgs, config, PGS_CACHE_SIZE);
		optionalAdd(pgs, config, PGS_CACHE_TIME);
		optionalAdd(pgs, config, PGS_TX_CACHE_SIZE);

		FtsBackend fts = config.get(PGS_FTS_BACKEND);
		// With no full-text backend, no FTS keys are written, but the janusgraph passthrough keys
		// are still added.
		if (fts.equals(FtsBackend.none)) {
			addExtraProperties(pgs, lqeConfig);
			debug(pgs);
			return pgs;
		}

		pgs.addProperty(PGS_FTS_BACKEND.toString(), fts.name());
		pgs.addProperty(PGS_FTS_HOSTNAME.toString(), config.get(PGS_FTS_HOSTNAME));
		optionalAdd(pgs, config, PGS_FTS_PORT);

		addExtraProperties(pgs, lqeConfig);
		debug(pgs);
		return pgs;
	}

	/**
	 * Copies every key under the "janusgraph" prefix of the outer configuration with "janusgraph."
	 * stripped, so "janusgraph.x.y" becomes "x.y". A null outer configuration adds nothing.
	 */
	private static void addExtraProperties(Configuration pgs, Configuration lqeConfig) {
		if (lqeConfig == null)
			return;

		Iterator<String> itr = lqeConfig.getKeys("janusgraph");
		while (itr.hasNext()) {
			String key = itr.next();
			pgs.addProperty(key.replace("janusgraph.", ""), lqeConfig.getProperty(key));
		}
	}

	/**
	 * Logs every key and value of the built configuration; returns at once when debug logging is
	 * off, so the iteration costs nothing then.
	 */
	private static void debug(Configuration config) {
		if (!logger.isDebugEnabled()) return;

		logger.debug("Property Graph Configuration Properties:");
		Iterator<String> itr = config.getKeys();
		while (itr.hasNext()) {
			String key = itr.next();
			logger.debug(key + " = " + config.getProperty(key).toString());
		}
	}

	/**
	 * Adds the property only when its value differs from the property's default. An unset or
	 * default timeout therefore stays absent, and the consumer of the configuration falls back to
	 * its own default.
	 */
	private static <T> void optionalAdd(Configuration pgs, IPgsConfig config, ConfigPropertyId<T> prop) {
		T defaultValue = prop.getDefaultValue();
		T value = config.get(prop);
		if (!defaultValue.equals(value))
			pgs.addProperty(prop.toString(), value);
	}

}

/*
 * Declares the typed settings of the property graph store, each a ConfigPropertyId holding a key
 * string, a typed default and a Mutability level. Keys prefixed "lqe.pgs." sit beside keys in
 * "cache.", "query.", "storage." and "index." groups. Two nested enums fix the allowed values of
 * the storage backend and full-text-search backend settings. The Mutability levels used are
 * DYNAMIC, RESTART, LOCAL and GLOBAL_OFFLINE.
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs;

import com.ibm.team.integration.lqe.lib.utils.props.ConfigPropertyId;
import com.ibm.team.integration.lqe.lib.utils.props.IPropertiesConfig;

public interface IPgsConfig extends IPropertiesConfig {


	/**
	 * Allowed values for PGS_STORAGE_BACKEND, whose default is cql; the constant names are lower
	 * case.
	 */
	public enum StorageBackendType {
		cql,
		cassandra,
		inmemory
	}

	/**
	 * Allowed values for PGS_FTS_BACKEND, whose default is none.
	 */
	public enum FtsBackend {
		none,
		elasticsearch
	}
	
	/**
	 * Defaults to false and is DYNAMIC, unlike the two pool sizes that follow, which are RESTART.
	 */
	public static final ConfigPropertyId<Boolean> PGS_ENABLED = new ConfigPropertyId<Boolean>(
			"lqe.pgs.enabled",
			Boolean.valueOf(false),
			Mutability.DYNAMIC);
	
	public static final ConfigPropertyId<Integer> PGS_GREMLIN_POOL_SIZE = new ConfigPropertyId<Integer>(
			"lqe.pgs.grempool",
			Integer.valueOf(32),
			Mutability.RESTART);
	
	
	/**
	 * Its key is lqe.pgs.workpool even though the constant names a timeout pool; the default is 4.
	 */
	public static final ConfigPropertyId<Integer> PGS_TIMEOUT_POOL_SIZE = new ConfigPropertyId<Integer>(
			"lqe.pgs.workpool",
			Integer.valueOf(4),
			Mutability.RESTART);
	
	/**
	 * The default expression evaluates to 3 * 60 * 1000 = 180000.
	 */
	public static final ConfigPropertyId<Integer> PGS_QUERY_TIMEOUT = new ConfigPropertyId<Integer>(
			"lqe.pgs.queryTimeout",
			Integer.valueOf(3 * 60 * 1000),
			Mutability.DYNAMIC);
	
	public static final ConfigPropertyId<Boolean> PGS_ACCESS_CONTROL = new ConfigPropertyId<Boolean>(
			"lqe.pgs.accessControl",
			Boolean.valueOf(true),
			Mutability.DYNAMIC);
	
	public static final ConfigPropertyId<Boolean> PGS_CONFIGURATIONS = new ConfigPropertyId<Boolean>(
			"lqe.pgs.configurations",
			Boolean.valueOf(true),
			Mutability.DYNAMIC);

	
	/**
	 * Defaults to true, as do access control and configurations just above; all three are DYNAMIC.
	 */
	public static final ConfigPropertyId<Boolean> PGS_READONLY = new ConfigPropertyId<Boolean>(
			"lqe.pgs.readonly",
			Boolean.valueOf(true),
			Mutability.DYNAMIC);
	
	
	/**
	 * Default 10000, marked RESTART like the pool sizes.
	 */
	public static final ConfigPropertyId<Integer> PGS_LQE_TX_SIZE = new ConfigPropertyId<Integer>(
			"lqe.pgs.transactionSize",
			Integer.valueOf(10000),
			Mutability.RESTART);
	
	
	
	/**
	 * From here on the keys carry no lqe.pgs prefix and are grouped by cache, query, storage and
	 * index.
	 */
	public static final ConfigPropertyId<Boolean> PGS_CACHE_DB = new ConfigPropertyId<Boolean>(
			"cache.db-cache",
			Boolean.valueOf(true),
			Mutability.LOCAL);
	/**
	 * Typed Float with default 0.3f, while the other cache size below is an Integer.
	 */
	public static final ConfigPropertyId<Float> PGS_CACHE_SIZE = new ConfigPropertyId<Float>(
			"cache.db-cache-size",
			Float.valueOf(0.3f),
			Mutability.LOCAL);
	/**
	 * The default is the long literal 10000l, autoboxed to Long; this is the only cache setting
	 * marked GLOBAL_OFFLINE.
	 */
	public static final ConfigPropertyId<Long> PGS_CACHE_TIME = new ConfigPropertyId<Long>(
			"cache.db-cache-time",
			10000l,
			Mutability.GLOBAL_OFFLINE);
	public static final ConfigPropertyId<Integer> PGS_TX_CACHE_SIZE = new ConfigPropertyId<Integer>(
			"cache.tx-cache-size",
			100000,
			Mutability.LOCAL);
	
	public static final ConfigPropertyId<Boolean> PGS_QUERY_FAST_PROPS = new ConfigPropertyId<Boolean>(
			"query.fast-property",
			Boolean.FALSE,
			Mutability.LOCAL);
	
	/**
	 * Typed by the StorageBackendType enum above, so only its three constants are valid values.
	 */
	public static final ConfigPropertyId<StorageBackendType> PGS_STORAGE_BACKEND = new ConfigPropertyId<StorageBackendType>(
			"storage.backend",
			StorageBackendType.cql,
			Mutability.LOCAL);

	public static final ConfigPropertyId<String> PGS_STORAGE_HOSTNAME = new ConfigPropertyId<String>(
			"storage.hostname",
			"localhost",
			Mutability.LOCAL);
	public static final ConfigPropertyId<String> PGS_STORAGE_USERNAME = new ConfigPropertyId<String>(
			"storage.username",
			"",
			Mutability.LOCAL);
	public static final ConfigPropertyId<String> PGS_STORAGE_PASSWORD = new ConfigPropertyId<String>(
			"storage.password",
			"",
			Mutability.LOCAL);
	/**
	 * Defaults to 0, whereas PGS_FTS_PORT below defaults to 9200.
	 */
	public static final ConfigPropertyId<Integer> PGS_STORAGE_PORT = new ConfigPropertyId<Integer>(
			"storage.port",
			0,
			Mutability.LOCAL);

	/**
	 * There are two replication-factor settings, one under the storage.cql keys and one under
	 * storage.cassandra; both default to 1 and are GLOBAL_OFFLINE.
	 */
	public static final ConfigPropertyId<Integer> PGS_STORAGE_CQL_REPLICATION_FACTOR = new ConfigPropertyId<Integer>(
			"storage.cql.replication-factor",
			1,
			Mutability.GLOBAL_OFFLINE);
	public static final ConfigPropertyId<Integer> PGS_STORAGE_CASS_REPLICATION_FACTOR = new ConfigPropertyId<Integer>(
			"storage.cassandra.replication-factor",
			1,
			Mutability.GLOBAL_OFFLINE);


	/**
	 * The constant says BATCH_SIZE, but the key is storage.cql.batch-statement-size; the default
	 * is 40.
	 */
	public static final ConfigPropertyId<Integer> PGS_STORAGE_BATCH_SIZE = new ConfigPropertyId<Integer>(
			"storage.cql.batch-statement-size",
			40,
			Mutability.LOCAL);
	/**
	 * The key suffix gives the unit as megabytes; the default is 60.
	 */
	public static final ConfigPropertyId<Integer> PGS_STORAGE_CASS_FRAME_SIZE = new ConfigPropertyId<Integer>(
			"storage.cassandra.frame-size-mb",
			60,
			Mutability.LOCAL);


	public static final ConfigPropertyId<Integer> PGS_STORAGE_BUFFER_SIZE = new ConfigPropertyId<Integer>(
			"storage.buffer-size",
			1024,
			Mutability.LOCAL);
	public static final ConfigPropertyId<Integer> PGS_STORAGE_PAGE_SIZE = new ConfigPropertyId<Integer>(
			"storage.page-size",
			100,
			Mutability.LOCAL);

	/**
	 * The four timeouts default to 10000, 10000, 60000 and 100000; the read and write keys end in
	 * "-time" and the setup key ends in "-wait".
	 */
	public static final ConfigPropertyId<Integer> PGS_STORAGE_CONN_TIMEOUT = new ConfigPropertyId<Integer>(
			"storage.connection-timeout",
			10000,
			Mutability.LOCAL);
	public static final ConfigPropertyId<Integer> PGS_STORAGE_READ_TIMEOUT = new ConfigPropertyId<Integer>(
			"storage.read-time",
			10000,
			Mutability.LOCAL);
	public static final ConfigPropertyId<Integer> PGS_STORAGE_SETUP_TIMEOUT = new ConfigPropertyId<Integer>(
			"storage.setup-wait",
			60000,
			Mutability.LOCAL);
	public static final ConfigPropertyId<Integer> PGS_STORAGE_WRITE_TIMEOUT = new ConfigPropertyId<Integer>(
			"storage.write-time",
			100000,
			Mutability.LOCAL);

	/**
	 * This is the only index setting marked GLOBAL_OFFLINE; the hostname and port are LOCAL.
	 */
	public static final ConfigPropertyId<FtsBackend> PGS_FTS_BACKEND = new ConfigPropertyId<FtsBackend>(
			"index.fts.backend",
			FtsBackend.none,
			Mutability.GLOBAL_OFFLINE);
	public static final ConfigPropertyId<String> PGS_FTS_HOSTNAME = new ConfigPropertyId<String>(
			"index.fts.hostname",
			"localhost",
			Mutability.LOCAL);
	public static final ConfigPropertyId<Integer> PGS_FTS_PORT = new ConfigPropertyId<Integer>(
			"index.fts.port",
			9200,
			Mutability.LOCAL);
	
}

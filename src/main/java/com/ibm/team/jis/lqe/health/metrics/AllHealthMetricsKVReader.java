package com.ibm.team.jis.lqe.health.metrics;

import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.id.MetricsStoreId;

import org.apache.commons.lang3.NotImplementedException;

public class AllHealthMetricsKVReader extends HealthMetricsKV {
	/**
	 * Initialized this class as a reader of the metrics kv store which can not be written to
	 */
	public AllHealthMetricsKVReader(IKeyValueStore<MetricsStoreId> kvstore) {
		super("%", kvstore);
	}

	@Override
	public boolean push(HealthMetric metric) {
		throw new NotImplementedException("This is a read only implementation of IMetricsKV");
	}

}

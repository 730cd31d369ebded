/*
 * Through the base class, reads the indexer config entry and removes the batch size member when
 * present, writing the entry back only in that case.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.indexer.IIndexerConfig;
import com.ibm.team.jis.lqe.config.pojo.IndexerConfig;
import com.ibm.team.jis.lqe.config.props.ConfigPropertyFactory;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Drops a stored indexer batch size so the 6.0 M9 default applies.
 */
public class BatchSize60M9Handler extends AbstractJsonEntryHandler {

	public BatchSize60M9Handler() {
		super(IndexerConfig.KEY);
	}

	@Override
	boolean update(JSONObject json, IUpgradeAccessor provider) throws JSONException {
		// Storage key resolved from the LQE_BATCH_SIZE property definition, the name under which
		// the JSON member is kept.
		String storageKey = ConfigPropertyFactory.FACTORY.getProperty(IIndexerConfig.LQE_BATCH_SIZE).getStorageKey();
		if (json.containsKey(storageKey)) {
			json.remove(storageKey);
			// The removal is the only change; with the member absent the entry is left unwritten.
			return true;
		}
		return false;
	}
}

/*
 * The constructor fixes the set of job ids. doUpgrade skips link index providers and otherwise
 * passes the config store and the shipped default metric configs to upgrade. upgrade walks the
 * shipped list and ignores configs whose id is not in the set. It looks each remaining config up
 * by its HistoryMetricConfigKey and adds the shipped config when none is stored. Otherwise it
 * overwrites only query, gremlin and resource shape, keeping the rest of the stored config.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.config.pojo.HistoryMetricConfig;
import com.ibm.team.jis.lqe.config.pojo.HistoryMetricConfigKey;
import com.ibm.team.jis.lqe.history.jobs.MetricConfigFactory;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.wink.json4j.JSONException;

/**
 * Brings the stored history metric configs of the given jobs up to the definitions shipped with
 * this release: the query, gremlin and shape of a stored config are replaced by the shipped ones,
 * and a missing config is added. Link index providers have no history metrics.
 */
public class HistoryMetricUpgradeHandler implements IUpgradeHandler {

	private final String title;
	/**
	 * Unmodifiable copy, so later changes to the caller's set do not alter which jobs are
	 * upgraded, and getJobIds cannot be used to change it.
	 */
	private final Set<String> jobIds;

	public HistoryMetricUpgradeHandler(String title, Set<String> jobIds) {
		// A null set is rejected; an empty set is allowed and makes upgrade change nothing.
		if (jobIds == null) {
			throw new IllegalArgumentException("jobIds can not be null"); //$NON-NLS-1$
		}
		this.title = title;
		this.jobIds = Collections.unmodifiableSet(new HashSet<String>(jobIds));
	}

	public Set<String> getJobIds() {
		return jobIds;
	}

	@Override
	public int getTotalWorkUnits() {
		return 1;
	}

	@Override
	public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException {
		monitor.setTitle(title);
		if (!provider.isLinkIndexProvider()) {
			try {
				upgrade(provider.findStore(StoreIdFactory.Config), MetricConfigFactory.getDefaultMetricConfigs());
			} catch (IOException e) {
				throw new UpgradeException(e);
			} catch (JSONException e) {
				throw new UpgradeException(e);
			}
		}
		monitor.worked();
	}

	void upgrade(IKeyValueStore<ConfigStoreId> store, List<HistoryMetricConfig> shipped)
			throws KeyValueStoreException, JSONException {
		for (HistoryMetricConfig config : shipped) {
			// Example: with jobIds {"a"} and shipped configs a and b, only a is looked at; b is
			// neither added nor updated.
			if (!jobIds.contains(config.getId())) {
				continue;
			}
			String key = new HistoryMetricConfigKey(config.getId()).toString();
			// find takes the key as a pattern; only the first match is used below.
			List<KeyValuePair> stored = store.find(key, null, null);
			if (stored.isEmpty()) {
				try {
					// KeyAlreadyExistsException means another writer added the key after the find;
					// that entry is then left as it is.
					store.add(key, config.toBytes());
				} catch (KeyAlreadyExistsException e) {
					// added meanwhile
				}
				continue;
			}
			HistoryMetricConfig existing = new HistoryMetricConfig(stored.get(0).value);
			existing.setSparql(config.getSparql());
			existing.setGremlin(config.getGremlin());
			existing.setResourceShape(config.getResourceShape());
			// forceSet is given no version, unlike the version-checked set calls elsewhere in
			// these handlers.
			store.forceSet(key, existing.toBytes());
		}
	}
}

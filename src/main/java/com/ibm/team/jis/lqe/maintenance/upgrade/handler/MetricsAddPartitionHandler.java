/*
 * Rewrites the keys of this node's graphupdates, datasetstats and query metrics so that each one
 * carries a "partition" parameter placed right after "nodeId". Each of the three passes follows
 * the same steps. It finds the keys by a type-and-node prefix, rebuilds the parameter map, stores
 * the value under the new key with the old timestamp, and then deletes the old key. graphupdates
 * entries get "default", datasetstats entries get a partition chosen from the location in their
 * JSON value, and query entries that already have a partition only have it moved. Each pass
 * reports its own count and a work unit, three in all. The running total and the elapsed time are
 * logged at the end.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.MetricsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.integration.lqe.lib.utils.TimeDiff;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.config.props.TableNames;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.ByteArrayInputStream;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class MetricsAddPartitionHandler implements IUpgradeHandler {
    private final static Log logger = LogFactory.getLog(MetricsAddPartitionHandler.class);

    public MetricsAddPartitionHandler() {
    }

    @Override
    public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException {
        monitor.setTitle(Messages.getServerString("MetricsAddPartitionHandler.title")); //$NON-NLS-1$

        // Used only to format the counts shown to the monitor and written to the log.
        NumberFormat nf = NumberFormat.getInstance();
        long start = System.currentTimeMillis();
        // Running total across all three passes; each pass also keeps its own localCount for its
        // monitor message.
        long metricsCount = 0;
        logger.info(Messages.getServerString("MetricsAddPartitionHandler.starting")); //$NON-NLS-1$

        DataSource dataSource = provider.getJDBCDataSource();
        final TableNames tableNames = provider.getTableNames();
        // Uses the shared Metrics store id, not a per-node NodeMetrics id; nodeId is filtered
        // through the key parameters instead.
        IKeyValueStore<MetricsStoreId> metricStore = new KeyValueStore<MetricsStoreId>(dataSource, tableNames.getMetricsTable(),
                StoreIdFactory.Metrics);

        // graphupdates -- use the default partition
        LinkedHashMap<String, String> nodeParams = new LinkedHashMap<String, String>();
        nodeParams.put("nodeId", provider.getNodeId()); //$NON-NLS-1$
        // The trailing "%" makes find return every key that begins with the graphupdates key built
        // from nodeId alone, so entries with more parameters are matched too.
        String keyPrefix = StorageKeyFactory.createStorageKey(HealthMetricType.graphupdates.name(), nodeParams) + "%"; //$NON-NLS-1$
        try {
            List<KeyValuePair> oldMetrics = metricStore.find(keyPrefix, null, null);

            long localCount = 0;
            for (KeyValuePair kvp : oldMetrics) {
                LinkedHashMap<String, String> oldParams = StorageKeyFactory.rebuildParams(kvp.key);
                // Entries that already have a partition are skipped, so running the pass again
                // moves nothing twice.
                if (oldParams.get("partition") == null) { //$NON-NLS-1$
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                    params.put("nodeId", oldParams.get("nodeId")); //$NON-NLS-1$ //$NON-NLS-2$
                    params.put("partition", "default"); //$NON-NLS-1$ //$NON-NLS-2$
                    // LinkedHashMap keeps the first insertion position of a key when it is put
                    // again, so putAll here cannot move nodeId or partition out of the first two
                    // places. It also overwrites nodeId with the same value. For example,
                    // {nodeId=n1, x=5} becomes {nodeId=n1, partition=default, x=5}.
                    params.putAll(oldParams);
                    // The new key is written before the old one is deleted, so a failure between
                    // the two calls leaves a duplicate rather than losing the value; forceSet also
                    // overwrites any entry already at the new key.
                    metricStore.forceSet(StorageKeyFactory.createStorageKey(HealthMetricType.graphupdates.name(), params), kvp.value,
                            kvp.timestamp);
                    metricStore.forceDelete(kvp.key);
                    metricsCount++;
                    localCount++;
                }
            }
            String message = MessageFormat.format(Messages.getServerString("MetricsAddPartitionHandler.countMetrics"), //$NON-NLS-1$
                nf.format(localCount), HealthMetricType.graphupdates.name());
            monitor.setMessage(message);
        } catch (KeyValueStoreException e) {
            throw new UpgradeException(MessageFormat.format(Messages.getServerString("MetricsAddPartitionHandler.errorMigrating"), //$NON-NLS-1$
                HealthMetricType.graphupdates.name()), e);
        }
        // One work unit per pass, matching the total of 3 from getTotalWorkUnits.
        monitor.worked();

        // datasetstats -- derive the partition from the dataset location
        Map<String, String> locationPartition = new HashMap<String, String>();
        // None of these four suffixes ends with another, so the unordered HashMap iteration below
        // can match a given location to at most one partition.
        locationPartition.put("indexTdb", "default"); //$NON-NLS-1$ //$NON-NLS-2$
        locationPartition.put("shapeTdb", "shapes"); //$NON-NLS-1$ //$NON-NLS-2$
        locationPartition.put("historyTdb", "history"); //$NON-NLS-1$ //$NON-NLS-2$
        locationPartition.put("versionTdb", "version"); //$NON-NLS-1$ //$NON-NLS-2$
        keyPrefix = StorageKeyFactory.createStorageKey(HealthMetricType.datasetstats.name(), nodeParams) + "%"; //$NON-NLS-1$
        try {
            List<KeyValuePair> oldMetrics = metricStore.find(keyPrefix, null, null);

            long localCount = 0;
            for (KeyValuePair kvp : oldMetrics) {
                LinkedHashMap<String, String> oldParams = StorageKeyFactory.rebuildParams(kvp.key);
                if (oldParams.get("partition") == null) { //$NON-NLS-1$
                    // A value that cannot be parsed as JSON raises JSONException, which aborts the
                    // whole upgrade below, not only this entry.
                    JSONObject json = new LqeJsonObject(new ByteArrayInputStream(kvp.value));
                    String location = json.optString("location", null); //$NON-NLS-1$
                    // Entries with no "location", or with one that ends in none of the known
                    // suffixes, are left under their old key and not counted.
                    if (location != null) {
                        String partition = null;
                        for (Map.Entry<String, String> locPar : locationPartition.entrySet()) {
                            // Matched by suffix only, so a location such as ".../data/shapeTdb"
                            // maps to "shapes" whatever directory comes before it.
                            if (location.endsWith(locPar.getKey())) {
                                partition = locPar.getValue();
                                break;
                            }
                        }
                        if (partition != null) {
                            LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                            params.put("nodeId", oldParams.get("nodeId")); //$NON-NLS-1$ //$NON-NLS-2$
                            params.put("partition", partition); //$NON-NLS-1$
                            params.putAll(oldParams);
                            metricStore.forceSet(StorageKeyFactory.createStorageKey(HealthMetricType.datasetstats.name(), params),
                                    kvp.value, kvp.timestamp);
                            metricStore.forceDelete(kvp.key);
                            metricsCount++;
                            localCount++;
                        }
                    }
                }
            }
            String message = MessageFormat.format(Messages.getServerString("MetricsAddPartitionHandler.countMetrics"), //$NON-NLS-1$
                nf.format(localCount), HealthMetricType.datasetstats.name());
            monitor.setMessage(message);
        } catch (KeyValueStoreException e) {
            throw new UpgradeException(MessageFormat.format(Messages.getServerString("MetricsAddPartitionHandler.errorMigrating"), //$NON-NLS-1$
                HealthMetricType.datasetstats.name()), e);
        } catch (JSONException e) {
            throw new UpgradeException(MessageFormat.format(Messages.getServerString("MetricsAddPartitionHandler.errorMigrating"), //$NON-NLS-1$
                HealthMetricType.datasetstats.name()), e);
        }
        monitor.worked();

        // query -- move an existing partition parameter to the position right after the nodeId.
        keyPrefix = StorageKeyFactory.createStorageKey(HealthMetricType.query.name(), nodeParams) + "%"; //$NON-NLS-1$
        try {
            List<KeyValuePair> oldMetrics = metricStore.find(keyPrefix, null, null);

            long localCount = 0;
            for (KeyValuePair kvp : oldMetrics) {
                LinkedHashMap<String, String> oldParams = StorageKeyFactory.rebuildParams(kvp.key);
                // Finds the 0-based position of "partition" in the key; if it is absent, index
                // ends equal to the parameter count, and the null check below skips the entry.
                Iterator<String> itr = oldParams.keySet().iterator();
                int index = 0;
                while (itr.hasNext()) {
                    String key = itr.next();
                    if (key.equals("partition")) { //$NON-NLS-1$
                        break;
                    }
                    index++;
                }
                // Position 1 is the target, right after nodeId. For example, {nodeId=n1, user=u,
                // partition=p} has index 2 and is rewritten as {nodeId=n1, partition=p, user=u},
                // while a key whose partition is already second is left alone.
                if (index != 1 && oldParams.get("partition") != null) { //$NON-NLS-1$
                    LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                    params.put("nodeId", oldParams.get("nodeId")); //$NON-NLS-1$ //$NON-NLS-2$
                    params.put("partition", oldParams.get("partition")); //$NON-NLS-1$ //$NON-NLS-2$
                    params.putAll(oldParams);
                    // The new key differs from the old one only in parameter order, and the old
                    // one is then removed by forceDelete.
                    metricStore.forceSet(StorageKeyFactory.createStorageKey(HealthMetricType.query.name(), params), kvp.value, kvp.timestamp);
                    metricStore.forceDelete(kvp.key);
                    metricsCount++;
                    localCount++;
                }
            }
            String message = MessageFormat.format(Messages.getServerString("MetricsAddPartitionHandler.countMetrics"), //$NON-NLS-1$
                nf.format(localCount), HealthMetricType.query.name());
            monitor.setMessage(message);
        } catch (KeyValueStoreException e) {
            throw new UpgradeException(MessageFormat.format(Messages.getServerString("MetricsAddPartitionHandler.errorMigrating"), //$NON-NLS-1$
                HealthMetricType.query.name()), e);
        }
        monitor.worked();

        long end = System.currentTimeMillis();
        // Logs the time across all three passes and the total number of keys rewritten.
        logger.info(MessageFormat.format(Messages.getServerString("MetricsAddPartitionHandler.done"), //$NON-NLS-1$
            TimeDiff.computeDiff(start, end), nf.format(metricsCount)));
    }

    @Override
    public int getTotalWorkUnits() {
        return 3;
    }
}

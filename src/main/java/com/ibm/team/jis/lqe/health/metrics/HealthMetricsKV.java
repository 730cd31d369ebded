/*
 * Records health metrics in a key-value store and reads them back as maps of key to UTF-8 text.
 * push builds key params with buildKeyParams, turns the type name and those params into a storage
 * key with StorageKeyFactory, and writes the String payload as UTF-8 bytes. Write failures are
 * logged and reported as false rather than thrown. Each getMetrics overload builds a key from a
 * type plus this node's id and the caller's params, appends "%" to form a search pattern, and
 * queries the store with an optional timestamp bound or result limit. buildMap decodes the
 * returned pairs, and getMetric decodes a single key.
 */
package com.ibm.team.jis.lqe.health.metrics;

import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.MetricsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.utils.service.IDispatcherDestination;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages storage and retrieval of health metrics to/from the Metrics Store.
 */
public class HealthMetricsKV implements IHealthMetricsKV, IDispatcherDestination <HealthMetric> {

    private static final Log _logger = LogFactory.getLog(HealthMetricsKV.class);

    /**
     * Parameter names used in key params; buildKeyParams and the queries below place NODEID first,
     * then PARTITION, TIMESTAMP and ORDER.
     */
    public final static String METRIC = "metric";
    public final static String NODEID = "nodeId";
    public final static String PARTITION = "partition";
    public final static String TIMESTAMP = "timestamp";
    public final static String TYPE = "type";
    public final static String ORDER = "order";
    /**
     * Appended to every query key to form the pattern given to the store's find methods.
     */
    private final static String PERCENT = "%";
    private final static String UTF8 = "UTF-8";

    /**
     * Starts at 1 and is read only through incrementAndGet, so the first ORDER value is 2. The
     * atomic increment gives each push from any thread a distinct value, so two non-singleton
     * pushes with the same type, params and timestamp still get different key params.
     */
    private final AtomicLong _counter = new AtomicLong(1);
    private final String _nodeId;
    private final IKeyValueStore <MetricsStoreId> _store;

    /**
     * Creates and returns a new HealthMetricsKV object to manage access to the
     * given key-value metrics store.
     *
     * @param nodeId
     *            - the nodeId of the current node
     * @param store
     *            - the key-value store in which to record the metric data.
     * @throws IllegalArgumentException
     *             - if either the nodeId or store parameters are null
     **/
    public HealthMetricsKV(String nodeId, IKeyValueStore <MetricsStoreId> store) {
        // Both arguments are checked here, so no later method guards _nodeId or _store against
        // null.
        if (nodeId == null) {
            throw new IllegalArgumentException("nodeId must not be null"); //$NON-NLS-1$
        }
        if (store == null) {
            throw new IllegalArgumentException("store must not be null"); //$NON-NLS-1$
        }

        _nodeId = nodeId;
        _store = store;
    }


    @Override
    public boolean push(HealthMetric metric) {
        if (metric == null) {
            throw new IllegalArgumentException("metric must not be null"); //$NON-NLS-1$
        }

        LinkedHashMap <String, String> p = buildKeyParams(metric);
        String key = StorageKeyFactory.createStorageKey(metric.getType().name(), p);
        // The payload must be a String; this cast runs before the try, so a ClassCastException
        // reaches the caller instead of producing false.
        String value = (String) metric.getPayload();


        try {
            // A null payload throws NullPointerException at getBytes, which the generic catch
            // below turns into a false return.
            _store.forceAdd(key, value.getBytes(UTF8));
        }
        catch (KeyValueStoreException e) {
            // Store failures log only a generic message at error level; the metric itself appears
            // only at debug level.
            _logger.error(Messages.getServerString("MetricsStore.error.io")); //$NON-NLS-1$
            _logger.debug(MessageFormat.format(Messages.getServerString("MetricsStore.error.write.skip"), metric.toString()), e); //$NON-NLS-1$
            return false;
        }
        catch (Exception e) {
            _logger.error(MessageFormat.format(Messages.getServerString("MetricsStore.error.write.skip"), metric.toString()), e); //$NON-NLS-1$
            return false;
        }

        return true;
    }


    /** {@inheritDoc} **/
    @Override
    public LinkedHashMap <String, Object> getMetrics(HealthMetricType type, LinkedHashMap <String, String> params) {
        if (type == null) {
            throw new IllegalArgumentException("type must not be null"); //$NON-NLS-1$
        }

        // nodeId goes in first. A caller param named nodeId replaces the value but keeps that
        // first position, because LinkedHashMap.put on an existing key does not change its order.
        LinkedHashMap <String, String> nodeParams = new LinkedHashMap <String, String>();
        nodeParams.put(NODEID, _nodeId);

        if (params != null) {
            nodeParams.putAll(params);
        }

        String key = StorageKeyFactory.createStorageKey(type.name(), nodeParams);
        // For example, a built key K becomes the pattern "K%", so stored keys that extend K with
        // more params, such as timestamp and order, can match.
        String keyPrefix = key + PERCENT;
        try {
            // Neither a timestamp bound nor a result limit is applied.
            return buildMap(_store.find(keyPrefix, null, null));
        }
        catch (KeyValueStoreException e) {
            _logger.error("", e); //$NON-NLS-1$
            // Returning an empty map on failure means callers see a store error the same way as no
            // matches.
            return new LinkedHashMap <String, Object>();
        }
    }


    /** {@inheritDoc} **/
    @Override
    public LinkedHashMap <String, Object> getMetrics(HealthMetricType type, LinkedHashMap <String, String> params, int resultLimit) {
        if (type == null) {
            throw new IllegalArgumentException("name must not be null"); //$NON-NLS-1$
        }

        LinkedHashMap <String, String> nodeParams = new LinkedHashMap <String, String>();
        nodeParams.put(NODEID, _nodeId);

        if (params != null) {
            nodeParams.putAll(params);
        }

        String key = StorageKeyFactory.createStorageKey(type.name(), nodeParams);
        String keyPrefix = key + PERCENT;
        try {
            // resultLimit is autoboxed and passed as find's limit argument.
            return buildMap(_store.find(keyPrefix, null, resultLimit));
        }
        catch (KeyValueStoreException e) {
            _logger.error("", e); //$NON-NLS-1$
            return new LinkedHashMap <String, Object>();
        }
    }


    /** {@inheritDoc} **/
    @Override
    public LinkedHashMap <String, Object> getMetrics(HealthMetricType type, LinkedHashMap <String, String> params, String newerThanMetric) {
        if (type == null) {
            throw new IllegalArgumentException("name must not be null"); //$NON-NLS-1$
        }
        if (newerThanMetric == null) {
            throw new IllegalArgumentException("newerThanMetric must not be null"); //$NON-NLS-1$
        }

        LinkedHashMap <String, String> nodeParams = new LinkedHashMap <String, String>();
        nodeParams.put(NODEID, _nodeId);

        if (params != null) {
            nodeParams.putAll(params);
        }

        String key = StorageKeyFactory.createStorageKey(type.name(), nodeParams);
        String keyPrefix = key + PERCENT;
        try {
            // The reference metric's stored timestamp becomes the lower bound for find. If get
            // returns null, no bound is applied and every match is returned.
            KeyValuePair since = _store.get(newerThanMetric);
            return buildMap(_store.find(keyPrefix, since != null ? since.timestamp : null, null));
        }
        catch (KeyValueStoreException e) {
            _logger.error("", e); //$NON-NLS-1$
            // This overload returns null on store errors, while the other overloads return an
            // empty map.
            return null;
        }
        catch (KeyNotFoundException e) {
            _logger.error("", e); //$NON-NLS-1$
            // A newerThanMetric key that is not in the store also ends here and yields null.
            return null;
        }
    }


    /** {@inheritDoc} **/
    @Override
    public LinkedHashMap <String, Object> getMetrics(HealthMetricType type, LinkedHashMap <String, String> params, Timestamp since) {

        if (type == null) {
            throw new IllegalArgumentException("name must not be null"); //$NON-NLS-1$
        }
        if (since == null) {
            throw new IllegalArgumentException("since must not be null"); //$NON-NLS-1$
        }

        LinkedHashMap <String, String> nodeParams = new LinkedHashMap <String, String>();
        nodeParams.put(NODEID, _nodeId);

        if (params != null) {
            nodeParams.putAll(params);
        }


        String key = StorageKeyFactory.createStorageKey(type.name(), nodeParams);
        String keyPrefix = key + PERCENT;

        try {
            // since is the lower bound, and no limit is applied.
            return buildMap(_store.find(keyPrefix, since, null));
        }
        catch (KeyValueStoreException e) {
            _logger.error("", e); //$NON-NLS-1$
            return new LinkedHashMap <String, Object>();
        }

    }


    /** {@inheritDoc} **/
    @Override
    public LinkedHashMap <String, Object> getMetrics(HealthMetricType type, LinkedHashMap <String, String> params, Timestamp since, Timestamp olderThan) {

        if (type == null) {
            throw new IllegalArgumentException("name must not be null"); //$NON-NLS-1$
        }
        if (since == null) {
            throw new IllegalArgumentException("since must not be null"); //$NON-NLS-1$
        }

        LinkedHashMap <String, String> nodeParams = new LinkedHashMap <String, String>();
        nodeParams.put(NODEID, _nodeId);

        if (params != null) {
            nodeParams.putAll(params);
        }


        String key = StorageKeyFactory.createStorageKey(type.name(), nodeParams);
        String keyPrefix = key + PERCENT;
        try {
            // Only since is checked for null; olderThan is passed through as given.
            return buildMap(_store.findBetween(keyPrefix, since, olderThan));
        }
        catch (KeyValueStoreException e) {
            _logger.error("", e); //$NON-NLS-1$
            return new LinkedHashMap <String, Object>();
        }

    }


    /** {@inheritDoc} **/
    @Override
    public LinkedHashMap <String, Object> getMetrics(String type, LinkedHashMap <String, String> params, Timestamp since) {
        if (since == null) {
            throw new IllegalArgumentException("since must not be null"); //$NON-NLS-1$
        }

        LinkedHashMap <String, String> nodeParams = new LinkedHashMap <String, String>();
        nodeParams.put(NODEID, _nodeId);

        if (params != null) {
            nodeParams.putAll(params);
        }


        // % is wildcard character
        String key = type == null ? "%" : type;

        // With a null type the key starts with "%", so the pattern matches any type name.
        key = StorageKeyFactory.createStorageKey(key, nodeParams);
        String keyPrefix = key + PERCENT;

        try {
            return buildMap(_store.find(keyPrefix, since, null));
        }
        catch (KeyValueStoreException e) {
            _logger.error("", e); //$NON-NLS-1$
            return new LinkedHashMap <String, Object>();
        }

    }


    @Override
    public Object getMetric(String id) {
        KeyValuePair kvp;
        try {
            // A missing key either raises KeyNotFoundException or returns null; both cases return
            // null.
            kvp = _store.get(id);
        }
        catch (KeyValueStoreException e) {
            _logger.error("", e); //$NON-NLS-1$
            return null;
        }
        catch (KeyNotFoundException e) {
            _logger.error("", e); //$NON-NLS-1$
            return null;
        }

        if (kvp == null) return null;

        try {
            // The stored bytes are decoded as UTF-8, the same encoding push uses to write them.
            return IOUtils.toString(new ByteArrayInputStream(kvp.value), UTF8);
        }
        catch (IOException e) {
            _logger.error("", e); //$NON-NLS-1$
        }

        return null;
    }


    /**
     * Keeps the store's result order. A pair whose bytes fail to decode is logged and left out,
     * and a key that repeats keeps the value decoded last.
     */
    private LinkedHashMap <String, Object> buildMap(List <KeyValuePair> pairs) {

        LinkedHashMap <String, Object> likeMap = new LinkedHashMap <String, Object>();
        for (KeyValuePair p : pairs) {
            try {
                likeMap.put(p.key, IOUtils.toString(new ByteArrayInputStream(p.value), UTF8));
            }
            catch (IOException e) {
                _logger.error("", e); //$NON-NLS-1$
            }
        }

        return likeMap;
    }


    /**
     * Builds params in a fixed order: nodeId, then partition if present, then the metric's other
     * params, then timestamp and order for non-singleton types. For example, params {a=1,
     * partition=p1} give nodeId, partition=p1, a=1, timestamp, order, because putAll keeps
     * partition where it was first placed.
     */
    public LinkedHashMap <String, String> buildKeyParams(HealthMetric metric) {

        LinkedHashMap <String, String> p = new LinkedHashMap <String, String>();

        p.put(NODEID, _nodeId);

        LinkedHashMap <String, String> params = metric.getParams();
        if (params != null) {
            if (params.get(PARTITION) != null) {
                p.put(PARTITION, params.get(PARTITION));
            }

            // A metric param named nodeId overwrites this node's id in the key, but not its
            // position.
            p.putAll(params);
        }

        if (!metric.getType().isSingleton()) {
            if (metric.getTimestamp() != null) {
                p.put(TIMESTAMP, Long.toString(metric.getTimestamp()));
            }

            // The counter advances for every non-singleton metric, even when no timestamp was
            // added. Singleton types get neither TIMESTAMP nor ORDER, so repeated pushes produce
            // the same key params.
            p.put(ORDER, Long.toString(_counter.incrementAndGet()));
        }
        return p;
    }


    @Override
    public String getId() {
        // Returns "HealthMetricsKV" as this destination's id.
        return HealthMetricsKV.class.getSimpleName();
    }
}

package com.ibm.team.jis.lqe.util;

import com.ibm.team.integration.lqe.lib.dataset.IDataPartitionConfig;
import com.ibm.team.integration.lqe.lib.dataset.tdb.ITdbMetricsMXBean;
import com.ibm.team.integration.lqe.lib.dataset.util.DatasetConstants;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfig;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfigKey;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import org.apache.wink.json4j.JSONException;

/**
 * Static helpers for partition configs stored in the config KV store and for the TDB metrics
 * MXBeans registered per dataset.
 */
public class DataPartitionUtil {

    /*
     * Comparator for dataset names. Sorts the default partition last and sorts all other partitions alphabetically
     */
    private static final class DatasetMBeanNameComparator implements Comparator<String> {

        private static final String defaultName = DataPartitionConfigKey.DEFAULT_KEY.getName();

        @Override
        public int compare(String o1, String o2) {
            // same
            if (o1.equals(defaultName) && o2.equals(defaultName)) {
                // Needed for a consistent comparator: without it the default name would compare
                // greater than itself, and a TreeMap could never find or replace that key.
                return 0;
            }

            // default partition last
            if (o1.equals(defaultName)) {
                // Default sorts after every other name, e.g. {"b", default, "a"} iterates as "a",
                // "b", default. Throws NullPointerException if o1 is null.
                return 1;
            } else if (o2.equals(defaultName)) {
                return -1;
            }

            // compare alphabetically
            return o1.compareTo(o2);
        }
    };

    /*
     * Returns the names of all configured partitions
     *
     * @param lqeConfigReader the config reader. The caller assumes responsibility for shutting down the reader.
     */
    public static Set<String> getPartitionNames(IKVStoreReader<ConfigStoreId> lqeConfigReader)
            throws JSONException {

        // The "%" name builds a key pattern that matches the config key of every partition.
        final List<KeyValuePair> kvps = lqeConfigReader.find(
                new DataPartitionConfigKey("%").toString());

        // The name comes from each stored value, not from its key, so duplicate names collapse
        // into one entry. A value that fails to parse throws JSONException and aborts the whole
        // call.
        final Set<String> names = new HashSet<String>(kvps.size());

        for (KeyValuePair kvp : kvps) {
            final String partition = new DataPartitionConfig(kvp.value).getName();
            names.add(partition);
        }

        return names;
    }

    /*
     * Creates the default partition and add it to the KV store
     *
     * @param lqeConfigStore the config store. The caller assumes responsibility for shutting down the store.
     */
    public static IDataPartitionConfig createDefaultPartition(
            IKeyValueStore<ConfigStoreId> lqeConfigStore, boolean isLinkIndexProvider)
            throws KeyValueStoreException, KeyAlreadyExistsException, JSONException {

        // A link index provider's default partition gets no construct transformer and does not
        // copy source graphs. Every other caller gets the default constructor and copies source
        // graphs.
        final DataPartitionConfig dataPartitionConfig = new DataPartitionConfig(
                DataPartitionConfigKey.DEFAULT_KEY.getName(),
                "indexTdb",
                "textIndex",
                null, /* default partition doesn't contain any asks */
                (isLinkIndexProvider ? null : DatasetConstants.DEFAULT_PARTITION_CONSTRUCTOR),
                Boolean.valueOf(true), // include vocabularies
                Boolean.valueOf(!isLinkIndexProvider) // copy source graphs of model(s)
                                                      // (.e.g. oslc_cm, oslc_qm, etc) to default partition.
                );
        // The config is returned only after the store accepts it. A failing add, including
        // KeyAlreadyExistsException, propagates and nothing is returned.
        lqeConfigStore.add(DataPartitionConfigKey.DEFAULT_KEY.toString(),
                dataPartitionConfig.toBytes());

        return dataPartitionConfig;
    }

    /*
     * Creates the shape partition and add it to the KV store
     *
     * @param lqeConfigStore the config store. The caller assumes responsibility for shutting down the store.
     */
    public static IDataPartitionConfig createShapePartition(
            IKeyValueStore<ConfigStoreId> lqeConfigStore)
            throws KeyValueStoreException, KeyAlreadyExistsException, JSONException {

        // The shape partition filters with the shape ASK and keeps vocabularies. Its construct
        // transformer is a fixed message text, not a query.
        final DataPartitionConfig dataPartitionConfig = new DataPartitionConfig(
                DataPartitionConfigKey.SHAPE_KEY.getName(), "shapeTdb",
                "shapeText",
                DatasetConstants.SHAPE_PARTITION_ASK,
                "Shapes partition sparql construct has been deprecated.",
                Boolean.valueOf(true), // include vocabularies
                Boolean.valueOf(false) // copy source graphs of model(s)
                                       // (.e.g. oslc_cm, oslc_qm, etc) to default partition.
                );
        lqeConfigStore.add(DataPartitionConfigKey.SHAPE_KEY.toString(),
                dataPartitionConfig.toBytes());

        return dataPartitionConfig;
    }

    /*
     * Creates the version partition and add it to the KV store
     *
     * @param lqeConfigStore the config store. The caller assumes responsibility for shutting down the store.
     */
    public static IDataPartitionConfig createVersionPartition(
            IKeyValueStore<ConfigStoreId> lqeConfigStore)
            throws KeyValueStoreException, KeyAlreadyExistsException, JSONException {

        // The version partition has no text index and no ASK filter, so its null text location
        // must be allowed by normalizeDir.
        final DataPartitionConfig dataPartitionConfig = new DataPartitionConfig(
                DataPartitionConfigKey.VERSION_KEY.getName(),
                "versionTdb",
                null, /* we don't need to index anything */
                null, /* we skip the ask filter */
                DatasetConstants.VERSION_PARTITION_CONSTRUCTOR,
                Boolean.valueOf(false), // include vocabularies
                Boolean.valueOf(false) // copy source graphs of model(s)
                                       // (.e.g. oslc_cm, oslc_qm, etc) to default partition.
                );
        lqeConfigStore.add(DataPartitionConfigKey.VERSION_KEY.toString(),
                dataPartitionConfig.toBytes());

        return dataPartitionConfig;
    }

    /**
     * Returns a partition config with any relative data paths normalized such that they are relative
     * to the given appDataDir.
     */
    public static IDataPartitionConfig normalizeDataPartitionConfig(File appDataDir,
            IDataPartitionConfig dpconfig) throws IOException {
        // Only the two locations change; every other field is copied as-is into a new config, and
        // dpconfig is left untouched.
        return new DataPartitionConfig(dpconfig.getName(),
                normalizeDir(appDataDir, dpconfig.getTdbLocation()),
                normalizeDir(appDataDir, dpconfig.getTextIndexLocation()),
                dpconfig.getAskFilter(), dpconfig.getConstructTransformer(),
                Boolean.valueOf(dpconfig.includeVocabularies()),
                Boolean.valueOf(dpconfig.copySourceGraph()));
    }

    /**
     * Null stays null, since the version partition has no text index. Relative paths resolve
     * against appDataDir, e.g. "/data" with "indexTdb" gives "/data/indexTdb" and "../x" gives
     * "/x". Canonicalizing also resolves symlinks and may throw IOException.
     */
    private static String normalizeDir(File appDataDir, String fileLoc) throws IOException {

        if (fileLoc == null) {
            return null;
        }

        final File dir = new File(fileLoc);
        if (dir.isAbsolute()) {
            return dir.getCanonicalPath();
        }

        return new File(appDataDir, fileLoc).getCanonicalPath();
    }

    /**
     * Returns the {@link ObjectName} of the TDB metrics MBean
     * @param datasetName name of the dataset
     * @return the TDB metrics MBean object name
     */
    public static ObjectName getTdbMBeanName(String datasetName, boolean isLdx) {
        return ObjectNameFactory.createObjectName("TdbDataset", datasetName, isLdx);
    }

    /**
     * Loads TDB metrics MXBeans for all datasets
     *
     * @param mbs the {@link MBeanServer}
     * @return a {@link Map} of dataset names to their metrics mbeans.
     */
    public static Map<String, ITdbMetricsMXBean> getTdbMetricsMXBeans(MBeanServer mbs, boolean isLdx) {
        // The TreeMap orders entries by name with the default partition last, giving callers a
        // stable listing order.
        final Map<String, ITdbMetricsMXBean> mbeans = new TreeMap<String, ITdbMetricsMXBean>(
                new DatasetMBeanNameComparator());

        // Passing "*" as the dataset name turns the ObjectName into a pattern, so the query
        // matches every TDB dataset bean.
        for (ObjectInstance instance : mbs.queryMBeans(
                getTdbMBeanName("*" /* wildcard to match all datasets */, isLdx),
                null /* don't filter */)) {

            final ObjectName name = instance.getObjectName();
            // Keyed by the ObjectName's "name" property. A bean without that property yields a
            // null key, which the comparator rejects with NullPointerException. The proxy forwards
            // each call to the server lazily, so a bean unregistered later fails only when used.
            mbeans.put(name.getKeyProperty("name"),
                    JMX.newMXBeanProxy(mbs, name, ITdbMetricsMXBean.class));
        }

        return mbeans;
    }
}

/*
 * Reads and lazily creates each node's compaction config and state records in the config key-value
 * store, and runs the compaction itself. performCompaction deletes any earlier "dump.nquads.gz",
 * dumps the index into it, then starts a separate JVM built by getProcessBuilder to load that dump
 * into the compact directory. getStateAtStartup undoes a compaction that was left preparing or
 * running: it resets the stored state, removes leftover partition directories, restores a
 * backed-up index, deletes the dump and pushes a failed metric. getAllConfigs and getAllStates
 * return one entry for every node known to storage, using defaults where no record exists.
 */
package com.ibm.team.jis.lqe.compaction;

import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;
import com.ibm.team.jis.lqe.compaction.CompactionException.Reason;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfig;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfigKey;
import com.ibm.team.jis.lqe.health.metrics.IHealthMetricsKV;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.DataPartitionUtil;
import com.ibm.team.jis.lqe.util.NodeUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public final class CompactionUtils {

    public static final Log logger = LogFactory.getLog(CompactionUtils.class);

    /**
     * Get-or-create for one node's config. On a missing key a default config is added and returned
     * as is, without reading it back. If another writer adds the key first
     * (KeyAlreadyExistsException), the stored value is read instead, so both callers end up with
     * the same record. nodeId is not checked here.
     */
    public static ICompactionConfig initializeCompactionConfig(IKeyValueStore<ConfigStoreId> lqeConfigStore,
            String nodeId) throws IOException {
        if (lqeConfigStore == null) {
            throw new IllegalArgumentException("store can not be null"); //$NON-NLS-1$
        }
        KeyValuePair kvp = null;
        String key = new CompactionConfigKey(nodeId).toString();
        try {
            try {
                kvp = lqeConfigStore.get(key);
            } catch (KeyNotFoundException e) {
                // lazy initialze it if it does not exist
                CompactionConfig defaultConfig = CompactionConfig.createDefaultConfig(nodeId);
                try {
                    lqeConfigStore.add(key, defaultConfig.toBytes());
                    return defaultConfig;
                } catch (KeyAlreadyExistsException e1) {
                    // something else added it for us, so we'll manually retrieve now
                    try {
                        // The retry read is the only path that reaches the final parse after a
                        // lost race. kvp is therefore non-null at the return below.
                        kvp = lqeConfigStore.get(key);
                    } catch (KeyNotFoundException e2) {
                        // This shouldn't ever happen. It was said to already exist, but doesn't now exist
                        throw new IllegalStateException(
                                "Compaction config data can be neither retrieved nor created"); //$NON-NLS-1$
                    }
                }
            }

            return new CompactionConfig(kvp.value);
        } catch (JSONException e) {
            throw new IOException("An internal error occured while deserializing metadata.", e); //$NON-NLS-1$
        }
    }

    /**
     * Unlike initializeCompactionConfig, this never writes. A missing key yields the shared
     * DISABLED_CONFIG, and a stored record that fails to parse becomes an IOException.
     */
    public static ICompactionConfig getConfig(IKeyValueStore<ConfigStoreId> lqeConfigStore, String nodeId) throws IOException {
        if (lqeConfigStore == null) {
            throw new IllegalArgumentException("store can not be null"); //$NON-NLS-1$
        }
        KeyValuePair kvp = null;
        try {
            kvp = lqeConfigStore.get(new CompactionConfigKey(nodeId).toString());
        } catch (KeyNotFoundException e) {
            // not found
        }

        try {
            if (kvp == null) {
                return CompactionConfig.DISABLED_CONFIG;
            }
            return new CompactionConfig(kvp.value);
        } catch (JSONException e) {
            throw new IOException("An internal error occured while deserializing metadata.", e); //$NON-NLS-1$
        }
    }

    /**
     * A missing key yields the shared DEFAULT_STATE rather than null, so callers can query its
     * flags directly.
     */
    public static ICompactionState getState(IKeyValueStore<ConfigStoreId> lqeConfigStore, String nodeId) throws IOException {
        if (lqeConfigStore == null) {
            throw new IllegalArgumentException("store can not be null"); //$NON-NLS-1$
        }
        KeyValuePair kvp = null;
        try {
            kvp = lqeConfigStore.get(new CompactionStateKey(nodeId).toString());
        } catch (KeyNotFoundException e) {
            // not found
        }

        try {
            if (kvp == null) {
                return CompactionState.DEFAULT_STATE;
            }
            return new CompactionState(kvp.value);
        } catch (JSONException e) {
            throw new IOException("An internal error occured while deserializing metadata.", e); //$NON-NLS-1$
        }
    }

    /**
     * Returns the union of stored config records and nodes registered in storage. Each map key is
     * the node id parsed from the record's store key, not from the config content. A stored record
     * whose node is not registered is still included, and a registered node without a record gets
     * DISABLED_CONFIG.
     */
    public static Map<String, ICompactionConfig> getAllConfigs(IKeyValueStore<ConfigStoreId> reader) throws IOException {
        if (reader == null) {
            throw new IllegalArgumentException("store can not be null"); //$NON-NLS-1$
        }

        Set<String> nodes;
        try {
            nodes = NodeUtil.getNodesFromStorage(reader).keySet();
        } catch (JSONException e) {
            throw new IOException(e);
        }

        // The "%" node id builds a pattern key, so find returns the config records of every node
        // in one call.
        List<KeyValuePair> kvps = reader.find(new CompactionConfigKey("%").toString(), null, null); //$NON-NLS-1$
        Map<String, ICompactionConfig> compactionConfigs = new HashMap<String, ICompactionConfig>();

        for (KeyValuePair kvp : kvps) {
            try {
                compactionConfigs.put(CompactionConfigKey.fromKey(kvp.key).getNodeId(),
                        new CompactionConfig(kvp.value));
            } catch (JSONException e) {
                throw new IOException("An internal error occured while deserializing metadata.", e); //$NON-NLS-1$
            }
        }

        // Add any nodes that do not have configs (ones that appeared in other sources, but not this)
        for (String nodeId : nodes) {
            // Stored records are put in first, so a default never replaces a real record.
            if (!compactionConfigs.containsKey(nodeId)) {
                compactionConfigs.put(nodeId, CompactionConfig.DISABLED_CONFIG);
            }
        }

        return compactionConfigs;
    }

    /**
     * Same shape as getAllConfigs, for state records, with DEFAULT_STATE as the filler for
     * registered nodes that have no stored state.
     */
    public static Map<String, ICompactionState> getAllStates(IKeyValueStore<ConfigStoreId> lqeConfigStore)
            throws IOException {
        if (lqeConfigStore == null) {
            throw new IllegalArgumentException("store can not be null"); //$NON-NLS-1$
        }

        Set<String> nodes;
        try {
            nodes = NodeUtil.getNodesFromStorage(lqeConfigStore).keySet();
        } catch (JSONException e) {
            throw new IOException(e);
        }

        List<KeyValuePair> kvps = lqeConfigStore.find(new CompactionStateKey("%").toString(), null, null); //$NON-NLS-1$
        Map<String, ICompactionState> compactionStates = new HashMap<String, ICompactionState>();

        for (KeyValuePair kvp : kvps) {
            try {
                compactionStates.put(CompactionStateKey.fromKey(kvp.key).getNodeId(),
                        new CompactionState(kvp.value));
            } catch (JSONException e) {
                throw new IOException("An internal error occured while deserializing metadata.", e); //$NON-NLS-1$
            }
        }

        // Add any nodes that do not have states (ones that appeared in other sources, but not this)
        for (String nodeId : nodes) {
            if (!compactionStates.containsKey(nodeId)) {
                compactionStates.put(nodeId, CompactionState.DEFAULT_STATE);
            }
        }

        return compactionStates;
    }

    /**
     * Builds, but does not start, the loader process. The command is the java executable under
     * java.home, "-Xmx<maxHeapMB>m", an optional -Dtdb:settings property, the LQELoader main
     * class, then the dump path and the compact directory path as program arguments. For example,
     * maxHeapMB 2048 gives "-Xmx2048m". The classpath is passed through the CLASSPATH environment
     * variable rather than a -cp argument.
     */
    public static ProcessBuilder getProcessBuilder(File dumpFile, File compactDir, int maxHeapMB)
            throws CompactionException, IOException {
        if (compactDir == null || dumpFile == null) {
            throw new IllegalArgumentException("Invalid arguments for compaction process builder operation"); //$NON-NLS-1$
        }

        // build the command that loads the dump file back into tdb in the compact directory using a separate JVM
        // set the max heap argument of the commandline

        List<String> arguments = new ArrayList<String>();
        arguments.add(dumpFile.getAbsolutePath()); // dump file location will always be first
        arguments.add(compactDir.getAbsolutePath()); // compact directory location will always be second

        File javaBin = new File(System.getProperty("java.home"), "bin"); //$NON-NLS-1$ //$NON-NLS-2$
        File javaExec = new File(javaBin, "java"); //$NON-NLS-1$
        String jvm = javaExec.getCanonicalPath();

        // look up to see if we have a tdb settings location too and pass it it as jvm properties if so
        String tdbSettingsLoc = System.getProperty("tdb.settings"); //$NON-NLS-1$
        // The tdb.settings property wins when both it and tdb:settings are set.
        if (tdbSettingsLoc == null) {
            // look at old property name for backwards compat
            tdbSettingsLoc = System.getProperty("tdb:settings"); //$NON-NLS-1$
        }

        List<String> command = new ArrayList<String>();
        command.add(jvm);
        command.add(String.format("-Xmx%dm", maxHeapMB)); //$NON-NLS-1$
        if (tdbSettingsLoc != null) {
            command.add(String.format("-Dtdb:settings=\"%s\"", tdbSettingsLoc)); //$NON-NLS-1$
        }
        command.add(LQELoader.class.getName()); // main class
        // These come after the main class, so the child JVM receives them as program arguments, in
        // the order dump file then compact directory.
        command.addAll(Arrays.asList(arguments.toArray(new String[arguments.size()])));

        try {
            // A non-empty lqe.compactionClasspath system property is used verbatim and skips
            // deriving the classpath from the deployment layout.
            String classpath = System.getProperty("lqe.compactionClasspath"); //$NON-NLS-1$
            if (classpath == null || classpath.isEmpty()) {
                String name = CompactionUtils.class.getCanonicalName();
                name = name.replace(".", "/"); //$NON-NLS-1$ //$NON-NLS-2$
                // The location of this class's own .class resource shows where the application is
                // deployed, and the WEB-INF folder is found from there.
                URL classUrl = CompactionUtils.class.getClassLoader().getResource(name + ".class"); //$NON-NLS-1$
                URI classUri = classUrl.toURI();
                // A file: URI keeps its full string so URI.create below can parse it. For other
                // schemes the URL path is used. For a class inside a jar that path itself begins
                // with "file:".
                String classUriString = "file".equals(classUri.getScheme()) ? classUri.toString() : classUrl.getPath(); //$NON-NLS-1$
                logger.trace("classUriString: " + classUriString); //$NON-NLS-1$

                String webInf = null;
                int index = classUriString.lastIndexOf("/WEB-INF"); //$NON-NLS-1$
                if (index == -1) {
                    throw new CompactionException("Unable to find WEB-INF folder for creating classpath"); //$NON-NLS-1$
                } else {
                    // Adding 8, the length of "/WEB-INF", keeps the folder name. For example,
                    // "file:/app/WEB-INF/classes/com/..." becomes "file:/app/WEB-INF".
                    webInf = classUriString.substring(0, index + 8);
                }
                logger.trace("webInf: " + webInf); //$NON-NLS-1$

                File classpathBase = new File(URI.create(webInf));
                logger.trace("classpathBase: " + classpathBase); //$NON-NLS-1$

                File classpathLib = new File(classpathBase, "lib"); //$NON-NLS-1$
                logger.trace("classpathLib: " + classpathLib.getPath()); //$NON-NLS-1$
                if (!classpathLib.exists()) {
                    throw new CompactionException(MessageFormat.format(
                            "Unable to find LQE library folder for classpath at ${0}", classpathLib.getCanonicalPath())); //$NON-NLS-1$
                }
                classpath = new File(classpathLib, "*").getPath(); //$NON-NLS-1$

                File classpathClasses = new File(classpathBase, "classes"); //$NON-NLS-1$
                logger.trace("classpathClasses: " + classpathClasses.getCanonicalPath()); //$NON-NLS-1$
                if (classpathClasses.exists()) {
                    classpath += System.getProperty("path.separator") + classpathClasses.getCanonicalPath(); //$NON-NLS-1$
                }
            }

            logger.trace("Computed classpath: " + classpath); //$NON-NLS-1$
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            Map<String, String> environment = processBuilder.environment();
            environment.put("CLASSPATH", classpath); //$NON-NLS-1$
            return processBuilder;
        } catch (Exception e) {
            // Every failure inside this block is wrapped with reason PROCESS_FAIL, including the
            // CompactionExceptions thrown above for a missing WEB-INF or lib folder.
            throw new CompactionException(Reason.PROCESS_FAIL, e);
        } // end catch
    }

    /**
     * Fetches compaction metrics for every node and keeps, per node id taken from the metric key,
     * the JSON with the largest "endTime". For example, entries for one node ending at 100 and 250
     * leave the 250 one. On equal end times the first one seen stays, and entries whose JSON fails
     * to parse are logged and skipped. "endTime" is read as a Long.
     */
    public static final Map<String, JSONObject> getLatestCompactionMetrics(IHealthMetricsKV metricskv) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("nodeId", "%"); //$NON-NLS-1$//$NON-NLS-2$
        LinkedHashMap<String, Object> compactionMetrics = metricskv.getMetrics(HealthMetricType.compaction,
                params);
        Map<String, Long> latest = new HashMap<String, Long>();
        Map<String, JSONObject> latestJson = new HashMap<String, JSONObject>();
        for (String key : compactionMetrics.keySet()) {
            try {
                String nodeId = StorageKeyFactory.getParamFromKey(key, "nodeId"); //$NON-NLS-1$
                JSONObject metricJson = new JSONObject((String) compactionMetrics.get(key));
                long time = ((Long) metricJson.get("endTime")).longValue(); //$NON-NLS-1$
                if (!latest.containsKey(nodeId) || time > latest.get(nodeId)) {
                    latest.put(nodeId, time);
                    latestJson.put(nodeId, metricJson);
                }
            } catch (JSONException e) {
                logger.error(Messages.getServerString("Web.compactionMetrics"), e); //$NON-NLS-1$
            }
        }
        return latestJson;
    }

    /**
     * Nothing happens when no state record exists or the stored state is neither preparing nor
     * running. Otherwise the state is treated as a compaction cut short, and the cleanup below
     * runs.
     */
    public static void getStateAtStartup(IKeyValueStore<ConfigStoreId> lqeConfigStore, String nodeId,
            IAsynchronousDispatcher<HealthMetric> metrics, File dataDir) throws IOException, JSONException {
        if (lqeConfigStore == null) {
            throw new IllegalArgumentException("store can not be null"); //$NON-NLS-1$
        }
        if (nodeId == null) {
            throw new IllegalArgumentException("nodeId can not be null"); //$NON-NLS-1$
        }

        if (dataDir == null) {
            throw new IllegalArgumentException("App data directory cannot be null"); //$NON-NLS-1$
        }

        if (metrics == null) {
            throw new IllegalArgumentException("Metrics Store can not be null"); //$NON-NLS-1$
        }

        KeyValuePair kvp = null;
        try {
            kvp = lqeConfigStore.get(new CompactionStateKey(nodeId).toString());

            ICompactionState compactionState = new CompactionState(kvp.value);

            // The stored state is reset before any cleanup, so it already reads as not running if
            // a later step throws.
            if (compactionState.isPreparing() || compactionState.isRunning()) {

                // job was aborted, set it back to "not running"
                lqeConfigStore.forceSet(kvp.key, CompactionState.DEFAULT_STATE.toBytes());

                // clean up leftover compaction directories of the data partitions
                for (KeyValuePair pair : lqeConfigStore.find(new DataPartitionConfigKey("%").toString(), null, null)) { //$NON-NLS-1$
                    DataPartitionConfig dpconfig = new DataPartitionConfig(pair.value);
                    // The partition config is normalized against dataDir before its tdb location
                    // is read, so the index path resolves inside the data directory.
                    DataPartitionUtil.normalizeDataPartitionConfig(dataDir, dpconfig);
                    File tdbLoc = new File(dpconfig.getTdbLocation());

                    // Accepts only directories named "_<partition>_compacted_" plus any suffix.
                    // For example, partition "main" matches "_main_compacted_x".
                    File[] compactedDirs = dataDir.listFiles(new FileFilter() {

                        @Override
                        public boolean accept(File pathname) {
                            // return if it is a directory and matches our search pattern
                            if (pathname.isDirectory()
                                    && pathname.getName().matches(String.format("_%s_compacted_.*", dpconfig.getName()))) { //$NON-NLS-1$
                                return true;
                            } else {
                                return false;
                            }
                        }

                    });

                    for (File compactedDir : compactedDirs) {
                        FileUtils.deleteDirectory(compactedDir);
                    }

                    // Unlike the compacted filter, this one accepts files as well as directories
                    // whose names start with "_<partition>_old_".
                    File[] oldIndexTdb = dataDir.listFiles(new FileFilter() {

                        @Override
                        public boolean accept(File pathname) {
                            return pathname.getName().matches(String.format("_%s_old_.*", dpconfig.getName())); //$NON-NLS-1$
                        }

                    });

                    // The index is restored only when exactly one backup matches. With zero or
                    // several matches the current index is left untouched.
                    if (oldIndexTdb.length == 1) {
                        repairIndexTdb(oldIndexTdb[0], tdbLoc);
                    }
                }

                // clean up old dump files
                File dumpFile = new File(dataDir, "dump.nquads.gz"); //$NON-NLS-1$
                // This is the same dump path that performCompaction writes.
                if (dumpFile.exists()) {
                    dumpFile.delete();
                }

                logger.error(Messages.getServerString("CompactionTask.fatal")); //$NON-NLS-1$
                long time = System.currentTimeMillis();
                // Start and end are both the current time, and partitionCount is -1. Sizes of -1
                // turn into empty strings in writeMetric, and the reason is SHUTDOWN.
                writeMetric(time, time, -1, "failed", -1, -1, "", //$NON-NLS-1$ //$NON-NLS-2$
                        Reason.SHUTDOWN, nodeId, metrics);
            }

        } catch (KeyNotFoundException e) {
            return;
        }
    }

    /**
     * If the old index tdb exists, replace the current index tdb with it,
     * deleting the current one first if present.
     */
    private static void repairIndexTdb(File oldIndexTdb, File indexTdb) throws IOException {
        // if oldIndexTdb exists delete current index tdb
        if (oldIndexTdb.exists()) {
            if (indexTdb.exists()) {
                FileUtils.deleteDirectory(indexTdb);
            }
            oldIndexTdb.renameTo(indexTdb);
        }
    }

    /**
     * Builds the compaction metric and queues it on the dispatcher, timestamped with end. Sizes of
     * zero or less become "", and larger ones use commons-io display size, so 1048576 becomes "1
     * MB". A null details value becomes "".
     */
    private static void writeMetric(long start, long end, int partitionCount, String status, long sizeNew, long sizeOld,
            String details, Reason reason, String nodeId, IAsynchronousDispatcher<HealthMetric> metrics) {

        CompactionTaskMetrics metric = new CompactionTaskMetrics(status, start, end, partitionCount,
                sizeNew > 0 ? FileUtils.byteCountToDisplaySize(sizeNew) : "", //$NON-NLS-1$
                sizeOld > 0 ? FileUtils.byteCountToDisplaySize(sizeOld) : "", //$NON-NLS-1$
                nodeId, (details != null ? details : ""), reason.name()); //$NON-NLS-1$
        HealthMetric m = new HealthMetric(HealthMetricType.compaction, metric.toString(false), end);
        metrics.push(m);
    }

    /**
     * Returns the dump file and leaves it on disk for the caller. An IllegalArgumentException for
     * null locations is thrown inside the try, so it reaches the caller wrapped as
     * COMPACTION_FAIL. dataDir is not checked.
     */
    public static File performCompaction(File dataDir, File indexLoc, File compactDir, int maxHeapMB)
            throws CompactionException {
        File dumpFile = null;
        try {
            if (indexLoc == null || compactDir == null) {
                throw new IllegalArgumentException("Invalid arguments for compaction operation"); //$NON-NLS-1$
            }
            // remove any stale dump file before creating a new one
            dumpFile = new File(dataDir, "dump.nquads.gz"); //$NON-NLS-1$
            if (dumpFile.exists()) {
                dumpFile.delete();
            }
            // Any stale dump was removed just before this, so LQEDump always writes to a fresh
            // path.
            LQEDump.performDump(indexLoc, dumpFile);

            ProcessBuilder processBuilder = getProcessBuilder(dumpFile, compactDir, maxHeapMB);

            Process process = processBuilder.start();
            InputStream errorStream = null;
            try {
                // This blocks until the loader exits. Its error stream is read only after exit and
                // only when the exit code is nonzero, and that text becomes the exception message.
                process.waitFor();

                if (process.exitValue() != 0) {
                    errorStream = process.getErrorStream();

                    String errorText = IOUtils.toString(errorStream, "UTF-8"); //$NON-NLS-1$

                    throw new CompactionException(Reason.COMPACTION_FAIL, errorText);
                }
            } finally {
                if (errorStream != null) {
                    errorStream.close();
                }
                // destroy runs on both the success and the failure path, after any error stream
                // has been closed.
                process.destroy();
            }
            return dumpFile;
        } catch (CompactionException e) {
            // CompactionExceptions pass through unchanged, so a PROCESS_FAIL from
            // getProcessBuilder keeps its reason instead of becoming COMPACTION_FAIL.
            throw e;
        } catch (Exception e) {
            throw new CompactionException(Reason.COMPACTION_FAIL, e);
        }
    }

    /**
     * Makes up to 11 checks (i = 0..10), with a 2 second sleep before each check after the first,
     * so about 20 seconds of waiting at most. If the two directories never both exist, it returns
     * without deleting anything or throwing. IOExceptions on checks 0 to 9 are ignored and the
     * check is retried, while one on the final check is thrown as INDEXTDB_DELETE.
     */
    public static void deleteOldIndexTdb(File oldIndexTdb, File indexLoc) throws CompactionException {
        // retry until both directories exist, waiting between attempts;
        // on the last attempt schedule the deletion for JVM exit instead

        for (int i = 0; i <= 10; i++) {
            try {
                if (i > 0) {
                    Thread.sleep(2000);
                }
                if (oldIndexTdb.exists() && indexLoc.exists()) {
                    if (i < 10) {
                        FileUtils.deleteDirectory(oldIndexTdb);
                    } else {
                        FileUtils.forceDeleteOnExit(oldIndexTdb);
                    }
                    return;
                }
            } catch (IOException IOe) {
                if (i == 10) {
                    throw new CompactionException(Reason.INDEXTDB_DELETE, IOe);
                }
            } catch (InterruptedException e) {
                // On interrupt the deletion is scheduled for JVM exit if both directories exist,
                // and then the loop goes on to its next check.
                try {
                    // delete when we exit
                    if (oldIndexTdb.exists() && indexLoc.exists()) {
                        FileUtils.forceDeleteOnExit(oldIndexTdb);
                    }
                } catch (IOException IOe) {
                    throw new CompactionException(Reason.INDEXTDB_DELETE, IOe);
                }
            }
        }
    }

}

/*
 * Runs one backup of a node as a Runnable. It waits until indexing and compaction are idle, checks
 * free space and asks the listener to prepare. It then copies each TDB dataset, with a JSON
 * manifest, under a timestamped directory, writes a metadata directory holding advisor data and a
 * properties file, and zips the result if requested. Progress goes to the listener through
 * statusChanged, and the controller's checkpoint is called between steps. Whatever the outcome,
 * the finally block records one health metric with status, size, location and reason, and clears
 * the running flag that isRunning reports.
 */
package com.ibm.team.integration.lqe.lib.backup.impl;

import com.ibm.team.integration.lqe.lib.backup.BackupActivity;
import com.ibm.team.integration.lqe.lib.backup.BackupTaskHealthMetrics;
import com.ibm.team.integration.lqe.lib.backup.IBackupAdvisor;
import com.ibm.team.integration.lqe.lib.backup.IBackupListener;
import com.ibm.team.integration.lqe.lib.backup.impl.BackupException.Reason;
import com.ibm.team.integration.lqe.lib.backup.nls.Messages;
import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.IDataPartitionConfig;
import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.ITdbDatasetProvider;
import com.ibm.team.integration.lqe.lib.health.HealthMetric;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.utils.ZipUtils;
import com.ibm.team.integration.lqe.lib.utils.service.IAsynchronousDispatcher;
import com.ibm.team.integration.lqe.lib.utils.task.ITaskController;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONObject;

public class BackupTask implements Runnable {

    private static final Log logger = LogFactory.getLog(BackupTask.class);

    private static final String BACKUP = "Backup";

    /**
     * Pattern for the directory suffix: four-digit year, month, day, 24-hour hour, minute, second,
     * then milliseconds with no padding. Each backup directory is therefore named Backup followed
     * by the digits of its start time.
     */
    private static final String TSTAMP = "yyyyMMddHHmmssS"; //$NON-NLS-1$

    private final ITaskController taskController;

    private final String nodeId;

    private final String location;

    private final boolean compress;

    private final IBackupListener listener;

    private final IBackupAdvisor advisor;

    private final IAsynchronousDispatcher<HealthMetric> metrics;

    /**
     * True while run is executing. It is set on entry and cleared in the finally block, so it
     * resets on every outcome, including aborts and errors.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Every reference argument is checked for null up front and rejected with
     * IllegalArgumentException. The primitive compress chooses whether the finished directory is
     * zipped.
     */
    public BackupTask(ITaskController taskController, String nodeId, String location, boolean compress, IBackupListener listener,
            IBackupAdvisor advisor, IAsynchronousDispatcher<HealthMetric> metrics) {
        if (nodeId == null) {
            throw new IllegalArgumentException("nodeId can not be null"); //$NON-NLS-1$
        }
        if (location == null) {
            throw new IllegalArgumentException("Location can not be null"); //$NON-NLS-1$
        }
        if (advisor == null) {
            throw new IllegalArgumentException("Advisor can not be null"); //$NON-NLS-1$
        }
        if (taskController == null) {
            throw new IllegalArgumentException("TaskController can not be null"); //$NON-NLS-1$
        }
        if (listener == null) {
            throw new IllegalArgumentException("Maintainable can not be null"); //$NON-NLS-1$
        }
        if (metrics == null) {
            throw new IllegalArgumentException("Metrics Store can not be null"); //$NON-NLS-1$
        }
        this.taskController = taskController;
        this.location = location;
        this.listener = listener;
        this.advisor = advisor;
        this.metrics = metrics;
        this.compress = compress;
        this.nodeId = nodeId;
    }

    @Override
    public void run() {
        this.running.set(true);
        String backupLocation = ""; //$NON-NLS-1$
        String status = ""; //$NON-NLS-1$
        long startTime = System.currentTimeMillis();
        // Stays -1 until the directory is measured, so a failure before that point reports an
        // empty size in the metric.
        long size = -1;
        String details = ""; //$NON-NLS-1$
        // OTHER is kept for outcomes that set no specific reason: success, abort, key-value store
        // errors and unexpected throwables.
        Reason reason = Reason.OTHER;
        // Both stay null until they are assigned, so failureCleanup can tell whether there is
        // anything to delete.
        File backupDir = null;
        File zipFile = null;
        try {
            // Polls once a second until neither indexing nor compaction is running on this node.
            // The checkpoint call between sleeps lets the controller stop the task while it waits.
            while (listener.isIndexingProcessRunning(nodeId) || listener.isCompactionRunning(nodeId)) {
                taskController.checkpoint();
                Thread.sleep(1000);
            }
            // The location is reported empty here because the timestamped directory has no name
            // yet. The next statusChanged call carries the canonical path.
            listener.statusChanged(BackupActivity.RUNNING, startTime, "", nodeId); //$NON-NLS-1$
            if (!new File(this.location).exists()) {
                throw new BackupException(Reason.LOCATION,
                        MessageFormat.format(Messages.getServerString("BackupTask.badLocation"), this.location)); //$NON-NLS-1$
            }

            Date now = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat(TSTAMP);
            // Only the path is built here. The directory first appears on disk when mkdirs creates
            // the datasets or metadata subdirectory beneath it.
            backupDir = new File(this.location, BACKUP + sdf.format(now));
            try {
                backupLocation = backupDir.getCanonicalPath();
            } catch (IOException e) {
                throw new BackupException(Reason.LOCATION, e);
            }
            listener.statusChanged(BackupActivity.RUNNING, startTime, backupLocation, nodeId);

            taskController.checkpoint();

            // When this is null, both the space check and the dataset copying are skipped, and
            // only metadata is written.
            Collection<IDatasetProvider> datasets = advisor.getDatasetsToBackup();

            // Check that the backup location has enough space to hold the tdb(s)
            if (datasets != null) {
                doSizeCheck(datasets, this.location);
            }

            taskController.checkpoint();

            logger.info(MessageFormat.format(Messages.getServerString("BackupTask.start"), backupLocation)); //$NON-NLS-1$

            // The listener is asked to prepare and is then polled once a second until isPrepared
            // is true. There is no timeout; only the checkpoint calls between polls can end the
            // wait.
            listener.prepareForBackup();
            listener.statusChanged(BackupActivity.PREPARING, startTime, backupLocation, this.nodeId);
            while (!listener.isPrepared()) {
                taskController.checkpoint();
                Thread.sleep(1000);
            }
            listener.statusChanged(BackupActivity.RUNNING, startTime, backupLocation, this.nodeId);

            taskController.checkpoint();

            if (datasets != null) {
                File allDatasetBackupLoc = new File(backupLocation, "datasets"); //$NON-NLS-1$
                allDatasetBackupLoc.mkdirs();
                // Providers that are not ITdbDatasetProvider are skipped here, as they are in
                // doSizeCheck. Each TDB dataset gets datasets/<partition name>/, filled by its own
                // backup call, plus a manifest that RestoreTask reads to find the tdb and the
                // optional text index.
                for (IDatasetProvider dataset : datasets) {
                    if (dataset instanceof ITdbDatasetProvider) {
                        ITdbDatasetProvider tdbDS = (ITdbDatasetProvider) dataset;
                        IDataPartitionConfig dataPartitionConfig = tdbDS.getDataPartitionConfig();
                        File dsBackupLoc = new File(allDatasetBackupLoc, dataPartitionConfig.getName());
                        dsBackupLoc.mkdir();
                        tdbDS.backup(dsBackupLoc);
                        JSONObject manifestJson = new JSONObject();
                        final String tdbLoc = dataPartitionConfig.getTdbLocation();
                        final String textLoc = dataPartitionConfig.getTextIndexLocation();

                        // indexTdb is always written, and textIndex only when a text location
                        // exists. RestoreTask restores text only if the textIndex key is present.
                        manifestJson.put(Constants.INDEX_DIR_NAME, tdbLoc);
                        if (textLoc != null) {
                            manifestJson.put(Constants.LUCENE_DIR_NAME, textLoc);
                        }

                        File datasetManifestFile = new File(dsBackupLoc, Constants.MANIFEST_FILE_NAME);
                        datasetManifestFile.createNewFile();
                        FileOutputStream fos = new FileOutputStream(datasetManifestFile);
                        try {
                            manifestJson.write(fos);
                        } finally {
                            fos.close();
                        }
                    }
                }
            }

            taskController.checkpoint();
            // create meta data directory
            File metaDir = new File(backupDir, Constants.META_DIR);
            // mkdirs returns false both when creation fails and when the directory already exists;
            // either case aborts with META_CREATE.
            if (!metaDir.mkdirs()) {
                throw new BackupException(Reason.META_CREATE,
                        MessageFormat.format(Messages.getServerString("BackupTask.metaCreate"), metaDir.getPath())); //$NON-NLS-1$
            }

            // backup advisor needed information
            AdvisorUtils.backup(metaDir, Constants.MANIFEST_FILE_NAME, advisor);

            // write out backup properties
            createProperties(new File(metaDir, Constants.PROP_FILE_NAME));
            // This is the size of the uncompressed directory. It is replaced by the zip size when
            // compressing.
            size = FileUtils.sizeOfDirectory(backupDir);

            // The listener is notified before compression begins. The finally block calls
            // backupDone again on every path, and failureCleanup may call it a third time.
            listener.backupDone();

            if (this.compress) {
                listener.statusChanged(BackupActivity.COMPRESSING, startTime, backupLocation, nodeId);

                taskController.checkpoint();

                // Requires free space at the location of at least the uncompressed size before
                // zipping.
                doCompressionSizeCheck(backupDir, this.location);

                logger.debug("Compressing backup"); //$NON-NLS-1$
                // From here on, the reported location and the metric refer to the zip file rather
                // than the directory.
                backupLocation = backupLocation + ".zip"; //$NON-NLS-1$
                zipFile = new File(backupLocation);
                ZipUtils.zip(backupDir, zipFile, backupDir.getName());
                size = FileUtils.sizeOf(zipFile);
                try {
                    // The directory is removed after zipping. If removal fails, the whole backup
                    // is reported as a ZIP_CLEANUP failure even though the zip exists.
                    FileUtils.deleteDirectory(backupDir);
                } catch (IOException x) {
                    throw new BackupException(Reason.ZIP_CLEANUP, x);
                }
            }

            status = "success"; //$NON-NLS-1$

            logger.info(MessageFormat.format(Messages.getServerString("BackupTask.complete"), backupLocation)); //$NON-NLS-1$
        } catch (KeyValueStoreException e) {
            logger.error(Messages.getServerString("BackupTask.io")); //$NON-NLS-1$
            logger.debug(e);
            status = "failed"; //$NON-NLS-1$
            details = e.getMessage();
            failureCleanup(backupDir);
        } catch (java.util.zip.ZipException e) {
            logger.error("", e); //$NON-NLS-1$
            status = "failed"; //$NON-NLS-1$
            details = e.getMessage();
            reason = Reason.ZIP;
            failureCleanup(zipFile);
        } catch (TaskAbortedException taskAbortedException) {
            logger.info(Messages.getServerString("BackupTask.aborted"), taskAbortedException); //$NON-NLS-1$
            status = "warnings"; //$NON-NLS-1$
            failureCleanup(backupDir);
        } catch (SecurityException e) {
            logger.error("", e); //$NON-NLS-1$
            status = "failed"; //$NON-NLS-1$
            details = e.getMessage();
            reason = Reason.SECURITY;
            failureCleanup(backupDir);
        } catch (DatasetProviderException e) {
            status = "failed"; //$NON-NLS-1$
            details = e.getMessage();
            reason = Reason.TDB;
            failureCleanup(backupDir);
        } catch (BackupException e) {
            logger.error(Messages.getServerString("BackupTask.fatal"), e); //$NON-NLS-1$
            status = "failed"; //$NON-NLS-1$
            details = e.getMessage();
            reason = e.getReason();
            failureCleanup(backupDir);
        } catch (Throwable x) {
            logger.error(Messages.getServerString("BackupTask.fatal"), x); //$NON-NLS-1$
            status = "failed"; //$NON-NLS-1$
            details = x.getMessage() + " " + Messages.getServerString("BackupTask.log"); //$NON-NLS-1$ //$NON-NLS-2$
            failureCleanup(backupDir);
        } finally {
            listener.backupDone();

            // The metric is written on every path, after backupDone, with the final location,
            // which ends in .zip only if compression got that far.
            writeMetric(startTime, System.currentTimeMillis(), status, backupLocation, size, details, reason);
            try {
                // The NOT_RUNNING update passes a null node id. An IOException from it is logged
                // at debug level and does not prevent the flag reset.
                listener.statusChanged(BackupActivity.NOT_RUNNING, startTime, backupLocation, null);
            } catch (IOException e) {
                logger.debug(e);
            }
            this.running.set(false);
        }
    }

    /**
     * Reads the AtomicBoolean, so other threads see the current state of run.
     */
    public boolean isRunning() {
        return this.running.get();
    }

    /**
     * Cleans up the failed backup directory and notifies the listener that the backup is done
     * @param backupDir Directory containing the failed backup
     */
    private void failureCleanup(File backupDir) {
        // Does nothing for a null or missing path, so it is harmless before the directory exists.
        // A deletion failure is only logged as a warning, and an IllegalStateException from
        // backupDone is logged at debug level.
        if (backupDir != null && backupDir.exists()) {
            try {
                FileUtils.deleteDirectory(backupDir);
            } catch (IOException e1) {
                logger.warn(Messages.getServerString("BackupTask.err.cleanup"), e1); //$NON-NLS-1$
            }

            try {
                listener.backupDone();
            } catch (IllegalStateException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(e);
                }
            }
        }
    }

    private void doCompressionSizeCheck(File backupDir, String location) throws BackupException {
        // Requires usable space at the location of at least the uncompressed size. For example, a
        // 3,000,000-byte directory needs 3,000,000 usable bytes, or the task fails with
        // NO_ZIP_SPACE.
        long sizeNeeded = FileUtils.sizeOfDirectory(backupDir);

        long sizeAvailable = new File(location).getUsableSpace();

        if (logger.isTraceEnabled()) {
            logger.trace("zip needed: " + sizeNeeded + " - available: " + sizeAvailable); //$NON-NLS-1$ //$NON-NLS-2$
        }

        if (sizeAvailable < sizeNeeded) {
            throw new BackupException(Reason.NO_ZIP_SPACE,
                    MessageFormat.format(Messages.getServerString("BackupTask.noZipSpace"), FileUtils.byteCountToDisplaySize(sizeNeeded))); //$NON-NLS-1$
        }
    }

    private void doSizeCheck(Collection<IDatasetProvider> providers, String backupDir) throws BackupException {
        long sizeNeeded = 0L;
        for (IDatasetProvider provider : providers) {
            if (provider instanceof ITdbDatasetProvider) {
                ITdbDatasetProvider tdbDS = (ITdbDatasetProvider) provider;
                // Each TDB dataset needs twice its reported size plus 100000. For example, sizes
                // 1,000,000 and 500,000 need 2,100,000 + 1,100,000 = 3,200,000 usable bytes at the
                // backup location, or the task fails with NO_SPACE.
                sizeNeeded += tdbDS.sizeOf() * 2 + 100000;
            }
        }
        // size check
        long sizeAvailable = (new File(backupDir)).getUsableSpace();
        if (logger.isTraceEnabled()) {
            logger.trace("needed: " + sizeNeeded + " - available: " + sizeAvailable); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (sizeAvailable < sizeNeeded) {
            throw new BackupException(Reason.NO_SPACE,
                    MessageFormat.format(Messages.getServerString("BackupTask.noSpace"), FileUtils.byteCountToDisplaySize(sizeNeeded))); //$NON-NLS-1$
        }
    }

    private void writeMetric(long start, long end, String status, String location, long size, String details, Reason reason) {
        // A non-positive size becomes an empty string rather than a byte count, and null details
        // become empty. The reason is stored by its enum name.
        BackupTaskHealthMetrics metric = new BackupTaskHealthMetrics(status, start, end, size > 0 ? FileUtils.byteCountToDisplaySize(size)
                : Constants.EMPTY_STRING, location, this.nodeId, details != null ? details : Constants.EMPTY_STRING, reason.name());
        // The metric is stamped with the end time and handed to the dispatcher.
        HealthMetric m = new HealthMetric(HealthMetricType.backup, metric.toString(false), Long.valueOf(end));
        this.metrics.push(m);

    }

    /**
     * Refuses to overwrite an existing file, failing with PROP_EXISTS. It then stores backup.time
     * as the current epoch milliseconds and backup.nodeid, which RestoreTask.getNodeIdOfBackup
     * reads back. A write error becomes PROP_CREATE, and a close error is only logged.
     */
    private final void createProperties(File propertiesFile) throws BackupException {
        if (propertiesFile.exists()) {
            throw new BackupException(Reason.PROP_EXISTS, MessageFormat.format(Messages.getServerString("BackupTask.fileExists"), //$NON-NLS-1$
                    propertiesFile.getPath()));
        }
        Properties props = new Properties();
        props.put(Constants.BACKUP_PROP, Long.toString(System.currentTimeMillis()));
        props.put(Constants.BACKUP_NODE_ID, this.nodeId);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(propertiesFile);
            props.store(out, Constants.EMPTY_STRING);
        } catch (IOException e) {
            throw new BackupException(Reason.PROP_CREATE, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.warn(Messages.getServerString("BackupTask.err.propfile"), e); //$NON-NLS-1$
                }
            }
        }
    }

}

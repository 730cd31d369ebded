/*
 * Restores a node from backup files already placed in a data directory, reading the layout that
 * BackupTask writes. getNodeIdOfBackup reads the node id stored in metadata/backup.properties.
 * restore first deletes the tdb and text index directories the advisor lists to clear and hands
 * the metadata manifest to AdvisorUtils.restore. It then copies each datasets/<name> subdirectory
 * into the location the advisor gives for that name. Afterwards it deletes the metadata and
 * datasets directories, clears the restore flags in the config file and returns a health metric;
 * cleanup or config-save failures downgrade the status to warnings, while earlier failures
 * propagate as exceptions.
 */
package com.ibm.team.integration.lqe.lib.backup.impl;

import com.ibm.team.integration.lqe.lib.backup.IRestoreAdvisor;
import com.ibm.team.integration.lqe.lib.backup.RestoreTaskHealthMetrics;
import com.ibm.team.integration.lqe.lib.backup.nls.Messages;
import com.ibm.team.integration.lqe.lib.dataset.IDataPartitionConfig;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.integration.lqe.lib.utils.config.ILqeFileConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class RestoreTask {

    private static final Log logger = LogFactory.getLog(RestoreTask.class);

    /**
     * Obtain node id of an LQE node from its backup.
     *
     * @param dataDir the LQE node's data directory
     * @return the LQE node id to be restored
     * @throws RestoreException          indicates the node id is invalid
     * @throws FileNotFoundException     The file at the path does not exist
     * @throws IOException               Problem reading the properties for the backup information
     * @throws IllegalArgumentException  Application directory is null
     */
    public static String getNodeIdOfBackup(File dataDir) throws RestoreException, FileNotFoundException, IOException {
        if (dataDir == null) {
            throw new IllegalArgumentException("application directory can not be null"); //$NON-NLS-1$
        }

        File metaDir = new File(dataDir, Constants.META_DIR);

        // This is the same path, relative to the backup root, that BackupTask.createProperties
        // writes.
        File propFile = new File(metaDir, Constants.PROP_FILE_NAME);

        if (!propFile.exists()) {
            throw new RestoreException(MessageFormat.format("Can not restore because application directory does not contain file, {0}.", //$NON-NLS-1$
                    Constants.PROP_FILE_NAME));
        }

        Properties props = new Properties();
        // The reader is closed in finally, where a close failure is only logged. A load failure
        // still propagates as IOException.
        FileReader fs = new FileReader(propFile);
        try {
            props.load(fs);
        } finally {
            try {
                fs.close();
            } catch (IOException e) {
                logger.warn(Messages.getServerString("BackupTask.err.propfile"), e); //$NON-NLS-1$
            }
        }
        String nodeId = props.getProperty(Constants.BACKUP_NODE_ID);
        // A missing or empty backup.nodeid is treated as an incompatible backup.
        if (nodeId == null || nodeId.isEmpty()) {
            throw new RestoreException(
                    "Can not restore a LQE node because the backup is incompatible. Please create a new backup and try again."); //$NON-NLS-1$
        }
        return nodeId;
    }

    /**
     * Restore an LQE node's backup to the given application directory and clear the
     * "lqe.restore" flags in the LQE config file.
     *
     *
     * @param dataDir   the LQE node's data directory
     * @param advisor   a platform specific @see RestoreAdvisor that will be used to restore the backup (can not be null)
     * @param fileConfig   The LQE config file
     * @return a RestoreTaskHealthMetrics object containing the result of the restore attempt
     * @throws RestoreException          indicates the backup can not be restored
     * @throws IOException               Problem reading or copying the backup files
     * @throws IllegalArgumentException  Application directory is null or the advisor is null
     */
    public static RestoreTaskHealthMetrics restore(File dataDir, IRestoreAdvisor advisor, ILqeFileConfiguration fileConfig)
            throws RestoreException, IOException {
        // Both start empty. The status becomes success only after every dataset is copied, and
        // either cleanup step below can downgrade it.
        String status = Constants.EMPTY_STRING;
        String details = Constants.EMPTY_STRING;
        long startTime = System.currentTimeMillis();
        logger.info(Messages.getServerString("RestoreTask.request")); //$NON-NLS-1$

        if (dataDir == null) {
            throw new IllegalArgumentException("application directory can not be null"); //$NON-NLS-1$
        }
        if (advisor == null) {
            throw new IllegalArgumentException("advisor can not be null"); //$NON-NLS-1$
        }

        File metaDir = new File(dataDir, Constants.META_DIR);

        // This absolute metadata path appears in the messages, including the one for a missing
        // dataDir.
        String metaDirName = metaDir.getAbsolutePath();
        if (!dataDir.exists()) {
            throw new RestoreException(MessageFormat.format(Messages.getServerString("RestoreTask.appdir"), metaDirName)); //$NON-NLS-1$
        }
        if (!metaDir.exists() || !metaDir.isDirectory()) {
            throw new RestoreException(MessageFormat.format(Messages.getServerString("RestoreTask.metadir"), metaDirName)); //$NON-NLS-1$
        }

        // Every location the advisor lists is deleted before anything is copied, so a later
        // exception leaves those directories deleted. The paths are used exactly as the config
        // returns them.
        for (IDataPartitionConfig datasetConfig : advisor.getDatasetsToClear()) {
            File tdbLoc = new File(datasetConfig.getTdbLocation());
            if (tdbLoc.exists()) {
                logger.debug("Removing old tdb: " + tdbLoc.getAbsolutePath()); //$NON-NLS-1$
                FileUtils.deleteDirectory(tdbLoc);
            }

            // The text index location is optional; null means there is nothing to delete.
            String text = datasetConfig.getTextIndexLocation();
            if (text != null) {
                File textLoc = new File(text);
                if (textLoc.exists()) {
                    logger.debug("Removing old text: " + textLoc.getAbsolutePath()); //$NON-NLS-1$
                    FileUtils.deleteDirectory(textLoc);

                }
            }

        }

        logger.info(MessageFormat.format(Messages.getServerString("RestoreTask.start"), metaDirName)); //$NON-NLS-1$

        // Reads the advisor manifest that AdvisorUtils.backup wrote under the same file name.
        AdvisorUtils.restore(metaDir, Constants.MANIFEST_FILE_NAME, advisor);

        logger.info(Messages.getServerString("RestoreTask.success")); //$NON-NLS-1$

        File datasetsDir = new File(dataDir, "datasets"); //$NON-NLS-1$

        // A backup without a datasets directory restores only the advisor metadata.
        if (datasetsDir.exists() && datasetsDir.isDirectory()) {
            for (File dataset : datasetsDir.listFiles()) {
                if (dataset.isDirectory()) {
                    String datasetName = dataset.getName();
                    logger.debug("Attempting to restore dataset: " + datasetName); //$NON-NLS-1$
                    // The subdirectory name is the partition name BackupTask used, and the advisor
                    // maps it to the target config. An unknown name aborts the whole restore,
                    // possibly after other datasets were already copied, since listFiles gives no
                    // fixed order.
                    IDataPartitionConfig datasetConfig = advisor.getNormalizedDatasetToRestore(datasetName);
                    if (datasetConfig == null) {
                        throw new RestoreException(MessageFormat.format(Messages.getServerString("RestoreTask.backupinvalid"), //$NON-NLS-1$
                                datasetName));
                    } else {
                        File datasetManifestFile = new File(dataset, Constants.MANIFEST_FILE_NAME);
                        // A dataset directory without a manifest is skipped with no message.
                        if (datasetManifestFile.exists()) {
                            InputStream input = null;
                            try {
                                input = new FileInputStream(datasetManifestFile);

                                JSONObject datasetManifest = new LqeJsonObject(input);
                                File tdbLoc = new File(datasetConfig.getTdbLocation());
                                // A relative tdb location resolves against dataDir; for example,
                                // tdb/main becomes dataDir/tdb/main.
                                if (!tdbLoc.isAbsolute()) {
                                    tdbLoc = new File(dataDir, tdbLoc.toString());
                                }
                                if (tdbLoc.exists()) {
                                    logger.debug("Removing existing tdb: " + tdbLoc.getAbsolutePath()); //$NON-NLS-1$
                                    FileUtils.deleteDirectory(tdbLoc);
                                }
                                // The source is the indexTdb subdirectory if present, otherwise a
                                // subdirectory named like the target's last path element, e.g.
                                // main for dataDir/tdb/main.
                                File from = new File(dataset, Constants.INDEX_DIR_NAME);
                                if (!from.exists()) {
                                    from = new File(dataset, tdbLoc.getName());
                                }
                                logger.debug("Copying tdb from " + from.getAbsolutePath() + " to " + tdbLoc.getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
                                FileUtils.copyDirectory(from, tdbLoc);

                                File textLoc = null;
                                // The text index is restored only if the manifest has the
                                // textIndex key and the config returns a non-null text location.
                                if (datasetManifest.containsKey(Constants.LUCENE_DIR_NAME)
                                        && datasetConfig.getTextIndexLocation() != null) {
                                    textLoc = new File(datasetConfig.getTextIndexLocation());
                                }
                                if (textLoc != null) {
                                    if (!textLoc.isAbsolute()) {
                                        textLoc = new File(dataDir, textLoc.toString());
                                    }
                                    if (textLoc.exists()) {
                                        logger.debug("Removing existing text: " + textLoc.getAbsolutePath()); //$NON-NLS-1$
                                        FileUtils.deleteDirectory(textLoc);
                                    }
                                    // Uses the same fallback as the tdb: textIndex first, then the
                                    // target's last path element.
                                    from = new File(dataset, Constants.LUCENE_DIR_NAME);
                                    if (!from.exists()) {
                                        from = new File(dataset, textLoc.getName());
                                    }
                                    logger.debug("Copying text from " + from.getAbsolutePath() + " to " + textLoc.getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$
                                    FileUtils.copyDirectory(from, textLoc);
                                }
                            } catch (JSONException e) {
                                // A malformed manifest becomes a RestoreException naming its
                                // canonical path. The stream is closed in finally either way.
                                throw new RestoreException(MessageFormat.format(Messages.getServerString("RestoreTask.datasetManifestParseError"), //$NON-NLS-1$
                                        datasetManifestFile.getCanonicalPath()), e);
                            } finally {
                                if (input != null) {
                                    input.close();
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when no exception escaped the copies. Failures before this point propagate,
        // and no metric is returned for them.
        status = "success"; //$NON-NLS-1$
        // The metadata and datasets directories are removed from dataDir after a successful copy.
        // An IOException here leaves the restored data in place and only downgrades the status to
        // warnings, with a details message.
        try {
            // clean up
            FileUtils.deleteDirectory(metaDir);
            if (datasetsDir.exists() && datasetsDir.isDirectory()) {
                FileUtils.deleteDirectory(datasetsDir);
            }
        } catch (IOException e) {
            logger.warn(MessageFormat.format(Messages.getServerString("RestoreTask.warn.deletedir"), metaDirName), e); //$NON-NLS-1$
            status = "warnings"; //$NON-NLS-1$
            details = MessageFormat.format(Messages.getServerString("RestoreTask.deletedir"), metaDirName); //$NON-NLS-1$
        }

        try {
            // Both restore flags are set to false and saved. On ConfigurationException the status
            // becomes warnings and a message is appended, separated by a space from any cleanup
            // message already in details.
            fileConfig.setProperty(Constants.CONFIG_RESTORE, false);
            fileConfig.setProperty(Constants.CONFIG_RESTORE_NODE_ID, false);
            fileConfig.save();
        } catch (ConfigurationException e) {
            logger.error(MessageFormat.format(Messages.getServerString("RestoreTask.manuallyRemove"), //$NON-NLS-1$
                    Constants.CONFIG_RESTORE, Constants.LQE_CONFIG_FILENAME), e);
            status = "warnings"; //$NON-NLS-1$
            if (!details.isEmpty()) {
                details += " "; //$NON-NLS-1$
            }
            details += MessageFormat.format("Restore was successful but an error occurred removing property, {0}.", //$NON-NLS-1$
                    Constants.CONFIG_RESTORE);
        }


        // The end time is taken when the metric is built.
        return new RestoreTaskHealthMetrics(status, startTime, System.currentTimeMillis(), (details != null ? details : Constants.EMPTY_STRING));
    }

}

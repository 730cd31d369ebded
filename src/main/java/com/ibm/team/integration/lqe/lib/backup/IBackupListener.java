package com.ibm.team.integration.lqe.lib.backup;

import java.io.IOException;

/**
 * Represents an interface that a backup task can use to notify the entity which
 * is requiring the backup work of some of the backup progress.
 *
 */
public interface IBackupListener {

    /**
     * Prepares all of the services for a backup to be done.
     * Used primarily to suspend background tasks and let current
     * tasks finish.
     */
    public void prepareForBackup();

    /**
     * Check if the backup is in the prepare backup state.<br>
     * Prepare for backup is supposed to block until it is in
     * the prepared state, but there is still lag in the system
     * resources getting updated so this method lets the 
     * backup task poll whether or not the 
     * preparation work has finished for backup
     * 
     * @return true when the system is prepared for backup
     */
    public boolean isPrepared();

    /**
     * The backup is done and the services can resume all background work
     */
    public void backupDone();

    /**
     * @param activity
     *            the activity
     * @param startTime
     *            the start time of the activity or 0 if not known
     * @param location
     *            the location of the activity. Otherwise null if not known
     */
    public void statusChanged(BackupActivity activity, long startTime, String location, String reason) throws IOException;

    /**
     * Returns true if the specified Key Value store is in the middle of a
     * compaction. This is created since an active compaction would limit the
     * backup
     * 
     * @param backupLocation
     *            the backup file that is getting backed up
     */
    boolean isCompactionRunning(String backupLocation) throws IOException;

    /**
     * Returns if the backup provider is in the middle of a process that creates
     * an index
     * 
     * @param backupLocation
     *            the backup file that is getting backed up
     */
    boolean isIndexingProcessRunning(String backupLocation) throws IOException;

}

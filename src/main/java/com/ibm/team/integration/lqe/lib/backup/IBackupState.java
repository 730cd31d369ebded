package com.ibm.team.integration.lqe.lib.backup;

/**
 * Represents the current state of the backup processor 
 */
public interface IBackupState {

    /**
     * @return the current backup activity
     */
    public BackupActivity getActivity();
    
    /**
     * @return true iff getActivity().isRunning()
     */
    public boolean isRunning();
    
    /**
     * @return true iff getActivity().isPreparing()
     */
    public boolean isPreparing();
    
    /**
     * @return the backup task start time or 0 if unknown or not started
     */
    public long getLastStartTime();
    
    /**
     * @return the backup task location or null if unknown or not started
     */
    public String getLastLocation();

    /**
     * @return the backup now directory if there is a pending backup now.
     *         Otherwise this returns null.
     */
    public String getBackupNowDirectoryPath();

    /**
     * @return true if the pending backup should be compressed. Otherwise false
     */
    public boolean isBackupNowCompressed();

    /**
     * @return the NodeId that is backing up or will 
     *         backup now.
     */
    public String getNodeId();
    
}

/*
 * Lists the phases of a backup, each with a running flag and a preparing flag, and maps such a
 * pair of flags back to a phase.
 */
package com.ibm.team.integration.lqe.lib.backup;

public enum BackupActivity {

    NOT_RUNNING(false, false), 
    PREPARING(true, true),
    RUNNING(true, false),
    COMPRESSING(false, false);

    private final boolean running;
    private final boolean preparing;
    
    private BackupActivity(boolean running, boolean preparing){
        this.running = running;
        this.preparing = preparing;
    }
    
    public boolean isRunning() {
        return running;
    }
    
    public boolean isPreparing() {
        return preparing;
    }
    
    /**
     * Preparing wins over running, so (true, true) and (false, true) both give PREPARING;
     * COMPRESSING is never produced here.
     */
    public static BackupActivity convertFromBooleans(boolean running, boolean preparing){
        if (preparing) {
            return PREPARING;
        } else if (running) {
            return RUNNING;
        }
        return NOT_RUNNING;
    }
}

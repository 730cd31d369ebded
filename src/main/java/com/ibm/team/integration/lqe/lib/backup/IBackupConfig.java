/*
 * Adds to a daily schedule the owning node, the target directory, and enabled and compression
 * switches.
 */
package com.ibm.team.integration.lqe.lib.backup;

import com.ibm.team.integration.lqe.lib.utils.service.IDailySchedule;

public interface IBackupConfig extends IDailySchedule {

    public String getNodeId();
    
    public String getBackupDirectoryPath();

    public boolean isEnabled();

    public boolean isCompressed();
    
}

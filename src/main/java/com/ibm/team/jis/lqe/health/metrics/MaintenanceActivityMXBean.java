package com.ibm.team.jis.lqe.health.metrics;

import com.ibm.team.integration.lqe.lib.backup.BackupTaskHealthMetrics;
import com.ibm.team.jis.lqe.compaction.CompactionTaskMetrics;
import com.ibm.team.jis.lqe.health.ntp.ClockVerificationResult;

/**
 * MXBean interface. JMX exposes each getter as a read-only attribute, and the returned types must
 * map to open types.
 */
public interface MaintenanceActivityMXBean {

    /**
     * @return a {@link CompactionTaskMetrics} instance filled in with metrics from the last
     *         completed compaction task. May be <code>null</code> if no compaction tasks have
     *         completed yet
     */
    CompactionTaskMetrics getPreviousCompactionMetrics();
    
    /**
     * @return a {@link BackupTaskHealthMetrics} instance filled in with metrics from the last
     * completed backup task. May be <code>null</code> if no backup tasks have completed yet
     */
    BackupTaskHealthMetrics getPreviousBackupMetrics();
    
    /**
     * @return a {@link ClockVerificationResult} instance filled in with data from the latest
     * clock verification task
     */
    ClockVerificationResult getPreviousSystemClockMetrics();
}

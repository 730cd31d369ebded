/*
 * Extends IOperation with a status, the task in progress and a long timestamp.
 */
package com.ibm.team.integration.lqe.lib.indexer;

import com.ibm.team.integration.lqe.lib.trsparser.IOperation;

public interface IOperationStatus extends IOperation {
    
    /**
     * Eight states: one scheduled, one in progress, two completed, three aborted, and BUSY.
     */
    enum OpStatus {
        SCHEDULED,
        IN_PROGRESS,
        COMPLETED, 
        COMPLETED_WITH_ERRORS, 
        ABORTED,
        ABORTED_UNRECOVERABLE,  
        ABORTED_RETRY,
        BUSY;
        
    }
    
    enum OpTask {
        DELETE,
        INDEX,
        VALIDATION;
    }
    
    OpStatus getStatus();
    
    OpTask getTaskInProgress();
    
    long getTimestamp();
}

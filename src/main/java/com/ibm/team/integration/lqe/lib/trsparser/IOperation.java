package com.ibm.team.integration.lqe.lib.trsparser;

/**
 * Interface that represents an operation to be taken.
 * 
 */
public interface IOperation {

    /**
     * REINDEX, CLEANUP and VALIDATION also exist in INodeOperation.NodeOpType. They are constants
     * of separate enums and never compare equal across them.
     */
    public enum OpType {
        INITIAL_INDEXING,
        REINDEX,
        REMOVE,
        CLEANUP,
        VALIDATION;
    }

    /** @return the unique identifier for this request. */
    public String getUniqueId();
    
    /** @return the type of request */
    public OpType getType();
    
    /** @return the time when this request was scheduled to execute. Null implies current or immediate processing. */
    public Long getScheduledTime();
    
    /** @return whether this operation has been cancelled. */
    public boolean isCancelled();
}

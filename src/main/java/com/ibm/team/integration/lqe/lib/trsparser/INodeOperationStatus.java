package com.ibm.team.integration.lqe.lib.trsparser;

/**
 * Interface that represents an operation to be taken on a node.
 * 
 */
public interface INodeOperationStatus extends INodeOperation {

    /**
     * Enum representing the different states of node operations.
     */
    public enum NodeOpStatus {
        /**
         * Only two states exist; there is no failed or in-progress value.
         */
        NEW,
        PROCESSED
    }

    /** @return the current status */
    NodeOpStatus getStatus();
}

package com.ibm.team.integration.lqe.lib.trsparser;

/**
 * Interface that represents an operation to be taken on a node.
 * 
 */
public interface INodeOperation {

    public enum NodeOpType {
        RETRY_SKIPPED,
        CONTINUE_CHANGELOG,
        CLEAR_SKIPPED,
        PAUSE_INDEXING,
        RESUME_INDEXING,
        REINDEX,
        FORCE_UPDATE,
        CLEAR_INVALID,
        CLEANUP,
        VALIDATION;

        /**
         * Gives special handling to legacy operation NodeOpType values 
         * 
         * @param s the name of the operation type
         * @return the correct NodeOpType value
         */
        public static NodeOpType handleLegacyValueOf(String s) {
            // REPLAY_SKIPPED is an older name read as RETRY_SKIPPED. Any other unknown name makes
            // valueOf throw IllegalArgumentException, and null makes it throw
            // NullPointerException.
            if ("REPLAY_SKIPPED".equals(s)) {
                return RETRY_SKIPPED;
            } else {
                return valueOf(s);
            }
        }
    }

    /** @return the unique identifier for this request. */
    String getUniqueId();

    /** @return the type of request */
    NodeOpType getType();
}

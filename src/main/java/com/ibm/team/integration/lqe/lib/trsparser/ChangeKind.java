package com.ibm.team.integration.lqe.lib.trsparser;

/**
 * Represents the kind of change. Note this doesn't differentiate between patches and full changes. 
 * This is because full changes may return a patch {@link ChangeLogPatch}, or as a full change (deletion and addition) 
 * depending on the support of the source ITRS.
 * 
 */
public enum ChangeKind
{
    /**
     * The entry is defining a new resource
     */
    CREATION,
    /**
     * The entry is describing modification changes
     */
    MODIFICATION,
    /**
     * The entry is defining the deletion of a resource
     */
    DELETION
}

/*
 * Decides for each Throwable whether the failure it reports may be skipped.
 */
package com.ibm.team.integration.lqe.lib.indexer;

public interface ISkipPolicy {

    boolean isSkippable(Throwable exception);
}

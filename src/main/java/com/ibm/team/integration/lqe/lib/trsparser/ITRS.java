package com.ibm.team.integration.lqe.lib.trsparser;

/**
 * A tracked resource set read from a provider: its base (the member resources at the cutoff
 * event) and its change log.
 */
public interface ITRS {

    /**
     * @return the handle that reads the base, one page at a time
     */
    IBaseHandle getBaseResourcesHandle();

    /**
     * @return the handle that reads the change log, one segment at a time
     */
    IChangeLogHandle getChangeLogHandle();
}

package com.ibm.team.integration.lqe.lib.trsparser;

/**
 * Updates one or more metrics about a TRS
 * 
 */
public interface ITRSMetricsTracker {

    /**
     * Takes no arguments and returns nothing, so each implementation holds the state it updates.
     */
    public abstract void updateMetrics();
    
}

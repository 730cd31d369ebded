package com.ibm.team.integration.lqe.lib.dataset;

/**
 * Instances provide information on the current graph metrics.
 */
public interface IGraphMetrics
{
    /**
     * Returns the graph count.
     *
     * @return the graph count.
     */
    long getGraphCount();

    /**
     * Returns a JSON string representation of this instance.
     *
     * @param pretty pretty print the JSON.
     *
     * @return a JSON string representation of this instance.
     */
    String toString(boolean pretty);
}

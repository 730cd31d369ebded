package com.ibm.team.integration.lqe.lib.dataset;

/**
 * Reports a count for a single graph, looked up by name.
 */
public interface IGraphCountProvider
{
    public Long getGraphCount(String graphName);
}

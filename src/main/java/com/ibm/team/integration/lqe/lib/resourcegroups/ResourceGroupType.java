package com.ibm.team.integration.lqe.lib.resourcegroups;

/**
 * This enum lists all of the resource group types.
 * 
 */
public enum ResourceGroupType {
    /**
     * ROOT type represents the top of the hierarchy
     */
    ROOT,
    /**
     * INDEX type represents the index protection
     */
    INDEX,
    /**
     * DATASOURCE type represents the data source protection
     */
    DATASOURCE,
    /**
     * ACCESS CONTEXT represents access context protection
     */
    ACCESS_CONTEXT,
    /**
     * NAMED GRAPH represents named graph protection
     */
    NAMED_GRAPH
}

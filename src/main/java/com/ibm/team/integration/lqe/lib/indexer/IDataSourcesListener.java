package com.ibm.team.integration.lqe.lib.indexer;

import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;

/**
 * A listener that gets called when data sources are added, updated or removed.
 */
public interface IDataSourcesListener {

    public void addedDataSource(ITrsDescription description);

    public void updatedDataSource(ITrsDescription description);

    /**
     * Removal is reported by id only; no description is passed.
     */
    public void removedDataSource(String id);

}

/*
 * Lifecycle and write contract for a Lucene full-text index builder: open, close and invalidate;
 * flush, commit and optimize steps; per-graph model and patch updates; and a write statistic.
 */
package com.ibm.team.integration.lqe.lib.dataset;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.integration.lqe.lib.model.ITrsNamedModel;
import com.ibm.team.integration.lqe.lib.utils.RunningStat;

/**
 * Lucene index builder.
 */
public interface ILuceneIndexBuilder
{
    boolean isOpen();
    void open() throws DatasetProviderException;
    void close() throws DatasetProviderException;

    void invalidate() throws DatasetProviderException;
    void flush() throws DatasetProviderException;
    void commit() throws DatasetProviderException;
    void optimize() throws DatasetProviderException;

    void updateNamedModel(String key, Model model) throws DatasetProviderException;

    /**
     * Takes the graph's local node id along with the patch, unlike updateNamedModel, which takes a
     * string key.
     */
    void updatePatch(ITrsNamedModel patch, Node localGraphNodeId) throws DatasetProviderException;

    RunningStat getWriteStat();
}

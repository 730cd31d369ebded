/*
 * Receives lists of TRS named models and can be reopened; both calls report failure as
 * IndexerTargetException.
 */
package com.ibm.team.integration.lqe.lib.indexer;

import com.ibm.team.integration.lqe.lib.model.ITrsNamedModel;

import java.util.List;

public interface IIndexerTarget {

    void updateNamedModels(final List<ITrsNamedModel> namedModels) throws IndexerTargetException;
    
    void reopen() throws IndexerTargetException;
}

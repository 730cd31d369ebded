/*
 * Reads TRS descriptions and per-id indexing states as maps keyed by id, and creates or removes
 * entries by id. Every call may throw IOException.
 */
package com.ibm.team.integration.lqe.lib.indexer;

import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;

import java.io.IOException;
import java.util.Map;

public interface IDataSources {

    Map<String, ? extends ITrsDescription> getTrsDescriptions() throws IOException;

    Map<String, ? extends ITrsIndexingState> getTrsStates() throws IOException;

    ITrsIndexingState createTrsState(String id) throws IOException;

    void remove(String id) throws IOException;

}

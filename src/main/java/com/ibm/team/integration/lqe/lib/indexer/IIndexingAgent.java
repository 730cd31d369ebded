package com.ibm.team.integration.lqe.lib.indexer;

import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.indexer.metrics.IIndexingAgentHealthMetricsMXBean;
import com.ibm.team.integration.lqe.lib.trsparser.ITrsDescription;

import java.io.IOException;

/**
 * Controls an Indexer Task
 */
public interface IIndexingAgent extends IIndexingAgentHealthMetricsMXBean {
    /**
     * Reviews a {@link ITrsDescription} for processing
     * 
     * @param trsDescription
     * @throws IllegalStateException
     * @throws IOException 
     */
    void review(ITrsDescription trsDescription) throws IllegalStateException, IOException;

    /**
     * Requests that the Event Loop is completed
     * 
     */
    void requestCompletion();

    /**
     * requestCompletion only asks for completion; this reports whether it has happened.
     */
    boolean isCompleted();

    void shutdown();

    boolean isShutdown();

    /**
     * pause and resume declare IllegalStateException, so callers must handle it when the agent's
     * state does not allow the change.
     */
    void pause() throws IllegalStateException;

    boolean isPaused();

    void resume() throws IllegalStateException;

    void addTarget(final String id, IDatasetProvider datasetProvider);

    void removeTarget(final String id);
}

/*
 * Holds an unchanging snapshot of a TDB dataset's transaction counters together with suspension
 * statistics, and can render it as JSON. The main constructor copies the counters out of a
 * SysTxnState, and the no-argument one yields an all-zero state. toString goes through toJSON, so
 * both give the same text.
 */
package com.ibm.team.integration.lqe.lib.dataset.tdb;

import com.hp.hpl.jena.tdb.transaction.SysTxnState;

import org.apache.wink.json4j.JSONObject;

/**
 * Snapshot of the TDB transaction state of a dataset.
 */
public class TdbTxnState {
    
    /**
     * Null only in the state built by the no-argument constructor.
     */
    public final SysTxnState sysTxnState;

    public final long activeReaders, activeWriters,
                      finishedReaders, committedWriters, abortedWriters,
                      pendingWritebacks;

    public final boolean suspensionPending;
    public final long suspensionCompletions;
    public final long suspensionTimeouts;
    public final long suspensionErrors;
    public final long heapSuspensions;
    public final long stackSuspensions;

    /**
     * Package-private, so instances come from this package. The counters are copied into final
     * fields here, so they stay fixed for this object's life.
     */
    TdbTxnState(SysTxnState sysTxnState, boolean suspensionPending, long suspensionCompletions,
            long suspensionTimeouts, long suspensionErrors, long heapSuspensions,
            long stackSuspensions) {
        if (sysTxnState == null)
            throw new IllegalArgumentException("sysTxnState == null");

        this.sysTxnState = sysTxnState;
        this.activeReaders = sysTxnState.activeReaders;
        this.activeWriters = sysTxnState.activeWriters;
        this.finishedReaders = sysTxnState.finishedReaders;
        this.committedWriters = sysTxnState.committedWriters;
        this.abortedWriters = sysTxnState.abortedWriters;
        // Filled from the SysTxnState's queuedCommits field.
        this.pendingWritebacks = sysTxnState.queuedCommits;
        this.suspensionPending = suspensionPending;
        this.suspensionCompletions = suspensionCompletions;
        this.suspensionTimeouts = suspensionTimeouts;
        this.suspensionErrors = suspensionErrors;
        this.heapSuspensions = heapSuspensions;
        this.stackSuspensions = stackSuspensions;
    }

    /**
     * Every counter is zero, suspensionPending is false and sysTxnState is null.
     */
    TdbTxnState() {
        this.sysTxnState = null;
        this.activeReaders = 0;
        this.activeWriters = 0;
        this.finishedReaders = 0;
        this.committedWriters = 0;
        this.abortedWriters = 0;
        this.pendingWritebacks = 0;
        this.suspensionPending = false;
        this.suspensionCompletions = 0;
        this.suspensionTimeouts = 0;
        this.suspensionErrors = 0;
        this.heapSuspensions = 0;
        this.stackSuspensions = 0;
    }

    /**
     * Get a JSON object representation of the state.
     */
    public JSONObject toJSON() {
        return JSONUtil.toObject(this);
    }

    @Override
    public String toString() {
        // Each call builds a new JSON object and renders it.
        return this.toJSON().toString();
    }
}

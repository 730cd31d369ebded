/*
 * Records per-statement execution times for one thread. JDBCTracker calls notifyTransaction, and
 * readers take snapshots with getTransactions.
 */
package com.ibm.team.integration.lqe.lib.jdbc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects the execution times of the database statements run on the thread it is registered for
 * with {@link JDBCTracker#addListener(long, TransactionListener)}.
 */
public class TransactionListener {

    /**
     * A synchronized list, because the thread that records times and the thread that reads them
     * may differ.
     */
    private final List<Long> transactions = Collections.synchronizedList(new ArrayList<Long>());

    /**
     * Called once per statement with its execution time in milliseconds.
     */
    public void notifyTransaction(long executionTimeInMS) {
        this.transactions.add(Long.valueOf(executionTimeInMS));
    }

    /**
     * @return the execution times reported so far, in milliseconds, oldest first
     */
    public List<Long> getTransactions() {
        // Copying iterates the list, and iterating a synchronized list is safe only while its lock
        // is held. The returned copy can then be used without locking.
        synchronized (this.transactions) {
            return new ArrayList<Long>(this.transactions);
        }
    }
}

/*
 * Names the timed operations whose stats the transaction manager can track.
 */
package com.ibm.team.integration.lqe.lib.utils;

public enum RunningStatType {
    READ_WAIT,
    READ_TIME,
    WRITE_WAIT,
    WRITE_TIME,
    TDB_SYNC,
    GRAPH_PROCESSING,
    QUERY_WAIT,
    QUERY_TIME,
    LUCENE_WRITE
}

/*
 * Test helper that hands out pooled DataSources over in-memory Derby databases, each a new empty
 * database, optionally with a key-value table already created.
 */
package com.ibm.team.integration.lqe.lib.kvstore;

import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * Test helper: a fresh in-memory Derby database with one key-value table.
 */
public final class DerbyStores {

    /**
     * Numbers the databases, so each call gets a new name and therefore a new, empty database.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();

    private DerbyStores() {
    }

    public static DataSource newDataSource() {
        BasicDataSource ds = new BasicDataSource();
        // "memory:" keeps the database out of the file system, and create=true makes Derby create
        // it on first connect.
        ds.setUrl("jdbc:derby:memory:kvtest" + COUNT.incrementAndGet() + ";create=true");
        return ds;
    }

    /**
     * Declares KeyValueStoreException because createIfMissing can throw it.
     */
    public static DataSource newDataSourceWithTable(String table) throws KeyValueStoreException {
        DataSource ds = newDataSource();
        KeyValueStoreTable.createIfMissing(ds, table);
        return ds;
    }
}

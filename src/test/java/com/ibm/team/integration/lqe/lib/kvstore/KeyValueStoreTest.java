/*
 * Tests KeyValueStore over a fresh in-memory Derby table for each test. Two stores with different
 * id factories share that one table, which shows that each store sees only its own keys. Covers
 * versioned add, set and delete with their exceptions, forceSet, LIKE-pattern lookups and
 * counting, and batch adds that skip existing keys.
 */
package com.ibm.team.integration.lqe.lib.kvstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.id.TempStoreId;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;

/**
 * The key-value store over embedded Derby: the SQL provider chosen for Derby, versioned writes and
 * the scoping of stores that share one table.
 */
public class KeyValueStoreTest {

    private DataSource ds;
    /**
     * Both stores point at kv_test, so the scoping test can check that each one sees only its own
     * rows.
     */
    private KeyValueStore<ConfigStoreId> config;
    private KeyValueStore<TempStoreId> temp;

    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() throws Exception {
        // A new database per test, so no state carries over between tests.
        ds = DerbyStores.newDataSourceWithTable("kv_test");
        config = new KeyValueStore<ConfigStoreId>(ds, "kv_test", StoreIdFactory.Config);
        temp = new KeyValueStore<TempStoreId>(ds, "kv_test", StoreIdFactory.Temp);
    }

    @Test
    public void tableIsCreatedOnce() throws Exception {
        assertTrue(KeyValueStoreTable.exists(ds, "kv_test"));
        // createIfMissing returns false when the table already exists.
        assertEquals(false, KeyValueStoreTable.createIfMissing(ds, "kv_test"));
    }

    @Test
    public void versionedWritesDetectConflicts() throws Exception {
        config.add("a", b("one"));
        KeyValuePair kvp = config.get("a");
        // A newly added key starts at version 1.
        assertEquals(1L, kvp.version);
        assertArrayEquals(b("one"), kvp.value);

        // set takes the expected current version and returns the new one: 1 becomes 2.
        assertEquals(2L, config.set("a", b("two"), 1L));
        try {
            // The key is now at version 2, so passing 1 is refused.
            config.set("a", b("three"), 1L);
            fail("stale version accepted");
        } catch (VersionMismatchException e) {
            // expected
        }
        try {
            // A key that does not exist is reported as KeyNotFoundException.
            config.set("missing", b("x"), 1L);
            fail("missing key accepted");
        } catch (KeyNotFoundException e) {
            // expected
        }
        try {
            config.add("a", b("again"));
            fail("duplicate key accepted");
        } catch (KeyAlreadyExistsException e) {
            // expected
        }
        try {
            // Delete also checks the version; 1 is stale here, and 2 below succeeds.
            config.delete("a", 1L);
            fail("stale delete accepted");
        } catch (VersionMismatchException e) {
            // expected
        }
        config.delete("a", 2L);
        try {
            config.get("a");
            fail("deleted key found");
        } catch (KeyNotFoundException e) {
            // expected
        }
    }

    @Test
    public void forceSetInsertsAndBumpsVersion() throws Exception {
        // forceSet needs no version: the first call inserts the key at version 1, the second
        // overwrites it and raises the version to 2.
        config.forceSet("k", b("v1"));
        config.forceSet("k", b("v2"));
        KeyValuePair kvp = config.get("k");
        assertEquals(2L, kvp.version);
        assertArrayEquals(b("v2"), kvp.value);
    }

    @Test
    public void findMatchesLikePatternsWithinOneStore() throws Exception {
        config.add("node; nodeId=\"n1\"", b("1"));
        config.add("node; nodeId=\"n2\"", b("2"));
        config.add("heartbeat; nodeId=\"n1\"", b("3"));
        temp.add("node; nodeId=\"t\"", b("4"));

        // Patterns use SQL LIKE syntax, so "node%" matches the two config node keys, while temp
        // finds only its own node key.
        assertEquals(2, config.find("node%", null, null).size());
        assertEquals(1, temp.find("node%", null, null).size());
        // "%" counts all three config keys, and temp's row in the same table is not counted.
        assertEquals(3L, config.count("%"));
        assertEquals(2, config.findKeys("node%").size());
        try {
            // The key exists in the table but belongs to config, so temp cannot see it.
            temp.get("heartbeat; nodeId=\"n1\"");
            fail("a store saw another store's key");
        } catch (KeyNotFoundException e) {
            // expected
        }
    }

    @Test
    public void batchAddSkipsExistingKeys() throws Exception {
        config.add("x", b("old"));
        List<KeyValuePair> kvps = new ArrayList<KeyValuePair>();
        kvps.add(new KeyValuePair("x", 1L, b("new"), new java.sql.Timestamp(1000L)));
        kvps.add(new KeyValuePair("y", 1L, b("y"), new java.sql.Timestamp(2000L)));
        // The batch add returns how many pairs it inserted: only y, since x already exists and
        // keeps its old value.
        assertEquals(1L, config.add(kvps));
        assertArrayEquals(b("old"), config.get("x").value);
        // The inserted pair keeps the timestamp given in the batch (2000 ms).
        assertEquals(2000L, config.get("y").timestamp.getTime());
    }
}

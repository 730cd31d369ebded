/*
 * Tests KVStoreBufferedReader over a KeyValueStore kept in a Derby table. Each test writes to the
 * store directly, calls refreshCache, and then checks two things: what get, find and findKeys
 * return, and the events the listener recorded. setUp seeds trs_a, waits for the reader's first
 * load, and only then registers the listener on trs%, so the seed produces no event. tearDown
 * shuts the reader down.
 */
package com.ibm.team.integration.lqe.lib.kvstore.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.team.integration.lqe.lib.kvstore.DerbyStores;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The buffered reader: reads come from its cache, and each refresh tells the listeners of the
 * keys added, updated and removed since the last one.
 */
public class KVStoreBufferedReaderTest {

    private KeyValueStore<ConfigStoreId> store;
    private KVStoreBufferedReader<ConfigStoreId> reader;
    /**
     * Events in arrival order as "kind key" strings. Tests compare them by count and by toString,
     * so both order and duplicates matter.
     */
    private final List<String> events = new ArrayList<String>();

    /**
     * Turns each callback into one string in events. Because it is registered on trs% only, keys
     * outside that pattern never reach it.
     */
    private final IKVStoreChangeListener listener = new IKVStoreChangeListener() {
        @Override
        public void added(KeyValuePair added) {
            events.add("added " + added.key);
        }

        @Override
        public void updated(KeyValuePair updated) {
            events.add("updated " + updated.key);
        }

        @Override
        public void removed(String keyRemoved) {
            events.add("removed " + keyRemoved);
        }
    };

    /**
     * UTF-8 bytes of a string, the form in which the store takes values.
     */
    private static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() throws Exception {
        store = new KeyValueStore<ConfigStoreId>(DerbyStores.newDataSourceWithTable("kv_reader"), "kv_reader", StoreIdFactory.Config);
        store.add("trs_a", b("1"));
        // an interval long enough that only explicit refreshes run during the test
        reader = new KVStoreBufferedReader<ConfigStoreId>(store, 3600 * 1000);
        // the reader's own first read runs at once; wait for it, so no background read runs during a test
        for (int i = 0; i < 500 && reader.get("trs_a") == null; i++) {
            // At most 500 waits of 10 ms, about 5 s in all. If trs_a never shows up, the loop
            // simply ends and the test goes on.
            Thread.sleep(10);
        }
        // Registered after the first load, so the seeded trs_a is never reported as added.
        reader.registerListener("trs%", listener);
    }

    @After
    public void tearDown() {
        reader.shutdown();
    }

    @Test
    public void readsComeFromTheCacheUntilRefreshed() throws Exception {
        assertNotNull(reader.get("trs_a"));
        store.add("trs_b", b("2"));
        // trs_b is in the store but not in the cache until the refresh below.
        assertNull(reader.get("trs_b"));
        reader.refreshCache();
        assertEquals("2", new String(reader.get("trs_b").value, StandardCharsets.UTF_8));
        assertEquals(2, reader.find("trs%").size());
        // trs_b is used as a pattern here too. Its _ matches any single character, so the key
        // still matches itself.
        assertTrue(reader.findKeys("trs_b").contains("trs_b"));
        assertNotNull(reader.getLatestTimestamp());
    }

    @Test
    public void listenersHearAddsUpdatesAndRemovals() throws Exception {
        store.add("trs_b", b("2"));
        store.forceSet("trs_a", b("changed"));
        // "other" does not match trs%, so it yields no event; that is why the count below is 2.
        store.add("other", b("x"));
        reader.refreshCache();
        assertTrue(events.contains("added trs_b"));
        assertTrue(events.contains("updated trs_a"));
        assertEquals(2, events.size());

        events.clear();
        store.forceDelete("trs_a");
        reader.refreshCache();
        // The removal is the only event, and the cached entry goes with it.
        assertEquals("[removed trs_a]", events.toString());
        assertNull(reader.get("trs_a"));
    }

    @Test
    public void removeAndAddBetweenRefreshesIsAnUpdate() throws Exception {
        store.forceDelete("trs_a");
        // Keeps the delete and the re-add apart in time. One refresh then sees trs_a with a new
        // value and reports it as one update, not a removal plus an add.
        Thread.sleep(5);
        store.add("trs_a", b("again"));
        reader.refreshCache();
        assertEquals("[updated trs_a]", events.toString());
        assertEquals("again", new String(reader.get("trs_a").value, StandardCharsets.UTF_8));
    }

    @Test
    public void unregisteredListenerHearsNothing() throws Exception {
        // Unregistered under the same pattern it was registered with.
        reader.unregisterListener("trs%", listener);
        store.add("trs_c", b("3"));
        reader.refreshCache();
        assertTrue(events.isEmpty());
    }

    @Test
    public void likePatternsFollowSql() {
        // % matches any run of characters, including the ';' and quotes in this key.
        assertTrue(KVStoreBufferedReader.toPattern("node%").matcher("node; nodeId=\"a\"").matches());
        assertTrue(KVStoreBufferedReader.toPattern("a_c").matcher("abc").matches());
        // A dot is literal, not a regex wildcard, so a.c does not match abc.
        assertTrue(!KVStoreBufferedReader.toPattern("a.c").matcher("abc").matches());
        assertTrue(!KVStoreBufferedReader.toPattern("node%").matcher("heartbeat").matches());
    }
}

/*
 * Caches one key-value store in memory and keeps it current from a single scheduled thread. The
 * scheduled task and direct callers both go through refreshCache, which runs under refreshLock.
 * The first run loads every row silently; later runs combine a query for rows newer than
 * latestTimestamp with a comparison of the store's key-to-version map, then apply the changes and
 * notify the matching Registrations. get, find and findKeys only read the ConcurrentHashMap and
 * never touch the store. setInterval and shutdown are synchronized on the reader and own the
 * ScheduledFuture.
 */
package com.ibm.team.integration.lqe.lib.kvstore.reader;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.utils.thread.LQEThreadFactory;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the whole content of one store in memory and reads the store again every interval. Each
 * refresh compares the store with the cache and tells the registered listeners which keys were
 * added, updated or removed; the first load fills the cache without notifications. Reads are
 * served from the cache only.
 */
public class KVStoreBufferedReader<S extends IKeyValueStoreId> implements IKVStoreReader<S> {

    private static final Log logger = LogFactory.getLog(KVStoreBufferedReader.class);

    /**
     * Sorts by timestamp descending and puts pairs without a timestamp last; e.g. times 10, null,
     * 12 come out as 12, 10, null.
     */
    private static final Comparator<KeyValuePair> NEWEST_FIRST = new Comparator<KeyValuePair>() {
        @Override
        public int compare(KeyValuePair o1, KeyValuePair o2) {
            if (o1.timestamp == null) return o2.timestamp == null ? 0 : 1;
            if (o2.timestamp == null) return -1;
            return o2.timestamp.compareTo(o1.timestamp);
        }
    };

    private final IKeyValueStore<S> store;
    /**
     * Lets readers iterate while a refresh writes; only refreshCache and load change it, both
     * under refreshLock.
     */
    private final Map<String, KeyValuePair> cache = new ConcurrentHashMap<String, KeyValuePair>();
    /**
     * Copy-on-write, so notifications iterate a snapshot while listeners are added or removed, and
     * unregisterListener can remove entries inside its own loop.
     */
    private final List<Registration> listeners = new CopyOnWriteArrayList<Registration>();
    private final ScheduledThreadPoolExecutor executor;
    /**
     * Serializes refreshCache between the scheduled thread and direct callers, so a diff is never
     * computed against a half-applied cache.
     */
    private final Object refreshLock = new Object();

    /**
     * Read and written only in the synchronized methods setInterval and shutdown.
     */
    private ScheduledFuture<?> future;
    /**
     * Stays false until load has filled the cache, so a failed first load is retried by the next
     * refresh.
     */
    private volatile boolean loaded = false;
    /**
     * Newest timestamp applied so far; it only moves forward and is written only under
     * refreshLock.
     */
    private volatile Timestamp latestTimestamp;
    private volatile boolean shutdown = false;

    /**
     * @param store the store to read
     * @param refreshRateMillis the time between two reads of the store, in milliseconds
     */
    public KVStoreBufferedReader(final IKeyValueStore<S> store, final int refreshRateMillis) {
        if (store == null) throw new IllegalArgumentException("store must not be null"); //$NON-NLS-1$
        if (refreshRateMillis <= 0) throw new IllegalArgumentException("refreshRateMillis must be greater than 0"); //$NON-NLS-1$

        this.store = store;
        // A single thread means scheduled refreshes never overlap; the thread name carries the
        // store name.
        this.executor = new ScheduledThreadPoolExecutor(1, new LQEThreadFactory("KVStoreReader-" + store.getName())); //$NON-NLS-1$
        // Cancelled refresh tasks leave the queue at once, so repeated setInterval calls do not
        // pile them up.
        this.executor.setRemoveOnCancelPolicy(true);
        // Schedules the first refresh; because loaded is still false, it runs with no delay.
        setInterval(refreshRateMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Changes the time between two reads of the store; the next read starts after the new
     * interval.
     */
    public synchronized void setInterval(final long interval, final TimeUnit unit) {
        if (interval <= 0) throw new IllegalArgumentException("interval must be greater than 0"); //$NON-NLS-1$
        // After shutdown the executor would reject a new task, so rescheduling is skipped.
        if (this.shutdown) return;

        if (this.future != null) {
            // cancel(false) lets a refresh that is already running finish instead of interrupting
            // it.
            this.future.cancel(false);
        }
        // The first run waits 0 while nothing is loaded, so the cache fills at once; once loaded,
        // a new interval waits a full period, e.g. setInterval(5, SECONDS) reads the store again
        // after 5 s.
        this.future = this.executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Everything is caught and logged because a task scheduled with a fixed delay is
                // never run again once one run throws.
                try {
                    refreshCache();
                }
                catch (Throwable e) {
                    logger.error("Failed to refresh the cache of store " + store.getName(), e); //$NON-NLS-1$
                }
            }
        }, this.loaded ? interval : 0, interval, unit);
    }

    @Override
    public IKeyValueStore<S> getKeyValueStore() {
        return this.store;
    }

    @Override
    public KeyValuePair get(final String key) {
        // ConcurrentHashMap rejects null keys, so null is refused up front with a clearer message;
        // a key written since the last refresh is not visible until the next one.
        if (key == null) throw new IllegalArgumentException("key must not be null"); //$NON-NLS-1$
        return this.cache.get(key);
    }

    @Override
    public List<KeyValuePair> find(final String keyLike) {
        if (keyLike == null) throw new IllegalArgumentException("keyLike must not be null"); //$NON-NLS-1$
        // The pattern is compiled on every call and every cached pair is scanned, so the cost
        // grows with the cache size.
        final Pattern pattern = toPattern(keyLike);
        final List<KeyValuePair> result = new ArrayList<KeyValuePair>();
        for (final KeyValuePair kvp : this.cache.values()) {
            if (pattern.matcher(kvp.key).matches()) {
                result.add(kvp);
            }
        }
        Collections.sort(result, NEWEST_FIRST);
        return result;
    }

    @Override
    public Set<String> findKeys(final String keyLike) {
        if (keyLike == null) throw new IllegalArgumentException("keyLike must not be null"); //$NON-NLS-1$
        final Pattern pattern = toPattern(keyLike);
        // A HashSet, so unlike find the keys come back in no particular order.
        final Set<String> result = new HashSet<String>();
        for (final String key : this.cache.keySet()) {
            if (pattern.matcher(key).matches()) {
                result.add(key);
            }
        }
        return result;
    }

    @Override
    public Timestamp getLatestTimestamp() {
        return this.latestTimestamp;
    }

    @Override
    public void refreshCache() throws KeyValueStoreException {
        synchronized (this.refreshLock) {
            // The first call only fills the cache; listeners registered before it get no added
            // events for the keys already there.
            if (!this.loaded) {
                load();
                return;
            }

            // Insertion order puts rows from the timestamp query before those found by version,
            // and that is the order listeners are told.
            final Map<String, KeyValuePair> changed = new LinkedHashMap<String, KeyValuePair>();
            // Key-to-version map of every key now in the store; it decides both which versions
            // moved and which cached keys are gone.
            final Map<String, Long> versions = this.store.getAllKeys();

            // Rows written at or after the newest time seen; this also finds a key that was
            // removed and written again between two reads, which gets its first version back.
            if (this.latestTimestamp != null) {
                for (final KeyValuePair kvp : this.store.find("%", this.latestTimestamp, null)) { //$NON-NLS-1$
                    // Rows stamped exactly at latestTimestamp come back on every read, so only
                    // rows that differ from the cache are kept.
                    if (isChanged(kvp)) {
                        changed.put(kvp.key, kvp);
                    }
                }
            }

            // Rows whose version moved without a newer time (clock differences between nodes).
            for (final Map.Entry<String, Long> entry : versions.entrySet()) {
                final String key = entry.getKey();
                final KeyValuePair cached = this.cache.get(key);
                // Keys already fetched by the timestamp query are not fetched again.
                if (changed.containsKey(key)) continue;
                // Example: a cached version 3 against a store version 4 fetches the row; a key not
                // in the cache is fetched as new.
                if (cached == null || cached.version != entry.getValue().longValue()) {
                    try {
                        changed.put(key, this.store.get(key));
                    }
                    catch (final KeyNotFoundException e) {
                        // removed since the list of keys was read; handled below
                    }
                }
            }

            final List<String> removed = new ArrayList<String>();
            for (final String key : this.cache.keySet()) {
                // A key missing from the version map but returned by the timestamp query was
                // written after getAllKeys ran, so it is kept, not removed.
                if (!versions.containsKey(key) && !changed.containsKey(key)) {
                    removed.add(key);
                }
            }

            for (final KeyValuePair kvp : changed.values()) {
                // put returns the prior entry, which decides between added and updated. Example:
                // with cache {a:v1, b:v1} and store versions {a:2, c:1}, a and c are fetched, then
                // listeners hear updated a, added c and removed b, in that order.
                final KeyValuePair previous = this.cache.put(kvp.key, kvp);
                // latestTimestamp moves only here and in load, so the next timestamp query starts
                // at the newest applied row.
                noteTimestamp(kvp);
                if (previous == null) {
                    notifyAdded(kvp);
                }
                else {
                    notifyUpdated(kvp);
                }
            }

            // Removals are applied only after every addition and update.
            for (final String key : removed) {
                this.cache.remove(key);
                notifyRemoved(key);
            }
        }
    }

    @Override
    public void registerListener(final String keyLike, final IKVStoreChangeListener listener) {
        if (keyLike == null) throw new IllegalArgumentException("keyLike must not be null"); //$NON-NLS-1$
        if (listener == null) throw new IllegalArgumentException("listener must not be null"); //$NON-NLS-1$
        // The pattern is compiled once here; a listener registered twice is told once per
        // registration.
        this.listeners.add(new Registration(keyLike, listener));
    }

    @Override
    public void unregisterListener(final String keyLike, final IKVStoreChangeListener listener) {
        // Every registration with an equal pattern and the same listener instance is removed; the
        // same listener under another pattern stays registered, and a null pattern removes
        // nothing.
        for (final Registration registration : this.listeners) {
            if (registration.keyLike.equals(keyLike) && registration.listener == listener) {
                this.listeners.remove(registration);
            }
        }
    }

    @Override
    public synchronized void shutdown() {
        // Set before the executor stops, so a later setInterval returns without scheduling.
        this.shutdown = true;
        if (this.future != null) {
            this.future.cancel(false);
        }
        // A refresh that is already running still finishes; no further run starts.
        this.executor.shutdown();
    }

    @Override
    public boolean isShutdown() {
        return this.shutdown;
    }

    private void load() throws KeyValueStoreException {
        // Rows are gathered in a local map first, so if the store read throws, the cache stays
        // empty and loaded stays false.
        final Map<String, KeyValuePair> all = new HashMap<String, KeyValuePair>();
        for (final KeyValuePair kvp : this.store.find("%", null, null)) { //$NON-NLS-1$
            all.put(kvp.key, kvp);
            noteTimestamp(kvp);
        }
        this.cache.putAll(all);
        // Set only after the cache is filled, so refreshCache keeps calling load until one
        // succeeds.
        this.loaded = true;
    }

    private boolean isChanged(final KeyValuePair kvp) {
        final KeyValuePair cached = this.cache.get(kvp.key);
        // A key not in the cache is new; otherwise a different version or timestamp counts as a
        // change, e.g. version 2 with timestamps 10 and 11 is a change, while two null timestamps
        // are not.
        if (cached == null) return true;
        if (cached.version != kvp.version) return true;
        if (cached.timestamp == null) return kvp.timestamp != null;
        return !cached.timestamp.equals(kvp.timestamp);
    }

    private void noteTimestamp(final KeyValuePair kvp) {
        // Only a strictly later time replaces the value; null timestamps are ignored.
        if (kvp.timestamp != null && (this.latestTimestamp == null || kvp.timestamp.after(this.latestTimestamp))) {
            this.latestTimestamp = kvp.timestamp;
        }
    }

    private void notifyAdded(final KeyValuePair kvp) {
        // Listeners run on the refreshing thread while refreshLock is held, so a slow listener
        // delays the rest of the refresh; a RuntimeException from one is logged and the others are
        // still told.
        for (final Registration registration : this.listeners) {
            if (registration.matches(kvp.key)) {
                try {
                    registration.listener.added(kvp);
                }
                catch (RuntimeException e) {
                    logger.error("Listener failed on added key " + kvp.key, e); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Same rules as notifyAdded: each matching registration in list order, with failures logged.
     */
    private void notifyUpdated(final KeyValuePair kvp) {
        for (final Registration registration : this.listeners) {
            if (registration.matches(kvp.key)) {
                try {
                    registration.listener.updated(kvp);
                }
                catch (RuntimeException e) {
                    logger.error("Listener failed on updated key " + kvp.key, e); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Same rules as notifyAdded, but only the key is passed, since the pair is no longer cached.
     */
    private void notifyRemoved(final String key) {
        for (final Registration registration : this.listeners) {
            if (registration.matches(key)) {
                try {
                    registration.listener.removed(key);
                }
                catch (RuntimeException e) {
                    logger.error("Listener failed on removed key " + key, e); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Turns a SQL LIKE pattern into a regular expression: '%' is any run of characters, '_' any
     * single character, everything else stands for itself.
     */
    public static Pattern toPattern(final String keyLike) {
        // Runs of ordinary characters are gathered and quoted as one block, so regex
        // metacharacters such as '.' or '*' in a key match only themselves.
        final StringBuilder regex = new StringBuilder(keyLike.length() + 8);
        final StringBuilder literal = new StringBuilder();
        for (int i = 0; i < keyLike.length(); i++) {
            final char c = keyLike.charAt(i);
            // There is no escape character, so '%' and '_' are always wildcards.
            if (c == '%' || c == '_') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '%' ? ".*" : "."); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else {
                literal.append(c);
            }
        }
        // Example: "rgp%_x" becomes \Qrgp\E.*.\Qx\E.
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        // DOTALL lets the wildcards match line terminators too; callers use matches(), so the
        // whole key must match and an empty pattern matches only the empty key.
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    /**
     * Pairs a listener with its pattern, compiled once at registration.
     */
    private static final class Registration {
        /**
         * Kept as text so unregisterListener can compare patterns with equals.
         */
        final String keyLike;
        final Pattern pattern;
        final IKVStoreChangeListener listener;

        Registration(final String keyLike, final IKVStoreChangeListener listener) {
            this.keyLike = keyLike;
            this.pattern = toPattern(keyLike);
            this.listener = listener;
        }

        boolean matches(final String key) {
            return this.pattern.matcher(key).matches();
        }
    }
}

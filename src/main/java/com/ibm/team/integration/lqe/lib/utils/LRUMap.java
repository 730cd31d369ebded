/*
 * An access-ordered LinkedHashMap (the third super argument is true): get and put move an entry to
 * the end, so the head is the least recently used entry.
 */
package com.ibm.team.integration.lqe.lib.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most maxItems entries; adding one more evicts the least recently used.
 * Not synchronized.
 */
public class LRUMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int maxItems;

    public LRUMap(int maxItems) {
        this(maxItems, 0.75f);
    }

    public LRUMap(int maxItems, float loadFactor) {
        super(16, loadFactor, true);
        if (maxItems <= 0) throw new IllegalArgumentException("maxItems must be greater than 0"); //$NON-NLS-1$
        this.maxItems = maxItems;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // LinkedHashMap checks this after each insertion; with maxItems 2, putting a and b,
        // reading a, then putting c evicts b.
        return size() > this.maxItems;
    }
}

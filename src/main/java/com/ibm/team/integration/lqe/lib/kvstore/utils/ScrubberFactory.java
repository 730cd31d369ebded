/*
 * Public entry point for building Scrubber instances, since that class is package-private.
 * Overloads without maxItems pass -1, which turns count pruning off; the three-argument form also
 * has no condenser.
 */
package com.ibm.team.integration.lqe.lib.kvstore.utils;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;

public class ScrubberFactory {

    private ScrubberFactory() {
    }
    
    public static IScrubber createScrubber(IKeyValueStore<?> targetStore, String keyLike, long maxAge) {
        return new Scrubber(targetStore, keyLike, maxAge, -1, null);
    }
    
    public static IScrubber createScrubber(IKeyValueStore<?> targetStore, String keyLike, long maxAge, int maxItems, IKVPCondenser condenser) {
        return new Scrubber(targetStore, keyLike, maxAge, maxItems, condenser);
    }

    public static IScrubber createScrubber(IKeyValueStore<?> targetStore, String keyLike, long maxAge, IKVPCondenser condenser) {
        return new Scrubber(targetStore, keyLike, maxAge, -1, condenser);
    }
}

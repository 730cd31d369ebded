/*
 * A thread-safe set of allowed strings whose membership checks are timed and tallied: each
 * contains call adds one to the count of, and its elapsed nanoseconds to, the hits counter when
 * the value is present or the misses counter when it is not.
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs.query;

import com.ibm.team.integration.lqe.lib.dataset.pgs.Counter;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

public class CountingSet extends CopyOnWriteArraySet<String> {

    private static final long serialVersionUID = -6328732781273750582L;

    private final Counter hits;
    private final Counter misses;

    /**
     * Both counters are required here, and the initial members are copied from the given
     * collection by the copy-on-write superclass.
     */
    public CountingSet(Collection<String> allowedStrings, Counter hits, Counter misses) {
        super(allowedStrings);
        if( hits == null ) throw new IllegalArgumentException();
        if( misses == null ) throw new IllegalArgumentException();
        this.hits = hits;
        this.misses = misses;
    }

    @Override
    public boolean contains(Object value) {
        // The timing covers only the lookup itself.
        long start = System.nanoTime();
        boolean result = super.contains(value);
        long stop = System.nanoTime();

        if(result) {
            if(hits != null) {
                hits.incrementCount(); hits.addTime(stop-start);
            }
        } else {
            if(misses != null) {
                misses.incrementCount(); misses.addTime(stop-start);
            }
        }

        return result;
    }

    public Counter getHits() {
        return hits;
    }


    public Counter getMisses() {
        return misses;
    }


}

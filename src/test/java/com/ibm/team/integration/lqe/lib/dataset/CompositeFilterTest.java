/*
 * Checks CompositeFilter's chaining with two counting filters: an item passes only when every
 * filter accepts it, and evaluation stops at the first filter that says no.
 */
package com.ibm.team.integration.lqe.lib.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.jena.atlas.iterator.Filter;
import org.junit.Test;

/**
 * Quad filters are chained: an item passes only if every filter accepts it, and the chain stops
 * at the first rejection.
 */
public class CompositeFilterTest {

    @Test
    public void firstRejectionStopsTheChain() {
        final List<String> calls = new ArrayList<String>();
        Filter<Integer> even = new Filter<Integer>() {
            @Override
            public boolean accept(Integer item) {
                calls.add("even");
                return item % 2 == 0;
            }
        };
        Filter<Integer> small = new Filter<Integer>() {
            @Override
            public boolean accept(Integer item) {
                calls.add("small");
                return item < 10;
            }
        };
        // Building a generic array for the varargs constructor triggers an unchecked warning,
        // which is suppressed here.
        @SuppressWarnings("unchecked")
        CompositeFilter<Integer> filter = new CompositeFilter<Integer>(even, small);
        assertTrue(filter.accept(4));
        // 12 is even but fails small, so a rejection by a later filter also rejects the item.
        assertFalse(filter.accept(12));
        calls.clear();
        // 3 fails even, so small is never called and the log holds only "even".
        assertFalse(filter.accept(3));
        assertEquals("[even]", calls.toString());
        // With no filters at all, every item is accepted.
        assertTrue(new CompositeFilter<Integer>().accept(3));
    }
}

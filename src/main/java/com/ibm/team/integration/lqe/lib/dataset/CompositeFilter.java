package com.ibm.team.integration.lqe.lib.dataset;

import java.util.Arrays;
import java.util.List;

import org.apache.jena.atlas.iterator.Filter;

/**
 * {@link Filter} that applies an arbitrary number of other filters.
 *
 * @param <T> the type to be filtered.
 */
public class CompositeFilter<T> implements Filter<T> {

    private final Filter<T>[] filters;

    /**
     * Create a CompositeFilter
     *
     * @param filters The filters which should be applied.
     */
    @SafeVarargs
    public CompositeFilter(final Filter<T>... filters) {
        // The varargs array is kept as passed, not copied.
        this.filters = filters;
    }

    @Override
    public boolean accept(final T item) {
        // Filters run in array order and stop at the first rejection, so later filters are not
        // called. With no filters, every item is accepted.
        for (final Filter<T> filter : filters) {
            if (!filter.accept(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Return the filters that are encapsulated by this filter.
     *
     * @return the filters that are encapsulated by this filter.
     */
    public List<Filter<T>> getFilters() {
        // The list is backed by the filters array: set() writes through, and add or remove throws.
        return Arrays.asList(filters);
    }

}

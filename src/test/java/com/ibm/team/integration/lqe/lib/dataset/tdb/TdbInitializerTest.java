/*
 * Checks that after TdbInitializer.init, running a query leaves ARQ's global context with the same
 * keys it had before. The query is run to completion and closed before the keys are compared
 * again.
 */
package com.ibm.team.integration.lqe.lib.dataset.tdb;

import static org.junit.Assert.assertEquals;

import com.hp.hpl.jena.query.ARQ;
import com.hp.hpl.jena.query.DatasetFactory;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.sparql.util.Symbol;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The one-time Jena setup leaves the global context complete: every query copies it, so a query
 * that added to it would break the copy another thread is making at that time.
 */
public class TdbInitializerTest {

    @Test
    public void aQueryAddsNothingToTheGlobalContext() {
        TdbInitializer.init();
        // The keys are copied into a new set, so the snapshot does not change as the global
        // context does.
        Set<Symbol> before = new HashSet<Symbol>(ARQ.getContext().keys());
        QueryExecution query = QueryExecutionFactory.create("SELECT * { ?s ?p ?o }", DatasetFactory.createMem());
        try {
            // hasNext forces the query to actually execute, which a bare execSelect might not.
            query.execSelect().hasNext();
        } finally {
            query.close();
        }
        assertEquals(before, new HashSet<Symbol>(ARQ.getContext().keys()));
    }
}

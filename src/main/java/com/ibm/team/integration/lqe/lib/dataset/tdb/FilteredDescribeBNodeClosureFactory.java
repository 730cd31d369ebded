/*
 * Hands DESCRIBE processing a new FilteredDescribeBNodeClosure on every create call, so the fields
 * set by each handler's start belong to one run.
 */
package com.ibm.team.integration.lqe.lib.dataset.tdb;

import com.hp.hpl.jena.sparql.core.describe.DescribeHandler;
import com.hp.hpl.jena.sparql.core.describe.DescribeHandlerFactory;

/** 
 * Factory for {@link FilteredDescribeBNodeClosure}
 */
public class FilteredDescribeBNodeClosureFactory implements DescribeHandlerFactory {
    @Override
    public DescribeHandler create() {
        return new FilteredDescribeBNodeClosure();
    }
}

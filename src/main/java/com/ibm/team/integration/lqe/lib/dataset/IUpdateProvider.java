/*
 * Declares SPARQL update execution against a dataset through three overloads that differ only in
 * what accompanies the Jena UpdateRequest.
 */
package com.ibm.team.integration.lqe.lib.dataset;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.update.UpdateRequest;
import com.ibm.team.integration.lqe.lib.dataset.tdb.DatasetClosedException;

/**
 * A provider that supports SPARQL update queries
 *
 */
public interface IUpdateProvider {

    /**
     * The separate DatasetClosedException lets callers handle a closed dataset apart from other
     * provider failures.
     */
    public void runUpdate(UpdateRequest updateRequest)
    throws UpdateProviderException, DatasetClosedException, DatasetProviderException;
    
    /**
     * Takes a Jena Binding alongside the request.
     */
    public void runUpdate(UpdateRequest updateRequest,Binding binding)
    throws UpdateProviderException, DatasetClosedException, DatasetProviderException;
    
    /**
     * Takes a QuerySolution, the query-result row form, instead of a Binding.
     */
    public void runUpdate(UpdateRequest updateRequest,QuerySolution solution)
    throws UpdateProviderException, DatasetClosedException, DatasetProviderException;
    
}

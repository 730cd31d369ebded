package com.ibm.team.integration.lqe.lib.dataset;

import com.ibm.team.integration.lqe.lib.dataset.query.QueryExchange;

import java.security.Principal;
import java.util.Set;

/**
 * Query entry points over a TDB dataset. Results travel in a QueryExchange: execute works on one
 * obtained from createQueryExchange, while the run methods build and return their own. The
 * runQuery overloads differ in scoping, one taking default authorized graphs and the other a
 * requested result count.
 */
public interface ITdbQueryProvider {
       
   /**
    * Create a new query exchange. 
    *  
    * @return QueryExchange - The query exchange object. 
    */
   QueryExchange createQueryExchange();

   /**
    * Performs the requested query.
    *  
    * @param exchange - The query exchange. 
    * @throws DatasetProviderException 
    */
   void execute(QueryExchange exchange) throws DatasetProviderException;

   /**
    * Executes the passed in SPARQL query. 
    * 
    * @param query - The query to be run. 
    * @param principal - The authenticated user
    * @param defaultAuthGraphs - The default authorized graphs. 
    * @return QueryExchange - The query exchange
    * @throws DatasetProviderException 
    */
   QueryExchange runQuery(String query, Principal principal, Set<String> defaultAuthGraphs) throws DatasetProviderException;
   
   /**
    * Execute Free-Text Search query.
    * @param query - The query to be run. 
    * @return QueryExchange - The query exchange
    * @throws DatasetProviderException 
    */
   QueryExchange runFTS(String query, Principal principal, Set<String> defaultAuthGraphs) throws DatasetProviderException;
      
   /**
    * Executes the passed in SPARQL query, requesting the given number of results. 
    * 
    * @param query - The query to be run. 
    * @param principal - The authenticated user
    * @param requestResultSetSize - The number of results to retrieve. 
    * @return QueryExchange - The query exchange
    * @throws DatasetProviderException 
    */
   QueryExchange runQuery(String query, Principal principal, long requestResultSetSize) throws DatasetProviderException;
   
}

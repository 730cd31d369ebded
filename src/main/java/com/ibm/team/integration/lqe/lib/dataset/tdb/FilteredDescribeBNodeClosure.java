package com.ibm.team.integration.lqe.lib.dataset.tdb;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.QuerySolutionMap;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.sparql.ARQConstants;
import com.hp.hpl.jena.sparql.core.describe.DescribeHandler;
import com.hp.hpl.jena.sparql.util.Closure;
import com.hp.hpl.jena.sparql.util.Context;
import com.hp.hpl.jena.tdb.nodetable.NodeTable;
import com.hp.hpl.jena.tdb.store.NodeId;
import com.hp.hpl.jena.tdb.sys.SystemTDB;
import com.ibm.team.integration.lqe.lib.dataset.util.DatasetConstants;

import org.apache.jena.atlas.iterator.Filter;
import org.apache.jena.atlas.lib.Tuple;

/** 
 * A variant of Jena's DescribeBNodeClosure that applies the tuple filter so that
 * named graphs rejected by the filter are left out of the description.
 */
public class FilteredDescribeBNodeClosure implements DescribeHandler
{
    Model acc ;
    Dataset dataset ;
    Filter<Tuple<NodeId>> tupleFilter;
    NodeTable nodeTable;
    
    @Override
    public void start(Model accumulateResultModel, Context cxt)
    {
        acc = accumulateResultModel ;
        dataset = (Dataset) cxt.get(ARQConstants.sysCurrentDataset) ;
        
        // Both may be absent from the context. describe accepts a missing filter but not a filter
        // without a node table.
        tupleFilter = (Filter<Tuple<NodeId>>) cxt.get(SystemTDB.symTupleFilter);
        nodeTable = (NodeTable) cxt.get(DatasetConstants.symNodeTable);
    }
    
    /**
     * Shared by all instances. Bound with ?s = r below, it yields each named graph in which r
     * appears as a subject, with every graph listed once.
     */
    static private Query query = QueryFactory.create("SELECT DISTINCT ?g { GRAPH ?g { ?s ?p ?o } }") ;
    
    @Override
    public void describe(Resource r)
    {
        // Fails before anything is added to the accumulating model.
        if (tupleFilter != null) {
            if (nodeTable == null) {
                throw new IllegalStateException("Missing nodeTable for tupleFilter");
            }
        }
        
        // In the default model.
        Closure.closure(otherModel(r, dataset.getDefaultModel()), false, acc) ;

        // Or in a named model
        QuerySolutionMap qsm = new QuerySolutionMap() ;
        qsm.add("s", r) ;
        
        QueryExecution qExec = QueryExecutionFactory.create(query, dataset, qsm) ;
        ResultSet rs = qExec.execSelect() ;
        for ( ; rs.hasNext() ; )
        {
            QuerySolution qs = rs.next() ;
            Resource gResource = qs.getResource("g") ;
            String gName = gResource.getURI() ; // Graph URI
            
            // Convert the graph Resource to a NodeId for the tuple filter
            if (tupleFilter != null) {
                // The filter works on NodeIds, so the graph node is looked up in the node table
                // first.
                NodeId gNodeId = nodeTable.getNodeIdForNode(gResource.asNode());
            
                // Graphs without a node id, or rejected by the filter, are skipped.
                // A tuple with only the graph set is the test.
                if (gNodeId == null || gNodeId.equals(NodeId.NodeDoesNotExist)
                        || !tupleFilter.accept(Tuple.createTuple(gNodeId, NodeId.NodeIdAny, NodeId.NodeIdAny, NodeId.NodeIdAny))) {
                    continue;
                }
            }
            
            Model model1 = dataset.getNamedModel(gName) ;
            Resource r2 = otherModel(r, model1) ;
            Closure.closure(r2, false, acc) ;
        }
        // Lastly, the closure of r in its own model is added.
        Closure.closure(r, false, acc) ;
    }
    
    // Create a resource in another model.
    private static Resource otherModel(Resource r, Model model)
    {
        // URI resources are re-created by URI and blank nodes by their anonymous id. Any other
        // resource is returned unchanged.
        if ( r.isURIResource() )
            return model.createResource(r.getURI()) ;
        if ( r.isAnon() )
            return model.createResource(r.getId()) ;
        return r ;
    }
    
    @Override
    public void finish() {}
}

/*
 * Base class for quad filter factories that combines a global-configuration filter with a filter
 * supplied by the subclass. createQuadFilter first asks the subclass for its filter. It then
 * chooses a configuration filter from the query's global configuration scope and from whether
 * history-metric node configurations were given. It returns both wrapped in a CompositeFilter, or
 * whichever one exists alone, or null when neither applies. Subclasses implement only
 * createAdditionalQuadFilter and may return null from it.
 */
package com.ibm.team.jis.lqe.dataset.tdb;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.tdb.nodetable.NodeTupleTable;
import com.hp.hpl.jena.tdb.store.DatasetGraphTDB;
import com.hp.hpl.jena.tdb.store.NodeId;
import com.hp.hpl.jena.tdb.sys.TDBInternal;
import com.ibm.team.integration.lqe.lib.dataset.CompositeFilter;
import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.IQuadFilterFactory;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;
import com.ibm.team.integration.lqe.lib.dataset.query.QueryExchange;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroup;
import com.ibm.team.jis.lqe.history.HistoryMetricGCQuadFilter;

import java.security.Principal;
import java.util.Map;

import org.apache.jena.atlas.iterator.Filter;
import org.apache.jena.atlas.lib.Tuple;

public abstract class GCAwareQuadFilterFactory implements IQuadFilterFactory {
    
    @Override
    public Filter<Tuple<NodeId>> createQuadFilter(IQueryConfig config,
    		                                      Map<String,IHttpContextFactory> httpContextFactoryMap,
                                                  Dataset dataset,
                                                  Principal p,
                                                  QueryExchange queryExchange,
                                                  Map<String,IResourceGroup> defaultGroups,
                                                  Map<NodeId,String> nodeRGs,
                                                  IConfigurationsProvider configHelper,
                                                  boolean filterInternalProperties,
                                                  Map<NodeId,String> metricNodeGCs) throws DatasetProviderException {

        // The subclass filter is built first, so any DatasetProviderException it raises stops the
        // call before any configuration filter is built.
        Filter<Tuple<NodeId>> subclassFilter = createAdditionalQuadFilter(config, httpContextFactoryMap, dataset, p, queryExchange, defaultGroups, nodeRGs, configHelper, filterInternalProperties);
        Filter<Tuple<NodeId>> gcFilter = null; 
        
        // A null scope means the query runs without a global configuration.
        String globalConfigQueryScope = queryExchange.getGlobalConfigScope();
        DatasetGraphTDB dsg = TDBInternal.getDatasetGraphTDB(dataset);
        NodeTupleTable nodeTupleTable = dsg.getQuadTable().getNodeTupleTable();

        // metricNodeGCs must be non-null; an empty map selects ordinary configuration filtering,
        // and a non-empty one selects history-metric filtering.
        if (metricNodeGCs.isEmpty()) {
            if (globalConfigQueryScope != null) {
                // The unversioned scope bypasses configuration resolution and uses a dedicated
                // filter instead.
                if (globalConfigQueryScope.equals("lqe.configScope.unversioned")) {
                    gcFilter = new UnversionedQuadFilter(nodeTupleTable, configHelper);
                } else if (queryExchange.shouldTraceConfigs() || config.get(IQueryConfig.LQE_QUERY_TRACE_CONFIGS).booleanValue()) {
                    gcFilter = new GlobalConfigQuadFilterWithTracing(dsg, globalConfigQueryScope, configHelper);
                } else {
                    gcFilter = new GlobalConfigQuadFilterNoTracing(dsg, globalConfigQueryScope, configHelper);
                }
            }
        } else {
            if (globalConfigQueryScope != null) {
                gcFilter = new HistoryMetricGCQuadFilter(globalConfigQueryScope, metricNodeGCs, nodeTupleTable);
            } else if (!config.get(IQueryConfig.LQE_METRIC_DISABLE_ALL_DATA_FILTER).booleanValue()) {
                // Without a configuration scope, history metrics are filtered against the "no configuration" marker
                gcFilter = new HistoryMetricGCQuadFilter("http://jazz.net/ns/lqe/metrics/gensym/no-configuration", metricNodeGCs, nodeTupleTable);
            }
        }
        
        // The configuration filter goes first in the composite; AcpQuadFilterFactory.getMetrics
        // searches the composite's filters for its own.
        if (gcFilter != null && subclassFilter != null) {
            return new CompositeFilter<Tuple<NodeId>>(gcFilter, subclassFilter);
        } else if (gcFilter != null) {
            return gcFilter;
        } else
            return subclassFilter;
    }

    /**
     * Returns the subclass-specific filter, or null if none applies to this query.
     */
    public abstract Filter<Tuple<NodeId>> createAdditionalQuadFilter(IQueryConfig queryConfig, Map<String,IHttpContextFactory> httpContextFactoryMap, Dataset dataset, Principal p,
            QueryExchange queryExchange, Map<String, IResourceGroup> defaultGroups, Map<NodeId, String> nodeRGs, IConfigurationsProvider configHelper, boolean filterInternalProperties)
            throws DatasetProviderException;

}

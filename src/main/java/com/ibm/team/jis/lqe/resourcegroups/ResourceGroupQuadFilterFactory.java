/*
 * Chooses the quad filter a query gets and finds its metrics afterwards. The factory gives no
 * filter for a null or internal principal. It gives a NoAccessControlQuadFilter when the query
 * config asks to ignore access control. Otherwise it gives a ResourceGroupQuadFilter built from
 * the permitted groups, or no filter when none are returned. getMetrics accepts the filter itself
 * or a CompositeFilter containing it.
 */
package com.ibm.team.jis.lqe.resourcegroups;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.tdb.nodetable.NodeTupleTable;
import com.hp.hpl.jena.tdb.store.NodeId;
import com.hp.hpl.jena.tdb.sys.TDBInternal;
import com.ibm.team.integration.lqe.lib.dataset.CompositeFilter;
import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;
import com.ibm.team.integration.lqe.lib.dataset.query.QueryExchange;
import com.ibm.team.integration.lqe.lib.dataset.tdb.QuadFilterMetrics;
import com.ibm.team.integration.lqe.lib.dataset.util.DatasetConstants;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroup;
import com.ibm.team.jis.lqe.dataset.tdb.GCAwareQuadFilterFactory;
import com.ibm.team.jis.lqe.nls.Messages;

import java.security.Principal;
import java.util.Map;

import org.apache.jena.atlas.iterator.Filter;
import org.apache.jena.atlas.lib.Tuple;

public class ResourceGroupQuadFilterFactory extends GCAwareQuadFilterFactory {
	@Override
	public Filter<Tuple<NodeId>> createAdditionalQuadFilter(IQueryConfig queryConfig, Map<String, IHttpContextFactory> httpContextFactory, Dataset querySpaceDataset, Principal p, QueryExchange queryExchange,
			Map<String, IResourceGroup> defaultGroups, Map<NodeId, String> graphRGs, IConfigurationsProvider configHelper, boolean filterInternalProperties) throws DatasetProviderException {
    	// A null or internal principal gets null, meaning this factory adds no filtering.
    	if (p != null && !DatasetConstants.INTERNAL_USER.getName().equals(p.getName())) {
        	try {
        		// A null map yields no filter, while an empty map yields a filter that rejects
        		// every visible quad because no group id is permitted.
        		Map<String, IResourceGroup> permittedGroups = queryExchange.getPermittedResourceGroups(defaultGroups);
                NodeTupleTable nodeTupleTable = TDBInternal.getDatasetGraphTDB(querySpaceDataset).getQuadTable().getNodeTupleTable();
                // The ignore flag is checked only after the permitted groups and node table are
                // fetched, since the bypass filter's constructor takes both.
                if(queryConfig.get(IQueryConfig.LQE_IGNORE_ACCESS_CONTROL)) {
                	return new NoAccessControlQuadFilter(p, permittedGroups, nodeTupleTable, filterInternalProperties);
                }
                ResourceGroupQuadFilter filter = null;
                if (permittedGroups != null) {
					filter = new ResourceGroupQuadFilter(p, permittedGroups, nodeTupleTable, graphRGs, filterInternalProperties);
                }
                return filter;
			} catch (Exception e) {
				throw new DatasetProviderException(
						Messages.getServerString("resourcegroupsQuadFilter.creation.error"), e);
			}
		}
		return null;
	}
	
	@Override
	public QuadFilterMetrics getMetrics(Filter<Tuple<NodeId>> quadFilter) throws DatasetProviderException {
		if (quadFilter instanceof ResourceGroupQuadFilter)
			return ((ResourceGroupQuadFilter) quadFilter).getMetrics();
		if (quadFilter instanceof CompositeFilter) {
			// The first ResourceGroupQuadFilter found in the composite supplies the metrics. If
			// none is found, the method returns null.
			for(Object f : ((CompositeFilter) quadFilter).getFilters()) {
				if (f instanceof ResourceGroupQuadFilter)
					return ((ResourceGroupQuadFilter) f).getMetrics();
			}
		}
		return null;
	}
}

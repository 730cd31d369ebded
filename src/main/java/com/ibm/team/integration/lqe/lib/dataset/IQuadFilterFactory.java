package com.ibm.team.integration.lqe.lib.dataset;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.tdb.store.NodeId;
import com.ibm.team.integration.lqe.lib.dataset.configurations.IConfigurationsProvider;
import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;
import com.ibm.team.integration.lqe.lib.dataset.query.QueryExchange;
import com.ibm.team.integration.lqe.lib.dataset.tdb.QuadFilterMetrics;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroup;

import java.security.Principal;
import java.util.Map;

import org.apache.jena.atlas.iterator.Filter;
import org.apache.jena.atlas.lib.Tuple;

/**
 * A factory for creating quad filter instances.
 */
public interface IQuadFilterFactory {

    /**
     * Gets a new query quad filter.
     *
     * @param config query config, which contains various filtering parameters.
     * @param httpContextFactories The HTTP context factory objects, which have some security information, are referenced from the
     *            responsible resource group.
     * @param dataset The dataset that is subject to the query
     * @param loggedInPrinicpal Security information about the user that is making the request
     * @param exchange The QueryExchange that corresponds to this query execution.
     * @param resourceGroups A mapping of graph set names to resource groups, which may subject specific graph names to certain
     *            security requirement.
     * @param graphNames If not null, the map of Jena local nodes IDs to graph names.
     * @param configProvider if not null, then this provider is checked by the filter to determine if a quad's configuration data
     *            has security constraints.
     * @param resolveVocabAndShortcutsFilter Whether the implementation should filter if the resource is a vocabulary term or
     *            folder.
     * @param nodeNames the map of local node IDs to URIs.
     * @return a non-null quad filter instance.
     * @throws DatasetProviderException
     */
    Filter<Tuple<NodeId>> createQuadFilter(final IQueryConfig config,
                                           final Map<String, IHttpContextFactory> httpContextFactories, final Dataset dataset,
                                           final Principal loggedInPrinicpal, final QueryExchange exchange,
                                           final Map<String, IResourceGroup> resourceGroups, Map<NodeId, String> graphNames,
                                           final IConfigurationsProvider configProvider, boolean resolveVocabAndShortcutsFilter,
                                           final Map<NodeId, String> nodeNames)
                    throws DatasetProviderException;

    /**
     * Gets an instance of {@link QuadFilterMetrics} from a prior selection filter.
     *
     * @param filter A filter previously returned from {@link #createQuadFilter(IQueryConfig, Map, Dataset, Principal,
     *            QueryExchange, Map, Map, IConfigurationsProvider, boolean, Map)}.
     * @return non-null quad filter metrics.
     * @throws DatasetProviderException
     */
    QuadFilterMetrics getMetrics(final Filter<Tuple<NodeId>> filter) throws DatasetProviderException;

}

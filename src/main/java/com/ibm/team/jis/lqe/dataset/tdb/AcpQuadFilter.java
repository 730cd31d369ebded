/*
 * Decides, quad by quad, what a TDB scan returns to one user. accept first hides internal
 * bookkeeping predicates from users other than the internal user, then looks up or works out a
 * decision for the quad's graph. decide checks the ignore list and finds the graph's ACP, then
 * tries the L1 map, the user's L2 AcpCache and finally fetch, which sends an HTTP HEAD to the ACP
 * as that user. Each graph and each ACP URL is resolved at most once per filter, and all counts
 * and timings go into the QuadFilterMetrics returned by getMetrics.
 */
package com.ibm.team.jis.lqe.dataset.tdb;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.tdb.nodetable.NodeTable;
import com.hp.hpl.jena.tdb.nodetable.NodeTupleTable;
import com.hp.hpl.jena.tdb.store.NodeId;
import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;
import com.ibm.team.integration.lqe.lib.dataset.tdb.AcpFetchMetrics;
import com.ibm.team.integration.lqe.lib.dataset.tdb.QuadFilterMetrics;
import com.ibm.team.integration.lqe.lib.dataset.util.DatasetConstants;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.indexer.common.IACPVocabulary;
import com.ibm.team.integration.lqe.lib.utils.error.IErrorIdProvider;
import com.ibm.team.jis.lqe.acp.AcpCache;
import com.ibm.team.jis.lqe.acp.AcpCacheEntry;
import com.ibm.team.jis.lqe.acp.AcpCacheManager;
import com.ibm.team.jis.lqe.acp.AcpResponseTimeWarning;
import com.ibm.team.jis.lqe.http.HttpClientManager;

import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.jena.atlas.iterator.Filter;
import org.apache.jena.atlas.lib.Tuple;

/**
 * Per-user access control through the access control policies (ACPs) of the data sources. A
 * graph that names an ACP with <code>acp:accessControl</code> is visible only when the ACP
 * answers the user's request with 200; a graph without one is public. Graphs of data sources the
 * user chose to ignore are left out. Answers are kept for the life of the filter (L1) and in the
 * user's {@link AcpCache} (L2) with the query config's time-to-live.
 */
public class AcpQuadFilter implements Filter<Tuple<NodeId>> {

    private static final Log log = LogFactory.getLog(AcpQuadFilter.class);

    private final NodeTupleTable nodeTupleTable;
    private final NodeTable nodeTable;
    private final Principal principal;
    private final IQueryConfig queryConfig;
    private final Map<String, IHttpContextFactory> httpContextFactoryMap;
    private final Set<String> ignoreList;
    private final IErrorIdProvider errorHelper;
    private final boolean hide;
    private final AcpCache l2Cache;

    /**
     * Node ids of the predicates the filter looks for, resolved once from the node table; a URI
     * that was never stored gets a does-not-exist id, which objectOf treats as having no value.
     */
    private final NodeId acpPropertyId;
    private final NodeId trsProviderPropertyId;
    private final NodeId eTagNodeId;
    private final NodeId graphStateNodeId;

    /** Decision per graph node. */
    private final Map<NodeId, Boolean> graphDecisions = new HashMap<NodeId, Boolean>();
    /** Decision per ACP URL (the L1 cache). */
    private final Map<String, Boolean> acpDecisions = new HashMap<String, Boolean>();

    private final QuadFilterMetrics metrics = new QuadFilterMetrics();

    public AcpQuadFilter(NodeTupleTable nodeTupleTable, Principal principal, IQueryConfig queryConfig,
            Map<String, IHttpContextFactory> httpContextFactoryMap, Set<String> ignoreList, IErrorIdProvider errorHelper,
            boolean filterInternalProperties) {
        if (nodeTupleTable == null)
            throw new IllegalArgumentException("nodeTupleTable must not be null"); //$NON-NLS-1$
        if (principal == null)
            throw new IllegalArgumentException("principal must not be null"); //$NON-NLS-1$
        if (queryConfig == null)
            throw new IllegalArgumentException("queryConfig must not be null"); //$NON-NLS-1$
        this.nodeTupleTable = nodeTupleTable;
        this.nodeTable = nodeTupleTable.getNodeTable();
        this.principal = principal;
        this.queryConfig = queryConfig;
        this.httpContextFactoryMap = httpContextFactoryMap == null ? Collections.<String, IHttpContextFactory> emptyMap()
                : httpContextFactoryMap;
        this.ignoreList = ignoreList == null ? Collections.<String> emptySet() : ignoreList;
        this.errorHelper = errorHelper;
        // Hiding applies only when it was asked for and the principal is not the internal user,
        // compared by name; the internal user always sees the bookkeeping predicates.
        this.hide = filterInternalProperties && !DatasetConstants.INTERNAL_USER.getName().equals(principal.getName());
        // The L2 cache belongs to this principal and takes both of its lifetimes from the query
        // config: the normal TTL and the error TTL.
        this.l2Cache = AcpCacheManager.getUserAcpCache(queryConfig.get(IQueryConfig.LQE_ACP_L2_CACHE_TTL),
                queryConfig.get(IQueryConfig.LQE_ACP_L2_CACHE_ERROR_TTL), principal);

        acpPropertyId = nodeTable.getNodeIdForNode(NodeFactory.createURI(IACPVocabulary.ACCESS_CONTROL_URI));
        trsProviderPropertyId = nodeTable.getNodeIdForNode(NodeFactory.createURI("http://jazz.net/ns/trs#TrackedResourceSetProvider")); //$NON-NLS-1$
        eTagNodeId = nodeTable.getNodeIdForNode(NodeFactory.createURI(DatasetConstants.TRS_ETAG_PROPERTY.toString()));
        graphStateNodeId = nodeTable.getNodeIdForNode(NodeFactory.createURI("http://jazz.net/ns/lqe#graphStateId")); //$NON-NLS-1$
        metrics.acpFilterEnabled = true;
    }

    @Override
    public boolean accept(Tuple<NodeId> item) {
        // Only four-part tuples are handled. Index 0 is read as the graph, 2 as the predicate and
        // 3 (in objectOf) as the object, so a null tuple or one of another size is rejected.
        if (item == null || item.size() != 4) {
            return false;
        }
        long start = System.nanoTime();
        try {
            metrics.quadsTotal++;
            if (hide) {
                NodeId p = item.get(2);
                // Quads whose predicate is the TRS provider, ETag or graph state property are
                // dropped before any access check, so they count as hidden rather than rejected.
                if (p.equals(trsProviderPropertyId) || p.equals(eTagNodeId) || p.equals(graphStateNodeId)) {
                    metrics.quadsHidden++;
                    return false;
                }
            }
            NodeId graph = item.get(0);
            // Every quad of a graph shares that graph's decision, so decide, and any HTTP call it
            // makes, runs only once per graph for this filter.
            Boolean accepted = graphDecisions.get(graph);
            if (accepted == null) {
                accepted = Boolean.valueOf(decide(graph));
                graphDecisions.put(graph, accepted);
            }
            if (accepted.booleanValue()) {
                metrics.quadsAccepted++;
            } else {
                metrics.quadsRejected++;
            }
            return accepted.booleanValue();
        } finally {
            // Elapsed time is recorded in milliseconds even on an early return; for example,
            // 2,500,000 ns pushes 2.5.
            metrics.filterStats.push((System.nanoTime() - start) / 1000000.0);
        }
    }

    private boolean decide(NodeId graph) {
        String trsUrl = objectOf(graph, trsProviderPropertyId);
        // The ignore list wins over the ACP: graphs of an ignored data source are rejected without
        // any lookup, and a graph with no provider URI is never ignored.
        if (trsUrl != null && ignoreList.contains(trsUrl)) {
            metrics.quadsIgnored++;
            return false;
        }
        String acpUrl = objectOf(graph, acpPropertyId);
        // A graph with no ACP is public and visible to every user.
        if (acpUrl == null) {
            metrics.quadsPublic++;
            return true;
        }
        Boolean known = acpDecisions.get(acpUrl);
        if (known != null) {
            metrics.acpL1CacheHits++;
            return known.booleanValue();
        }
        metrics.acpL1CacheMisses++;
        boolean authorized;
        AcpCacheEntry entry = l2Cache.get(acpUrl);
        if (entry != null) {
            metrics.acpL2CacheHits++;
            authorized = entry.authorized;
        } else {
            metrics.acpL2CacheMisses++;
            authorized = fetch(acpUrl, trsUrl);
        }
        // Wherever the answer came from (an L2 hit, a fetch or a failed fetch), it is kept in L1,
        // so this filter never asks again about this ACP URL, even after a failure.
        acpDecisions.put(acpUrl, Boolean.valueOf(authorized));
        return authorized;
    }

    /**
     * Asks the ACP, as the user, whether the user may read what it protects.
     */
    private boolean fetch(String acpUrl, String trsUrl) {
        metrics.acpCount++;
        AcpFetchMetrics fetchMetrics = new AcpFetchMetrics();
        fetchMetrics.acpUrl = acpUrl;
        fetchMetrics.httpFetchStart = System.currentTimeMillis();
        HttpResponse response = null;
        try {
            HttpHead head = new HttpHead(acpUrl);
            // The configured timeouts are multiplied by 1000; for example, a setting of 30 becomes
            // 30000 ms.
            HttpConnectionParams.setConnectionTimeout(head.getParams(),
                    queryConfig.get(IQueryConfig.LQE_ACP_CONNECTION_TIMEOUT).intValue() * 1000);
            HttpConnectionParams.setSoTimeout(head.getParams(), queryConfig.get(IQueryConfig.LQE_ACP_SOCKET_TIMEOUT).intValue() * 1000);
            // The HTTP context comes from the factory registered for the graph's TRS and is
            // created for this principal; when there is no TRS or no factory, a bare context is
            // used.
            IHttpContextFactory factory = trsUrl == null ? null : httpContextFactoryMap.get(trsUrl);
            HttpContext context = factory == null ? new BasicHttpContext() : factory.createContext(principal);
            response = HttpClientManager.getUserHttpClient(principal).execute(head, context);
            int code = response.getStatusLine().getStatusCode();
            fetchMetrics.httpStatusCode = code;
            // Only 200 grants access; any other status, such as 403 or a redirect, denies it. The
            // status code and the decision go into the L2 cache with an expiry taken from the
            // response.
            boolean authorized = code == HttpStatus.SC_OK;
            l2Cache.put(acpUrl, code, authorized, AcpCache.getExpiration(response));
            return authorized;
        } catch (Exception e) {
            metrics.acpFetchErrors++;
            fetchMetrics.errorName = e.getClass().getSimpleName();
            fetchMetrics.errorCode = errorHelper == null ? -1 : errorHelper.toErrorId(e);
            if (log.isDebugEnabled()) {
                log.debug("Access check failed for " + acpUrl, e); //$NON-NLS-1$
            }
            // A failed request denies access and, unlike a status answer, is not put into the L2
            // cache, so a later filter will ask again. The error's class name and id are kept in
            // fetchMetrics, with -1 as the id when no errorHelper was given.
            return false;
        } finally {
            if (response != null && response.getEntity() != null) {
                // Consuming any entity releases the connection back to the client.
                EntityUtils.consumeQuietly(response.getEntity());
            }
            fetchMetrics.httpFetchEnd = System.currentTimeMillis();
            fetchMetrics.httpFetchTimeMS = fetchMetrics.httpFetchEnd - fetchMetrics.httpFetchStart;
            metrics.acpFetchStats.push(fetchMetrics.httpFetchTimeMS);
            // The slow threshold is compared in milliseconds; with a threshold of 500, a 750 ms
            // fetch logs a warning, though only at debug level.
            if (fetchMetrics.httpFetchTimeMS > queryConfig.get(IQueryConfig.LQE_ACP_METRICS_SLOW_THRESHOLD).intValue()
                    && log.isDebugEnabled()) {
                log.debug(new AcpResponseTimeWarning(acpUrl + " took " + fetchMetrics.httpFetchTimeMS + " ms").getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            }
            metrics.acpFetchMetrics.put(acpUrl, fetchMetrics);
        }
    }

    /**
     * @return the URI of the first object of the property in the graph, or <code>null</code>
     */
    private String objectOf(NodeId graph, NodeId property) {
        if (property == null || NodeId.isDoesNotExist(property)) {
            return null;
        }
        // Scans every quad in this graph that has the property, whatever its subject. The first
        // object that is a URI is returned, and literal and blank-node objects are skipped.
        Iterator<Tuple<NodeId>> it = nodeTupleTable.find(graph, NodeId.NodeIdAny, property, NodeId.NodeIdAny);
        while (it.hasNext()) {
            Node o = nodeTable.getNodeForNodeId(it.next().get(3));
            if (o != null && o.isURI()) {
                return o.getURI();
            }
        }
        return null;
    }

    public QuadFilterMetrics getMetrics() {
        return metrics;
    }
}

/*
 * Builds the per-user access-control quad filter that GCAwareQuadFilterFactory combines with its
 * configuration filter. createAdditionalQuadFilter builds no filter in three cases: the query
 * config says to ignore access control, there is no principal, or the principal is the internal
 * user. Otherwise it looks up the user's stored preferences by principal name and extracts an
 * ignore list. It passes that list, the TDB node tuple table and the query settings to a new
 * AcpQuadFilter. getMetrics finds that AcpQuadFilter either as the filter itself or inside a
 * CompositeFilter, so metrics can be read from whatever createQuadFilter returned.
 */
package com.ibm.team.jis.lqe.dataset.tdb;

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
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.UserPrefsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroup;
import com.ibm.team.integration.lqe.lib.utils.error.IErrorIdProvider;
import com.ibm.team.jis.lqe.config.pojo.UserPreferences;
import com.ibm.team.jis.lqe.config.pojo.UserPreferencesKey;

import java.security.Principal;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.jena.atlas.iterator.Filter;
import org.apache.jena.atlas.lib.Tuple;
import org.apache.wink.json4j.JSONException;

public class AcpQuadFilterFactory extends GCAwareQuadFilterFactory {
    /**
     * Source of per-user preference records; the constructor rejects null because every filtered
     * query reads from it.
     */
    private final IKVStoreReader<UserPrefsStoreId> userPrefsReader;
    /**
     * Handed unchanged to each AcpQuadFilter; no null check is made here.
     */
    private final IErrorIdProvider errorHelper;

    public AcpQuadFilterFactory(IKVStoreReader<UserPrefsStoreId> userPrefsReader, IErrorIdProvider errorHelper) {
        if (userPrefsReader == null) {
            throw new IllegalArgumentException("userPrefsReader can not be null"); //$NON-NLS-1$
        }
        this.userPrefsReader = userPrefsReader;
        this.errorHelper = errorHelper;
    }

    /**
     * Returning null means no access filter, so the base class uses its configuration filter
     * alone, or returns null if it has none either.
     */
    @Override
    public Filter<Tuple<NodeId>> createAdditionalQuadFilter(IQueryConfig queryConfig, Map<String, IHttpContextFactory> httpContextFactoryMap, Dataset dataset, Principal principal,
            QueryExchange queryExchange, Map<String, IResourceGroup> defaultGroups, Map<NodeId, String> nodeRGs, IConfigurationsProvider configHelper, boolean filterInternalProperties)
            throws DatasetProviderException {

        // The flag is unboxed here, so the query config must hold a value for
        // LQE_IGNORE_ACCESS_CONTROL.
        if (!queryConfig.get(IQueryConfig.LQE_IGNORE_ACCESS_CONTROL).booleanValue()) {

            // The internal user is matched by name only, and a null principal also bypasses access
            // filtering.
            if (principal != null && !DatasetConstants.INTERNAL_USER.getName().equals(principal.getName())) {

                NodeTupleTable nodeTupleTable = TDBInternal.getDatasetGraphTDB(dataset).getQuadTable().getNodeTupleTable();
                // read the ignore list for the user
                try {
                    // The empty set stays in use when the user has no stored preferences record.
                    Set<String> ignoreList = Collections.<String> emptySet();
                    // The lookup key is derived from the principal name alone, so users with the
                    // same name share one preferences record.
                    KeyValuePair kvp = userPrefsReader.get(new UserPreferencesKey(principal.getName()).toString());
                    if (kvp != null) {
                        // Parsing the stored value can throw JSONException, which is wrapped as a
                        // DatasetProviderException below.
                        ignoreList = new UserPreferences(kvp.value).getIgnoreList();
                    }
                    AcpQuadFilter acpFilter = new AcpQuadFilter(nodeTupleTable, principal, queryConfig, httpContextFactoryMap, ignoreList, errorHelper, filterInternalProperties);
                    return acpFilter;
                } catch (JSONException e) {
                    throw new DatasetProviderException("Error while attempting to fetch the ignore list", e); //$NON-NLS-1$
                }
            }
        }
        return null;
    }

    @Override
    public QuadFilterMetrics getMetrics(Filter<Tuple<NodeId>> quadFilter) throws DatasetProviderException {
        // A standalone AcpQuadFilter is the case where no configuration filter was combined with
        // it.
        if (quadFilter instanceof AcpQuadFilter) {
            return ((AcpQuadFilter) quadFilter).getMetrics();
        } else if (quadFilter instanceof CompositeFilter<?>) {
            // Only the first AcpQuadFilter in the composite is consulted; null is returned if
            // there is none or the filter is of another type.
            for (Filter<Tuple<NodeId>> f : ((CompositeFilter<Tuple<NodeId>>) quadFilter).getFilters()) {
                if (f instanceof AcpQuadFilter) {
                    return ((AcpQuadFilter) f).getMetrics();
                }
            }
        }
        return null;
    }

}

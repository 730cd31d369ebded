package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Upgrade task for merging the sparql from %sparqlquery% logs into the %query%
 * logs.
 * 
 */
public class MergeQueryStringIntoQueryMetricHandler implements IUpgradeHandler {

	private final String PREFIX_QUERY = "query%";
	private final String PREFIX_SPARQL_QUERY = "sparqlquery%";

    public static final String QUERY = "query";
    public static final String QUERY_ID = "queryId";

    public static final String KEY_ATTR_SPARQL_HASH = "sparqlHash";
	public static final String KEY_ATTR_QUERY_ID = "queryId";

	@Override
	public int getTotalWorkUnits() {
		return 1;
	}

	/**
	 * Reads every sparqlquery% entry for this node and maps its text by id. It then rewrites each
	 * query% metric: it adds the matching text under "query" and moves the entry to a key with
	 * queryId as the first parameter. At the end it removes all sparqlquery% entries, including
	 * those no metric matched.
	 */
	@Override
	public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException {
		monitor.setTitle(Messages.getServerString("MergeQueryStringIntoQueryMetricHandler.title")); //$NON-NLS-1$

		// The store id carries this node's id, so the find and delete prefixes below are scoped by
		// it.
		IKeyValueStore<NodeMetrics> kvStore = new KeyValueStore<NodeMetrics>(provider.getJDBCDataSource(), provider.getTableNames()
				.getMetricsTable(), new NodeMetrics(provider.getNodeId()));

		try {

	        // first, have a look at all the sparqlquery% elements, and find those which have query IDs.
	        List<KeyValuePair> queryLogKvp = kvStore.find(PREFIX_SPARQL_QUERY, null, null);
	        LinkedHashMap<String, String> queryLogById = new LinkedHashMap<String, String>();

	        for (KeyValuePair kvp : queryLogKvp) {
	            // sparqlHash wins over queryId when a key has both. Keys with neither, and values
	            // that fail to decode, are left out. A later entry with the same id overwrites an
	            // earlier one.
	            String queryId = StorageKeyFactory.getParamFromKey(kvp.key, KEY_ATTR_SPARQL_HASH);
	            if (queryId == null) {
	                queryId = StorageKeyFactory.getParamFromKey(kvp.key, KEY_ATTR_QUERY_ID);
	            }
	            if (queryId != null) {
	                try {
	                    String query = IOUtils.toString(new ByteArrayInputStream(kvp.value), "UTF-8"); //$NON-NLS-1$
	                    queryLogById.put(queryId, query);
	                }
	                catch (IOException e) {
	                }
	            }
	        }

	        // now run through the query% logs for this node
	        List<KeyValuePair> queryMetrics = kvStore.find(PREFIX_QUERY, null, null);
	        for (int i = 0; i < queryMetrics.size(); i++) {
				// The index shown is zero-based, so the last message reads size-1 of size.
				monitor.setMessage(MessageFormat.format(Messages.getServerString("MergeQueryStringIntoQueryMetricHandler.status"),//$NON-NLS-1$
						Integer.valueOf(i), Integer.valueOf(queryMetrics.size())));

	            KeyValuePair metric = queryMetrics.get(i);

	            JSONObject jsonVal = null;
	            //parse the JSON value.
	            try {
	                String value = IOUtils.toString(new ByteArrayInputStream(metric.value), "UTF-8"); //$NON-NLS-1$
	                jsonVal = new JSONObject(value);
	            }
	            catch (Exception e) {
	                //ignore - can't read...
	                continue;
	            }

	            String id = null;

	            try {
	                // When get throws JSONException the metric is skipped and keeps its old key.
	                id = (String) jsonVal.get(QUERY_ID);
	            }
	            catch (JSONException e) {
	                // no queryId. can't match...
	                continue;
	            }

	            // have a QueryID, check if it has a matching query.
	            if (id == null || id.length() == 0 || !queryLogById.containsKey(id)) {
	                // no queryId, or no logged query for it - move on to the
	                // next one.
	                continue;
	            }

	            String query = queryLogById.get(id);

	            // An empty logged text still moves the metric to the new key, only without a query
	            // field.
	            if (query != null && query.length() > 0) {
	                // we have a match - so put the query value into the metric's JSON.
	                try {
	                    jsonVal.put(QUERY, query);
	                }
	                catch (JSONException e) {
	                    // can't process it ... move on to the next.
	                    continue;
	                }
	            }

	            String key = metric.key;

	            // now create a new key with queryId as the first parameter in the key...
	            LinkedHashMap<String, String> params = StorageKeyFactory.rebuildParams(key);
	            LinkedHashMap<String, String> newparams = new LinkedHashMap<String, String>();
	            // queryId goes in first. putAll keeps the position of a key that is already
	            // present, so queryId stays first even if the old params held it too. Example:
	            // {a=1} becomes {queryId=X, a=1}.
	            newparams.put(QUERY_ID, id);
	            newparams.putAll(params);

	            // ...and make a new storage key of that type, with our new param set.
	            key = StorageKeyFactory.createStorageKey(QUERY, newparams);

	            // and save the new query metric into that key.
	            kvStore.add(key, jsonVal.toString().getBytes("UTF-8"), metric.timestamp); //$NON-NLS-1$

	            kvStore.forceDelete(metric.key);
	        }

	        // remove all the old query strings.
            kvStore.deleteAll(PREFIX_SPARQL_QUERY, null);

		}
		catch (KeyValueStoreException e) {
			throw new UpgradeException(Messages.getServerString("MergeQueryStringIntoQueryMetricHandler.error.storage"), e);//$NON-NLS-1$
		}
        catch (KeyAlreadyExistsException e) {
			throw new UpgradeException(Messages.getServerString("MergeQueryStringIntoQueryMetricHandler.error.storage"), e);//$NON-NLS-1$
        }
        catch (UnsupportedEncodingException e) {
			throw new UpgradeException(Messages.getServerString("MergeQueryStringIntoQueryMetricHandler.error.storage"), e);//$NON-NLS-1$
        }

        monitor.worked();
	}

}

/*
 * Lists the nodes held in the config store as a read-only JSON collection, one {id, name} entry
 * per node in the order NodeUtil.getSortedNodeIds returns. Each entry carries an ETag taken from
 * the version of that node's own record under its NodeKey. Only GET and HEAD are advertised, and
 * creation returns null.
 */
package com.ibm.team.jis.lqe.rest;

import com.ibm.team.integration.lqe.lib.httpclient.error.HttpInternalServerErrorException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.nodeutils.INode;
import com.ibm.team.integration.lqe.lib.nodeutils.pojo.NodeKey;
import com.ibm.team.jis.lqe.util.NodeUtil;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class NodeDetailsForReindex extends AbstractJsonCollectionServlet {
	private static final long serialVersionUID = 1L;
	
	private static final String[] ALLOWED_METHODS = { "GET", "HEAD" };

	@Override
	protected List<Resource> getResources(HttpServletRequest req)
			throws HttpInternalServerErrorException, HttpNotFoundException {
		ServletContext servletContext = getServletContext();
		List<Resource> resources = new ArrayList<Resource>();
		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(servletContext, StoreIdFactory.Config);
		try {
			// This is the same Config store as lqeConfigStore, looked up a second time.
			Map<String, INode> nodes = NodeUtil.getNodesFromStorage(SCUtil.lookupStoreByName(servletContext, StoreIdFactory.Config));
			String [] nodeIds = NodeUtil.getSortedNodeIds(nodes);
			for (String id: nodeIds) {
				JSONObject nodeJson = new JSONObject();
				nodeJson.put("id", id);
				nodeJson.put("name", nodes.get(id).getName());
				// Each node costs one more store read to get its version. If a node's record is
				// gone by then, the KeyNotFoundException turns the whole listing into a 404.
				String etag = RestUtils.constructEtag(
						lqeConfigStore.get(new NodeKey(id).toString()).version, 
						ContentType.APPLICATION_JSON.toString());
				// The resource path is the bare node id and no timestamp is supplied.
				Resource rgpResource = new Resource(nodeJson, etag, id, null);
				resources.add(rgpResource);
			}
			return resources;
		} catch (JSONException e) {
			throw new HttpInternalServerErrorException(e.getMessage(), e);
		} catch (KeyValueStoreException e) {
			throw new HttpInternalServerErrorException(e.getMessage(), e);
		} catch (KeyNotFoundException e) {
			throw new HttpNotFoundException();
		}
	}

	@Override
	protected Resource createResource(HttpServletRequest req) throws HttpResponseException {
		// Creation has no implementation here and always gives null.
		return null;
	}

	@Override
	protected String[] getAllowedMethods() {
		return ALLOWED_METHODS;
	}
}

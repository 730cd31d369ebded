/*
 * Serves one TRS source configuration, addressed by the URL-encoded TRS URL in the path info. GET
 * returns the stored configuration with defaults filled in. PUT replaces the configuration with
 * the request JSON, and patchResource merges the request JSON over the current rendering. Both
 * write paths give requested operations a uniqueId if they lack one, increment "version" when a
 * REINDEX or VALIDATION is requested, and fill jts-preconfigured auth properties. They also keep
 * the stored OAuth consumer secret when it is omitted, queue a REMOVE global operation when
 * initialization is neither done nor scheduled, and write with a version check that maps a
 * mismatch to 409. DELETE force-deletes the key.
 */
package com.ibm.team.jis.lqe.rest;

import com.ibm.team.integration.lqe.lib.httpclient.error.HttpBadRequestException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpConflictException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpInternalServerErrorException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpNotFoundException;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.trsparser.INodeOperation;
import com.ibm.team.integration.lqe.lib.trsparser.IOperation;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.discovery.jts.JtsFriendsHelper;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class DataSourceConfigResourceServlet extends AbstractJsonResourceServlet {

	private static final long serialVersionUID = 1L;
	private static final Log logger = LogFactory.getLog(DataSourceConfigResourceServlet.class);

	@Override
	protected Resource getRequestedResource(HttpServletRequest req)
			throws HttpResponseException {

		ServletContext sc = getServletContext();
		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc,
				StoreIdFactory.Config);
		String trsUrl = req.getPathInfo().substring(1);
		try {
			String url = URLDecoder.decode(trsUrl, Consts.UTF_8.toString());

			// A missing key throws KeyNotFoundException, which becomes 404.
			KeyValuePair kvp = lqeConfigStore.get(new TrsConfigKey(url).toString());
			TrsConfig trs = new TrsConfig(kvp.value);

			// Unlike the collection listing, the id here is the raw store key, not the encoded
			// URL.
			return new Resource(new LqeJsonObject(new ByteArrayInputStream(trs
					.toBytesWithDefaults())), RestUtils.constructEtag(kvp.version,
					ContentType.APPLICATION_JSON.toString()), kvp.key, kvp.timestamp);
		} catch (KeyNotFoundException e) {
			throw new HttpNotFoundException();
		} catch (KeyValueStoreException e) {
			throw new HttpInternalServerErrorException(e.getMessage(), e);
		} catch (JSONException e) {
			throw new HttpInternalServerErrorException(e.getMessage(), e);
		} catch (IOException e) {
			throw new HttpInternalServerErrorException(e.getMessage(), e);
		}
	}

	@Override
	protected String replaceResource(HttpServletRequest req)
			throws HttpResponseException {

		ServletContext sc = getServletContext();
		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc,
				StoreIdFactory.Config);
		String trsUrl = req.getPathInfo().substring(1);
		// These -1 values are never returned, because every failure path below throws.
		long latestVersion = -1;
		long oldVersion = -1;
		TrsConfig trs = null;

		try {
			String url = URLDecoder.decode(trsUrl, Consts.UTF_8.toString());

			JSONObject json = RestUtils.readJsonFromRequest(req, logger);
			// validating the input JSON
			TrsConfig.validateJSON(json, false);
			// A requested global operation without a uniqueId gets a random UUID. A REINDEX or
			// VALIDATION type also increments the top-level "version".
			if (json.containsKey("requestedGlobalOperation")) {
				JSONObject opJson = json.getJSONObject("requestedGlobalOperation");
				if (!opJson.containsKey("uniqueId")) {
					String uniqueId = UUID.randomUUID().toString();
					opJson.put("uniqueId", uniqueId);
				}
				if (opJson.containsKey("type") &&
						(IOperation.OpType.REINDEX.name().toString().equals(opJson.opt("type")) ||
								IOperation.OpType.VALIDATION.name().toString().equals(opJson.opt("type")))) {
					// optInt defaults to 0, so an absent "version" becomes 1 and a "version" of 3
					// becomes 4.
					int v = json.optInt("version", 0);
					v++;
					json.put("version", v);
				}
			}

			// Each entry of "requestedNodeOperations" must be a JSON object, or getJSONObject
			// throws and the request gets 400.
			if (json.containsKey("requestedNodeOperations")) {
				JSONObject opJson = json.getJSONObject("requestedNodeOperations");
				boolean bump = false;
				for (Iterator<Object> keyIt = opJson.keys(); keyIt.hasNext();) {
					String key = (String) keyIt.next();
					JSONObject jsonKey = opJson.getJSONObject(key);
					if (!jsonKey.containsKey("uniqueId")) {
						String uniqueId = UUID.randomUUID().toString();
						jsonKey.put("uniqueId", uniqueId);
					}
					if (jsonKey.containsKey("type") &&
							(INodeOperation.NodeOpType.REINDEX.name().toString().equals(jsonKey.opt("type")) ||
									INodeOperation.NodeOpType.VALIDATION.name().toString()
											.equals(jsonKey.opt("type")))) {
						// The flag raises "version" by one however many node operations qualify.
						// Together with a qualifying global operation, one request can raise it by
						// two.
						bump = true;
					}
				}
				if (bump) {
					int v = json.optInt("version", 0);
					v++;
					json.put("version", v);
				}
			}

			// Add in jts properties if the jts-preconfigured auth type is selected
			JSONObject authProps = json.optJSONObject("authProperties");
			// For jts-preconfigured auth, the JTS HTTP context factory from the context map and
			// the JTS root URL from the inbound auth config are used to fill in the auth
			// properties.
			if (authProps != null) {
				if (authProps.containsKey("authType") &&
						"jts-preconfigured"
								.equals(authProps.getString("authType")))
				{
					@SuppressWarnings("unchecked")
					Map<String, IHttpContextFactory> httpContextFactoryMap = (Map<String, IHttpContextFactory>) sc
							.getAttribute("lqe.httpContextFactoryMap");
					IHttpContextFactory jtsHttpContextFactory = httpContextFactoryMap.get("lqe.httpcontextmap.jts");
					IInboundAuthConfig inboundAuthConfig = ConfigUtil.getInboundAuthConfig(SCUtil.lookupReaderByName(
							sc, StoreIdFactory.Config));
					DataSourceConfigUtil
							.populateAuthProperties(json, lqeConfigStore, new JtsFriendsHelper(inboundAuthConfig
									.get(IInboundAuthConfig.JTS_ROOT_URL), jtsHttpContextFactory));
				}
			}
			/*
			 * If this is an OAuth update without a consumer secret, keep the consumer secret of the currently
			 * stored configuration for this TRS source.
			 */
			JSONObject jsonProp = json.getJSONObject("authProperties");
			// getJSONObject throws JSONException when "authProperties" is missing, so this path
			// turns a request without it into 400.
			if (jsonProp.get("authType").equals("oauth10a") &&
					!jsonProp.containsKey("oAuth.consumerSecret")) {
				// The secret is copied from the currently stored configuration. If no
				// configuration is stored for the URL, the request fails with 404.
				KeyValuePair existingTrsKvp = lqeConfigStore.get(new TrsConfigKey(url).toString());
				TrsConfig existingTrs = new TrsConfig(existingTrsKvp.value);
				jsonProp.put("oAuth.consumerSecret", existingTrs.getAuthProperties().get(
						"oAuth.consumerSecret"));
			}
			DataSourceConfigUtil.validateRefreshRate(json, sc);
			// When initialization is neither done nor scheduled, any requested global operation is
			// replaced by a REMOVE operation. If that put fails, the error is only logged and the
			// write still proceeds.
			if (!DataSourceConfigUtil.dataSourceInitializationDoneOrScheduled(sc, url,
					json.optJSONObject("requestedGlobalOperation"))) {
				try {
					json.put("requestedGlobalOperation", createRemovalOperation());
				} catch (JSONException e) {
					String message = Messages
							.getServerString("DataSourceConfigResourceServlet.noInit.error");
					logger.error(message, e);
				}
			}
			trs = new TrsConfig(json.toString().getBytes(Consts.UTF_8));

			// The current version is read immediately before set and passed to it. A change by
			// another writer in between causes VersionMismatchException, which becomes 409.
			oldVersion = lqeConfigStore.get(new TrsConfigKey(url).toString()).version;

			// set returns the new version, and the returned etag is built from it.
			latestVersion = lqeConfigStore.set(new TrsConfigKey(url).toString(), trs.toStorageBytes(), oldVersion);

		} catch (KeyNotFoundException e) {
			throw new HttpNotFoundException();
		} catch (IOException e) {
			throw new HttpInternalServerErrorException(e.getMessage(), e);
		} catch (JSONException e) {
			throw new HttpBadRequestException(e.getMessage(), e);
		} catch (VersionMismatchException e) {
			throw new HttpConflictException();
		}

		return RestUtils.constructEtag(latestVersion, ContentType.APPLICATION_JSON.toString());
	}

	@Override
	protected void removeResource(HttpServletRequest req) throws HttpResponseException {
		ServletContext sc = getServletContext();
		String trsUrl = req.getPathInfo().substring(1);
		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc,
				StoreIdFactory.Config);

		try {
			// forceDelete is used, so the delete is made without any version check.
			lqeConfigStore.forceDelete(new TrsConfigKey(URLDecoder.decode(trsUrl, Consts.UTF_8.toString()))
					.toString());
		} catch (KeyValueStoreException e) {
			throw new HttpInternalServerErrorException(e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			throw new HttpInternalServerErrorException(e.getMessage(), e);
		}
	}

	@Override
	protected String[] getAllowedMethods() {
		return new String[] { "HEAD", "GET", "PUT", "DELETE" };
	}

	/**
	 * Merges the JSON of the request into the stored configuration and saves the result.
	 */
	@Override
	protected String patchResource(HttpServletRequest req) throws HttpResponseException {
		ServletContext sc = getServletContext();
		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc,
				StoreIdFactory.Config);
		String trsUrl = req.getPathInfo().substring(1);
		long latestVersion = -1;
		long oldVersion = -1;
		TrsConfig trs = null;

		try {
			String url = URLDecoder.decode(trsUrl, Consts.UTF_8.toString());

			JSONObject json = RestUtils.readJsonFromRequest(req, logger);

			// Merge the existing configuration with the json from the request
			Resource requestedResource = getRequestedResource(req);
			// The base is the stored configuration rendered with defaults, so defaulted values
			// become explicit in what is saved. getRequestedResource throws 404 if nothing is
			// stored.
			JSONObject patchedJson = requestedResource.getEntity();
			// A requested reindex or validation node operation drops the stored global operation
			if (json.containsKey("requestedNodeOperations") &&
					patchedJson.containsKey("requestedGlobalOperation")) {
				JSONObject opJson = json.getJSONObject("requestedNodeOperations");
				for (Iterator<Object> keyIt = opJson.keys(); keyIt.hasNext();) {
					String key = (String) keyIt.next();
					JSONObject jsonKey = opJson.getJSONObject(key);
					if (jsonKey.containsKey("type") &&
							(INodeOperation.NodeOpType.REINDEX.name().toString().equals(jsonKey.opt("type")) ||
							INodeOperation.NodeOpType.VALIDATION.name().toString().equals(jsonKey.opt("type")))) {
						// The first REINDEX or VALIDATION node operation in the request drops the
						// stored global operation, so it is not written back beside the new node
						// operation.
						patchedJson.remove("requestedGlobalOperation");
						break;
					}
				}

			}
			// putAll replaces whole top-level values. A request {"authProperties":{...}} replaces
			// the entire stored authProperties object instead of merging its fields.
			patchedJson.putAll(json);
			// The request's keys are kept so that only operations sent in this request get
			// uniqueIds and version bumps; stored operations carried over from the base are left
			// as they were.
			JSONObject originalJson = new JSONObject(json);
			json = patchedJson;
			if (originalJson.containsKey("requestedGlobalOperation")) {
				// After putAll, the merged JSON holds the request's own operation object under
				// this key.
				JSONObject opJson = json.getJSONObject("requestedGlobalOperation");
				if (!opJson.containsKey("uniqueId")) {
					String uniqueId = UUID.randomUUID().toString();
					opJson.put("uniqueId", uniqueId);
				}
				if (opJson.containsKey("type") &&
						(IOperation.OpType.REINDEX.name().toString().equals(opJson.opt("type")) ||
								IOperation.OpType.VALIDATION.name().toString().equals(opJson.opt("type")))) {
					int v = json.optInt("version", 0);
					v++;
					json.put("version", v);
				}
			}

			if (originalJson.containsKey("requestedNodeOperations")) {
				boolean bump = false;
				// The node operations are read from the merged JSON, which after putAll are the
				// request's node operations, not the stored ones.
				JSONObject opJson = json.getJSONObject("requestedNodeOperations");
				for (Iterator<Object> keyIt = opJson.keys(); keyIt.hasNext();) {
					String key = (String) keyIt.next();
					JSONObject jsonKey = opJson.getJSONObject(key);
					if (!jsonKey.containsKey("uniqueId")) {
						String uniqueId = UUID.randomUUID().toString();
						jsonKey.put("uniqueId", uniqueId);
					}
					if (jsonKey.containsKey("type") &&
							(INodeOperation.NodeOpType.REINDEX.name().toString().equals(jsonKey.opt("type")) ||
									INodeOperation.NodeOpType.VALIDATION.name().toString()
											.equals(jsonKey.opt("type")))) {
						bump = true;
					}
				}
				if (bump) {
					int v = json.optInt("version", 0);
					v++;
					json.put("version", v);
				}
			}

			// Add in jts properties if the jts-preconfigured auth type is selected
			JSONObject authProps = json.optJSONObject("authProperties");
			if (authProps != null) {
				if (authProps.containsKey("authType") &&
						"jts-preconfigured"
								.equals(authProps.getString("authType")))
				{
					@SuppressWarnings("unchecked")
					Map<String, IHttpContextFactory> httpContextFactoryMap = (Map<String, IHttpContextFactory>) sc
							.getAttribute("lqe.httpContextFactoryMap");
					IHttpContextFactory jtsHttpContextFactory = httpContextFactoryMap.get("lqe.httpcontextmap.jts");
					IInboundAuthConfig inboundAuthConfig = ConfigUtil.getInboundAuthConfig(SCUtil.lookupReaderByName(
							sc, StoreIdFactory.Config));
					DataSourceConfigUtil
							.populateAuthProperties(json, lqeConfigStore, new JtsFriendsHelper(inboundAuthConfig
									.get(IInboundAuthConfig.JTS_ROOT_URL), jtsHttpContextFactory));
				}
			}

			/*
			 * If this is an OAuth update without a consumer secret, keep the consumer secret of the currently
			 * stored configuration for this TRS source.
			 */
			JSONObject jsonProp = json.getJSONObject("authProperties");
			// Same secret carry-over as in replaceResource. A missing "authProperties" in the
			// merged JSON causes 400, and a missing stored pair causes 404.
			if (jsonProp.get("authType").equals("oauth10a") &&
					!jsonProp.containsKey("oAuth.consumerSecret")) {
				KeyValuePair existingTrsKvp = lqeConfigStore.get(new TrsConfigKey(url).toString());
				TrsConfig existingTrs = new TrsConfig(existingTrsKvp.value);
				jsonProp.put("oAuth.consumerSecret", existingTrs.getAuthProperties().get(
						"oAuth.consumerSecret"));
			}
			// validating the input JSON
			TrsConfig.validateJSON(json, false);
			// Unlike replaceResource, validation ran on the merged and auth-filled JSON rather
			// than on the raw request.
			if (!DataSourceConfigUtil.dataSourceInitializationDoneOrScheduled(sc, url,
					json.optJSONObject("requestedGlobalOperation"))) {
				try {
					json.put("requestedGlobalOperation", createRemovalOperation());
				} catch (JSONException e) {
					String message = Messages
							.getServerString("DataSourceConfigResourceServlet.noInit.error");
					logger.error(message, e);
				}
			}
			trs = new TrsConfig(json.toString().getBytes(Consts.UTF_8));

			// The version check works as in replaceResource; a concurrent write between this read
			// and set becomes 409.
			oldVersion = lqeConfigStore.get(new TrsConfigKey(url).toString()).version;

			latestVersion = lqeConfigStore.set(new TrsConfigKey(url).toString(), trs.toStorageBytes(), oldVersion);

		} catch (KeyNotFoundException e) {
			throw new HttpNotFoundException();
		} catch (IOException e) {
			throw new HttpInternalServerErrorException(e.getMessage(), e);
		} catch (JSONException e) {
			throw new HttpBadRequestException(e.getMessage(), e);
		} catch (VersionMismatchException e) {
			throw new HttpConflictException();
		}

		return RestUtils.constructEtag(latestVersion, ContentType.APPLICATION_JSON.toString());
	}

	/**
	 * Builds a global REMOVE operation with a fresh uniqueId. Storing it does not increment
	 * "version".
	 */
	private JSONObject createRemovalOperation() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", IOperation.OpType.REMOVE.name());
		json.put("uniqueId", UUID.randomUUID().toString());
		return json;
	}

}

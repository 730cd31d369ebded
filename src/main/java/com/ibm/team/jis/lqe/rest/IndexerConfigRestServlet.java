/*
 * Exposes the single indexer configuration, stored under IndexerConfig.KEY in the config key-value
 * store, as one JSON resource; the request path is not used to pick it. A read converts the stored
 * value through IndexerConfig and returns it with a version-based ETag. Patch and replace share
 * handlePatchOrReplace, which merges for a patch, checks the resulting keys against the INDEXER
 * allowed property set and stores the result. Removal is always refused.
 */
package com.ibm.team.jis.lqe.rest;

import com.ibm.team.integration.lqe.lib.httpclient.error.HttpBadRequestException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpConflictException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpInternalServerErrorException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpMethodNotAllowedException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.config.pojo.IndexerConfig;
import com.ibm.team.jis.lqe.config.props.ConfigPropertyFactory;
import com.ibm.team.jis.lqe.config.props.PropertiesConfigType;
import com.ibm.team.jis.lqe.http.HttpConstants;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class IndexerConfigRestServlet extends AbstractJsonResourceServlet {

	private static final long serialVersionUID = 1L;
	private static final Log _logger = LogFactory.getLog(IndexerConfigRestServlet.class);
	/**
	 * HEAD, GET, POST and PUT are advertised. DELETE is absent because removeResource always
	 * throws.
	 */
	private static final String[] ALLOWED_METHODS = { HttpConstants.HttpMethod.HEAD.name(),
			HttpConstants.HttpMethod.GET.name(), HttpConstants.HttpMethod.POST.name(), HttpConstants.HttpMethod.PUT.name() };

	@Override
	protected Resource getRequestedResource(HttpServletRequest req) throws HttpResponseException {
		IKeyValueStore<ConfigStoreId> kvstore;
		try {
			kvstore = SCUtil.lookupStoreByName(getServletContext(), StoreIdFactory.Config);
			// A missing store is rethrown as 500 by the catch-all below, keeping its localized
			// message.
			if (kvstore == null)
				throw new HttpInternalServerErrorException(Messages.getClientString(
						"AbstractJsonServlet.NoKeyValueStore", req));
			// The same fixed key is used for every path; an absent record yields 404.
			KeyValuePair kvp = kvstore.get(IndexerConfig.KEY);
			IndexerConfig configPojo = new IndexerConfig(kvp.value);
			// The response body is the pojo's own serialization with the false flag, not the raw
			// bytes held in the store.
			JSONObject entity = new LqeJsonObject(new ByteArrayInputStream(configPojo.toBytesWithDefaults(false)));
			return new Resource(entity, RestUtils.constructEtag(kvp.version,
					ContentType.APPLICATION_JSON.toString()), kvp.key, kvp.timestamp);
		} catch (KeyNotFoundException e) {
			throw new HttpNotFoundException(Messages.getClientString("AbstractJsonServlet.ResourceNotFound", req));
		} catch (Exception e) {
			throw new HttpInternalServerErrorException(e.getLocalizedMessage());
		}
	}

	protected String handlePatchOrReplace(HttpServletRequest req, boolean isPatch) throws HttpResponseException {
		IndexerConfig pojo;

		try {
			JSONObject jsonEntityToWrite = RestUtils.readJsonFromRequest(req, _logger);
			if (isPatch) {
				// A patch overlays the request's top-level fields onto the current stored entity.
				// If nothing is stored yet, fetching it fails first.
				JSONObject patchedJson = getRequestedResource(req).getEntity();
				patchedJson.putAll(jsonEntityToWrite);
				jsonEntityToWrite = patchedJson;
			}
			// Keys are checked against the INDEXER allowed set with the flag set to true. There is
			// no further semantic validation step like the inbound auth servlet has.
			ConfigUtil.validateJSONKeys(jsonEntityToWrite,
					ConfigPropertyFactory.FACTORY.getAllowed(PropertiesConfigType.INDEXER), true);
			pojo = new IndexerConfig(jsonEntityToWrite.toString().getBytes(Consts.UTF_8));
		} catch (JSONException e) {
			throw new HttpBadRequestException(MessageFormat.format(
					Messages.getClientString("AbstractJsonServlet.InvalidJsonEntity", req),
					e.getLocalizedMessage()));
		} catch (IllegalArgumentException e) {
			// Rejections raised as IllegalArgumentException by the key check or the pojo
			// constructor become 400.
			throw new HttpBadRequestException(e.toString());
		} catch (IOException e) {
			throw new HttpInternalServerErrorException(e.getLocalizedMessage());
		}

		IKeyValueStore<ConfigStoreId> kvstore = SCUtil.lookupStoreByName(getServletContext(),
				StoreIdFactory.Config);
		if (kvstore == null)
			throw new HttpInternalServerErrorException(Messages.getClientString(
					"AbstractJsonServlet.NoKeyValueStore", req));
		try {
			// The store's current version is reused for the conditional set, so only a change
			// landing between this read and the write causes a conflict. The client's ETag plays
			// no part.
			KeyValuePair kvp = kvstore.get(IndexerConfig.KEY);
			// The stored form comes from toStorageBytes and may differ from what reads return.
			long version = kvstore.set(IndexerConfig.KEY, pojo.toStorageBytes(), kvp.version);
			return RestUtils.constructEtag(version, ContentType.APPLICATION_JSON.toString());
		} catch (KeyNotFoundException e) {
			throw new HttpNotFoundException(Messages.getClientString("AbstractJsonServlet.ResourceNotFound", req));
		} catch (VersionMismatchException e) {
			// A version mismatch is reported as 409.
			throw new HttpConflictException(Messages.getClientString("AbstractJsonServlet.OldVersion", req));
		} catch (Exception e) {
			throw new HttpInternalServerErrorException(e.getLocalizedMessage());
		}
	}

	@Override
	protected String patchResource(HttpServletRequest req) throws HttpResponseException {
		return  handlePatchOrReplace(req, true);
	}

	@Override
	protected String replaceResource(HttpServletRequest req) throws HttpResponseException {
		return  handlePatchOrReplace(req, false);
	}

	@Override
	protected String[] getAllowedMethods() {
		return ALLOWED_METHODS;
	}

	@Override
	protected void removeResource(HttpServletRequest req) throws HttpResponseException {
		// Removal is unsupported, so every call answers 405.
		throw new HttpMethodNotAllowedException();
	}

}

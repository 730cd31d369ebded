/*
 * Serves history metric configurations from the config key-value store as JSON resources, each
 * addressed by a key parsed from the request path info. A read loads the stored bytes, passes them
 * through HistoryMetricConfig and returns them with an ETag built from the store version. Patch
 * and replace share handlePatchOrReplace: it fetches the current resource first, merges or
 * replaces the body, rejects any id change, then writes using the version carried in the If-Match
 * header. Deletes remove the key with forceDelete, with no version check.
 */
package com.ibm.team.jis.lqe.rest;

import com.ibm.team.integration.lqe.lib.httpclient.error.HttpBadRequestException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpInternalServerErrorException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpNotFoundException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpPreconditionFailedException;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.config.pojo.HistoryMetricConfig;
import com.ibm.team.jis.lqe.config.pojo.HistoryMetricConfigKey;
import com.ibm.team.jis.lqe.http.HttpConstants;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.MessageFormat;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class HistoryMetricResourceServlet extends AbstractJsonResourceServlet {

	/**
	 * Returned as is by getAllowedMethods. Unlike the other config servlets here, the list
	 * includes DELETE and leaves out HEAD.
	 */
	private static final String[] ALLOWED_METHODS = new String[] { HttpConstants.HttpMethod.GET.name(),
			HttpConstants.HttpMethod.PUT.name(), HttpConstants.HttpMethod.DELETE.name(),
			HttpConstants.HttpMethod.POST.name() };

	private static final long serialVersionUID = 1L;
	private static final Log logger = LogFactory.getLog(HistoryMetricResourceServlet.class);

	@Override
	protected Resource getRequestedResource(HttpServletRequest req) throws HttpResponseException {
		ServletContext servletContext = getServletContext();
		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(servletContext,
				StoreIdFactory.Config);
		try {
			// A null key means the path names no history metric config, and that becomes a 404
			// like a missing store entry.
			HistoryMetricConfigKey key = HistoryMetricConfigKey.fromPathInfo(req.getPathInfo());
			if (key == null)
				throw new HttpNotFoundException();
			KeyValuePair kvp = lqeConfigStore.get(key.toString());
			// The JSON is rebuilt from what HistoryMetricConfig serializes rather than from the
			// raw stored bytes, so the response follows the pojo's format.
			HistoryMetricConfig jobConfig = new HistoryMetricConfig(kvp.value);
			// The resource path comes from the parsed key, not from the raw request path.
			return new Resource(new LqeJsonObject(new ByteArrayInputStream(jobConfig.toBytes())),
					RestUtils.constructEtag(kvp.version, ContentType.APPLICATION_JSON.toString()), key.toPathInfo(), kvp.timestamp);
		} catch (KeyNotFoundException e) {
			throw new HttpNotFoundException();
		} catch (KeyValueStoreException e) {
			throw new HttpInternalServerErrorException(e.getMessage(), e);
		} catch (JSONException e) {
			throw new HttpInternalServerErrorException(e.getMessage(), e);
		}
	}

	@Override
	protected String patchResource(HttpServletRequest req) throws HttpResponseException {
		return handlePatchOrReplace(req, true);
	}

	@Override
	protected String replaceResource(HttpServletRequest req) throws HttpResponseException {
		return handlePatchOrReplace(req, false);
	}

	private String handlePatchOrReplace(HttpServletRequest req, boolean isPatch)
			throws HttpBadRequestException, HttpInternalServerErrorException, HttpNotFoundException, HttpResponseException {
		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(getServletContext(),
				StoreIdFactory.Config);
		// Fetching the current resource first makes a bad path or a missing key fail with 404
		// before the request body is read.
		JSONObject oldResourceJson = getRequestedResource(req).getEntity();
		HistoryMetricConfig pojo;
		try {
			// The old config is built only to compare its id with the id of the new one.
			HistoryMetricConfig oldConfig = new HistoryMetricConfig(oldResourceJson.toString().getBytes(Consts.UTF_8));
			JSONObject jsonEntityToWrite = RestUtils.readJsonFromRequest(req, logger);
			if (isPatch) {
				// The merge is shallow, top-level keys only. For example, stored {"id":"a","x":1}
				// patched with {"x":2} gives {"id":"a","x":2}.
				oldResourceJson.putAll(jsonEntityToWrite);
				jsonEntityToWrite = oldResourceJson;
			}
			pojo = new HistoryMetricConfig(jsonEntityToWrite.toString().getBytes(Consts.UTF_8));
			// A replace body must carry the same id as the stored config. Since the store key is
			// rebuilt from this id, an id change would otherwise write a different entry.
			if (!oldConfig.getId().equals(pojo.getId()))
				throw new HttpBadRequestException(Messages.getClientString("HistoryJobResourceServlet.changingIdNotSupported", req));
		} catch (JSONException e) {
			throw new HttpBadRequestException(MessageFormat.format(
					Messages.getClientString("AbstractJsonServlet.InvalidJsonEntity", req), e.getLocalizedMessage()));
		} catch (IllegalArgumentException e) {
			throw new HttpBadRequestException(e.toString());
		} catch (HttpBadRequestException e) {
			// This is rethrown before the IOException handler so the id-change 400 keeps its
			// status and is not turned into a 500.
			throw e;
		} catch (IOException e) {
			throw new HttpInternalServerErrorException(e.getLocalizedMessage());
		}
		try {
			// The expected version is taken from the client's If-Match ETag, so a write based on a
			// stale read fails instead of overwriting a newer one.
			long version = lqeConfigStore.set(
					(new HistoryMetricConfigKey(pojo.getId())).toString(), pojo.toBytes(),
					RestUtils.extractVersionFromEtag(req.getHeader("If-Match")));
			return RestUtils.constructEtag(version, ContentType.APPLICATION_JSON.toString());
		} catch (KeyNotFoundException e) {
			throw new HttpNotFoundException(Messages.getClientString("AbstractJsonServlet.ResourceNotFound", req));
		} catch (VersionMismatchException e) {
			// A version mismatch maps to 412 here, while the inbound auth and indexer servlets map
			// it to 409.
			throw new HttpPreconditionFailedException(Messages.getClientString("AbstractJsonServlet.OldVersion", req));
		} catch (Exception e) {
			throw new HttpInternalServerErrorException(e.getLocalizedMessage());
		}
	}

	@Override
	protected void removeResource(HttpServletRequest req) throws HttpResponseException {
		ServletContext servletContext = getServletContext();
		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(servletContext,
				StoreIdFactory.Config);
		try {
			HistoryMetricConfigKey key = HistoryMetricConfigKey.fromPathInfo(req.getPathInfo());
			if (key == null)
				throw new HttpNotFoundException();
			// forceDelete ignores versions, so no If-Match check applies to removal.
			lqeConfigStore.forceDelete(key.toString());
		} catch (KeyValueStoreException e) {
			throw new HttpInternalServerErrorException(e.getMessage(), e);
		}

	}

	@Override
	protected String[] getAllowedMethods() {
		return ALLOWED_METHODS;
	}
}

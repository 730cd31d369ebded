/*
 * Serves the single dataset provider configuration record in the config key-value store as a JSON
 * resource. Reads build the entity from the stored record, or from an empty config filled with
 * defaults when the key is absent, and derive the ETag from the stored version. patchResource
 * merges the request body over the current entity while replaceResource takes the body as is. Both
 * check the keys against the allowed dataset properties, then update the record against the
 * version just read, or add it when it is missing. Removal is refused.
 */
package com.ibm.team.jis.lqe.rest;

import com.ibm.team.integration.lqe.lib.httpclient.error.HttpBadRequestException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpConflictException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpInternalServerErrorException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpMethodNotAllowedException;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.config.pojo.DatasetProviderConfig;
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

public class DatasetProviderRestServlet extends AbstractJsonResourceServlet {

    private static final long serialVersionUID = 1L;
	private static final Log _logger = LogFactory.getLog(DatasetProviderRestServlet.class);

	/**
	 * HEAD, GET, POST and PUT are the methods reported as allowed; removeResource answers deletion
	 * with a method-not-allowed error.
	 */
	private static final String[] ALLOWED_METHODS = new String[] {
		HttpConstants.HttpMethod.HEAD.name(), HttpConstants.HttpMethod.GET.name(),
		HttpConstants.HttpMethod.POST.name(), HttpConstants.HttpMethod.PUT.name()
	};

	@Override
	protected Resource getRequestedResource(HttpServletRequest req) throws HttpResponseException {
		try {
			IKeyValueStore<ConfigStoreId> kvstore = SCUtil.lookupStoreByName(getServletContext(), StoreIdFactory.Config);
			// Without the config store nothing can be read, so the request fails as a server error
			// instead of returning defaults.
			if(kvstore == null)
				throw new HttpInternalServerErrorException(Messages.getClientString("AbstractJsonServlet.NoKeyValueStore", req));
			KeyValuePair kvp = null;
			DatasetProviderConfig configPojo;
			String key = DatasetProviderConfig.KEY;
			try {
				kvp = kvstore.get(key);
				configPojo = new DatasetProviderConfig(kvp.value);
			} catch (KeyNotFoundException e) {
				// A missing record is not an error: an empty config is used, so a fresh install
				// still returns default values, and kvp stays null.
				configPojo = new DatasetProviderConfig();
			}

			JSONObject entity = new LqeJsonObject(new ByteArrayInputStream(configPojo.toBytesWithDefaults(false)));
			// With no stored record the ETag is built from version 0 and the timestamp is null, so
			// a first GET on a fresh install yields the version-0 tag.
			return new Resource(entity, RestUtils.constructEtag(kvp == null ? 0 : kvp.version, ContentType.APPLICATION_JSON.toString()), key,
					kvp == null ? null : kvp.timestamp );
		} catch (Exception e) {
			throw new HttpInternalServerErrorException(e.getLocalizedMessage());
		}
	}

	protected String handlePatchOrReplace(HttpServletRequest req, boolean isPatch) throws HttpResponseException {
		try {
			DatasetProviderConfig pojo;
			try {
				JSONObject jsonEntity = RestUtils.readJsonFromRequest(req, _logger);
				if (isPatch) {
					// For a patch the current entity, defaults included, is the base, and the
					// request's top-level keys overwrite it; e.g. stored {a:1,b:2} patched with
					// {b:3} gives {a:1,b:3}.
					JSONObject patchedJson = getRequestedResource(req).getEntity();
					patchedJson.putAll(jsonEntity);
					jsonEntity = patchedJson;
				}
				// Keys are checked after merging, so a patch is validated as the whole resulting
				// entity, not just the request body.
				ConfigUtil.validateJSONKeys(jsonEntity, ConfigPropertyFactory.FACTORY.getAllowed(PropertiesConfigType.DATASET), false);
	            pojo = new DatasetProviderConfig(jsonEntity.toString().getBytes(Consts.UTF_8));
			} catch (JSONException e) {
				throw new HttpBadRequestException(
						MessageFormat.format(Messages.getClientString("AbstractJsonServlet.InvalidJsonEntity", req), e.getLocalizedMessage()));
			} catch (IllegalArgumentException e) {
				throw new HttpBadRequestException(e.toString());
			} catch (IOException e) {
				throw new HttpInternalServerErrorException(e.getLocalizedMessage());
			}

			IKeyValueStore<ConfigStoreId> kvstore = SCUtil.lookupStoreByName(getServletContext(), StoreIdFactory.Config);
			if(kvstore == null)
				throw new HttpInternalServerErrorException(Messages.getClientString("AbstractJsonServlet.NoKeyValueStore", req));
			String key = DatasetProviderConfig.KEY;
			long version;
			try {
				// The write is conditional on the version just read; a VersionMismatchException
				// from the store becomes a conflict error.
				KeyValuePair kvp = kvstore.get(key);
				version = kvstore.set(key, pojo.toStorageBytes(), kvp.version);
			} catch (KeyNotFoundException e) {
				// When no record exists yet, the config is added instead of updated.
				version = kvstore.add(key, pojo.toStorageBytes());
			}

			// The new ETag comes from the version the store returned, so a later GET that finds
			// that version produces the same tag.
			return RestUtils.constructEtag(version, ContentType.APPLICATION_JSON.toString());
		} catch (VersionMismatchException e) {
			throw new HttpConflictException(Messages.getClientString("AbstractJsonServlet.OldVersion", req));
		} catch (HttpResponseException e) {
			throw e;
		} catch (Exception e) {
			throw new HttpInternalServerErrorException(e.getLocalizedMessage());
		}
	}

	@Override
	protected String patchResource(HttpServletRequest req) throws HttpResponseException {
		return handlePatchOrReplace(req, true);
	}

	@Override
	protected String replaceResource(HttpServletRequest req)
			throws HttpResponseException {
		return handlePatchOrReplace(req, false);
	}

	@Override
	protected String[] getAllowedMethods() {
		return ALLOWED_METHODS;
	}

	@Override
	protected void removeResource(HttpServletRequest req) throws HttpResponseException {
		throw new HttpMethodNotAllowedException();
	}

}

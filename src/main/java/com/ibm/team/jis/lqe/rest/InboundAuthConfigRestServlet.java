/*
 * Exposes the single inbound authentication configuration, kept under the fixed key
 * InboundAuthConfig.KEY, as one JSON resource whatever the request path. A read turns the stored
 * bytes into JSON through InboundAuthConfig and tags them with an ETag from the store version.
 * Patch and replace share handlePatchOrReplace. It checks the resulting JSON's keys against the
 * AUTH allowed property set, runs ReleaseConfigFileHelper validation, and then writes against the
 * version it has just read. Removal is refused with method-not-allowed.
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
import com.ibm.team.jis.lqe.config.pojo.InboundAuthConfig;
import com.ibm.team.jis.lqe.config.props.ConfigPropertyFactory;
import com.ibm.team.jis.lqe.config.props.PropertiesConfigType;
import com.ibm.team.jis.lqe.config.utils.ReleaseConfigFileHelper;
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

public class InboundAuthConfigRestServlet extends AbstractJsonResourceServlet {

	private static final long serialVersionUID = 1L;
	private static final Log _logger = LogFactory.getLog(InboundAuthConfigRestServlet.class);
	/**
	 * DELETE is left out, which matches removeResource always rejecting.
	 */
	private static final String[] ALLOWED_METHODS = { HttpConstants.HttpMethod.HEAD.name(),
			HttpConstants.HttpMethod.GET.name(), HttpConstants.HttpMethod.PUT.name(),
			HttpConstants.HttpMethod.POST.name() };

	@Override
	protected Resource getRequestedResource(HttpServletRequest req) throws HttpResponseException {
		IKeyValueStore<ConfigStoreId> kvstore;
		try {
			kvstore = SCUtil.lookupStoreByName(getServletContext(), StoreIdFactory.Config);
			// The 500 thrown here falls into the catch-all below and is rethrown as another 500
			// carrying its localized message.
			if (kvstore == null)
				throw new HttpInternalServerErrorException(Messages.getClientString(
						"AbstractJsonServlet.NoKeyValueStore", req));
			// The key is fixed, so any path reaches the same record. If no record exists, the
			// result is 404.
			KeyValuePair kvp = kvstore.get(InboundAuthConfig.KEY);
			InboundAuthConfig configPojo = new InboundAuthConfig(kvp.value);
			// The entity is built from the pojo's serialization with the false flag, not from the
			// raw stored bytes.
			JSONObject entity = new LqeJsonObject(new ByteArrayInputStream(configPojo.toBytesWithDefaults(false)));
			return new Resource(entity, RestUtils.constructEtag(kvp.version,
					ContentType.APPLICATION_JSON.toString()), kvp.key, kvp.timestamp);
		} catch (KeyNotFoundException e) {
			throw new HttpNotFoundException(Messages.getClientString("AbstractJsonServlet.ResourceNotFound", req));
		} catch (Exception e) {
			throw new HttpInternalServerErrorException(e.getLocalizedMessage());
		}
	}

	/**
	 * This is not an override, but patchResource and replaceResource both route here, differing
	 * only in isPatch.
	 */
	protected String handlePatchOrReplace(HttpServletRequest req, boolean isPatch) throws HttpResponseException {
		InboundAuthConfig pojo;

		try {
			JSONObject jsonEntityToWrite = RestUtils.readJsonFromRequest(req, _logger);
			if (isPatch) {
				// For a patch, the request fields are laid over the current entity, top-level keys
				// only. The key check below therefore sees the merged object, existing keys
				// included.
				JSONObject patchedJson = getRequestedResource(req).getEntity();
				patchedJson.putAll(jsonEntityToWrite);
				jsonEntityToWrite = patchedJson;
			}
			// The JSON's keys must belong to the AUTH allowed property set. The false argument is
			// the flag this check is given here, while the indexer servlet passes true.
			ConfigUtil.validateJSONKeys(jsonEntityToWrite,
					ConfigPropertyFactory.FACTORY.getAllowed(PropertiesConfigType.AUTH), false);
			pojo = new InboundAuthConfig(jsonEntityToWrite.toString().getBytes(Consts.UTF_8));
			// Checks run after the key check. Any IllegalArgumentException from this block becomes
			// a 400 with that exception's toString text.
			ReleaseConfigFileHelper.validateInboundAuthConfig(pojo);
		} catch (JSONException e) {
			throw new HttpBadRequestException(MessageFormat.format(
					Messages.getClientString("AbstractJsonServlet.InvalidJsonEntity", req),
					e.getLocalizedMessage()));
		} catch (IllegalArgumentException e) {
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
			// The version passed to set is read from the store just before writing, not from the
			// request's If-Match. A write is refused only if another writer changes the key
			// between this get and the set.
			KeyValuePair kvp = kvstore.get(InboundAuthConfig.KEY);
			// Writing uses toStorageBytes, while reads use toBytesWithDefaults.
			long version = kvstore.set(InboundAuthConfig.KEY, pojo.toStorageBytes(), kvp.version);
			return RestUtils.constructEtag(version, ContentType.APPLICATION_JSON.toString());
		} catch (KeyNotFoundException e) {
			throw new HttpNotFoundException(Messages.getClientString("AbstractJsonServlet.ResourceNotFound", req));
		} catch (VersionMismatchException e) {
			// A concurrent change between the get and the set maps to 409.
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
		// Every removal request fails with 405.
		throw new HttpMethodNotAllowedException();
	}

}

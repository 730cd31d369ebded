/*
 * Lists and creates TRS source configurations kept in the LQE config key-value store. For listing,
 * each pair that find returns for the TrsConfigKey of "%" is rendered with defaults filled in and
 * identified by its URL-encoded TRS URL. For creation, a data source is built from the request
 * JSON and added under its URL key, its resource group is optionally made public, and the stored
 * pair is read back for the response. Etags come from the store's version for each key, so they
 * change when a configuration is rewritten.
 */
package com.ibm.team.jis.lqe.rest;

import com.ibm.team.integration.lqe.lib.httpclient.error.HttpBadRequestException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpConflictException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpInternalServerErrorException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupPermissionsStore;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.DataSourceSetupUtil;
import com.ibm.team.jis.lqe.config.pojo.TrsConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Handles incoming requests for information about configured TRS sources.
 * GET - return list of all TRS source configurations
 * POST - create new TRS configuration (data source)
 */
public class DataSourceConfigCollectionServlet extends AbstractJsonCollectionServlet {

	private static final Log logger = LogFactory.getLog(DataSourceConfigCollectionServlet.class);
	private static final long serialVersionUID = 1L;
	private static final String[] ALLOWED_METHODS = new String[] { "GET", "HEAD", "POST" };
	/**
	 * Query parameter read through Boolean.valueOf. Only "true", in any letter case, makes the new
	 * resource group public; an absent parameter gives false.
	 */
	private static final String PUBLIC_ACCESS = "publicAccess";

	/**
	 * Return the TRS configurations of the LQE configuration kvstore. All returned properties are either
	 * explicitly set or the current default value.
	 */
	@Override
	protected List<Resource> getResources(HttpServletRequest req)
			throws HttpResponseException {
		ServletContext sc = getServletContext();
		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc,
				StoreIdFactory.Config);
		List<Resource> resources = new ArrayList<Resource>();
		try {
			// The key built from "%" is passed to find with no start or end bound, and each
			// returned pair becomes one resource.
			for (KeyValuePair kvp : lqeConfigStore.find(new TrsConfigKey("%").toString(), /* startAt */null,
					/* endAt */null)) {
				TrsConfig trs = new TrsConfig(kvp.value);

				// toBytesWithDefaults makes unset properties appear with their current default
				// values in the listing.
				JSONObject entity = new LqeJsonObject(new ByteArrayInputStream(trs.toBytesWithDefaults()));
				String etag = RestUtils.constructEtag(kvp.version,
						ContentType.APPLICATION_JSON.toString());
				resources.add(new Resource(entity, etag, URLEncoder.encode(trs.getUrl(), Consts.UTF_8.toString()),
						(kvp == null ? null : kvp.timestamp)));
			}
		} catch (JSONException e) {
			throw new HttpInternalServerErrorException(e.getMessage(), e);
		} catch (KeyValueStoreException e) {
			throw new HttpInternalServerErrorException(e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			throw new HttpInternalServerErrorException(e.getMessage(), e);
		}


		return resources;
	}

	@Override
	protected Resource createResource(HttpServletRequest req) throws HttpResponseException {
		ServletContext sc = getServletContext();
		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc,
				StoreIdFactory.Config);
		String url = null;
		KeyValuePair kvp = null;

		try {
			// The parameter is read before the body is parsed. A missing parameter yields false
			// instead of failing.
			boolean publicAccess = Boolean.valueOf(req.getParameter(PUBLIC_ACCESS));
			JSONObject json = RestUtils.readJsonFromRequest(req, logger);
			TrsConfig trsConfig = DataSourceSetupUtil.createNewDataSource(sc, json);
			url = trsConfig.getUrl();
			// add throws KeyAlreadyExistsException when a configuration is already stored under
			// this URL, and that is mapped to 409 below.
			lqeConfigStore.add(new TrsConfigKey(url).toString(), trsConfig.toStorageBytes());
			// The resource group is made public only after the configuration has been stored under
			// its URL.
			if (publicAccess) {
				/* make resource group public */
				IResourceGroupPermissionsStore rgpStore = (IResourceGroupPermissionsStore) sc
						.getAttribute("lqe.rgpStore");
				DataSourceSetupUtil.makePublic(rgpStore, url);
			}
			// The pair is read back so the response can use the version and timestamp the store
			// assigned. The body is the stored bytes, not the with-defaults rendering used by
			// getResources.
			kvp = lqeConfigStore.get(new TrsConfigKey(url).toString());
		} catch (MalformedURLException e) {
			// MalformedURLException is a subclass of IOException, so this catch must come before
			// the IOException catch or the bad-URL case would be unreachable.
			throw new HttpBadRequestException(e.getMessage());
		} catch (KeyNotFoundException e) {
			throw new HttpNotFoundException();
		} catch (IOException e) {
			throw new HttpInternalServerErrorException(e.getMessage(), e);
		} catch (JSONException e) {
			// Request bodies that are not valid JSON become 400, not 500.
			throw new HttpBadRequestException(e.getMessage(), e);
		} catch (KeyAlreadyExistsException e) {
			// A duplicate TRS URL yields 409 with a localized message chosen for the requesting
			// client.
			throw new HttpConflictException(
					Messages.getClientString("DataSourceConfigCollectionServlet.conflict", //$NON-NLS-1$
							req));
		}

		try {
			// url and kvp are always set here, because every failure in the block above throws.
			return new Resource(new LqeJsonObject(new ByteArrayInputStream(kvp.value)), RestUtils.constructEtag(
					kvp.version,
					ContentType.APPLICATION_JSON.toString()),
					URLEncoder.encode(url, Consts.UTF_8.toString()), kvp.timestamp);

		} catch (JSONException e) {
			throw new HttpInternalServerErrorException(e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			throw new HttpInternalServerErrorException(e.getMessage(), e);
		}
	}

	@Override
	protected String[] getAllowedMethods() {
		return ALLOWED_METHODS;
	}
}

/*
 * Serves a single Cloudant connection record from the configuration key-value store, addressed by
 * the path segment after the servlet mapping. Reads turn the stored bytes into a
 * CloudantConnection, re-serialize it to JSON and pass the password field through
 * RestUtils.hideField before returning it with an ETag built from the store version. Patch and
 * replace both go through handlePatchOrReplace, which loads the current entity first, builds the
 * new one, rejects id changes and writes it back with the version taken from If-Match. Removal
 * deletes the key without a version check.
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
import com.ibm.team.jis.lqe.config.pojo.CloudantConnection;
import com.ibm.team.jis.lqe.config.pojo.CloudantConnectionKey;
import com.ibm.team.jis.lqe.http.HttpConstants;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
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

/**
 * Represents a resource of one cloudant connection
 */
public class CloudantResourceServlet extends AbstractJsonResourceServlet {

	/**
	 *   Serial version ID.
	 */
	private static final long serialVersionUID = 1L;
	
	/** The logger. */
	private static final Log logger = LogFactory.getLog(CloudantResourceServlet.class);
	
	/**
	 * Constructor.
	 */
	public CloudantResourceServlet() {
		super();
	}
	
	/**
	 * Returned by getAllowedMethods. It is a single static array, so callers share the same
	 * instance.
	 */
	private static final String[] ALLOWED_METHODS = new String[] {
		HttpConstants.HttpMethod.GET.name(),
		HttpConstants.HttpMethod.PUT.name(),
		HttpConstants.HttpMethod.DELETE.name() };

	@Override
	protected Resource getRequestedResource(HttpServletRequest req) throws HttpResponseException {
		ServletContext sc = getServletContext();
		
		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		// Path info "/conn1" gives the id "conn1". Here the id is used as-is, while removeResource
		// URL-decodes it before building the key.
		String id = req.getPathInfo().substring(1);
		
		try
		{
			KeyValuePair kvp = lqeConfigStore.get(new CloudantConnectionKey(id).toString());
			// The entity is built from the CloudantConnection serialization rather than from the
			// raw stored bytes, so the response carries whatever toBytes emits.
			CloudantConnection jobConfig = new CloudantConnection(kvp.value);
			JSONObject entity = new LqeJsonObject(new ByteArrayInputStream(jobConfig.toBytes()));
			// The password goes through hideField before the entity leaves this method. That is
			// why handlePatchOrReplace reads the stored password straight from the store when it
			// merges a patch.
			RestUtils.hideField("password", entity);
			// The ETag combines the store version with the JSON content type, and the store key
			// and timestamp become the resource metadata.
			return new Resource(entity, RestUtils.constructEtag(kvp.version, ContentType.APPLICATION_JSON.toString()), kvp.key, kvp.timestamp);
		}
		catch (KeyNotFoundException e)
		{
			// A missing key becomes a 404. handlePatchOrReplace relies on this, so updating a
			// connection that does not exist fails before the request body is read.
			throw new HttpNotFoundException();
		}
		catch (KeyValueStoreException e)
		{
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
	protected String replaceResource(HttpServletRequest req)
			throws HttpResponseException {
		return handlePatchOrReplace(req, false);
	}
	
	private String handlePatchOrReplace(HttpServletRequest req, boolean isPatch)
			throws HttpBadRequestException, HttpInternalServerErrorException,
			HttpNotFoundException, HttpResponseException {
		// update an existing resource
		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(getServletContext(), StoreIdFactory.Config);
		// Retrieve old resource
		JSONObject oldResource = this.getRequestedResource(req).getEntity();
		
		// Assigned inside the first try block and used after it, so every path through that block
		// either sets it or throws.
		CloudantConnection pojo;
		
		try
		{
			// Built from the hidden-password entity. Only its id is used later, for the id-change
			// check.
			CloudantConnection oldConfig = new CloudantConnection(oldResource.toString().getBytes(Consts.UTF_8));
			
			JSONObject jsonEntity = RestUtils.readJsonFromRequest(req, logger);
			
			// If PATCH then merge old and new
			if(isPatch){
				// This applies only to a patch that omits "password" while the old entity has one.
				// The record is fetched again so the real password, not the hidden value, survives
				// the merge. For example, the patch {"url":"x"} keeps the stored password, while a
				// patch that supplies "password" replaces it.
				if (!jsonEntity.containsKey("password") && oldResource.containsKey("password")) {
					KeyValuePair stored = lqeConfigStore.get(new CloudantConnectionKey(req.getPathInfo().substring(1)).toString());
					oldResource.put("password", new CloudantConnection(stored.value).getPassword());
				}
				// Keys in the request overwrite old ones, and keys absent from the request keep
				// their old values. A replace skips this merge, so any field it omits, including
				// the password, is not carried over.
				oldResource.putAll(jsonEntity);
				jsonEntity = oldResource;
			}
			
			pojo = new CloudantConnection(jsonEntity.toString().getBytes(Consts.UTF_8));
						
			// check if id was changed
			if (!oldConfig.getId().equals(pojo.getId())) {
				// The store key is derived from the id, so a changed id would make the write below
				// target a different record. It is rejected with a 400 instead.
				throw new HttpBadRequestException(Messages.getClientString("CloudantResourceServlet.changingIdNotSupported", req));
			}
		}
		catch (JSONException e)
		{
			throw new HttpBadRequestException(MessageFormat.format(Messages.getClientString("AbstractJsonServlet.InvalidJsonEntity", req), e.getLocalizedMessage()));
		}
		catch (IllegalArgumentException e)
		{
			// Any IllegalArgumentException raised while building or comparing the configuration is
			// reported to the client as a 400.
			throw new HttpBadRequestException(e.toString());
		}
		catch (KeyNotFoundException e)
		{
			// Inside this try block the only store read is the password re-fetch above, so this
			// covers a record that vanished between the two reads.
			throw new HttpNotFoundException(Messages.getClientString("AbstractJsonServlet.ResourceNotFound", req));
		}
		catch (KeyValueStoreException e)
		{
			throw new HttpInternalServerErrorException(e.getMessage(), e);
		}
		catch (IOException e)
		{
			throw new HttpInternalServerErrorException(e.getLocalizedMessage());
		}
		
		try
		{	
			// The expected version is parsed from the If-Match ETag. If the record changed since
			// the client fetched it, the store raises VersionMismatchException, which becomes a
			// 412, and on success the new version becomes the returned ETag.
			long version = lqeConfigStore.set(new CloudantConnectionKey(pojo.getId()).toString(), pojo.toBytes(), RestUtils.extractVersionFromEtag(req.getHeader("If-Match")));	
			return RestUtils.constructEtag(version, ContentType.APPLICATION_JSON.toString());
		}
		catch (KeyNotFoundException e)
		{
			throw new HttpNotFoundException(Messages.getClientString("AbstractJsonServlet.ResourceNotFound", req));
		}
		catch (VersionMismatchException e)
		{
			throw new HttpPreconditionFailedException(Messages.getClientString("AbstractJsonServlet.OldVersion", req));
		}
		catch (Exception e)
		{
			// Catches whatever the more specific clauses above did not and reports it as a 500.
			throw new HttpInternalServerErrorException(e.getLocalizedMessage());
		}
	}

	@Override
	protected void removeResource(HttpServletRequest req)
			throws HttpResponseException {
		ServletContext sc = getServletContext();
		// This is raw path info and is URL-decoded below before the key is built.
		String id = req.getPathInfo().substring(1);
		
		//now access the store
		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		
		// forceDelete is given no version, so If-Match plays no part in removal.
		try
		{
			//look up the key and remove it from the store
			lqeConfigStore.forceDelete(new CloudantConnectionKey(URLDecoder.decode(id, Consts.UTF_8.toString())).toString());
		}
		catch (KeyValueStoreException e)
		{
			throw new HttpInternalServerErrorException(e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			throw new HttpInternalServerErrorException(e.getMessage(), e);
		}
	}

	@Override
	protected String[] getAllowedMethods() {
		// we only support GET, PUT and DELETE
		return ALLOWED_METHODS;
	}

}

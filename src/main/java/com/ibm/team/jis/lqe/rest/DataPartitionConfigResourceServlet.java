/*
 * Serves a single data partition configuration stored in the configuration key-value store,
 * addressed by its URL-encoded name. Reads decode the name, load the record, re-serialize it
 * through DataPartitionConfig and return it with a version-based ETag. Patch and replace share
 * handlePatchOrReplace, which loads the current entity, builds the new one and refuses changes to
 * the name, TDB location or text index location. It writes with the If-Match version. Deletion
 * also honors If-Match and treats a missing record as already deleted.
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
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfig;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfigKey;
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

public class DataPartitionConfigResourceServlet extends AbstractJsonResourceServlet {

	/**
	 *   Serial version ID.
	 */
	private static final long serialVersionUID = 1L;
	
	/** The logger. */
	private static final Log logger = LogFactory.getLog(DataPartitionConfigResourceServlet.class);
	
	/**
	 * Constructor.
	 */
	public DataPartitionConfigResourceServlet() {
		super();
	}

	@Override
	protected Resource getRequestedResource(HttpServletRequest req) throws HttpResponseException {
		ServletContext sc = getServletContext();
		
		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		// Assumes the path info starts with a slash; "/my+part" yields "my+part" before decoding.
		String name = req.getPathInfo().substring(1);
		
		try
		{
			// Decoding turns "my+part" into "my part", which reverses the encoding the collection
			// servlet applies to the resource id.
			name = URLDecoder.decode(name, Consts.UTF_8.toString());
			
			KeyValuePair kvp = lqeConfigStore.get(new DataPartitionConfigKey(name).toString());
			DataPartitionConfig dpc = new DataPartitionConfig(kvp.value);
			
			// The entity comes from DataPartitionConfig's own serialization rather than from the
			// raw stored bytes.
			LqeJsonObject entity = new LqeJsonObject(new ByteArrayInputStream(dpc.toBytes()));
			
			return new Resource(
					entity,
					RestUtils.constructEtag(kvp.version, ContentType.APPLICATION_JSON.toString()),
					kvp.key, kvp.timestamp);
		}
		catch (KeyNotFoundException e)
		{
			// A missing record becomes a 404. handlePatchOrReplace calls this first, so updating
			// an unknown name fails before the body is read.
			throw new HttpNotFoundException();
		}
		catch (KeyValueStoreException e)
		{
			throw new HttpInternalServerErrorException(e.getMessage(), e);
		} catch (JSONException e) {
			throw new HttpInternalServerErrorException(e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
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
	
	/**
	 * Shared by patch and replace. Any 404 from getRequestedResource propagates unchanged. JSON
	 * errors in the body map to 400, I/O errors to 500, and store results map to 404, 412 or 500.
	 */
	protected String handlePatchOrReplace(HttpServletRequest req, boolean isPatch) throws HttpResponseException{
		// update an existing resource
		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(getServletContext(), StoreIdFactory.Config);

		// Retrieve old resource
		JSONObject oldResource = getRequestedResource(req).getEntity();
		
		DataPartitionConfig pojo;
		
		try {
			// Only the name, TDB location and text index location of this snapshot are used, for
			// the immutability checks below.
			DataPartitionConfig oldConfig = new DataPartitionConfig(oldResource.toString().getBytes(Consts.UTF_8));

			JSONObject jsonEntity = RestUtils.readJsonFromRequest(req, logger);
			
			// If PATCH then merge old and new
			if(isPatch){
				// The merge target is a second copy loaded from the store, and keys in the request
				// overwrite its values. Nothing is hidden on read here, so no field needs to be
				// restored before the merge.
				JSONObject patchedJson = getRequestedResource(req).getEntity();
				patchedJson.putAll(jsonEntity);
				jsonEntity = patchedJson;
			}
			
			// A replace uses the body alone, so any field it omits is not carried over from the
			// old record.
			pojo = new DataPartitionConfig(jsonEntity.toString().getBytes(Consts.UTF_8));
			
			// check if name was changed
			if (!oldConfig.getName().equals(pojo.getName())) {
				// The store key is derived from the name, so renaming would write to a different
				// record and is rejected with a 400.
				throw new HttpBadRequestException(Messages.getClientString("DataPartitionConfigResourceServlet.changingNameNotSupported", req));
			}
			
			// check if tdb location was changed
			if (!oldConfig.getTdbLocation().equals(pojo.getTdbLocation())) {
				throw new HttpBadRequestException(Messages.getClientString("DataPartitionConfigResourceServlet.changingTdbLocationNotSupported", req));
			}
			
			// check if text index location was changed
			if ((oldConfig.getTextIndexLocation() == null && pojo.getTextIndexLocation() != null)
					|| (oldConfig.getTextIndexLocation() != null && !oldConfig.getTextIndexLocation().equals(pojo.getTextIndexLocation()))) {
				throw new HttpBadRequestException(Messages.getClientString("DataPartitionConfigResourceServlet.changingTextIndexLocationNotSupported", req));
			}
		}
		catch (JSONException e) {
			throw new HttpBadRequestException(MessageFormat.format(Messages.getClientString("AbstractJsonServlet.InvalidJsonEntity", req), e.getLocalizedMessage()));
		}
		catch (IllegalArgumentException e) {
			// Any IllegalArgumentException raised while building or comparing the configuration
			// becomes a 400.
			throw new HttpBadRequestException(e.toString());
		}
		catch (IOException e) {
			throw new HttpInternalServerErrorException(e.getLocalizedMessage());
		}
		
		try {
			// The If-Match ETag supplies the expected version. A stale one raises
			// VersionMismatchException, which becomes a 412, and on success the returned version
			// becomes the new ETag.
			long version = lqeConfigStore.set(new DataPartitionConfigKey(pojo.getName()).toString(), pojo.toBytes(), RestUtils.extractVersionFromEtag(req.getHeader("If-Match")));			
			return RestUtils.constructEtag(version, ContentType.APPLICATION_JSON.toString());
		}
		catch (KeyNotFoundException e) {
			throw new HttpNotFoundException(Messages.getClientString("AbstractJsonServlet.ResourceNotFound", req));
		}
		catch (VersionMismatchException e) {
			throw new HttpPreconditionFailedException(Messages.getClientString("AbstractJsonServlet.OldVersion", req));
		}
		catch (Exception e) {
			// Whatever the specific clauses above do not catch is reported as a 500.
			throw new HttpInternalServerErrorException(e.getLocalizedMessage());
		}
	}

	@Override
	protected void removeResource(HttpServletRequest req)
			throws HttpResponseException {
		ServletContext sc = getServletContext();
		
		//now access the store
		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
		// Raw path segment; it is URL-decoded below to match how names are exposed.
		String name = req.getPathInfo().substring(1);
		
		// The delete passes the version from If-Match, so a stale ETag gives a 412. A record that
		// is already gone counts as success, which makes repeated deletes harmless.
		try
		{
			name = URLDecoder.decode(name, Consts.UTF_8.toString());
			
			//look up the key and remove it from the store
			lqeConfigStore.delete(new DataPartitionConfigKey(name).toString(), RestUtils.extractVersionFromEtag(req.getHeader("If-Match")));
		}
		catch (KeyNotFoundException e)
		{
			// nothing to delete
		}
		catch (VersionMismatchException e)
		{
			// Reports the version conflict as a 412 with no message, unlike the update path.
			throw new HttpPreconditionFailedException();
		}
		catch (KeyValueStoreException e)
		{
			throw new HttpInternalServerErrorException(e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			throw new HttpInternalServerErrorException(e.getMessage(), e);
		} catch (IOException e) {
			throw new HttpInternalServerErrorException(e.getMessage(), e);
		}
	}

	@Override
	protected String[] getAllowedMethods() {
		// we support GET, POST, PUT and DELETE
		return new String[] { "GET", "POST", "PUT", "DELETE" };
	}

}

/*
 * Lists and creates data partition configurations in the configuration key-value store. GET
 * collects every pair returned by find for the key built from "%" and exposes the stored JSON with
 * a version-based ETag. POST parses the body into a DataPartitionConfig and test-runs its optional
 * ASK filter and CONSTRUCT transformer against an empty Jena model. It then adds the config under
 * a key derived from its name and reads it back to obtain the version and timestamp the store
 * assigned.
 */
package com.ibm.team.jis.lqe.rest;

import com.hp.hpl.jena.query.QueryExecException;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryParseException;
import com.hp.hpl.jena.rdf.model.ModelFactory;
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
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfig;
import com.ibm.team.jis.lqe.config.pojo.DataPartitionConfigKey;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.LQEUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class DataPartitionConfigCollectionServlet extends AbstractJsonCollectionServlet {
	
	/**
	 *   Serial version ID.
	 */
	private static final long serialVersionUID = 1L;
	
	/** The logger. */
	private static final Log logger = LogFactory.getLog(DataPartitionConfigCollectionServlet.class);
	
	/**
	 * Constructor.
	 */
	public DataPartitionConfigCollectionServlet() {
		super();
	}

	@Override
	protected List<Resource> getResources(HttpServletRequest req)
			throws HttpResponseException {
		List<Resource> resources = new ArrayList<Resource>();
		// The store is looked up through the request's servlet context.
		IKeyValueStore<ConfigStoreId> kvstore = SCUtil.lookupStoreByName(req.getServletContext(), StoreIdFactory.Config);
	
		try
        {
			for (KeyValuePair kvp : kvstore.find(new DataPartitionConfigKey("%").toString(), null, null))
			{
				// The entity is the raw stored bytes parsed as JSON, without a round trip through
				// DataPartitionConfig.
				resources.add(new Resource(new LqeJsonObject(new ByteArrayInputStream(kvp.value)),
											RestUtils.constructEtag(kvp.version, ContentType.APPLICATION_JSON.toString()),
											kvp.key,
											kvp.timestamp
											)
						);
			}
			return resources;
        }
        catch (KeyValueStoreException e)
        {
           // A store failure during the listing aborts the whole list with a 500 rather than
           // returning the entries found so far.
           throw new HttpInternalServerErrorException(e.getMessage(), e);
        }
		catch (JSONException e) {
			  // One stored value that is not valid JSON fails the entire listing with a 500.
			  throw new HttpInternalServerErrorException(e.getMessage(), e);
		}
	}

	@Override
	protected Resource createResource(HttpServletRequest req)
			throws HttpResponseException {
		IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(req.getServletContext(), StoreIdFactory.Config);
		
		try
        {
			JSONObject json = RestUtils.readJsonFromRequest(req, logger);
			DataPartitionConfig dpc = new DataPartitionConfig(json.toString().getBytes());
			// The key depends only on the name, so two configs with the same name collide when
			// added below.
			String key = new DataPartitionConfigKey(dpc.getName()).toString();

			// attempt to parse ask filter (if specified)
			if (dpc.getAskFilter() != null) {
				try {
					// Running the query against an empty default model checks both parsing and
					// execution without touching real data, and the result is discarded. A failure
					// in either step is reported as a 400 with the invalid-ASK-filter message.
					QueryExecutionFactory.create(dpc.getAskFilter(), ModelFactory.createDefaultModel()).execAsk();
				} catch (QueryParseException e) {
					throw new HttpBadRequestException(Messages.getClientString("DataPartitionConfigCollectionServlet.InvalidAskFilter", LQEUtil.getResponseLocale(req)), e);
				} catch (QueryExecException e) {
					throw new HttpBadRequestException(Messages.getClientString("DataPartitionConfigCollectionServlet.InvalidAskFilter", LQEUtil.getResponseLocale(req)), e);
				}
			}

			// attempt to parse construct transformer (if specified)
			if (dpc.getConstructTransformer() != null) {
				try {
					// Uses the same empty-model check as the ASK filter, here with execConstruct;
					// a failure reports the invalid-construct-transformer message.
					QueryExecutionFactory.create(dpc.getConstructTransformer(), ModelFactory.createDefaultModel()).execConstruct();
				} catch (QueryParseException e) {
					throw new HttpBadRequestException(Messages.getClientString("DataPartitionConfigCollectionServlet.InvalidConstructTransformer", LQEUtil.getResponseLocale(req)), e);
				} catch (QueryExecException e) {
					throw new HttpBadRequestException(Messages.getClientString("DataPartitionConfigCollectionServlet.InvalidConstructTransformer", LQEUtil.getResponseLocale(req)), e);
				}
			}

			// The store rejects an existing key with KeyAlreadyExistsException, which becomes a
			// 409 below.
			lqeConfigStore.add(key, dpc.toBytes());
			
			// Read back because add does not hand back the version or timestamp needed for the
			// ETag and metadata.
			KeyValuePair kvp = lqeConfigStore.get(key);
			// The resource id is the URL-encoded name, so "my part" becomes "my+part". The
			// resource servlet URL-decodes that segment back to "my part".
			return new Resource(new LqeJsonObject(new ByteArrayInputStream(kvp.value)),
											RestUtils.constructEtag(kvp.version, ContentType.APPLICATION_JSON.toString()),
											URLEncoder.encode(dpc.getName(), Consts.UTF_8.toString()),
											kvp.timestamp
											);
        }
		catch (KeyNotFoundException e1)
		{
			//this should never be reached. that is we should find the value that we added.
			throw new HttpNotFoundException();
		}
		catch (IOException e)
        {
           // I/O problems while reading the body or encoding the name become a 500.
           throw new HttpInternalServerErrorException(e.getMessage(), e);
        }
		catch (JSONException e) {
			  // A JSONException raised here becomes a 500, not a 400.
			  throw new HttpInternalServerErrorException(e.getMessage(), e);
		}
		catch (KeyAlreadyExistsException e)
		{
			// Reports a duplicate name as a 409 Conflict.
			throw new HttpConflictException();
		}
	}
	
	@Override
	protected String[] getAllowedMethods() {
		// we only support GET and POST
		return new String[] { "GET", "POST" };
	}

}

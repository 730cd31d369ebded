/*
 * Lists each target reported by the indexer stored in the servlet context attribute "lqe.indexer"
 * as a small JSON resource of the form {"name": target}, for the collection base class to serve
 * over GET and HEAD. The createResource method always returns null, so this servlet never builds a
 * resource from a request.
 */
package com.ibm.team.jis.lqe.rest;

import com.ibm.team.integration.lqe.lib.httpclient.error.HttpInternalServerErrorException;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpNotFoundException;
import com.ibm.team.integration.lqe.lib.indexer.IIndexer;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.ContentType;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Returns the status of data partitions.
 *
 */
public class DataPartitionStatusServlet extends AbstractJsonCollectionServlet {

	private static final long serialVersionUID = 1L;
	private static final String[] ALLOWED_METHODS = new String[] { "GET", "HEAD" };

	public DataPartitionStatusServlet() {
		super();
	}

	/**
	 * Returns one resource per indexer target, named after the target.
	 *
	 * @param req {@link HttpServletRequest}.
	 */
	 @Override
		protected List<Resource> getResources(HttpServletRequest req) throws HttpInternalServerErrorException, HttpNotFoundException {
			ServletContext sc = getServletContext();
			List<Resource> resources = null;
			IIndexer indexer = null;
			resources = new ArrayList<Resource>();
			try {
				// If the attribute is absent, the loop is skipped and an empty list is returned
				// instead of an error.
				indexer = (IIndexer) sc.getAttribute("lqe.indexer");
				if (indexer != null) {
					List<String> keyList = null;
					// The targets are copied into a new list, and the loop walks that list rather
					// than the collection the indexer returned.
					keyList = new ArrayList<String>(indexer.getTargets());
					Resource rgpResource;
					for (String name : keyList) {
						JSONObject json = new JSONObject();

						json.put("name", name);

						// Each target's etag is built only from the fixed version 0 and the JSON
						// content type, with no per-target data.
						String etag = RestUtils.constructEtag(
								/* version */0,
								ContentType.APPLICATION_JSON
										.toString());
						// The target name serves as both the body's "name" and the resource id,
						// and no last-modified time is given.
						rgpResource = new Resource(json,
								/* etag */etag,
								/* id */name,
								/* lastModifiedTime */null);
						resources.add(rgpResource);
					}
				}

			} catch (JSONException e) {
				// A failure while putting a value into the JSON becomes a 500 response.
				throw new HttpInternalServerErrorException(e.getMessage(), e);
			}
			return resources;
		}

	 /**
		 * This method always returns <code>null</code>.
		 */
		@Override
		protected Resource createResource(HttpServletRequest req) throws HttpResponseException {
			return null;
		}

	@Override
	protected String[] getAllowedMethods() {
		return ALLOWED_METHODS;
	}
}

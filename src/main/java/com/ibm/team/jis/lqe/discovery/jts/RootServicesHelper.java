package com.ibm.team.jis.lqe.discovery.jts;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.team.integration.lqe.lib.httpclient.rdf.RDFModelResponseHandler;
import com.ibm.team.jis.lqe.http.HttpClientManager;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

/**
 * Fetches a root services document with the admin HTTP client and returns it as an RDF model.
 */
public class RootServicesHelper {
	
	/**
	 * @param rootservices
	 *            Root Services URL from which to create model
	 * @return {@link Model} of the contents from {@code rootservices}
	 * @throws IOException
	 *             - if the contents of the rootservices document cannot be successfully
	 *             parsed/handled or if an error occurs talking to the server
	 * @throws ClientProtocolException
	 *             - if the response from the server represents an error condition
	 */
	public static Model getModelFromRootServices(String rootservices) throws ClientProtocolException, IOException
	{
		// A malformed URL throws IllegalArgumentException before any request is made.
		URI rootservicesUri = URI.create(rootservices);
		HttpRequest rootservicesReq = new HttpGet(rootservicesUri.toString());
		// With no explicit port, getPort returns -1, which HttpHost treats as the scheme's default
		// port. For example, https uses 443.
		HttpHost host =
						new HttpHost(rootservicesUri.getHost(), rootservicesUri.getPort(),
										rootservicesUri.getScheme());
		return HttpClientManager.getAdminHttpClient()
						.execute(host, rootservicesReq, new RDFModelResponseHandler(rootservices));
	}
}

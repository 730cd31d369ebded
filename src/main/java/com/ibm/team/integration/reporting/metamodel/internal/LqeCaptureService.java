/*
 * Exports the contents of a remote SPARQL endpoint to local RDF files when an administrator sends
 * a POST. doPost checks the caller's role and reads endpointURL plus either outputFolder or
 * outputFile/selects, then hands off to captureAll, captureGraphs or captureSelects. captureGraphs
 * first lists every named graph, then runs one CONSTRUCT query per graph and writes them all as
 * one TriG dataset. captureSelects collects oslc_config:selects pairs into a single model written
 * as Turtle. Every outbound query is a form-encoded POST that forwards the incoming request's
 * cookies and uses the HttpClient stored in the request params under "httpClient", so that
 * parameter must be set before doPost runs.
 */
package com.ibm.team.integration.reporting.metamodel.internal;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.DatasetFactory;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.data.restservices.DataSourceBaseService;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.jfs.app.ServletThreadContext;
import com.ibm.team.jfs.app.ThreadContext;
import com.ibm.team.jfs.app.resource.entity.RDFEntity;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;

public class LqeCaptureService extends DataSourceBaseService {
	/**
	 * Lists each named graph holding at least one triple; DISTINCT yields one binding per graph,
	 * and getGraphUris reads the ?graph variable by that exact name.
	 */
	private static final String queryAllGraphs = "SELECT DISTINCT ?graph WHERE { GRAPH ?graph {?subject ?predicate ?object} }";  //$NON-NLS-N$
	/**
	 * "<graphUri>" is a placeholder token swapped textually in getModelForGraph; the CONSTRUCT
	 * template drops the graph name, so the triples come back as a plain model.
	 */
	private static final String constructQuery = "CONSTRUCT {?subject ?predicate ?object} WHERE { GRAPH <graphUri> { ?subject ?predicate ?object } }";          //$NON-NLS-N$ //$NON-NLS-2$
	private static final String outputFileParameter = "outputFile";        //$NON-NLS-N$
	private static final String outputFolderParameter = "outputFolder";        //$NON-NLS-N$
	private static final String selectsParameter = "selects"; //$NON-NLS-N$
	private static final Property oslcConfigSelects = ResourceFactory.createProperty( "http://open-services.net/ns/config#selects");          //$NON-NLS-N$
	/**
	 * Built from oslcConfigSelects so the predicate queried and the predicate written into the
	 * output model are always the same; querySelects reads the ?selection and ?selects variables
	 * by these names.
	 */
	private static final String selectQuery = new StringBuilder("SELECT ?selection ?selects WHERE { ?selection <").
			append(oslcConfigSelects.getURI()). //$NON-NLS-N$
			append("> ?selects }").toString(); //$NON-NLS-N$
	
	/**
	 * Form field names sent with every query POST to the endpoint.
	 */
	private static final String queryParameter = "query";        //$NON-NLS-N$
	private static final String limitParameter = "limit";        //$NON-NLS-N$
	private static final String timeoutParameter = "timeout";        //$NON-NLS-N$
	/**
	 * Keys of the SPARQL JSON results layout, read as results.bindings[i].<variable>.value.
	 */
	private static final String valueKey = "value";            //$NON-NLS-N$
	private static final String resultsKey = "results";            //$NON-NLS-N$

	/**
	 * Returns null; the capture paths never use it and take the endpoint from the endpointURL
	 * request parameter instead.
	 */
	@Override
	protected EndpointBean getDataSource() {
		return null;
	}

	@Override
	public void doPost(HttpRequest request, HttpResponse response) throws IOException {
		// The role check reads the servlet request from the thread context, not the HttpRequest
		// argument, so doPost needs a current servlet thread context.
		HttpServletRequest servletRequest = ServletThreadContext.getCurrent().getServletRequest();
		if (!servletRequest.isUserInRole("JazzAdmins")) {
			response.setStatusCode(HttpServletResponse.SC_FORBIDDEN);
			response.setEntity(new StringEntity("Only a JazzAdmin may use this feature.", "UTF-8"));
			return;
		}

		// Only the first value of each parameter is used; extra values are ignored.
		Map<String, String[]> parameters = HttpUtil.getParameterMap(request);
		String[] params = parameters.get("endpointURL");
		String sparqlEndpointUri = null;
		if (params == null || params.length == 0) {
			response.setStatusCode(HttpServletResponse.SC_BAD_REQUEST);
			response.setEntity(new StringEntity("Missing endpointURL parameter.", "UTF-8"));
			return;
		}
		sparqlEndpointUri = params[0];

		// outputFolder takes precedence: when it is present, outputFile and selects are ignored
		// and all four files are written.
		params = parameters.get(outputFolderParameter);
		if (params != null && params.length > 0) {
			String outputFolder = params[0];
			captureAll(request, outputFolder, sparqlEndpointUri);
		} else {
			params = parameters.get(outputFileParameter);
			if (params == null || params.length == 0) {
				response.setStatusCode(HttpServletResponse.SC_BAD_REQUEST);
				response.setEntity(new StringEntity("Missing outputFile parameter.", "UTF-8"));
				return;
			}
			String outputFile = params[0];
			boolean isSelects = false;
			params = parameters.get(selectsParameter);
			if (params != null && params.length > 0) {
				// Boolean.parseBoolean enables selects only for "true" in any letter case; any
				// other value, such as "yes" or "1", falls back to graph capture.
				isSelects = Boolean.parseBoolean(params[0]);
			}
			if (isSelects) {
				captureSelects(request, outputFile, sparqlEndpointUri);
			} else {
				captureGraphs(request, outputFile, sparqlEndpointUri);
			}
		}
		// Reached only if every capture step finished; an IOException from any step propagates out
		// of doPost and leaves the response untouched.
		System.out.println("LQE capture completed.");
	}
	
	/**
	 * Writes four files into an existing folder: the three graph partitions as TriG, then the
	 * selects of the default partition as Turtle, one after another in that order.
	 */
	private void captureAll(HttpRequest request, String outputFolder, String sparqlEndpointUri) throws IOException {
		if (!new File(outputFolder).exists()) {
			throw new IOException("Output folder " + outputFolder + " does not exist.");
		}
		// Adds a separator when missing, so "/tmp/out" becomes "/tmp/out/" and the first file is
		// "/tmp/out/default.trig"; a trailing "\" is kept as is.
		if (!outputFolder.endsWith("/") && !outputFolder.endsWith("\\")) {
			outputFolder += '/';
		}
		String outputFile = null;
		
		System.out.println("Capturing graphs from default partition...");
		outputFile = outputFolder + "default.trig";
		captureGraphs(request, outputFile, sparqlEndpointUri);
		
		System.out.println("Capturing graphs from shapes partition...");
		outputFile = outputFolder + "shapes.trig";
		// Partitions are addressed by appending a path segment to the endpoint URL, so endpoint E
		// is queried as E + "/shapes" here and E + "/history" below.
		captureGraphs(request, outputFile, sparqlEndpointUri + "/shapes");

		System.out.println("Capturing graphs from history partition...");
		outputFile = outputFolder + "history.trig";
		captureGraphs(request, outputFile, sparqlEndpointUri + "/history");

		System.out.println("Capturing selects from default partition...");
		outputFile = outputFolder + "defaultSelects.ttl";
		captureSelects(request, outputFile, sparqlEndpointUri);
	}

	private void captureSelects(HttpRequest request, String outputFile, String sparqlEndpointUri) throws IOException {
		// The output file is opened, truncating any earlier content, before the endpoint is
		// queried; try-with-resources closes it whether the query succeeds or throws.
		try (OutputStream fos = new FileOutputStream(outputFile)) {
			System.out.println("Querying for selects...");
			Model model = querySelects(request, sparqlEndpointUri);
			RDFDataMgr.write(fos, model, Lang.TURTLE);
		}
	}

	private void captureGraphs(HttpRequest request, String outputFile, String sparqlEndpointUri) throws IOException {
		try (OutputStream fos = new FileOutputStream(outputFile)) {
			System.out.println("Querying for graphs...");
			List<String> listOfGraphs = getGraphUris(request, sparqlEndpointUri);

			System.out.println("Number of graphs=" + listOfGraphs.size());

			// Every graph is held in this in-memory dataset until the single write at the end,
			// each added as a named model under its own URI so TriG keeps the graph boundaries.
			Dataset dataset = DatasetFactory.createMem();
			for (String graphUri : listOfGraphs) {
				System.out.println("Processing graph " + graphUri);
				Model model = getModelForGraph(request, sparqlEndpointUri, graphUri);
				dataset.addNamedModel(graphUri, model);
			}

			RDFDataMgr.write(fos, dataset, Lang.TRIG);
		}
	}
	
	/**
	 * Runs queryAllGraphs against the endpoint and returns the graph URIs in the order of the JSON
	 * bindings.
	 */
	private List<String> getGraphUris(HttpRequest request, String sparqlEndpointUri) throws IOException {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair(queryParameter, queryAllGraphs));
		// Same limit and timeout values as the other two queries in this class.
		nvps.add(new BasicNameValuePair(limitParameter, "-1")); // no limit          //$NON-NLS-N$ //$NON-NLS-3$
		nvps.add(new BasicNameValuePair(timeoutParameter, "900"));          //$NON-NLS-N$ //$NON-NLS-3$
		HttpPost post = new HttpPost(sparqlEndpointUri);
		post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));          //$NON-NLS-N$
		post.addHeader("Accept", "application/sparql-results+json");          //$NON-NLS-N$ //$NON-NLS-2$

		// Copies each Cookie header from the caller's request so the endpoint receives the same
		// cookies as this service.
		for (Header header : request.getHeaders("Cookie")) {          //$NON-NLS-N$
			post.addHeader(header);
		  }

		HttpClient httpClient = (HttpClient) request.getParams().getParameter("httpClient");
        // ThreadContext.get() is passed as the execution context for the call.
        HttpResponse response = httpClient.execute(post, ThreadContext.get());

		int statusCode = response.getStatusLine().getStatusCode();
		// The body is read before the status check so a failure message can include the endpoint's
		// error text.
		String entityString = EntityUtils.toString(response.getEntity());
		if (statusCode != HttpServletResponse.SC_OK) {
			throw new IOException(
					"Query for all graphs failed with " + statusCode + ".\n" + entityString);          //$NON-NLS-N$
		}

		JSONObject object = JSONObject.parse(new StringReader(entityString));
		JSONObject results = (JSONObject) object.get(resultsKey);
		if (results == null) {
			throw new IOException("Missing results in JSON response");          //$NON-NLS-N$
		}
		JSONArray bindings = (JSONArray) results.get("bindings");          //$NON-NLS-N$
		if (bindings == null) {
			throw new IOException("Missing bindings in JSON response");          //$NON-NLS-N$
		}
		// Sized to the binding count; each binding contributes one URI taken from its graph.value
		// entry.
		List<String> graphs = new ArrayList<String>(bindings.size());
		for (int i = 0; i < bindings.size(); i++) {
			JSONObject result = (JSONObject) bindings.get(i);
			JSONObject graphObject = (JSONObject) result.get("graph"); //$NON-NLS-N$
			String graphUri = (String) graphObject.get(valueKey);
			graphs.add(graphUri);
		}
		return graphs;
	}
	
	/**
	 * Fetches one named graph as RDF/XML and returns its triples in a new model carrying a fixed
	 * prefix map.
	 */
	private Model getModelForGraph(HttpRequest request, String sparqlEndpointUri, String graphUri) throws IOException {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// String.replace swaps every occurrence of the token; for graph "urn:g1" the query becomes
		// "... WHERE { GRAPH <urn:g1> { ?subject ?predicate ?object } }".
		String query = constructQuery.replace("<graphUri>", '<' + graphUri + '>');
		nvps.add(new BasicNameValuePair(queryParameter, query));
		nvps.add(new BasicNameValuePair(limitParameter, "-1")); // no limit         //$NON-NLS-N$ //$NON-NLS-3$
		nvps.add(new BasicNameValuePair(timeoutParameter, "900"));          //$NON-NLS-N$ //$NON-NLS-3$
		HttpPost post = new HttpPost(sparqlEndpointUri);
		post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));          //$NON-NLS-N$
		// Unlike the SELECT queries, this asks for RDF/XML because the response is parsed as RDF
		// by RDFEntity, not as JSON.
		post.addHeader("Accept", "application/rdf+xml");          //$NON-NLS-N$ //$NON-NLS-2$

		for (Header header : request.getHeaders("Cookie")) {          //$NON-NLS-N$
			post.addHeader(header);
		  }

		HttpClient httpClient = (HttpClient) request.getParams().getParameter("httpClient");
        HttpResponse response = httpClient.execute(post, ThreadContext.get());

		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode != HttpServletResponse.SC_OK) {
			// The body is read only on failure, since on success the entity is consumed by
			// RDFEntity below.
			String entityString = EntityUtils.toString(response.getEntity());
			throw new IOException(
					"Construct query failed with " + statusCode + ".\n" + entityString);          //$NON-NLS-N$
		}
		
		RDFEntity model = new RDFEntity(response.getEntity());
		Model result = ModelFactory.createDefaultModel();
		// LinkedHashMap keeps the prefixes in insertion order; they let the TriG writer use short
		// names such as "oslc:" instead of full URIs.
		Map<String, String> prefixMap = new LinkedHashMap<String, String>();
		prefixMap.put("dcterms", "http://purl.org/dc/terms/");           //$NON-NLS-N$
		prefixMap.put("foaf", "http://xmlns.com/foaf/0.1/");           //$NON-NLS-N$
		prefixMap.put("lqe", "http://jazz.net/ns/lqe#");          //$NON-NLS-N$
		prefixMap.put("lqemerge", "http://jazz.net/ns/lqe/merge");          //$NON-NLS-N$
		prefixMap.put("oslc", "http://open-services.net/ns/core#");          //$NON-NLS-N$
		prefixMap.put("oslc_acc", "http://open-services.net/ns/core/acc#");          //$NON-NLS-N$
		prefixMap.put("oslc_cm", "http://open-services.net/ns/cm#");          //$NON-NLS-N$
		prefixMap.put("oslc_config", "http://open-services.net/ns/config#");          //$NON-NLS-N$
		prefixMap.put("owl", "http://www.w3.org/2002/07/owl#");          //$NON-NLS-N$
		prefixMap.put("process", "http://jazz.net/ns/process#");          //$NON-NLS-N$
		prefixMap.put("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");          //$NON-NLS-N$
		prefixMap.put("rdfs", "http://www.w3.org/2000/01/rdf-schema#");          //$NON-NLS-N$
		prefixMap.put("trs", "http://open-services.net/ns/core/trs#");          //$NON-NLS-N$
		prefixMap.put("xsd", "http://www.w3.org/2001/XMLSchema#");          //$NON-NLS-N$

		result.setNsPrefixes(prefixMap);
		// The statements from the parsed entity are added into the prefixed model, so the returned
		// model holds the graph's triples plus these prefixes.
		result.add(model.getModel(graphUri));
		return result;
	}
	
	/**
	 * Runs selectQuery and rebuilds each (selection, selects) binding as one oslc_config:selects
	 * triple in a new model.
	 */
	private Model querySelects(HttpRequest request, String sparqlEndpointUri) throws IOException {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair(queryParameter, selectQuery));
		nvps.add(new BasicNameValuePair(limitParameter, "-1")); // no limit          //$NON-NLS-N$ //$NON-NLS-3$
		nvps.add(new BasicNameValuePair(timeoutParameter, "900"));          //$NON-NLS-N$ //$NON-NLS-3$
		HttpPost post = new HttpPost(sparqlEndpointUri);
		post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));          //$NON-NLS-N$
		post.addHeader("Accept", "application/sparql-results+json");          //$NON-NLS-N$ //$NON-NLS-2$

		for (Header header : request.getHeaders("Cookie")) {          //$NON-NLS-N$
			post.addHeader(header);
		  }

		HttpClient httpClient = (HttpClient) request.getParams().getParameter("httpClient");
        HttpResponse response = httpClient.execute(post, ThreadContext.get());

		int statusCode = response.getStatusLine().getStatusCode();
		String entityString = EntityUtils.toString(response.getEntity());
		if (statusCode != HttpServletResponse.SC_OK) {
			throw new IOException(
					"Query for all selects failed with " + statusCode + ".\n" + entityString);          //$NON-NLS-N$
		}

		JSONObject object = JSONObject.parse(new StringReader(entityString));
		JSONObject results = (JSONObject) object.get(resultsKey);
		if (results == null) {
			throw new IOException("Missing results in JSON response");          //$NON-NLS-N$
		}
		JSONArray bindings = (JSONArray) results.get("bindings");          //$NON-NLS-N$
		if (bindings == null) {
			throw new IOException("Missing bindings in JSON response");          //$NON-NLS-N$
		}
		Model model = ModelFactory.createDefaultModel();
		// Same namespace as oslcConfigSelects, so the Turtle output abbreviates the predicate as
		// oslc_config:selects.
		model.setNsPrefix("oslc_config", "http://open-services.net/ns/config#");
		for (int i = 0; i < bindings.size(); i++) {
			JSONObject result = (JSONObject) bindings.get(i);
			JSONObject selectionObject = (JSONObject) result.get("selection"); //$NON-NLS-N$
			String selectionUri = (String) selectionObject.get(valueKey);
			JSONObject selectsObject = (JSONObject) result.get("selects"); //$NON-NLS-N$
			String selectsUri = (String) selectsObject.get(valueKey);
			// A Jena model is a set of statements, so a binding repeated in the results adds no
			// second triple.
			Resource selection = model.createResource(selectionUri);
			model.add(selection, oslcConfigSelects, model.createResource(selectsUri));
		}
		return model;
	}
}

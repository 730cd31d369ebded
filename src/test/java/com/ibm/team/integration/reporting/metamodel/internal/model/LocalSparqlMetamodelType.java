/*
 * Extends MetamodelType so that runQuery runs the web app's stored metamodel queries with Jena
 * against an in-memory RDF model. The constructor points the manager's query store at the source
 * folder of the query files. Each call loads the query text for the name and data source, runs it,
 * and converts every solution into a QueryResultsEntry. queryNames records which queries actually
 * ran.
 */
package com.ibm.team.integration.reporting.metamodel.internal.model;

import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel.MetaModelKind;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.metamodel.internal.queries.MetamodelQueryStore;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Test data source: the metamodel queries of the web app run on an in-memory RDF model instead of
 * an LQE endpoint. Rows are built as the query runner builds them: the URI or lexical form of each
 * binding, and the language of a literal under the variable name plus "_lang".
 */
class LocalSparqlMetamodelType extends MetamodelType {

	/**
	 * A relative path, resolved against the working directory, so tests must run from the project
	 * root.
	 */
	static final String QUERY_STORE_DIR = "src/main/webapp/rs/WEB-INF/metamodelQueries";

	private final Model data;
	/**
	 * Names are appended in the order they are run, and only for queries whose text was found.
	 */
	final List<String> queryNames = new ArrayList<String>();

	LocalSparqlMetamodelType(Model data) {
		// endpoint() runs before the superclass constructor, so the shared configuration is ready
		// when it does.
		super(endpoint());
		this.data = data;
		((MetaModelManager) MetaModelManager.getInstance()).setQueryStore(new MetamodelQueryStore(QUERY_STORE_DIR));
	}

	/**
	 * Static because it is called inside the super(...) argument, before the instance exists.
	 */
	private static EndpointBean endpoint() {
		// the report builder's own URL, as set by its start-up
		AppConfiguration.getInstance().setServerRootURL("https://rb.example:9443/");
		AppConfiguration.getInstance().setAppName("rs");
		// An existing configuration folder is reused; otherwise a temporary one is created.
		if (AppConfiguration.getInstance().getAppConfigFolder() == null) {
			try {
				File configFolder = Files.createTempDirectory("rs-conf").toFile();
				// deleteOnExit removes the directory at exit only if it is empty by then.
				configFolder.deleteOnExit();
				AppConfiguration.getInstance().setAppConfigFolder(configFolder);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		EndpointBean endpoint = new EndpointBean();
		endpoint.setDataSourceType("ds.sparql.lqe");
		endpoint.setEndpointURLForAllThreads("https://lqe.example/lqe/sparql");
		return endpoint;
	}

	@Override
	public List<QueryResultsEntry> runQuery(MetaModelKind metaModelKind, String queryName, Map<String, Object> parameters, String cacheNameQualifier, BaseRestService service) {
		String queryString;
		try {
			// The file name depends on both the query name and this type's data source, and the
			// parameters are filled into the query text.
			queryString = MetaModelManager.getQueryStore().getQueryString(getQueryFileName(queryName, getDataSource()), parameters);
		} catch (ModelHandleException e) {
			throw new IllegalStateException(e);
		}
		// No query for this data source: the caller gets null rather than an empty list, and the
		// name is not recorded.
		if (queryString == null) {
			return null;
		}
		queryNames.add(queryName);
		List<QueryResultsEntry> rows = new ArrayList<QueryResultsEntry>();
		// Runs against the in-memory model; cacheNameQualifier and service are not used.
		QueryExecution execution = QueryExecutionFactory.create(queryString, data);
		try {
			ResultSet results = execution.execSelect();
			while (results.hasNext()) {
				QuerySolution solution = results.next();
				Map<String, String> row = new HashMap<String, String>();
				// varNames lists only the variables bound in this solution, so unbound variables
				// are left out of the row.
				for (Iterator<String> names = solution.varNames(); names.hasNext();) {
					String name = names.next();
					RDFNode node = solution.get(name);
					if (node.isLiteral()) {
						Literal literal = node.asLiteral();
						row.put(name, literal.getLexicalForm());
						// A language tag goes under the name plus _lang: label "Titel"@de gives
						// label=Titel and label_lang=de. Untagged literals add no key.
						if (literal.getLanguage() != null && !literal.getLanguage().isEmpty()) {
							row.put(name + "_lang", literal.getLanguage());
						}
					} else if (node.isURIResource()) {
						row.put(name, node.asResource().getURI());
					} else {
						// Blank nodes are written as _: followed by their label.
						row.put(name, "_:" + node.asResource().getId().getLabelString());
					}
				}
				rows.add(new QueryResultsEntry(row));
			}
		} finally {
			// Closed in finally, so the execution is released even if reading the results throws.
			execution.close();
		}
		return rows;
	}
}

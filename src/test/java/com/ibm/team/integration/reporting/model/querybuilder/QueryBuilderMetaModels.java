/*
 * Builds the data sources that the query builder tests share, each with its metamodels registered
 * in the singleton MetaModelManager. manager() sets up the AppConfiguration singleton and points
 * the manager at the web app's query store, and both builders call it first. lqeDataSource answers
 * the stored metamodel queries from an in-memory Jena model through InMemoryMetamodelType, fills
 * the metamodel and prefix maps, and register then installs them as the manager's current state.
 * dwDataSource instead has the manager construct its state from the DW mapping file. Each builder
 * hands the manager a new current state, so tests rely on the data source built last.
 */
package com.ibm.team.integration.reporting.model.querybuilder;

import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel.MetaModelKind;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.metamodel.internal.extension.IMetamodelExtensionDefinition;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.AbstractLQEExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.Jazz_ProcessExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.LinkValidityExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.OSLC_ConfigExtension;
import com.ibm.team.integration.reporting.metamodel.internal.extension.lqe.OSLC_CoreExtension;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModelManager;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetamodelType;
import com.ibm.team.integration.reporting.metamodel.internal.model.lqe.LqeMetaModel;
import com.ibm.team.integration.reporting.metamodel.internal.model.sql.DwMetaManager;
import com.ibm.team.integration.reporting.metamodel.internal.queries.MetamodelQueryStore;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Test data sources for the query builder, with metamodels as the metamodel manager builds them:
 * a DW data source on an in-memory Derby database, built by the manager from the web app's mapping
 * file, and an LQE data source whose metamodel queries (those of the web app) run on an in-memory
 * RDF model, registered with the manager as its build registers them.
 */
final class QueryBuilderMetaModels {

	/**
	 * Both paths are relative, so they resolve against the working directory, and the tests must
	 * run from the project root.
	 */
	static final String QUERY_STORE_DIR = "src/main/webapp/rs/WEB-INF/metamodelQueries";
	static final String DW_MAPPING_FILE = "src/main/webapp/rs/WEB-INF/mappingFiles/dw-mapping.ttl";
	/**
	 * One service instance is passed to every query, property load and metamodel constructor
	 * below.
	 */
	static final BaseRestService SERVICE = new BaseRestService();

	private QueryBuilderMetaModels() {
	}

	/**
	 * Called by every builder and by the tests, so it must be repeatable: the server root and app
	 * name are set again on each call. A temporary config folder is created only when none is set
	 * yet, so later calls keep the first one. Each call also installs a new query store on the
	 * same singleton manager.
	 */
	static MetaModelManager manager() {
		AppConfiguration config = AppConfiguration.getInstance();
		config.setServerRootURL("https://rb.example:9443/");
		config.setAppName("rs");
		if (config.getAppConfigFolder() == null) {
			try {
				File folder = Files.createTempDirectory("rs-conf").toFile();
				// For a directory, deleteOnExit removes it at JVM exit only if it is empty by
				// then.
				folder.deleteOnExit();
				config.setAppConfigFolder(folder);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		MetaModelManager manager = (MetaModelManager) MetaModelManager.getInstance();
		manager.setQueryStore(new MetamodelQueryStore(QUERY_STORE_DIR));
		return manager;
	}

	/**
	 * An LQE data source whose vocabularies and resource shape namespaces are its metamodels, each
	 * shape namespace with the prefix it gives, and the prefixes of the fixed vocabularies.
	 */
	static EndpointBean lqeDataSource(String url, Model shapes) throws ModelHandleException {
		MetaModelManager manager = manager();
		EndpointBean endpoint = new EndpointBean();
		endpoint.setDataSourceType("ds.sparql.lqe");
		endpoint.setEndpointURLForAllThreads(url);
		// This type answers the metamodel queries from the shapes model instead of from a server.
		MetamodelType type = new InMemoryMetamodelType(endpoint, shapes);
		Map<String, IMetaModel> metaModels = new LinkedHashMap<String, IMetaModel>();
		MetaModelManager.PrefixMaps prefixes = new MetaModelManager.PrefixMaps();
		// The two maps are passed in empty and filled below through these same references;
		// register reads the results back through getMetaModels and getPrefixes.
		type.setMetaModels(metaModels, prefixes);
		// Vocabulary rows need "uri" and "name" columns. The LinkedHashMap keeps the metamodels in
		// query order, vocabularies first and then shapes.
		for (QueryResultsEntry vocabulary : type.queryOntologies(MetaModelKind.LQE_RDF, SERVICE)) {
			String uri = vocabulary.get("uri");
			metaModels.put(uri, new LqeMetaModel(type, uri, vocabulary.get("name"), MetaModelKind.LQE_RDF, null, null, null, SERVICE));
		}
		for (QueryResultsEntry ontology : type.queryOntologies(MetaModelKind.LQE_ResourceShape, SERVICE)) {
			String uri = ontology.get("uri");
			String prefix = ontology.get("prefix");
			// A missing or empty prefix column falls back to a prefix derived from the namespace
			// URI.
			if (prefix == null || prefix.isEmpty()) {
				prefix = type.computePrefixFromUrl(uri);
			}
			metaModels.put(uri, new LqeMetaModel(type, uri, ontology.get("name"), MetaModelKind.LQE_ResourceShape, null, null, prefix, SERVICE));
		}
		// The fixed vocabularies add their prefixes into the same two maps the type was given,
		// followed by the common LQE prefixes.
		IMetamodelExtensionDefinition[] extensions = { new OSLC_CoreExtension(), new OSLC_ConfigExtension(), new Jazz_ProcessExtension(), new LinkValidityExtension() };
		for (IMetamodelExtensionDefinition extension : extensions) {
			extension.setUpPrefix(prefixes.resourceURLToPrefix, prefixes.prefixToResourceURL);
		}
		AbstractLQEExtension.addCommonPrefixes(prefixes.resourceURLToPrefix, prefixes.prefixToResourceURL);
		// The return value is ignored. The lookup runs only after the fixed and shape prefixes are
		// all in the maps, so every lookup sees them.
		for (String uri : metaModels.keySet()) {
			type.getPrefixForURL(uri);
		}
		// Registration comes last, once the metamodels and prefixes are complete.
		register(manager, type);
		return endpoint;
	}

	/**
	 * A DW data source on an in-memory Derby database, whose metamodels the manager builds from
	 * the web app's mapping file.
	 */
	static EndpointBean dwDataSource(String derbyLocation) throws ModelHandleException {
		MetaModelManager manager = manager();
		// The Derby support property is set before the state is constructed, which reads it for
		// this data source.
		AppConfiguration.getInstance().setRawProperty("support.db.derby", "true");
		EndpointBean endpoint = new EndpointBean();
		endpoint.setDataSourceType("ds.sql.dw");
		endpoint.setDatabaseVendorName("derby");
		endpoint.setDataSourcePassword("pw");
		endpoint.setEndpointURLForAllThreads(derbyLocation);
		// The DW manager for this endpoint is pointed at the web app's mapping file, so the
		// metamodels come from that file and not from the database.
		DwMetaManager.getInstance(endpoint).setOverrideDwseMapFilePath(DW_MAPPING_FILE);
		// The state is built for this single endpoint, with an empty endpoint-to-endpoint map.
		manager.setCurrentState(manager.constructMetaModelManagerState(SERVICE, Collections.singletonList(endpoint),
				new HashMap<EndpointBean, EndpointBean>(), "mergedShapes", Locale.ENGLISH, QUERY_STORE_DIR));
		return endpoint;
	}

	/**
	 * As the manager's build does for an LQE data source (whose metamodel queries go to a server):
	 * every type loads its properties, and the data source's metamodels and prefixes go into a
	 * working state under its URL (fields the build fills), which then becomes the current state.
	 */
	private static void register(MetaModelManager manager, MetamodelType type) throws ModelHandleException {
		// Loading the properties here, before the state is installed, leaves every type with its
		// properties when the tests generate queries.
		for (IMetaModel metaModel : type.getMetaModels().values()) {
			for (IMetaType metaType : metaModel.getTypes()) {
				metaType.getProperties(SERVICE); // the build loads every type's properties
			}
		}
		MetaModelManager.WorkingMetaModelManagerState state = new MetaModelManager.WorkingMetaModelManagerState();
		// The state maps are keyed by endpoint URL, which is the URL lqeDataSource gave the
		// endpoint.
		String url = type.getDataSource().getEndpointURL();
		stateMap(state, "metaModelsForEndpointUrl").put(url, type.getMetaModels());
		stateMap(state, "prefixMapsForEndpointUrl").put(url, type.getPrefixes());
		manager.setCurrentState(state);
	}

	/**
	 * Reads one of the state's maps by reflection, because no setter is used for these fields. The
	 * field is looked up on the superclass of WorkingMetaModelManagerState, since getDeclaredField
	 * only sees fields declared on that exact class. A renamed or moved field surfaces as an
	 * IllegalStateException.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> stateMap(Object state, String name) {
		try {
			Field field = MetaModelManager.WorkingMetaModelManagerState.class.getSuperclass().getDeclaredField(name);
			field.setAccessible(true);
			return (Map<String, Object>) field.get(state);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The metamodel queries of the web app run on an in-memory model: rows hold the URI or
	 * lexical form of each binding, and a literal's language under the variable name plus "_lang".
	 */
	private static final class InMemoryMetamodelType extends MetamodelType {
		/**
		 * The RDF model that every metamodel query runs against.
		 */
		private final Model data;

		InMemoryMetamodelType(EndpointBean endpoint, Model data) {
			super(endpoint);
			this.data = data;
		}

		/**
		 * Fetches the named query for this data source from the manager's query store, with the
		 * parameters filled in. It runs the query as a SELECT on the model and turns each solution
		 * into a QueryResultsEntry of string values. A name with no query string returns null and
		 * not an empty list.
		 */
		@Override
		public List<QueryResultsEntry> runQuery(MetaModelKind kind, String queryName, Map<String, Object> parameters, String cacheNameQualifier, BaseRestService service) {
			String queryString;
			try {
				// A ModelHandleException is rethrown unchecked, because this override declares no
				// checked exceptions.
				queryString = MetaModelManager.getQueryStore().getQueryString(getQueryFileName(queryName, getDataSource()), parameters);
			} catch (ModelHandleException e) {
				throw new IllegalStateException(e);
			}
			if (queryString == null) {
				return null;
			}
			List<QueryResultsEntry> rows = new ArrayList<QueryResultsEntry>();
			QueryExecution execution = QueryExecutionFactory.create(queryString, data);
			try {
				for (ResultSet results = execution.execSelect(); results.hasNext();) {
					QuerySolution solution = results.next();
					Map<String, String> row = new HashMap<String, String>();
					// Only variables bound in this solution are listed, so an unbound variable
					// simply has no entry in the row.
					for (Iterator<String> names = solution.varNames(); names.hasNext();) {
						String name = names.next();
						RDFNode node = solution.get(name);
						// A literal such as "Feature"@en yields name="Feature" and name_lang="en".
						// A plain literal such as "priority" yields no _lang entry.
						if (node.isLiteral()) {
							Literal literal = node.asLiteral();
							row.put(name, literal.getLexicalForm());
							if (!literal.getLanguage().isEmpty()) {
								row.put(name + "_lang", literal.getLanguage());
							}
						} else if (node.isURIResource()) {
							row.put(name, node.asResource().getURI());
						} else {
							// A blank node becomes "_:" followed by its label, so the row still
							// holds a string for it.
							row.put(name, "_:" + node.asResource().getId().getLabelString());
						}
					}
					rows.add(new QueryResultsEntry(row));
				}
			} finally {
				// The execution is closed in finally, so a failing query does not leave it open.
				execution.close();
			}
			return rows;
		}
	}
}

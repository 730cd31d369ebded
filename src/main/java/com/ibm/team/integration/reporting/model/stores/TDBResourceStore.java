/*
 * Keeps the gateway's queries, endpoints, schedules, export data, export results, folders and
 * their lists as named graphs in a Jena TDB dataset, one graph per resource URL. Writes run SPARQL
 * updates built by the query store, with one write transaction per update. Reads run query-store
 * SELECTs in a read transaction and map the rows to beans, or copy a whole graph into memory.
 * Creation validates a bean, stamps its times, writes it, then finds its new index by its creation
 * time. RDF imports are parsed and validated in a separate in-memory dataset first, and tag sets
 * are cached in fields.
 */
package com.ibm.team.integration.reporting.model.stores;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.xsd.impl.XSDBaseNumericType;
import com.hp.hpl.jena.datatypes.xsd.impl.XSDDateTimeType;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.QuerySolutionMap;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.SimpleSelector;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.tdb.TDB;
import com.hp.hpl.jena.tdb.TDBFactory;
import com.hp.hpl.jena.tdb.base.block.FileMode;
import com.hp.hpl.jena.tdb.sys.SystemTDB;
import com.hp.hpl.jena.update.GraphStoreFactory;
import com.hp.hpl.jena.update.Update;
import com.hp.hpl.jena.update.UpdateAction;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.team.integration.reporting.common.beans.IndividualResourceBean;
import com.ibm.team.integration.reporting.common.beans.ListBean;
import com.ibm.team.integration.reporting.common.beans.ResourceBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.QueryAddException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.exceptions.STParseException;
import com.ibm.team.integration.reporting.common.utils.StringtemplateUtil;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.ExportDataBean;
import com.ibm.team.integration.reporting.model.beans.ExportResultBean;
import com.ibm.team.integration.reporting.model.beans.FolderBean;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.beans.ScheduleBean;
import com.ibm.team.integration.reporting.model.beans.ServiceBean;
import com.ibm.team.integration.reporting.model.beans.TemplateVariableBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;
import com.ibm.team.integration.reporting.model.constants.SR_ServletConstants;
import com.ibm.team.integration.reporting.model.constants.ServletConstants;
import com.ibm.team.integration.reporting.model.exceptions.EndpointAddException;
import com.ibm.team.integration.reporting.model.exceptions.EndpointRemoveException;
import com.ibm.team.integration.reporting.model.exceptions.GremlinParseException;
import com.ibm.team.integration.reporting.model.exceptions.IncongruentVariableException;
import com.ibm.team.integration.reporting.model.exceptions.InfoInsufficientException;
import com.ibm.team.integration.reporting.model.exceptions.InvalidDataTypeException;
import com.ibm.team.integration.reporting.model.exceptions.InvalidEndpointException;
import com.ibm.team.integration.reporting.model.exceptions.ReferentialIntegrityException;
import com.ibm.team.integration.reporting.model.exceptions.SparqlParseException;
import com.ibm.team.integration.reporting.model.exceptions.SqlParseException;
import com.ibm.team.integration.reporting.model.messages.SGSMessages;
import com.ibm.team.integration.reporting.model.utils.DataSourceTypeRegistry;
import com.ibm.team.integration.reporting.model.utils.DbUtils;
import com.ibm.team.integration.reporting.model.utils.FileUtils;
import com.ibm.team.integration.reporting.model.utils.SR_Utils;
import com.ibm.team.integration.reporting.model.utils.ScheduleUtils;
import com.ibm.team.integration.reporting.model.utils.StringUtils;
import com.ibm.team.integration.reporting.model.utils.Utils;
import com.ibm.team.integration.reporting.model.vocabulary.GW;
import com.ibm.team.jfs.app.discovery.Discovery;
import com.ibm.team.jfs.app.discovery.IDiscoveryHelper;
import com.ibm.team.jfs.app.discovery.IServiceResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;

/**
 * If TDBFactory returns null, the constructor only logs the error and leaves dataset null, so
 * methods that reach the store through getDataset have no dataset to use. Otherwise setupDataset
 * has created every fixed list resource before the constructor returns.
 */
public class TDBResourceStore implements ITDBResourceStore {

	/**
	 * Diagnostics logger. Validation failures are logged here at info level just before their
	 * exception is thrown.
	 */
	private static Logger logger = Logger.getLogger(TDBResourceStore.class.getName());
	/**
	 * Separate logger named AUDIT. It records endpoint creation, update and deletion, and schedule
	 * creation and deletion, with the index, title and acting user.
	 */
	private static Logger auditLogger = Logger.getLogger("AUDIT");
	
	/**
	 * The TDB dataset that every public method works on. It is assigned once in setupDataset and
	 * read through getDataset by all helpers.
	 */
	private Dataset dataset;
	/**
	 * Builds every SPARQL query and update request this class runs. The constructor creates it
	 * first because setupDataset already needs it.
	 */
	private final SPARQLQueryStore queryStore;	
	
	/**
	 * Cached union of the tags of queries and endpoints. Null means not loaded, and getAllTags
	 * then rebuilds it from the store and refills localeTagsMap. addTags extends it in place after
	 * each creation.
	 */
	private Set<String> allTags = null;
	/**
	 * Cached schedule tags. Same null-means-reload rule as allTags, but no per-language buckets
	 * are kept for them.
	 */
	private Set<String> allScheduleTags = null;
	/**
	 * Cached export result tags. Same null-means-reload rule as allTags, without per-language
	 * buckets.
	 */
	private Set<String> allExportResultTags = null;
	
    // active (i.e. non-null) member : Map<locale-tag, Set<TAGS>>
    // where Set<TAGS> is never null
    private Map<String, Set<String>> localeTagsMap = new HashMap<String, Set<String>>();
    
    // lock object guarding localeTagsMap
    private static ReadWriteLock localeTagsMap_LOCK = new ReentrantReadWriteLock(true);
	
	private static final String ENGLISH_LANG_TAG = "en";
	
	/**
	 * Set only through setDatabaseCorrupt and never cleared by this class. It is reported back
	 * through isDatabaseCorrupt.
	 */
	private boolean tdbCorrupt = false;
	
	public TDBResourceStore(String directory, String queryStoreDir) throws ModelHandleException {

		this.queryStore = new SPARQLQueryStore(queryStoreDir);
		
		// Boolean.parseBoolean accepts only a case-insensitive "true". A missing property or any
		// other value keeps TDB's default file mode. The mode is a static TDB setting, so it is
		// applied before the dataset is opened.
		String useDirectFileMode = AppConfiguration.getInstance().getRawProperty("jena.tdb.direct.file.mode");
		if(useDirectFileMode != null && Boolean.parseBoolean(useDirectFileMode)) {
			SystemTDB.setFileMode(FileMode.direct);
		}

		Dataset ds = null;
		// A directory path opens or creates an on-disk TDB dataset at that location.
		ds = TDBFactory.createDataset(directory);
		
		if (ds != null) {
			setupDataset(ds);
			// Backups are scheduled only after setupDataset returns normally. If setup throws, the
			// constructor fails before this point.
			TDBResourceBackup.scheduleBackups(this, ds, directory);
		} else {
			// The exception is built only for its translated message and is not thrown, so the
			// constructor returns normally with no dataset.
			ModelHandleException e = new ModelHandleException("TDBResourceStore_ModelCanNotInit");
			logger.error(e.getTranslatedExceptionCodeMsg());
		}
	}
	
    public boolean isDatabaseCorrupt() {
    	return this.tdbCorrupt;
    }
    
    public void setDatabaseCorrupt() {
    	this.tdbCorrupt = true;
    }
	
	public Dataset getDataset() {
		return dataset;
	}
	
	public SPARQLQueryStore getQueryStore() {
		return queryStore;
	}
	
	/*
	 * Sets up the dataset and creates the service and list resources that do not exist yet.
	 */
	private void setupDataset(Dataset tdbDataset) throws ModelHandleException {

		// Assigned first because every helper called below reads the store through getDataset
		// rather than through the parameter. This includes nextQueryIndex, the create*List methods
		// and getAllTags.
		this.dataset = tdbDataset;
		
		// One xsd:dateTime string, produced by DatatypeConverter, serves as created and modified
		// time for every resource made during this setup.
		Calendar created = Calendar.getInstance();
		String dateTimeCreated = DatatypeConverter.printDateTime(created);
		
		boolean serviceExisted = false;
		// The existence check runs in its own read transaction, which ends before createService
		// opens a write transaction inside executeUpdate.
		tdbDataset.begin(ReadWrite.READ);
		try {
			if (tdbDataset.containsNamedModel(AppConfiguration.getInstance().getAppURL() + "service")) {
				serviceExisted = true;
			}
		} finally {
			tdbDataset.end();
		}

		// The service resource is written only on a fresh store. On restart its existing graph is
		// left as it is.
		if (!serviceExisted) {
			ServiceBean bean = new ServiceBean(
					"SPARQL Gateway Dataservice",
					"SPARQL Gateway provides data services to access RDF data.",
					ServletConstants.APPLICATION_OWNERSHIP);
			bean.setCreated(dateTimeCreated);
			bean.setModified(dateTimeCreated);
			bean.setModifiedBy(ServletConstants.APPLICATION_OWNERSHIP);
			createService(bean);
		}

		// nextIndex returns -1 when the list's next-identifier query yields no row. This method
		// takes that to mean the query list resource does not exist yet.
		int nextID = nextQueryIndex();
		if (nextID == -1)  {
			ListBean queryList = new ListBean("Query List",
					"A list of all stored Queries.", 1, ServletConstants.APPLICATION_OWNERSHIP);
			queryList.setCreated(dateTimeCreated);
			queryList.setModified(dateTimeCreated);
			queryList.setModifiedBy(ServletConstants.APPLICATION_OWNERSHIP);
			createQueryList(queryList);
		} 
		
		// The counter is rebuilt both for a new list (-1) and for a list whose counter still reads
		// 1. In either case stored queries may already hold higher indices, and new queries must
		// not reuse them.
		if (nextID == -1 || nextID == 1) {
			try {
				ResourceBean[] resources = getQueryList(null).getMembers();
				if (resources.length > 0) {
					// maxId starts at 1, so the rebuilt counter is at least 2 once any member
					// exists. Example: members with indices 3 and 7 give maxId 7 and
					// rebuildQueryList(…, 8). With no members at all, the counter is left
					// untouched.
					int maxId = 1;
					for (int i = 0; i < resources.length; i++) {
						if (resources[i] instanceof IndividualResourceBean) {
							IndividualResourceBean resourceBean = (IndividualResourceBean)resources[i];
							if (maxId < resourceBean.getIndex()) {
								maxId = resourceBean.getIndex();
							}
						}
					}
					// Only IndividualResourceBean members take part in the maximum.
					rebuildQueryList(tdbDataset, maxId+1);
				}
			} catch (Exception e) {
				// Any failure while rebuilding, including one from the listing query, aborts setup
				// and with it the constructor.
				throw new ModelHandleException("TDBResourceStore_ErrorRebuildingList", e, new String[]{"Query List"});
			}
		}
		
		// create the ReportDefinition list if it does not exist
		nextID = nextReportIndex();
		// Same rule for report definitions. The maximum comes from the stored report definition
		// URLs, and -1 (none stored) skips the rebuild. Example: highest stored index 5 gives a
		// counter of 6.
		if(nextID == -1) {
			ListBean reportDefinitionList = new ListBean("Report Definition List",
					"The list of all Report Definitions stored in a gateway instance.", 1, ServletConstants.APPLICATION_OWNERSHIP);
			reportDefinitionList.setCreated(dateTimeCreated);
			reportDefinitionList .setModified(dateTimeCreated);
			reportDefinitionList.setModifiedBy(SR_ServletConstants.APPLICATION_OWNERSHIP);
			createReportDefinitionList(reportDefinitionList);
		}
		
		if (nextID == -1 || nextID == 1) {
			try {
				int maxId = getMaxReportDefinitionID();
				if(maxId != -1) {
					rebuildReportDefinitionList(tdbDataset, maxId + 1);
				}
			} catch (Exception e) {
				throw new ModelHandleException("TDBResourceStore_ErrorRebuildingList", e, new String[]{"Report Definition List"});
			}
			
		}
		
		// The remaining lists are only created when missing. Their counters are never rebuilt
		// here.
		if (nextEndpointIndex() == -1) {
			ListBean endpointList = new ListBean(
					"Endpoint List", "A list of all stored Endpoints.", 1,
					ServletConstants.APPLICATION_OWNERSHIP);
			endpointList.setCreated(dateTimeCreated);
			endpointList.setModified(dateTimeCreated);
			endpointList.setModifiedBy(ServletConstants.APPLICATION_OWNERSHIP);
			createEndpointList(endpointList);
		}
		
		if (nextScheduleIndex() == -1) {
			ListBean scheduleList = new ListBean(
					"Schedule List", "A list of all stored Schedules.", 1,
					ServletConstants.APPLICATION_OWNERSHIP);
			scheduleList.setCreated(dateTimeCreated);
			scheduleList.setModified(dateTimeCreated);
			scheduleList.setModifiedBy(ServletConstants.APPLICATION_OWNERSHIP);
			createScheduleList(scheduleList);
		}
		
		if (nextExportDataIndex() == -1) {
			ListBean exportDataList = new ListBean(
					"Exportdata List", "A list of all stored Export datas", 1,
					ServletConstants.APPLICATION_OWNERSHIP);
			exportDataList.setCreated(dateTimeCreated);
			exportDataList.setModified(dateTimeCreated);
			exportDataList.setModifiedBy(ServletConstants.APPLICATION_OWNERSHIP);
			createExportDataList(exportDataList);
		}
		
		if (nextExportResultIndex() == -1) {
			ListBean exportResultList = new ListBean(
					"Export Result List", "A list of all stored Export results", 1,
					ServletConstants.APPLICATION_OWNERSHIP);
			exportResultList.setCreated(dateTimeCreated);
			exportResultList.setModified(dateTimeCreated);
			exportResultList.setModifiedBy(ServletConstants.APPLICATION_OWNERSHIP);
			createExportResultList(exportResultList);
		}
		
		if (nextFolderIndex() == -1) {
			ListBean folderList = new ListBean(
					"Folder List", "A list of all stored folders.", 1,
					ServletConstants.APPLICATION_OWNERSHIP);
			folderList.setCreated(dateTimeCreated);
			folderList.setModified(dateTimeCreated);
			folderList.setModifiedBy(ServletConstants.APPLICATION_OWNERSHIP);
			createFolderList(folderList);
		}
		
		// The tag caches are filled last, after all lists exist. allTags is still null at this
		// point, so getAllTags queries the store and also populates localeTagsMap.
		allTags = getAllTags();
		allScheduleTags = getAllScheduleTags();
		allExportResultTags = getAllExportResultTags();
	}
	
	/*
	 * Returns an in-memory copy of the named model, or null if it does not exist.
	 * 
	 * If ownerURL is not null, then checks if the ownerURL is equal to the value of the creator
	 *  property of the model. If ownerURL is null, no check is performed.
	 */
	private Model getNamedModel(String resourceUrl, Dataset tdbDataset, String ownerURL) throws ModelHandleException {
		// Returns null both when the graph is absent and when the owner check fails, so callers
		// cannot tell the two cases apart.
		Model myModel = null;
		
		Model model = null;
		
		// open from the Jena TDB disk location
		tdbDataset.begin(ReadWrite.READ);
		try {
			if (tdbDataset.containsNamedModel(resourceUrl)) {
				model = tdbDataset.getNamedModel(resourceUrl);
			}
		} finally {
			tdbDataset.end();
		}
		
		if (model == null) {
			return null;
		}
		
		// copy the disk version into a local memory-based model
		myModel = ModelFactory.createDefaultModel();
		// Passing true takes a read lock, since the copy only reads the source model.
		model.getLock().enterCriticalSection(true);
		try {
			myModel.add(model);
		} finally {
			model.getLock().leaveCriticalSection();
		}
		
		// get the creator property, make sure it matches 'ownerURL', if not null
		if (ownerURL != null && !checkOwnership(myModel, ownerURL)) {
			return null;
		}
		
		return myModel;
	}
	
	public QueryBean getQuery(int index) throws SGGeneralException {
		return getQuery(index, getDataset());
	}
	
	private QueryBean getQuery(int index, Dataset tdbDataset) throws SGGeneralException {
		String queryUrl = Utils.indexToQueryUrl(index);
		return getQueryByURL(queryUrl, tdbDataset);
	}
	
	private QueryBean getQueryByURL(String queryUrl, Dataset tdbDataset) throws SGGeneralException {
		return getQuery(queryUrl, tdbDataset, null);
	}
	
	public QueryBean getQueryByOwner(int index, String ownerURL) throws SGGeneralException {
		return getQuery(Utils.indexToQueryUrl(index), getDataset(), ownerURL);
	}
		
	/**
	 * Shared by all query lookups, whether by index, by URL or by owner. tdbDataset may be the
	 * main store or a temporary import dataset.
	 */
	private QueryBean getQuery(String queryUrl, Dataset tdbDataset, String ownerURL) throws SGGeneralException {

		Model model = getNamedModel(queryUrl, tdbDataset, ownerURL);
		if (model == null) {
			return null;
		}
		
		QueryBean queryBean = new QueryBean(model, queryUrl);
		StmtIterator stmtIt = model.listStatements(new SimpleSelector(null, GW.queriesEndpoint, (RDFNode) null));
		if (stmtIt.hasNext()) {
			// Only the first gw:queriesEndpoint statement is used. Its object must be a resource,
			// whose URI names the endpoint graph.
			String endpointUrl = stmtIt.next().getObject().asResource().getURI();
			// The endpoint is always resolved against the main dataset, even when the query graph
			// came from a temporary import dataset. An imported query therefore links to an
			// endpoint already stored, or to null if that endpoint does not exist.
			queryBean.setEndpoint(getEndpoint(endpointUrl, getDataset(), null));
		}		
		// Called last, once the endpoint is attached to the bean.
		queryBean.updateVariables();
		return queryBean;
	}

	public ReportDefinitionBean getReportDefinition(String reportDefinitionUrl) throws com.ibm.team.integration.reporting.common.exceptions.ModelHandleException {

		// Report definitions are fetched as Turtle text and parsed by ReportDefinitionBean, rather
		// than read from a copied model.
		String dataFormat = "TURTLE";
		
		String result = this.getResourceRDF(reportDefinitionUrl,dataFormat).toString();		
		
		ReportDefinitionBean repDefBean = null;
		// getResourceRDF does not check that the graph exists. An empty serialization is taken to
		// mean there is no such report definition, and null is returned.
		if(result.length() != 0) {
			repDefBean = new ReportDefinitionBean(result, reportDefinitionUrl,dataFormat);
		}
		
		return repDefBean;
	}

	
	/* 
	 * Returns the RDF of the query with the given index.
	 */
	public String getQueryRDF(int index, String dataFormat) {
		// getResourceRDF does not check existence, so an absent index yields whatever an empty
		// graph serializes to, not null.
		return getResourceRDF(Utils.indexToQueryUrl(index), dataFormat).toString();
	}
	
	/*
	 * Returns true if the value of the creator property of 'model' equals to 'ownerURL'
	 * or is the everyone or application ownership.
	 * If creator is missing or empty, returns true.
	 */
	private boolean checkOwnership(Model model, String ownerURL) {
		// Only the first dcterms:creator statement is examined. Its object is read as a resource
		// and its URI compared.
		StmtIterator stmtIt = model.listStatements(new SimpleSelector(null, DCTerms.creator, (RDFNode) null));
		boolean creatorOK = true;
		if (stmtIt.hasNext()) {
			String creator = stmtIt.next().getObject().asResource().getURI();
			// Example: a creator equal to the everyone or application ownership constant passes
			// for any ownerURL. A creator equal to some other user's URL fails, and the caller
			// then gets null.
			creatorOK = (creator == null || creator.length() == 0
					|| creator.equals(ownerURL)
					|| ServletConstants.EVERYONE_OWNERSHIP.equals(creator) || ServletConstants.APPLICATION_OWNERSHIP.equals(creator));
		}
		return creatorOK;
	}
	
	public EndpointBean getEndpoint(int index) throws ModelHandleException {
		return getEndpoint(index, getDataset());
	}
	
	private EndpointBean getEndpoint(int index, Dataset tdbDataset) throws ModelHandleException {
		return getEndpointByURL(Utils.indexToEndpointUrl(index), tdbDataset);
	}
	
	private EndpointBean getEndpointByURL(String endpointURL, Dataset tdbDataset) throws ModelHandleException {
		return getEndpoint(endpointURL, tdbDataset, null);
	}

	public EndpointBean getEndpointByOwner(int index, String ownerURL)
			throws ModelHandleException {
		return getEndpoint(Utils.indexToEndpointUrl(index), getDataset(),
				ownerURL);
	}

	private EndpointBean getEndpoint(String endpointURL, Dataset tdbDataset,
			String ownerURL) throws ModelHandleException {
		Model model = getNamedModel(endpointURL, tdbDataset, ownerURL);
		if (model == null) {
			return null;
		}

		// No linked graphs are merged for endpoints; the bean is built from the endpoint graph
		// alone.
		return new EndpointBean(model, endpointURL);
	}
	
	public String getEndpointRDF(int index, String dataFormat) throws ModelHandleException {
		// These three secret-bearing properties are removed from an in-memory copy before
		// serialization. The stored endpoint graph keeps them.
		List<String> propertiesToDelete = new ArrayList<String>();
		propertiesToDelete.add("gw:oauthConsumerSecret");
		propertiesToDelete.add("gw:oauthClientSecret");
		propertiesToDelete.add("gw:dataSourcePassword");
		return getResourceRDFDeleteProperty(Utils.indexToEndpointUrl(index), dataFormat,propertiesToDelete).toString();
	}

	/*
	 * Validates the temporary endpoint supplied in an import as RDF.
	 * Throws EndpointAddException if any of the properties supplied has an invalid value.
	 * Returns the validated endpoint.
	 */
	private EndpointBean validateEndpoint(int tempIndex, Dataset tdbDataset, boolean replace) throws ModelHandleException, EndpointAddException {
		// Reads the temporary endpoint graph from the import dataset as a property-name-to-value
		// map, then runs the same validation used for beans built in code.
		Map<String, Object> map = getResource(Utils.indexToEndpointUrl(tempIndex), tdbDataset);
		EndpointBean tempBean = new EndpointBean(map);
		validateEndpoint(tempBean, replace);
		return tempBean;
	}
	
	/*
	 * Validates the properties of an endpoint before it is stored.
	 */
	private void validateEndpoint(EndpointBean tempBean, boolean replace) throws EndpointAddException, ModelHandleException {

		
		// The checks run in this order: title, data source type, unique title, location format,
		// unique endpoint URL, then OAuth settings. The first failing check throws, so later
		// checks never run on a bad bean.
		if(tempBean.getTitle() == null || tempBean.getTitle().equals("")) {
			ModelHandleException ie = new ModelHandleException("Endpoint_AddEndPoint_missing_endpointTitle"); 
			logger.info(ie.getTranslatedExceptionCodeMsg());
			throw ie;
		}
		/*
		 * If no data source type is set, set it when the type is a SPARQL LQE type.
		 */
		if (!tempBean.getHasDataSourceType()) {
			// When no type is flagged, the bean's reported type is looked up in the registry and
			// set explicitly only if it is a SPARQL LQE type. If the flag is still false
			// afterwards, the next check rejects the endpoint.
			String dataSourceType = tempBean.getDataSourceType();
			DataSourceTypeRegistry.DataSourceType dsType = DataSourceTypeRegistry.getInstance().getDataSourceType(dataSourceType);
			if (dsType.isSPARQL_LQE()) {
				tempBean.setDataSourceType(dataSourceType);
			}
		}
		if (!tempBean.getHasDataSourceType()) {
			throw new ModelHandleException("endpoint being created without a data source type.");
		}
		
		
		// On replace, the bean's own edit URL is removed from the matches, so keeping its current
		// title is allowed. Example: renaming endpoint A to the title already used by endpoint B
		// leaves B's URI in the set and throws.
		if (replace) {
			Set<String> otherEndpointUris = getResourceUrisForTitle(tempBean.getTitle(), "gw:Endpoint");
			otherEndpointUris.remove(tempBean.getEditURL());
			if (!otherEndpointUris.isEmpty()) {
				ModelHandleException exception = new ModelHandleException("Endpoint_AddEndPoint_duplicate_endpointTitle"); 
				logger.info(exception.getTranslatedExceptionCodeMsg());
				throw exception;
			}
		} else if (resourceExists(tempBean.getTitle(), "gw:Endpoint")) {
			ModelHandleException exception = new ModelHandleException("Endpoint_AddEndPoint_duplicate_endpointTitle"); 
			logger.info(exception.getTranslatedExceptionCodeMsg());
			throw exception;
		}
		
		if(tempBean.getEndpointURL() == null || tempBean.getEndpointURL().equals("")) {
			ModelHandleException ie = new ModelHandleException("TDBResourceStore_AddEndPoint_missing_endpointURL"); 
			logger.info(ie.getTranslatedExceptionCodeMsg());
			throw ie;
		}
		if (DataSourceTypeRegistry.isLqeDataSource(tempBean)) {
			validateEndPointURL(tempBean.getEndpointURL(), "TDBResourceStore_ValidateURL_endpointURL1", 
					"TDBResourceStore_ValidateURL_endpointURL2", "TDBResourceStore_ValidateURL_endpointURL3");
		} else {
			// we need to check db locations for correct format
			String vendorName = tempBean.getDatabaseVendorName();
			String location = tempBean.getEndpointURL();
			// Non-LQE locations must match the vendor's pattern. Oracle needs a "thin:" prefix and
			// a "{password}" placeholder; other vendors need a "//" prefix and "password=". Derby
			// is exempt from the password token only. Example: "//dbhost:1527/db" passes for derby
			// but is rejected for another vendor.
			String locStart = vendorName.equals("oracle")? "thin:":"//";
			int passwordArg = vendorName.equals("oracle") ? location.indexOf("{password}") : location.indexOf("password=");
			if (!location.startsWith(locStart) || (!vendorName.equals("derby") && passwordArg < 0)){
				InvalidEndpointException ie = new InvalidEndpointException("TDBResourceStore_ValidateEndpoint_invalidLocation"); 
				logger.info(ie.getMessage());
				throw ie;
			}
			// A stored data source password is required for every non-LQE endpoint, including
			// derby ones.
			if(!tempBean.getHasDataSourcePassword()) {
				InvalidEndpointException ie =  new InvalidEndpointException("TDBResourceStore_ValidateEndpoint_noLocationPassowrd"); 
				logger.info(ie.getMessage());
				throw ie;
			}
		}
		
		boolean shouldValidateEndpointUrl = false;
		if (replace) {
			// On replace, the stored endpoint with the bean's index supplies the current URL.
			// Uniqueness is rechecked only when the URL changes or none was stored.
			String existingEndpointUri = getEndpoint(tempBean.getIndex()).getEndpointURL();
			shouldValidateEndpointUrl = (existingEndpointUri == null ? true : !existingEndpointUri.equals(tempBean.getEndpointURL()));
		} else {
			shouldValidateEndpointUrl = true;
		}
		
		// reject an endpoint whose url is already used by another endpoint
		if (shouldValidateEndpointUrl) {
			// When replacing, the bean itself is excluded from the search. LQE URLs are compared
			// as java.net.URI values, and other URLs as exact strings.
			List<EndpointBean> otherEndpoints = this.getEndpointsWithEquivalentEndpointQueryUrl(tempBean.getEndpointURL(), replace ? tempBean : null, DataSourceTypeRegistry.isLqeDataSource(tempBean));
			if (!otherEndpoints.isEmpty()) {
				ModelHandleException exception = new ModelHandleException("Endpoint_AddUpdateEndPoint_duplicate_endpointUrl"); 
				logger.info(exception.getTranslatedExceptionCodeMsg());
				throw exception;
			}
		}
		
		// OAuth settings are checked only when OAuth is enabled. Auth types other than the two
		// handled below pass without further checks.
		if(tempBean.isOauth_enabled()) {
			if("authtype.jts".equals(tempBean.getAuthType())) {
				String discoveryURL = tempBean.getServiceDiscoveryURL();
				// With the discovery option set, a single discovery URL is validated and queried
				// live. Otherwise the four provider URLs are each checked for an absolute http or
				// https form.
				if(tempBean.isDiscoveryOption()) {
					validateDiscoveryURL(discoveryURL);
				} else { //validate the 4 OAuth URLs
					validateEndPointURL(tempBean.getProviderRequestTokenURL(), "TDBResourceStore_ValidateURL_oauthRequestTokenURL1",
							"TDBResourceStore_ValidateURL_oauthRequestTokenURL2","TDBResourceStore_ValidateURL_oauthRequestTokenURL3");
					validateEndPointURL(tempBean.getProviderUserAuthorizationURL(), "TDBResourceStore_ValidateURL_oauthAuthorizationURL1",
							"TDBResourceStore_ValidateURL_oauthAuthorizationURL2","TDBResourceStore_ValidateURL_oauthAuthorizationURL3");
					validateEndPointURL(tempBean.getProviderAccessTokenURL(), "TDBResourceStore_ValidateURL_oauthAccessTokenURL1",
							"TDBResourceStore_ValidateURL_oauthAccessTokenURL2","TDBResourceStore_ValidateURL_oauthAccessTokenURL3");
					validateEndPointURL(tempBean.getJauthCheckAuthUrl(), "TDBResourceStore_ValidateURL_OAuthProviderJauthCheckURL1",
							"TDBResourceStore_ValidateURL_OAuthProviderJauthCheckURL2","TDBResourceStore_ValidateURL_OAuthProviderJauthCheckURL3");
				}
				// Both auth types need a non-empty consumer key and secret, checked after the
				// URLs.
				if (tempBean.getConsumerKey() == null || tempBean.getConsumerKey().length() == 0) {
					InvalidEndpointException ie = new InvalidEndpointException("TDBResourceStore_ValidateOAuth_keyIsEmpty");
					logger.info(ie.getMessage());
					throw ie;
				}
				if (tempBean.getConsumerSecret() == null || tempBean.getConsumerSecret().length() == 0) {
					InvalidEndpointException ie = new InvalidEndpointException("TDBResourceStore_ValidateOAuth_secretIsEmpty");
					logger.info(ie.getMessage());
					throw ie;
				}
			} else if ("authtype.oauth".equals(tempBean.getAuthType())) { //normal OAuth authentication, validate the 4 OAuth URLs
				validateEndPointURL(tempBean.getProviderRequestTokenURL(), "TDBResourceStore_ValidateURL_oauthRequestTokenURL1",
						"TDBResourceStore_ValidateURL_oauthRequestTokenURL2","TDBResourceStore_ValidateURL_oauthRequestTokenURL3");
				validateEndPointURL(tempBean.getProviderUserAuthorizationURL(), "TDBResourceStore_ValidateURL_oauthAuthorizationURL1",
						"TDBResourceStore_ValidateURL_oauthAuthorizationURL2","TDBResourceStore_ValidateURL_oauthAuthorizationURL3");
				validateEndPointURL(tempBean.getProviderAccessTokenURL(), "TDBResourceStore_ValidateURL_oauthAccessTokenURL1",
						"TDBResourceStore_ValidateURL_oauthAccessTokenURL2","TDBResourceStore_ValidateURL_oauthAccessTokenURL3");
				validateEndPointURL(tempBean.getJauthCheckAuthUrl(), "TDBResourceStore_ValidateURL_OAuthProviderJauthCheckURL1",
						"TDBResourceStore_ValidateURL_OAuthProviderJauthCheckURL2","TDBResourceStore_ValidateURL_OAuthProviderJauthCheckURL3");

				if (tempBean.getConsumerKey() == null || tempBean.getConsumerKey().length() == 0) {
					InvalidEndpointException ie = new InvalidEndpointException("TDBResourceStore_ValidateOAuth_keyIsEmpty");
					logger.info(ie.getMessage());
					throw ie;
				}
				if (tempBean.getConsumerSecret() == null || tempBean.getConsumerSecret().length() == 0) {
					InvalidEndpointException ie = new InvalidEndpointException("TDBResourceStore_ValidateOAuth_secretIsEmpty");
					logger.info(ie.getMessage());
					throw ie;
				}
			}
		}
	}

	private List<EndpointBean> getEndpointsWithEquivalentEndpointQueryUrl(String endpointQueryUrl, EndpointBean excludeEndpoint, boolean treatAsUri) 
	                                                          throws NumberFormatException, ModelHandleException, InvalidEndpointException {
		List<EndpointBean> matchingEndpoints = new LinkedList<EndpointBean>();
		Object comparisonUri = endpointQueryUrl;
		if (treatAsUri) {
			try {
				// An unparsable input URL throws at once, because no comparison would be
				// meaningful.
				comparisonUri = new URI(endpointQueryUrl);
			} catch(URISyntaxException exception) {
				// since we're comparing against this value, if its invalid, we can't do the comparison, so just fail fast
				InvalidEndpointException invalidEndpointException = new InvalidEndpointException("TDBResourceStore_ValidateURL_discoveryURL3", exception);
				logger.info(invalidEndpointException.getMessage(), invalidEndpointException);
				throw invalidEndpointException;
			}
		}
		
		ListBean listBean = getEndpointList(null, true);
		for(ResourceBean resourceBean : listBean.getMembers()) {
			EndpointBean endpoint = (EndpointBean)resourceBean;
			// Each list member is re-read from its own graph, so the URL and edit URL compared
			// come from the stored resource.
			endpoint = getEndpoint(endpoint.getIndex());
			if (excludeEndpoint == null || !excludeEndpoint.getEditURL().equals(endpoint.getEditURL())) {
				try {		
					Object endpointUri = treatAsUri ? new URI(endpoint.getEndpointURL()) : endpoint.getEndpointURL();
					if (comparisonUri.equals(endpointUri )) {
						matchingEndpoints.add(endpoint);
					}
				} catch (URISyntaxException ive) {
				}
			}
		}
		return matchingEndpoints;
	}	
	/*
	 * Finds the resource with the specified creation time.
	 */
	public String getResourceUrlUsingCreation(String created)
			throws ModelHandleException {
		// Returns "" when no resource has that creation time. If several match, the last row read
		// wins. The create paths use this to learn the index just assigned, passing the exact
		// timestamp string they wrote.
		QueryExecution exec = null;
		Query query = queryStore.getResourceByCreated(created);
		String url = "";
		Dataset tdbDataset = getDataset();
		tdbDataset.begin(ReadWrite.READ);
		try {
			exec = executeQuery(query, null);
			ResultSet rs = exec.execSelect();
			try {
				while (rs.hasNext()) {
					QuerySolution qs = rs.nextSolution();
					Resource res = qs.getResource("resource");
					url = res.toString();
				}
			} finally {
				exec.close();
			}
		} finally {
			tdbDataset.end();
		}
		return url;
	}
	
	public Set<String> getAllTags() throws ModelHandleException {
		// Cached result; callers share and may modify this set. addTags adds to it directly.
		if (allTags != null) {
			return allTags;
		}
		
		// clear the cached tags and the localeTagsMap before reloading them
		invalidateTags();
		
		String tagsVarName = "tagsVar";
		Set<String> tagsList = new HashSet<String>();
		QueryExecution exec = null;
		Query query = queryStore.getAllTags(tagsVarName);		
		
		Dataset tdbDataset = getDataset();
		tdbDataset.begin(ReadWrite.READ);
		 
		try {
			exec = executeQuery(query, null);
			ResultSet rs = exec.execSelect();
			try {				
				while (rs.hasNext()) {
					QuerySolution qs = rs.nextSolution();
					Literal literal = qs.getLiteral(tagsVarName);
					tagsList.add(literal.getString());
					// Each tag is also recorded under its literal's language tag. Jena reports ""
					// for a plain literal, so untagged values land in the default bucket.
					this.addToLocaleTagsMap(literal.getString(), literal.getLanguage());
				}				
			} finally {
				exec.close();			
			}
		} finally {
			tdbDataset.end();
		}		
		// The cache is set only after a complete read. If the query throws, allTags stays null and
		// the next call retries.
		allTags = tagsList;
		return tagsList;
	}
	
	public Set<String> getAllScheduleTags() throws ModelHandleException {
		if (allScheduleTags != null) {
			return allScheduleTags;
		}
		
		// Schedule tags have no language buckets, so only the cached set is reset before
		// reloading.
		invalidateScheduleTags();
		
		String tagsVarName = "tagsVar";
		Set<String> tagsList = new HashSet<String>();
		QueryExecution exec = null;
		Query query = queryStore.getAllTagsForResource(tagsVarName, "gw:Schedule");
		
		Dataset tdbDataset = getDataset();
		tdbDataset.begin(ReadWrite.READ);
		
		try {
			exec = executeQuery(query, null);
			ResultSet rs = exec.execSelect();
			try {				
				while (rs.hasNext()) {
					QuerySolution qs = rs.nextSolution();
					Literal literal = qs.getLiteral(tagsVarName);
					tagsList.add(literal.getString());
				}				
			} finally {
				exec.close();			
			}
		} finally {
			tdbDataset.end();
		}		
		
		allScheduleTags = tagsList;
		return tagsList;
	}
	
	public Set<String> getAllExportResultTags() throws ModelHandleException {
		if (allExportResultTags != null) {
			return allExportResultTags;
		}
		
		// Export result tags also have no language buckets; only the cached set is reset.
		invalidateExportResultTags();
		
		String tagsVarName = "tagsVar";
		Set<String> tagsList = new HashSet<String>();
		QueryExecution exec = null;
		Query query = queryStore.getAllTagsForResource(tagsVarName, "gw:ExportResult");
		
		Dataset tdbDataset = getDataset();
		tdbDataset.begin(ReadWrite.READ);
		
		try {
			exec = executeQuery(query, null);
			ResultSet rs = exec.execSelect();
			try {				
				while (rs.hasNext()) {
					QuerySolution qs = rs.nextSolution();
					Literal literal = qs.getLiteral(tagsVarName);
					tagsList.add(literal.getString());
				}				
			} finally {
				exec.close();			
			}
		} finally {
			tdbDataset.end();
		}
		
		allExportResultTags = tagsList;
		return tagsList;
	}
	
	/**
	 * Adds the newTags to the cached set of query and endpoint tags.
	 * 
	 * @param newTags
	 */
	public void addTags(List<String> newTags) {
		// A null locale becomes the default "" bucket in the two-argument overload.
		addTags(newTags, null);
	}
	
	/**
	 * Adds the newTags to the cached set of query and endpoint tags and
	 * records them for the given locale.
	 * 
	 * @param newTags
	 */
	public void addTags(List<String> newTags, String locale) {	
		// The cache is loaded first so new tags join the full stored set. If loading fails, an
		// empty set is used instead, and stored tags stay missing from it until the next
		// invalidation.
		if (allTags == null) {
			try {
				this.allTags = getAllTags();
			} catch (ModelHandleException e) {
				//ignore, the tag list is only temporarily unavailable
				this.allTags = new HashSet<String>();
			}
		}
	
		if (newTags != null && newTags.size() > 0) {
			allTags.addAll(newTags);					
		}
		
		// A null or empty newTags returns early inside addToLocaleTagsMap.
		this.addToLocaleTagsMap(newTags, (locale == null ? "" : locale));
	}

	/**
	 * Adds the newTags to the cached set of schedule tags.
	 * 
	 * @param newTags
	 */
	public void addScheduleTags(List<String> newTags) {	
		// Same load-then-add rule as addTags, with no language buckets.
		if (allScheduleTags == null) {
			try {
				this.allScheduleTags = getAllScheduleTags();
			} catch (ModelHandleException e) {
				//ignore, the tag list is only temporarily unavailable
				this.allScheduleTags = new HashSet<String>();
			}
		}
	
		if (newTags != null && newTags.size() > 0) {
			allScheduleTags.addAll(newTags);					
		}
	}
	
	/**
	 * Adds the newTags to the cached set of export result tags.
	 * 
	 * @param newTags
	 */
	public void addExportResultTags(List<String> newTags) {	
		// Same load-then-add rule as addTags, with no language buckets.
		if (allExportResultTags == null) {
			try {
				this.allExportResultTags = getAllExportResultTags();
			} catch (ModelHandleException e) {
				//ignore, the tag list is only temporarily unavailable
				this.allExportResultTags = new HashSet<String>();
			}
		}
	
		if (newTags != null && newTags.size() > 0) {
			allExportResultTags.addAll(newTags);					
		}
	}

	public void invalidateTags() {
		// The monitor is static, so invalidation and localeTagsMap updates share one monitor
		// across every store instance.
		synchronized (localeTagsMap_LOCK) {
			allTags = null;
			localeTagsMap.clear();
		}
	}
	
	public void invalidateScheduleTags() {
		synchronized (localeTagsMap_LOCK) {
			allScheduleTags = null;
		}
	}
	
	public void invalidateExportResultTags() {
		synchronized (localeTagsMap_LOCK) {
			allExportResultTags = null;
		}
	}
	
	public ListBean getQueryList(String ownerURL)
			throws SGGeneralException {		
		return getQueryList(ownerURL, null);
	}
	
	public ListBean getQueryList(String ownerURL, String tagFilter)
			throws SGGeneralException {		
		return getQueryList(ownerURL, tagFilter, false);
	}
	
	private ListBean getQueryList(String ownerURL, String tagFilter, boolean loadListResourceInfo)
			throws SGGeneralException {
		QueryExecution exec = null;
		Query query = null;
		// Both branches pass ownerURL and tagFilter through to the query store; a null value means
		// no filter on that field.
		if (ownerURL == null && tagFilter == null) {
			query = queryStore.getQueryList(null, tagFilter);
		} else {
			query = queryStore.getQueryList(ownerURL, tagFilter);
		}
		List<Map<String, Object>> result = null;
		
		Dataset tdbDataset = getDataset();
		tdbDataset.begin(ReadWrite.READ);
		try {
			exec = executeQuery(query, null);		    
			ResultSet rs = exec.execSelect();
			// Rows are materialised into maps inside the transaction, so the result stays usable
			// after end().
			result = resultSet2ListOfMaps(rs);				
		} finally {
			exec.close();
			tdbDataset.end();
		}		
		
		Map<Integer, QueryBean> queryBeans = new HashMap<Integer, QueryBean>();

		// Several rows can share one index; their tags are unioned into the bean seen first.
		// Example: rows (4, tag "a") and (4, tag "b") give one bean for index 4 with tags a and b.
		// Member order follows the HashMap, not the query.
		for (Map<String, Object> entry : result) {
			QueryBean queryBean = new QueryBean(entry);
			QueryBean existingBean = queryBeans.get(queryBean.getIndex());
			if (existingBean != null) {
				existingBean.getTags().addAll(queryBean.getTags());
				queryBean = existingBean;
			}
			queryBeans.put(queryBean.getIndex(), queryBean);
		}
		
		Map<String, Object> queryListMap = null;
		// The list resource's own properties are loaded only when the list is serialized to RDF. A
		// plain listing uses an empty map.
		if (loadListResourceInfo) {
			queryListMap = getResource(AppConfiguration.getInstance().getAppURL() + "query");
		} else {
			queryListMap = new HashMap<String, Object>();
		}
		ListBean queryListBean = new ListBean(queryListMap);
		queryListBean.setMembers(queryBeans.values().toArray(new QueryBean[queryBeans.size()]));
		
		return queryListBean;	
	}
	
	public String getQueryListRDF(String ownerURL, String dataFormat)
			throws SGGeneralException {
		// Passing true loads the list resource's own properties for the serialized header.
		ListBean querytList = getQueryList(ownerURL, null, true);
		Model model = null;
		model = querytList.serializeToRDF(
				AppConfiguration.getInstance().getAppURL() + "query",
				GW.QueryList, new ListBean.IMemberSerializer() {
					public String getMemberURL(IndividualResourceBean bean) {
						return Utils.indexToQueryUrl(bean.getIndex());
					}

					public String getPropertyURL(IndividualResourceBean bean) {
						return GW.getURI() + "memberQuery";
					}
				});
		
		StringWriter out = new StringWriter();
		if (model != null) {
			// A null format uses Jena's default writer, RDF/XML.
			if (dataFormat == null) {
				model.write(out);
			} else {
				model.write(out, dataFormat);
			}
		}
		return out.getBuffer().toString();
	}
	
	public String getEndpointListRDF(String ownerURL, String dataFormat, boolean isModifiable) throws NumberFormatException, ModelHandleException {
		ListBean endpointList = getEndpointList(ownerURL, true);
		// getEndpointList always marks the list unmodifiable, so the caller's flag is applied
		// after loading.
		endpointList.setModifiable(isModifiable);
		Model model = null;
		model = endpointList.serializeToRDF(
				AppConfiguration.getInstance().getAppURL() + "endpoint",
				GW.EndpointList, new ListBean.IMemberSerializer() {
					public String getMemberURL(IndividualResourceBean bean) {
						return Utils.indexToEndpointUrl(bean.getIndex());
					}

					public String getPropertyURL(IndividualResourceBean bean) {
						return GW.getURI() + "memberEndpoint";
					}
				});
		StringWriter out = new StringWriter();
		if (model != null) {
			if (dataFormat == null) {
				model.write(out);
			} else {
				model.write(out, dataFormat);
			}
		}
		return out.getBuffer().toString();
	}
	
	public ListBean getEndpointList(String ownerURL) throws ModelHandleException, NumberFormatException {
		return getEndpointList(ownerURL, false);
	}
	
	/**
	 * Returns the endpoint list
	 * 
	 * @param ownerURL owner of the endpoints to be returned, or null for all endpoints
	 * @param loadListResourceInfo whether the endpoint list resource info should be loaded
	 * @return the endpoint list
	 */
	public ListBean getEndpointList(String ownerURL, boolean loadListResourceInfo) throws ModelHandleException, NumberFormatException {

		// Unlike the query list, rows are not merged by index, so each row becomes its own
		// EndpointBean.
		QueryExecution exec = null;
		Query query = null;
		if (ownerURL == null) {
			query = queryStore.getAllEndpointList();
		} else {
			query = queryStore.getEndpointList(ownerURL);
		}
		List<Map<String, Object>> result = null;
		
		Dataset tdbDataset = getDataset();
		tdbDataset.begin(ReadWrite.READ);
		 
		try {
			exec = executeQuery(query, null);		    
			ResultSet rs = exec.execSelect();
			result = resultSet2ListOfMaps(rs);				
		} finally {
			exec.close();
			tdbDataset.end();
		}			
		
		List<EndpointBean> endpointBeans = new LinkedList<EndpointBean>();
		for (Map<String, Object> entry : result) {
			endpointBeans.add(new EndpointBean(entry));
		}
		
		Map<String, Object> endpointListMap = null;
		if (loadListResourceInfo) {
			endpointListMap = getResource(AppConfiguration.getInstance().getAppURL() + "endpoint");
		} else {
			endpointListMap = new HashMap<String, Object>();
		}
		
		ListBean endpointListBean = new ListBean(endpointListMap);
		endpointListBean.setMembers(endpointBeans.toArray(new EndpointBean[endpointBeans.size()]));
		// Always unmodifiable here; getEndpointListRDF overrides this afterwards.
		endpointListBean.setModifiable(false);
		return endpointListBean;
	}
	
	/*
	 * get the tdb service bean
	 */
	public ServiceBean getService() throws ModelHandleException {
		// Reads the service graph's properties from the main dataset into a ServiceBean.
		return new ServiceBean(getResource(AppConfiguration.getInstance().getAppURL() + "service"));
	}
	
	/*
	 * get the RDF of the tdb service bean
	 */
	public String getServiceRDF(String dataFormat) {
		return getResourceRDF(AppConfiguration.getInstance().getAppURL() + "service", dataFormat).toString();
	}
	
	public Map<String, Object> getResource(String identifier) throws ModelHandleException {
		return getResource(identifier, getDataset());
	}
	
	private Map<String, Object> getResource(String identifier, Dataset tdbDataset) throws ModelHandleException {
		
		QueryExecution exec = null;
		// The query store supplies a predicate/object query for the identifier. resultSet2Map then
		// keys each value by the predicate's local name.
		Query query = queryStore.getResource(identifier);
		
		tdbDataset.begin(ReadWrite.READ);
		try {
			exec = executeQuery(query, null, tdbDataset);		    
			ResultSet rs = exec.execSelect();
			try {
				// The method returns null only if the result set is null. A resource with no
				// properties gives an empty map.
				if (rs != null) {
					return resultSet2Map(rs);
				}
			} finally {
				exec.close();			
			}
		} finally {
			tdbDataset.end();
		}		
		
		return null;
	}
	
	private static Map<String, Object> resultSet2Map(ResultSet rs) {
		Map<String, Object> map = new HashMap<String, Object>();
		while (rs.hasNext()) {
			QuerySolution sol = rs.nextSolution();
			// Keys are local names, so two predicates with the same local name in different
			// namespaces collide and the last row wins. A repeated property likewise keeps only
			// its last value.
			String key = sol.getResource("predicate").getLocalName();
			RDFNode node = sol.get("object");
			Object value = getNodeValue(node);
			map.put(key, value);
		}
		return map;
	}
	
	private static List<Map<String, Object>> resultSet2ListOfMaps(ResultSet rs) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		List<String> varNames = rs.getResultVars();
		while (rs.hasNext()) {
			QuerySolution qs = rs.nextSolution();
			// Every result variable becomes a key, and an unbound variable maps to null, so
			// callers can distinguish unbound from absent columns.
			Map<String, Object> resultEntry = new HashMap<String, Object>(varNames.size());
			for (String varName : varNames) {
				RDFNode node = qs.get(varName);
				resultEntry.put(varName, getNodeValue(node));
			}
			result.add(resultEntry);
		}
		return result;
	}
	
	private static Object getNodeValue(RDFNode node) {
		Object value = null;
		if (node == null) {
			return null;
		}
		if (node.isLiteral()) {
			Literal lit = node.asLiteral();
			RDFDatatype type = lit.getDatatype();
			// Numeric literals become an int where possible; a value too large for an int makes
			// getInt throw and falls back to the literal's Java value. Date-times and all other
			// literals use the Java value directly.
			if (type instanceof XSDBaseNumericType) {
				try {
					value = lit.getInt();
				} catch (Exception e) {
					value = lit.getValue();
				}
			} else if (type instanceof XSDDateTimeType) {
				value = lit.getValue();
			} else {
				value = lit.getValue();
			}
		} else if (node.isResource()) {
			Resource res = node.asResource();
			// A blank node is a resource without a URI, so it yields null.
			value = res.getURI();
		}		
		return value;
	}	
	
	// returns the serialized RDF of the named model for resourceUrl
	public StringBuffer getResourceRDF(String resourceUrl, String dataFormat) {
		// No existence check: TDB returns an empty graph for an absent name, so a missing resource
		// produces an empty or near-empty serialization rather than an error.
		StringWriter out = new StringWriter();
		Dataset tdbDataset = getDataset();
		tdbDataset.begin(ReadWrite.READ);
		try {
			Model model = tdbDataset.getNamedModel(resourceUrl);
			if (dataFormat == null) {
				model.write(out);
			} else {
				model.write(out, dataFormat);
			}
		} finally {
			tdbDataset.end();
		}
		return out.getBuffer();
	}
	
	/*
	 * Returns the RDF of a resource without the given properties.
	 */
	private StringBuffer getResourceRDFDeleteProperty(
			String resourceUrl, String dataFormat, List<String> propertynamesToDelete) throws ModelHandleException {
		
		// get the resource model from Dataset
		String resourceModelString = getResourceRDF(resourceUrl, null).toString();
		
		//add the string of data into the Model 
		Model model = ModelFactory.createDefaultModel();
		// The graph is serialized with Jena's default RDF/XML writer and read back with the
		// default RDF/XML reader into a fresh in-memory model.
		model.read(new StringReader(resourceModelString), null);
		
		//create and execute query to delete properties in the Model
		UpdateRequest action = queryStore.deleteProperties(propertynamesToDelete);
		// The delete runs only on the in-memory copy, so the stored graph is unchanged.
		UpdateAction.execute(action, model);
		
		//write the model without the properties to StringWriter
		StringWriter out = new StringWriter();
		if (dataFormat == null) {
			model.write(out);
		} else {
			model.write(out, dataFormat);
		}
		
		return out.getBuffer();
	}
	
	public int createEndpoint(EndpointBean tempBean) throws EndpointAddException, ModelHandleException {
		return createEndpoint(tempBean, false);
	}
	
	public void replaceEndpoint(EndpointBean tempBean) throws EndpointAddException, EndpointRemoveException, ModelHandleException {		
		createEndpoint(tempBean, true);
	}

	public int createEndpointFromRDF(InputStream rdf, String tempBeanCreator, String dataFormat, EndpointBean tempBean) 
			throws EndpointAddException, ModelHandleException {
		return createEndpointFromRDF(0, rdf, false, tempBeanCreator, dataFormat, tempBean);
	}

	public void replaceEndpointFromRDF(int index, InputStream rdf, String tempBeanCreator, String dataFormat, EndpointBean tempBean) 
			throws EndpointAddException, ModelHandleException {
		createEndpointFromRDF(index, rdf, true, tempBeanCreator, dataFormat, tempBean);
	}
	
	private Dataset readInRDF(InputStream rdf, String tempURL, String dataFormat) throws JenaException, ModelHandleException {
		
		// With no location, TDBFactory creates an in-memory dataset. It is separate from the main
		// store, and the caller must close it.
		Dataset readInDataSet = TDBFactory.createDataset();
		Model thisModel = readInDataSet.getNamedModel(tempURL);
		// The application URL is the base URI, so relative IRIs in the input resolve under it.
		thisModel.read(rdf, AppConfiguration.getInstance().getAppURL(), dataFormat);
		return readInDataSet;
	}
	
	// if successful, updates the modifiedBy and modified fields of the service
	public void updateServiceFromRDF(InputStream rdf, String updater, String dataFormat) throws EndpointAddException, ModelHandleException {
		// The input is parsed into a temporary copy and read as a bean there. A parse error throws
		// before the main store is touched, and only the rebuilt bean is written.
		String serviceURL = AppConfiguration.getInstance().getAppURL() + "service";
		Dataset redinDataset = readInRDF(rdf, serviceURL, dataFormat);
		ServiceBean temServiceBean = new ServiceBean(getResource(serviceURL, redinDataset));
		Calendar created = Calendar.getInstance();
		String dateTimeCreated = DatatypeConverter.printDateTime(created);
		temServiceBean.setModified(dateTimeCreated);
		temServiceBean.setModifiedBy(updater);
		// The temporary dataset is closed before the update runs, since only the bean is needed
		// from it.
		redinDataset.close();
		
		UpdateRequest action = queryStore.updateService(temServiceBean);
		executeUpdate(action, null);
	}
	
	
	/*
	 * update the tdb service bean
	 */
	public void updateService(ServiceBean serviceBean) throws ModelHandleException {
		Calendar created = Calendar.getInstance();
		String dateTimeCreated = DatatypeConverter.printDateTime(created);
		serviceBean.setModified(dateTimeCreated);
		// The creator is also recorded as the last modifier.
		serviceBean.setModifiedBy(serviceBean.getCreator());
		UpdateRequest action = queryStore.updateService(serviceBean);
		executeUpdate(action, null);
	}	
	
	// if successful, updates the modifiedBy and modified fields of the endpoint list
	public void updateEndpointListFromRDF(InputStream rdf, String updater, String dataFormat) throws EndpointAddException, ModelHandleException {
		// Same read-stamp-write sequence as updateServiceFromRDF, applied to the endpoint list
		// resource.
		String endpointListURL = AppConfiguration.getInstance().getAppURL() + "endpoint";
		Dataset redinDataset = readInRDF(rdf, endpointListURL, dataFormat);
        ListBean listBean = new ListBean(getResource(endpointListURL, redinDataset));
		Calendar created = Calendar.getInstance();
		String dateTimeCreated = DatatypeConverter.printDateTime(created);
		listBean.setModified(dateTimeCreated);
		listBean.setModifiedBy(updater);
		redinDataset.close();
		
		UpdateRequest action = queryStore.updateEndpointList(listBean);
		executeUpdate(action, null);
	}
	
	// if successful, updates the modifiedBy and modified fields of the query list
	public void updateQuerytListFromRDF(InputStream rdf, String updater, String dataFormat) throws EndpointAddException, ModelHandleException {
		// Same read-stamp-write sequence, applied to the query list resource.
		String queryListURL = AppConfiguration.getInstance().getAppURL() + "query";
		Dataset redinDataset = readInRDF(rdf, queryListURL, dataFormat);
        ListBean listBean = new ListBean(getResource(queryListURL, redinDataset));
		Calendar created = Calendar.getInstance();
		String dateTimeCreated = DatatypeConverter.printDateTime(created);
		listBean.setModified(dateTimeCreated);
		listBean.setModifiedBy(updater);
		redinDataset.close();
		
		UpdateRequest action = queryStore.updateQueryList(listBean);
		executeUpdate(action, null);
	}	
	
	/*
	 * Creates a new endpoint from an RDF input stream if 'replace' is false,
	 * otherwise replaces the endpoint with the given index.
	 */
	private int createEndpointFromRDF(int index, InputStream rdf, boolean replace, String tempBeanCreator, String dataFormat,
			EndpointBean bean) throws EndpointAddException, ModelHandleException {
		
		Random rand = new Random();
		// nextInt(1000) gives 0–999, so the temporary index lies in 1000000–1000999. The graph
		// exists only in the in-memory import dataset and cannot overwrite a stored endpoint.
		int tempIndex = rand.nextInt(1000) + 1000000;
		
		String tempUrl = Utils.indexToEndpointUrl(tempIndex);
		Dataset redinDataset = readInRDF(rdf, tempUrl, dataFormat);
					
		// The bean argument is replaced by one rebuilt from the imported graph. Validation here is
		// repeated in createEndpoint after the index and creator are set.
		bean = validateEndpoint(tempIndex, redinDataset, replace);
		redinDataset.close();
		if (bean == null) {
			EndpointAddException ee = new EndpointAddException("TDBResourceStore_AddEndPoint_ErrorWhenReadInRDF");
			logger.error(ee.getMessage());
			throw ee;
		}
		
		// Index 0 is passed for creation and the target index for replacement; the creator is
		// always the importing user.
		bean.setIndex(index);
		bean.setCreator(tempBeanCreator);
		return createEndpoint(bean, replace);
	}	
	
	
	private void validateEndPointURL(String uriStr, 
			String exceptionCode_msgKey1, 
			String exceptionCode_msgKey2, 
			String exceptionCode_msgKey3) throws EndpointAddException{
		if (uriStr == null) {
			InvalidEndpointException ie = new InvalidEndpointException(exceptionCode_msgKey1); 
			logger.info(ie.getMessage());
			throw ie;
		}
		try {
			URI uri = new URI(uriStr);
			if (!uri.isAbsolute()) {
				InvalidEndpointException ie = new InvalidEndpointException(exceptionCode_msgKey1); 
				logger.info(ie.getMessage());
				throw ie;
			}
			String scheme = uri.getScheme();
			// The scheme is compared exactly as written, so an uppercase "HTTP" scheme is rejected
			// with key2.
			if (!scheme.equals("http") && !scheme.equals("https")) {
				InvalidEndpointException ie = new InvalidEndpointException(exceptionCode_msgKey2);
				logger.info(ie.getMessage());
				throw ie;
			}
		} catch (URISyntaxException e) {
			InvalidEndpointException ie = new InvalidEndpointException(exceptionCode_msgKey3, e);
			logger.info(ie.getMessage(),  e);
			throw ie;
		} 
	}
	private void validateDiscoveryURL(String discoveryURL) throws EndpointAddException{
		validateEndPointURL(discoveryURL, "TDBResourceStore_ValidateURL_discoveryURL1", 
				"TDBResourceStore_ValidateURL_discoveryURL2",
				"TDBResourceStore_ValidateURL_discoveryURL3");

		// This sets the discovery URI for the whole application group before the lookup. It stays
		// set after this method returns, even when validation fails.
		Discovery.setDiscoveryServiceUriForAppGroup(discoveryURL);
		try {
			IServiceResource oauthservice = null;
			IDiscoveryHelper discoveryHelper = Discovery.getHelperForAppGroup();
			if (discoveryHelper != null) {
				oauthservice = discoveryHelper
					.getService("http://jazz.net/xmlns/foundation/1.0/OAuth", null);
			} 
			// The discovery service must advertise an OAuth service. A missing helper or a missing
			// service entry both reject the URL.
			if(oauthservice == null) {
				InvalidEndpointException ie = new InvalidEndpointException("TDBResourceStore_ValidateURL_discoveryURL4");
				logger.info(ie.getMessage());
				throw ie;
			}
		} catch (IOException e) {
			InvalidEndpointException ie = new InvalidEndpointException("TDBResourceStore_ValidateURL_discoveryURL3",e);
			logger.info(ie.getMessage(),  e);
			throw ie;
		} 
	}
	/*
	 * Validates the endpoint and tries to add it to the datastore.
	 */
	private int createEndpoint(EndpointBean tempBean, boolean replace) throws EndpointAddException, ModelHandleException {

		// Validation runs before any timestamp or write, so a rejected bean leaves the store
		// untouched.
		validateEndpoint(tempBean, replace);
		
		Calendar created = Calendar.getInstance();
		String dateTimeCreated = DatatypeConverter.printDateTime(created);

		UpdateRequest action;
		// A replace keeps the stored creation time and updates only the modified fields. A create
		// stamps created and modified with the same instant.
		if (replace) {
			tempBean.setModified(dateTimeCreated);
			tempBean.setModifiedBy(tempBean.getCreator());
			action = queryStore.updateEndpoint(tempBean);
		} else {
			tempBean.setCreated(dateTimeCreated);
			tempBean.setModified(dateTimeCreated);
			tempBean.setModifiedBy(tempBean.getCreator());
			action = queryStore.addEndpoint(tempBean);
		}
		executeUpdate(action, null);

		int index;
		if (replace) {
			index = tempBean.getIndex();
		} else {
			// The new index is recovered from the exact creation timestamp just written, via
			// getResourceUrlUsingCreation and the URL's index.
			String url = getResourceUrlUsingCreation(dateTimeCreated);
			index = Utils.urlToIndex(url);
		}
		// Runs only when assertions are enabled in the JVM.
		assert (getEndpoint(index)).equals(tempBean);		
		// New tags join the query and endpoint tag cache under the default language.
		this.addTags(tempBean.getTags());
		logger.debug(SGSMessages.getString("TDBResourceStore_EndpointAddSuccessfully", new String[] { index + "" }));
		
		if (replace) {
			auditLogger.info("UPDATED ENDPOINT " + index + " (" + tempBean.getTitle() + ")" + " by " + tempBean.getModifiedBy());
		} else {
			auditLogger.info("CREATED ENDPOINT " + index + " (" + tempBean.getTitle() + ")" + " by " + tempBean.getCreator());	
		}
		
		return index;
	}
	
	public int createQuery(QueryBean tempBean, boolean validate)
			throws SGGeneralException {
		// Variables are derived before validation so that the template and result variable checks
		// see them.
		tempBean.updateVariables();
		return createQuery(tempBean, validate, false);
	}

	public void replaceQuery(QueryBean tempBean, boolean validate)
			throws SGGeneralException {
		tempBean.updateVariables();
		createQuery(tempBean, validate, true);
	}

	public int createQueryFromRDF(InputStream rdf, String tempBeanCreator, String dataFormat)
			throws SGGeneralException {
		return createQueryFromRDF(0, rdf, false, tempBeanCreator, dataFormat);
	}

	public void replaceQueryFromRDF(int index, InputStream rdf, String tempBeanCreator, String dataFormat)
			throws SGGeneralException {
		createQueryFromRDF(index, rdf, true, tempBeanCreator, dataFormat);
	}

	private int createQueryFromRDF(int index, InputStream rdf, boolean replace, String tempBeanCreator, String dataFormat)
			throws SGGeneralException{
		QueryBean bean = null;
		Random rand = new Random();
		// Same temporary index range, 1000000–1000999, as the other imports. Loading goes through
		// getQuery, which resolves the endpoint from the main store.
		int tempIndex = rand.nextInt(1000) + 1000000;
		String tempUrl = Utils.indexToQueryUrl(tempIndex);

		Dataset redinDataset = readInRDF(rdf, tempUrl, dataFormat);
		bean = getQuery(tempIndex, redinDataset);
		redinDataset.close();
	
		if (bean == null) {
			QueryAddException qe = new QueryAddException("TDBResourceStore_AddQuery_ErrorWhenReadInRDF");
			logger.error(qe.getMessage());
			throw qe;
		}

		// Validated once here with the replace flag, then again in createQuery because validate is
		// true.
		if (!validateQuery(bean, replace)) {
			return -1;
		}
		
		bean.setCreator(tempBeanCreator);
		// The target index is set only for a replace. A create keeps whatever index the imported
		// graph carried, and the store assigns the real one.
		if(replace) {
			bean.setIndex(index);
		}
		return createQuery(bean, true, replace);
	}
	
	/*
	 * Returns true if a resource with the given title and type exists in the store.
	 */
	private boolean resourceExists(String title, String resourceType) throws ModelHandleException {
		return !getResourceUrisForTitle(title, resourceType).isEmpty();
	}
	
	/*
	 * Returns the URIs of all resources matching the title and type.
	 */
	private Set<String> getResourceUrisForTitle(String title, String resourceType) throws ModelHandleException {
		QueryExecution exec = null;
		Query query = queryStore.getResourceByTitle(title, resourceType);		
		List<Map<String, Object>> queryResult = null;
		
		Dataset tdbDataset = getDataset();
		tdbDataset.begin(ReadWrite.READ);
		try {
			exec = executeQuery(query, null);
			ResultSet rs = exec.execSelect();
			queryResult = resultSet2ListOfMaps(rs);
			// LinkedHashSet keeps query order and drops repeats; rows without a resource value are
			// skipped.
			Set<String> resourceUris = new LinkedHashSet<String>();
			for (Map<String, Object> querySolution : queryResult) {
				String resourceUri = (String)querySolution.get("resource");
				if (resourceUri != null) {
					resourceUris.add(resourceUri);
				}
			}
			return resourceUris;
		} finally {
			if (exec != null) {
				exec.close();
			}
			tdbDataset.end();
		}
	}
	
	// Returns the URL of the first endpoint of the given data source type, or null if there is none.
	public String getEndpointByType(DataSourceTypeRegistry.DataSourceType type) throws ModelHandleException {		
		
		QueryExecution exec = null;
		// Only the first result row counts. A missing row, solution or endpointUrl resource each
		// gives null.
		Query query = queryStore.getEndpointByType(type);		
	
		Dataset tdbDataset = getDataset();
		tdbDataset.begin(ReadWrite.READ);
		try {
			exec = executeQuery(query, null);
			ResultSet rs = exec.execSelect();
			if (!rs.hasNext()) {
				return null;
			}
			QuerySolution qs = rs.nextSolution();
			if (qs == null) {
				return null;
			}
			Resource endpointResource = qs.getResource("endpointUrl");
			if (endpointResource == null) {
				return null;
			}
			return endpointResource.getURI();	
		} finally {
			exec.close();
			tdbDataset.end();
		}
	}
	
	/*
	 * Validates the input query.
	 */
	private boolean validateQuery(QueryBean tempBean, boolean replace) throws InfoInsufficientException, ModelHandleException, QueryAddException, InvalidDataTypeException {
		
		// Checks run in this order: title, duplicate title (create only), endpoint present,
		// endpoint stored, query text, variables. The helpers called either return true or throw,
		// so failures surface as exceptions rather than as a false result.
		boolean validated = true;
		
		if(tempBean== null || tempBean.getTitle() == null || tempBean.getTitle().equals("")) {
			InfoInsufficientException ie = new InfoInsufficientException("Query_AddQuery_TitleMissing");
			logger.info(ie.getMessage());
			validated = false;
			throw ie;
		}
		
		if (!replace && resourceExists(tempBean.getTitle(), "gw:Query")) {
			InfoInsufficientException ie = new InfoInsufficientException("TDBResourceStore_AddQuery_DuplicateTitle");
			logger.info(ie.getMessage());
			validated = false;
			throw ie;
		}
		
		if(tempBean.getEndpoint() == null) {
			ModelHandleException ie = new ModelHandleException("TDBResourceStore_AddQuery_EndpointMissing"); 
			logger.info(ie.getMessage());
			validated = false;
			throw ie;
		}
		
		//check if the endpoint passed in isn't null but actually invalid
		if((tempBean.getEndpoint() != null && this.getEndpoint(tempBean.getEndpoint().getIndex()) == null)){
			QueryAddException qe = new QueryAddException("TDBResourceStore_AddQuery_EndpointMissing"); 
			logger.info(qe.getMessage());
			validated = false;
			throw qe;
		}
		
		String templateString = tempBean.getTemplateString();
		String queryString = tempBean.getQueryString();
		
		if(tempBean.isTemplate()) { 
	
			if(templateString == null || templateString.length() == 0) {
				InfoInsufficientException ie = new InfoInsufficientException("Query_AddQuery_MissingQueryTemplate"); 
				logger.info(ie.getMessage());
				validated = false;
				throw ie;
			}
					
			// compare template variables from bean (including check if it's 'null') with that in queryTemplate
			if (!validateTemplateVars(tempBean,templateString)) {
				validated = false;
			}
			
			// check query string is a valid sparql or sql string
			Map<String, Object> defaultTempVarMap = Utils.getDefaultTemplatevarMap(tempBean);
			// The template is rendered with each variable's default value, giving a concrete query
			// to syntax-check and compare result variables against.
			String defaultQueryString = StringtemplateUtil.getTemplateString(templateString, defaultTempVarMap);
			
			// For manual template based non-LQE queries, a template variable
			// ($name$) left in the default query string that is not preceded
			// by a quote is replaced by an empty string literal ''.
			if(tempBean.isManual() && tempBean.isTemplate() && !DataSourceTypeRegistry.isLqeDataSource(tempBean.getEndpoint())){
				List<TemplateVariableBean> vars = tempBean.getTemplateVariables();
				String s = defaultQueryString;
				for(TemplateVariableBean var: vars){
					String name = new StringBuilder(String.valueOf('$')).append(var.getName()).append('$').toString();
					int i = s.indexOf(name);
					// Only the first occurrence of each variable is replaced, and only when it is
					// not at position 0 and not preceded by a quote. Example: "WHERE id = $id$"
					// becomes "WHERE id = ''", while "WHERE n = '$n$'" is left as is.
					if(i > 0){
						char ch = s.charAt(i-1);
						if(ch != '\''){
							s = new StringBuilder(s.substring(0, i)).append("''").append(s.substring(i+name.length())).toString();
						}
					}
				}
				defaultQueryString = s;				
			}
			
			if(!validateQueryString(tempBean,defaultQueryString)) {
				validated = false;
			}
			
			//validate results variables
			if(!validateQueryVars(tempBean,defaultQueryString)){
				validated = false;
			}
		} else { //not template but a regular query string
			if(queryString == null || queryString.length() == 0) {
				InfoInsufficientException ie = new InfoInsufficientException("Query_AddQuery_MissingQuery");
				logger.info(ie.getMessage());
				validated = false;
				throw ie;
			}	
			
	 		// DbUtils may return a rewritten query as the first element; null means the original
	 		// text is validated.
	 		String[] updatedQueryString = DbUtils.updateQueryForValidation(queryString);   		
    		if(updatedQueryString != null){
    			queryString = updatedQueryString[0];
    		}
			if(!validateQueryString(tempBean, queryString)) {
				validated = false;
			}
			//validate results variables
			if(!validateQueryVars(tempBean,queryString)) {
				validated = false;
			}
		}
		return validated;
	}
	
	private boolean validateTemplateVars(QueryBean tempBean, String templateString)
			throws STParseException, IncongruentVariableException {
		boolean validated = true;
		if (tempBean.isTemplate()) {
			// Passes when both lists are empty, or when they are the same size and every bean
			// variable name appears in the template. Example: bean variables [a, b] with template
			// variables [a, c] fail because b is missing, and [a] with [a, b] fail on size.
			List<String> tempVarFromStrs = StringtemplateUtil.getVariables(templateString);
			List<TemplateVariableBean> templateVars = tempBean
					.getTemplateVariables();
			if (templateVars == null) {
				templateVars = Collections.emptyList();
			}
			if (tempVarFromStrs == null) {
				tempVarFromStrs = Collections.emptyList();
			}
			if (templateVars.size() == 0 && tempVarFromStrs.size() == 0) {
				validated = true;
			} else if (templateVars.size() == tempVarFromStrs.size()) {
				for (TemplateVariableBean tempVarBean : templateVars) {
					if (!tempVarFromStrs.contains(tempVarBean.getName())) {
						validated = false;
					}
				}
			} else {
				validated = false;
			}
		}
		// Every mismatch throws, so this method returns true or does not return at all.
		if (!validated) {
			IncongruentVariableException qe = new IncongruentVariableException(
					"TDBResourceStore_AddQuery_Incongruent_TempVariables");
			logger.info(qe.getMessage());
			throw qe;
		}
		return validated;
	}
	
	private boolean validateQueryVars(QueryBean tempBean, String queryString)
			throws SparqlParseException, GremlinParseException,
			InfoInsufficientException, IncongruentVariableException {
		// Any null variable or null name rejects the query before comparison.
		for (VariableBean x : tempBean.getDataTypes()) {
			if (x == null || x.getName() == null) {
				IncongruentVariableException qe = new IncongruentVariableException(
						"TDBResourceStore_AddQuery_VariablesMissingFrRDF");
				logger.error(qe.getMessage());
				throw qe;
			}
		}

		List<String> resultVars = new LinkedList<String>();
		List<Integer> varPos = new LinkedList<Integer>();
		for (VariableBean x : tempBean.getDataTypes()) {
			// Names are lower-cased with an English locale so the comparison does not depend on
			// the server's default locale.
			String varName = x.getName().toLowerCase(Locale.ENGLISH);
			resultVars.add(varName);
			varPos.add(x.getPosition());
		}
		List<String> varsFromQuery_temp = Utils.getVarsFromQueryString(queryString, tempBean.getEndpoint());
		List<String> varsFromQuery = new ArrayList<String>(varsFromQuery_temp.size());
		for(int i=0; i<varsFromQuery_temp.size(); i++) {
			varsFromQuery.add(varsFromQuery_temp.get(i).toLowerCase(Locale.ENGLISH));
		}
		Collections.sort(resultVars);
		Collections.sort(varsFromQuery);
		Collections.sort(varPos);

		// Manual queries skip the name comparison but still need valid positions. Otherwise the
		// sorted lists must match element by element, for example [id, name] against the query's
		// [ID, Name].
		if (!tempBean.isManual()) {
			boolean varsEqual = resultVars.size() == varsFromQuery.size();
			for (int i = 0; varsEqual && i < resultVars.size(); i++) {
				varsEqual = resultVars.get(i).equalsIgnoreCase(varsFromQuery.get(i));
			}
			if (!varsEqual) {
				IncongruentVariableException qe = new IncongruentVariableException(
						"TDBResourceStore_AddQuery_Incongruent_Variables");
				logger.info(qe.getMessage());
				throw qe;
			}
		}
		// positions must be 0, 1, 2, ... without gaps
		int count = 0;
		for (int x : varPos) {
			if (x != count) {
				IncongruentVariableException qe = new IncongruentVariableException(
						"TDBResourceStore_Incongruent_Variables_Positons_Err");
				logger.info(qe.getMessage());
				throw qe;
			}
			count = count + 1;
		}
		
		return true;
	}

	
	private boolean validateQueryString(QueryBean tempBean, String queryString)
			throws SparqlParseException, SqlParseException,
			InfoInsufficientException {
		EndpointBean endpoint = tempBean.getEndpoint();
		if (queryString != null && endpoint != null) {
			// SPARQL LQE queries are parsed, and a parse failure throws. Gremlin LQE queries are
			// not checked. Every other endpoint gets SQL validation against that endpoint.
			if (DataSourceTypeRegistry.isSparqlLqeDataSource(endpoint)) {
				Utils.createQuery(queryString); // throws if the SPARQL query cannot be parsed
			} else if (!DataSourceTypeRegistry.isGremlinLqeDataSource(endpoint)) {
	    		String[] queryStringUpdate = DbUtils.updateQueryForValidation(queryString);
	    		String qString = (queryStringUpdate == null ? queryString : queryStringUpdate[0]);
				
				DbUtils.validateSQLQuery(qString, endpoint);
			}
		}
		return true;
	}

	private int createQuery(QueryBean tempBean, boolean validate, boolean replace)
			throws SGGeneralException {

		if(validate) {
			if(!validateQuery(tempBean, replace)) {
				return -1;
			}
		}
		
		// Index 0 is what the create paths pass, so a replace with index 0 has no target and is
		// rejected.
		if(replace && tempBean.getIndex() == 0){
			InfoInsufficientException ie = new InfoInsufficientException("Query_ReplaceQuery_IDMissing");
			logger.info(ie.getMessage());
			throw ie;
		}

		Calendar created = Calendar.getInstance();
		String dateTimeCreated = DatatypeConverter.printDateTime(created);

		UpdateRequest action;
		if (replace) {
			tempBean.setModified(dateTimeCreated);
			tempBean.setModifiedBy(tempBean.getCreator());
			action = queryStore.updateQuery(tempBean);
		} else {
			tempBean.setCreated(dateTimeCreated);		
			tempBean.setModified(dateTimeCreated);
			tempBean.setModifiedBy(tempBean.getCreator());
			action = queryStore.addQuery(tempBean);
		}

		Model modelTemp = null;
		modelTemp = ModelFactory.createDefaultModel();
		// The three template or three query variants are bound as typed literals. The update built
		// by the query store can then insert the text as values instead of splicing it into the
		// update string.
		QuerySolutionMap bindings = new QuerySolutionMap();
		if (tempBean.isTemplate()) {
			bindings.add("sparqlTemplate", modelTemp.createTypedLiteral(tempBean.getTemplateString(true, false, false)));
			bindings.add("gremlinTemplate", modelTemp.createTypedLiteral(tempBean.getTemplateString(false, true, false)));
			bindings.add("sqlTemplate", modelTemp.createTypedLiteral(tempBean.getTemplateString(false, false, true)));
		} else {
			bindings.add("sparqlQuery", modelTemp.createTypedLiteral(tempBean.getQueryString(true, false, false)));
			bindings.add("gremlinQuery", modelTemp.createTypedLiteral(tempBean.getQueryString(false, true, false)));
			bindings.add("sqlQuery", modelTemp.createTypedLiteral(tempBean.getQueryString(false, false, true)));
		}
		// The temporary model serves only as a factory for the literals.
		modelTemp.close();
		
		executeUpdate(action, bindings);
		int index;
		if (replace) {
			index = tempBean.getIndex();
		} else {
			String url = getResourceUrlUsingCreation(dateTimeCreated);
			index = Utils.urlToIndex(url);
		}
		// Runs only when assertions are enabled.
		assert (getQuery(index)).equals(tempBean);
		logger.debug(SGSMessages.getString("TDBResourceStore_QueryAddSuccessfully", new String[] { index + "" }));
		this.addTags(tempBean.getTags());
		return index;
	}

	public void createService(ServiceBean bean) throws ModelHandleException {
		createService(bean, getDataset());
	}

	private void createService(ServiceBean bean, Dataset tdbDataset) throws ModelHandleException {
		UpdateRequest action = queryStore.addService(bean);
		executeUpdate(action, null, tdbDataset);
	}

	public void createQueryList(ListBean bean) throws ModelHandleException {
		createQueryList(bean, getDataset());
	}

	private void createQueryList(ListBean bean, Dataset tdbDataset) throws ModelHandleException {
		UpdateRequest action = queryStore.addQuerytList(bean);
		executeUpdate(action, null, tdbDataset);
	}
	
	public void createReportDefinitionList(ListBean listBean) throws ModelHandleException {
		UpdateRequest action = SR_SPARQLQueryStore.addReportDefinitionList(listBean, queryStore);
		executeUpdate(action, null, getDataset());
	}

	private void rebuildQueryList(Dataset tdbDataset, int nextIdentifier) throws ModelHandleException {
		// Resets the query list's next-identifier counter to the given value.
		UpdateRequest action = queryStore.rebuildQueryList(nextIdentifier);
		executeUpdate(action, null, tdbDataset);
	}
	
	private void rebuildReportDefinitionList(Dataset tdbDataset, int nextIdentifier) throws ModelHandleException {
		UpdateRequest action = queryStore.rebuildReportDefinitionList(nextIdentifier);
		executeUpdate(action, null, tdbDataset);
	}

	public void createEndpointList(ListBean bean) throws ModelHandleException {
		createEndpointList(bean, getDataset());
	}
	
	private void createEndpointList(ListBean bean, Dataset tdbDataset)
			throws ModelHandleException {
		UpdateRequest action = queryStore.addEndpointList(bean);
		executeUpdate(action, null, tdbDataset);
	}
	
	public void canRemoveQuery(int index, HttpServletRequest request, Set<String> resourceUrlsBeingRemoved) throws SGGeneralException {
		canRemoveResource(index, getDataset(), "Query", request, resourceUrlsBeingRemoved);
	}
	
	public void canRemoveEndpoint(int index, HttpServletRequest request) throws SGGeneralException {
		canRemoveResource(index, getDataset(), "Endpoint", request, null);
	}

	public void canRemoveReport(int index, HttpServletRequest request, Set<String> resourceUrlsBeingRemoved) throws SGGeneralException {
		canRemoveResource(index, getDataset(), "ReportDefinition", request, resourceUrlsBeingRemoved);
	}
	
	private void canRemoveResource(int index, Dataset tdbDataset, String resourceType, HttpServletRequest request, Set<String> resourceUrlsBeingRemoved) throws SGGeneralException {
		
		// Titles are requested in the request's language, defaulting to "en" when there is no
		// request or locale.
		Locale locale = (request == null) ? null : request.getLocale(); 
		String lang = "en";
		if((locale != null)  && (locale.getLanguage() != null)) {
			lang = locale.getLanguage();
		}		
		
		Query refsQuery = null;
		String messageKey = null;
		String resourceName = null;
		if("Endpoint".equals(resourceType)) {
			String url = Utils.indexToEndpointUrl(index);
			refsQuery = queryStore.endpointIsReferredTo(url, lang);
			messageKey = "TDBResourceStore_RemoveEndpoint_ReferentialIntegrity";
			// The display name is taken from the resource being removed. A missing resource leaves
			// it null, and "???" is shown below.
			EndpointBean endpointByURL = this.getEndpointByURL(url, tdbDataset);
			resourceName = (endpointByURL == null ? null : endpointByURL.getTitle4UI());
		} else if("Query".equals(resourceType)) {
			String url = Utils.indexToQueryUrl(index);
			refsQuery = queryStore.queryIsReferredTo(url, lang);
			messageKey = "TDBResourceStore_RemoveQuery_ReferentialIntegrity";
			QueryBean queryByURL = this.getQueryByURL(url, tdbDataset);
			resourceName = (queryByURL == null ? null : queryByURL.getTitle4UI());
		} else if("ReportDefinition".equals(resourceType)) {
			String url = SR_Utils.indexToReportDefinitionUrl(index);
			refsQuery = queryStore.reportIsSubreportOf(url, lang);
			messageKey = "TDBResourceStore_RemoveReport_ReferentialIntegrity";
			ReportDefinitionBean repDefn = getReportDefinition(url);
			if(repDefn != null) {
				repDefn.setLocale(lang);
				resourceName = repDefn.getTitle4UI();
			}
		} 
		
		// An unrecognised resourceType leaves both null, so nothing is checked and the removal is
		// allowed.
		if((refsQuery != null) && (messageKey != null)) {			
			
			if(resourceName == null) {
				resourceName = "???";
			}
			
			Map<String,String> refResources = new HashMap<String,String>();
			// Collects referencing resources as URL to title, ignoring any that are themselves in
			// resourceUrlsBeingRemoved.
			getReferencingResources(tdbDataset, resourceUrlsBeingRemoved, refResources, refsQuery);
			if(refResources.size() > 0) {
				
				// For an endpoint, referencing queries are only a problem if something else
				// references them in turn. If nothing does, they are deleted here so the endpoint
				// can be removed.
				if("Endpoint".equals(resourceType)) {
					
					/*
					 * If none of the referencing queries is referenced by any other
					 * resource, then remove all of them so that the endpoint can be removed.
					 */
					Iterator<String> refResourcesIter = refResources.keySet().iterator();					
					Map<String,String> refRefResources = new HashMap<String,String>();
					// The scan stops early once more than six second-level references are found,
					// enough for the five-entry message below.
					while(refResourcesIter.hasNext() && refRefResources.size() <= 6) {
						String queryURL = refResourcesIter.next();
						getReferencingResources(tdbDataset, resourceUrlsBeingRemoved, refRefResources, queryStore.queryIsReferredTo(queryURL, lang));
					}
					
					if(refRefResources.isEmpty()) {
						for(String queryURL : refResources.keySet()) {
							try {
								int queryIndex = Utils.urlToIndex(queryURL);
								// A query that fails to delete is only logged; the check still
								// reports success for the endpoint.
								this.removeQuery(queryIndex);
							} catch(Exception e) {
								logger.error(e);
							}
						}
						refResources.clear();
					} else {
						// Otherwise the resources referencing those queries become the reported
						// blockers.
						refResources = refRefResources;
					}
				}
				
				if(refResources.size() > 0) {
					
					int count = 0;
					StringBuilder buf = new StringBuilder();
					
					for(Map.Entry<String,String> entry : refResources.entrySet()) {
						
						// At most five entries are listed. Example: seven references give five
						// paragraphs followed by "<b>...</b>".
						if(++count > 5) {
							buf.append("<b>...</b>");
							break;//from the for loop
						}
						
						String resourceURL = entry.getKey();
						String title = entry.getValue();
						
						buf.append("<p>");
						// Links are written only for report definitions; titles are HTML-encoded
						// before insertion.
						if(!"Endpoint".equals(resourceType) && !"Query".equals(resourceType)) {
							buf.append("<a href=\"" + resourceURL + "\">");
						}
						
						buf.append(Utils.encodeForHTML(title) + "</a></p>");
					}
					
					// Throwing is the only way this check signals that removal must not proceed.
					throw new ReferentialIntegrityException(messageKey, resourceName, buf.toString());
				}
			}
		}
		
	}
	
	private void getReferencingResources(Dataset tdbDataset, Set<String> resourceUrlsBeingRemoved, Map<String,String> refResources, Query refQuery) {		
		// Results are added to the caller's map, so repeated calls accumulate into one map.
		tdbDataset.begin(ReadWrite.READ);
		try {
			QueryExecution exec = executeQuery(refQuery, null, tdbDataset);
            ResultSet rs = exec.execSelect();
            try {

                while (rs.hasNext()) {
                    QuerySolution qs = rs.next();
                    String resourceURL = qs.getResource("resource").getURI();
                    String title = qs.getLiteral("title").getString();
                    String language = qs.getLiteral("title").getLanguage();                                        
                    if((resourceUrlsBeingRemoved != null) && (resourceUrlsBeingRemoved.contains(resourceURL))) {
                    	//This resource is also being removed, so we can ignore this reference
                    	continue;
                    }                    
                    // A language-tagged title replaces an earlier one, but an untagged title never
                    // replaces an existing entry. Example: untagged "Sales" then "Ventes"@fr keeps
                    // "Ventes"; in the reverse order "Ventes" also stays.
                    if((!refResources.containsKey(resourceURL)) || (!language.isEmpty())) {
                    	//We prefer locale specific titles be in the reference list 
                        refResources.put(resourceURL, title);    	
                    }                    
                }
            } finally {
                exec.close();
            }
		} finally {
			tdbDataset.end();
		}		
	}
	
	/*
	 * If there is no query with the index after removal, then returns "true"; otherwise, returns "false".
	 */
	public boolean removeQuery(int index) throws ModelHandleException {
		return removeQuery(index, getDataset());
	}
	
	private boolean removeQuery(int index, Dataset tdbDataset) throws ModelHandleException {
		UpdateRequest action = queryStore.deleteQuery(Utils.indexToQueryUrl(index));
		// The query is deleted, then read back. Any exception on re-reading counts as the query
		// being gone.
		executeUpdate(action, null, tdbDataset);
		QueryBean qBean = null;
		try {
			qBean = getQuery(index, tdbDataset);
		} catch (Exception e) {
		}
		if (qBean == null) {
			return true;
		}
		return false;
	}
	
	public boolean removeEndpoint(int index, String user) throws ModelHandleException {
		return removeEndpoint(index, getDataset(), user);
	}
	
	private boolean removeEndpoint(int index, Dataset tdbDataset, String user) throws ModelHandleException {
		QuerySolutionMap bindings = new QuerySolutionMap();
		// get the endpoint title, because we'll need it after it's removed from tdb
		EndpointBean eBean = getEndpoint(index, tdbDataset);
		String title = null;
		if (eBean != null) {
			title = eBean.getTitle();
		}

		UpdateRequest action = queryStore.deleteEndpoint(Utils.indexToEndpointUrl(index));
		// bindings is a non-null empty map, so executeUpdate takes its graph-store-with-bindings
		// path.
		executeUpdate(action, bindings, tdbDataset);
		eBean = null;
		try {
			eBean = getEndpoint(index, tdbDataset);
		} catch (Exception e) {
		}
		
		// Logged whether or not the deletion took effect.
		auditLogger.info("DELETED ENDPOINT " + index + " (" + title + ")" + " by " + user);
		
		if (eBean == null) {
			return true;
		}
		return false;
	}	
	
	public int sizeQuery() throws ModelHandleException {
		return size(queryStore.getSize("gw:Query"));
	}
	
	public int sizeEndpoint() throws ModelHandleException {
		return size(queryStore.getSize("gw:Endpoint"));
	}
	
	private int size(Query query) {
		int count = 0;
		Dataset tdbDataset = getDataset();
		tdbDataset.begin(ReadWrite.READ);
		try {
			QueryExecution exec = executeQuery(query, null);
			ResultSet rs = exec.execSelect();
			try {				
				while (rs.hasNext()) {
					QuerySolution qs = rs.nextSolution();
					// The last row's count wins, and no row gives 0.
					count = qs.getLiteral("count").getInt();
				}				
			} finally {
				exec.close();			
			}
		} finally {
			tdbDataset.end();
		}		
		return count;
	}
	
	public int nextQueryIndex() throws ModelHandleException {
		// -1 means the query list resource is absent; setupDataset relies on this.
		return nextIndex(AppConfiguration.getInstance().getAppURL() + "query");
	}
	
	public int nextReportIndex() throws ModelHandleException {
		return nextIndex(AppConfiguration.getInstance().getAppURL() + "reportdefinition");
	}
	

	public int nextEndpointIndex() throws ModelHandleException {
		return nextIndex(AppConfiguration.getInstance().getAppURL() + "endpoint");
	}
	
	public int nextScheduleIndex() throws ModelHandleException {
		return nextIndex(AppConfiguration.getInstance().getAppURL() + "schedule");
	}
	
	public int nextExportDataIndex() throws ModelHandleException {
		return nextIndex(AppConfiguration.getInstance().getAppURL() + "exportdata");
	}
	
	public int nextExportResultIndex() throws ModelHandleException {
		return nextIndex(AppConfiguration.getInstance().getAppURL() + "exportResult");
	}
	
	public int nextFolderIndex() throws ModelHandleException {
		return nextIndex(AppConfiguration.getInstance().getAppURL() + "folder");
	}
	
	private int nextIndex(String resourceURL) throws ModelHandleException {
		Query query = queryStore.getNextIdentifier(resourceURL);
		int identifier = -1;

		Dataset tdbDataset = getDataset();
		tdbDataset.begin(ReadWrite.READ);
		try {
			QueryExecution exec = executeQuery(query, null);
			ResultSet rs = exec.execSelect();
			try {				
				while (rs.hasNext()) {
					QuerySolution qs = rs.nextSolution();
					// Reads the list's identifier literal. If several rows come back the last
					// wins, and no row gives -1.
					identifier = qs.getLiteral("identifier").getInt();
				}				
			} finally {
				exec.close();
			}
		} finally {
			tdbDataset.end();
		}
		return identifier;
	}

    /*
     * Searches for an endpoint with the given location url.
     * If one is found and its URL belongs to this application, returns that URL. Otherwise returns null.
     */
	public String getDsResourceURL(String dsLocationURL) throws ModelHandleException {
        Query query = queryStore.getEndpointByLocationURL(dsLocationURL);

        Dataset tdbDataset = getDataset();
        tdbDataset.begin(ReadWrite.READ);
        try {
            QueryExecution exec = executeQuery(query, null);
            ResultSet rs = exec.execSelect();
            try {
                if (rs.hasNext()) {
                	QuerySolution qs = rs.nextSolution();
                    if (qs != null){
	                    Resource endpointResource = qs.getResource("endpointUrl");
	                    if (endpointResource != null) {
	                    	String baseAppUrl = AppConfiguration.getInstance().getAppURL();
	                    	String dsResourceURL = endpointResource.getURI();
	                    	// Only the first matching endpoint is examined, and its URL is
	                    	// returned only if it starts with this application's URL.
	                    	if (dsResourceURL != null && dsResourceURL.indexOf(baseAppUrl) == 0) return dsResourceURL;
	                    }
	                }
                }
            } finally {
                exec.close();
            }
        } finally {
            tdbDataset.end();
        }
        return null;
    }
	
	public void close() {
		Dataset tdbDataset = getDataset();
		// A write transaction is opened so TDB.sync can flush pending changes to disk before the
		// graphs are closed.
		tdbDataset.begin(ReadWrite.WRITE);
		try {
			TDB.sync(tdbDataset);		
		} finally {
			tdbDataset.end();
		}
		
		Iterator<String> it = null;

		tdbDataset.begin(ReadWrite.READ);
		try {
			it = tdbDataset.listNames();
		} finally {
			tdbDataset.end();
		}
		
		if (it != null) {
			// The graph names are collected first, then each model is fetched in its own read
			// transaction and closed afterwards; the dataset is closed last.
			List<Model> models = new LinkedList<Model>();
			while (it.hasNext()) {
				tdbDataset.begin(ReadWrite.READ);
				try {
					models.add(tdbDataset.getNamedModel(it.next()));
				} finally {
					tdbDataset.end();
				}
			}
			for (Model i : models) {
				i.close();
			}
		}
		tdbDataset.close();
	}	
	
	public QueryExecution executeQuery(Query query, QuerySolution bindings) {
		return executeQuery(query, bindings, getDataset());
	}
	
	/**
	 * The caller must already hold a transaction on tdbDataset and must close the returned
	 * execution.
	 */
	private QueryExecution executeQuery(Query query, QuerySolution bindings, Dataset tdbDataset) {
		
		QueryExecution exec;
		if (bindings != null) {
			exec = QueryExecutionFactory.create(query, tdbDataset, bindings);
		} else {
			exec = QueryExecutionFactory.create(query, tdbDataset);
		}
		return exec;
	}
	
	public void executeUpdate(String[] updateStr) {
		// All strings go into one request, but executeUpdate still commits each update separately.
		UpdateRequest updateReq = UpdateFactory.create();
		for (String update : updateStr) {
			updateReq.add(update);
		}
		executeUpdate(updateReq, null);
	}
	
	public void executeUpdate(UpdateRequest updateReq, QuerySolution bindings) {
		executeUpdate(updateReq, bindings, getDataset());
	}
	
	private void executeUpdate(UpdateRequest updateReq, QuerySolution bindings, Dataset tdbDataset) {
		Iterator<Update> updates = updateReq.iterator();
		while (updates.hasNext()) {
			Update update = updates.next();
			// Each update gets its own write transaction and commit, so a failure in a later
			// update leaves the earlier ones committed.
			tdbDataset.begin(ReadWrite.WRITE);
			try {
				if (bindings != null) {
					// With bindings, the update runs against a graph store view of the dataset so
					// the bound values are substituted.
					UpdateAction.execute(update, GraphStoreFactory.create(tdbDataset), bindings);
				} else {
					UpdateAction.execute(update, tdbDataset);
				}
				tdbDataset.commit();
			} finally {
				tdbDataset.end();
			}
		}
	}
	
	public String dumpDataset(String format) {
		StringWriter result = new StringWriter();
		Iterator<String> names = null;
		
		Dataset tdbDataset = getDataset();
		tdbDataset.begin(ReadWrite.READ);
		try {
			// Only named graphs are listed, so the default graph is not part of the dump.
			names = tdbDataset.listNames();		
		} finally {
			tdbDataset.end();
		}		
		
		if (names != null) {		
			while (names.hasNext()) {				
				tdbDataset.begin(ReadWrite.READ);
				try {
					Model model = tdbDataset.getNamedModel(names.next());
					// The graphs' serializations are written one after another into a single
					// string.
					model.write(result, format);
				} finally {
					tdbDataset.end();
				}
			}
		}
		return result.toString();
	}
	
    public Set<String> getAllTags(String locale) throws ModelHandleException {
        // The call ensures localeTagsMap has been populated. The result starts from the default ""
        // bucket and adds the exact locale's tags.
        getAllTags(); // call this to ensure that localeTagsMap has been populated

        // first, get tags for the DEFAULT locale (e.g. untagged values)
        Set<String> defaultSet = this.localeTagsMap.get("");
        if(defaultSet == null) {
        	// localeTagsMap should always have a defaultSet,
        	// but if its missing, then just create a new empty one
        	defaultSet = new HashSet<String>();
        }
    	
        // create a new copy of the defaultSet, which we can manipulate safely
    	Set<String> resultSet = new HashSet<String>(defaultSet);
    	
    	if (locale != null){
    		Set<String> localeVariantTags = this.localeTagsMap.get(locale);
            if (localeVariantTags != null) {
            	resultSet.addAll(localeVariantTags);
            }
        }
    	if (locale == null) {
    		return resultSet;
    	}
       	int ix = locale.indexOf("-");
       	// The region is dropped only when the first pass found nothing at all. Example: "fr-CA"
       	// with no tags falls back to the "fr" bucket.
       	if(ix > 0 && resultSet.size() == 0){
       		locale = locale.substring(0,ix);    //strip region for more general language fetching
       		Set<String> langTags = this.localeTagsMap.get(locale);
       		
       		if(langTags != null){
       			resultSet.addAll(langTags);
       		}
       	}
    	
    	// This is a substring test on the possibly stripped locale. Any locale without "en", such
    	// as "fr", loses the tags also filed under "en"; "en-GB" keeps them.
    	if(locale.indexOf("en") == -1 ) {
    		Set<String> englishTags = this.localeTagsMap.get("en");
            if (englishTags != null) {
            	resultSet.removeAll(englishTags);
            }
    	}
       	
        return resultSet;
    }
	
	private void addToLocaleTagsMap(Collection<String> newTags, String locale) {
		
		// Empty input and a null locale are ignored. addTags maps a null locale to "" before
		// calling, so its tags still land in the default bucket.
		if((newTags == null) || (newTags.isEmpty())) { //noop
	        return;	        
		}
		
		if(locale == null) {
			return; //noop
		}
		
		// Bucket creation and insertion happen under the shared monitor so that a concurrent
		// invalidateTags cannot clear the map between them.
		synchronized(localeTagsMap_LOCK) {
			
			Set<String> set = localeTagsMap.get(locale);
			
			if(set == null) {
				set = new HashSet<String>();
				localeTagsMap.put(locale, set);
			}
			
			set.addAll(newTags);
		}
	}
	
	private void addToLocaleTagsMap(String newTag, String locale) {
			
		if(newTag == null) {
			return; //noop
		}
		
		// Wraps the single tag in a set and reuses the collection overload with the same rules.
		Set<String> set = new HashSet<String>();
		set.add(newTag);
		addToLocaleTagsMap(set, locale);		
	}
	
	public List<String> getReportURLByNameID(String reportNameID) throws ModelHandleException {

		QueryExecution exec = null;
		Query query = queryStore.getReportByNameID(reportNameID);
		List<String> result = new ArrayList<String>();	
		
		Dataset tdbDataset = getDataset();
		tdbDataset.begin(ReadWrite.READ);
		try {
			exec = executeQuery(query, null, tdbDataset);		    
			ResultSet rs = exec.execSelect();
			if (rs != null) {		
				while (rs.hasNext()) {
					QuerySolution sol = rs.nextSolution();
					// Each solution's graph variable "g" is taken as a report URL; duplicates are
					// kept.
					result.add(sol.getResource("g").getURI());
				}		    
			}
		} finally {
			if(exec != null) {
				exec.close();
			}
			tdbDataset.end();
		}
		return result;
	}
	
	public List<String> getReportURLByQueryURL(String queryName) throws ModelHandleException {
		
		QueryExecution exec = null;
		Query query = queryStore.getReportByQueryURL(queryName);
		List<String> result = new ArrayList<String>();		
		Dataset tdbDataset = getDataset();
		tdbDataset.begin(ReadWrite.READ);
		try {
			exec = executeQuery(query, null, tdbDataset);		    
			ResultSet rs = exec.execSelect();
			if (rs != null) {		
				while (rs.hasNext()) {
					QuerySolution sol = rs.nextSolution();
					result.add(sol.getResource("g").getURI());
				}		    
			}
		} finally {
			if(exec != null) {
				exec.close();
			}
			tdbDataset.end();
		}
		return result;
	}
	
	public Set<String> getAllReportNameIDs() throws ModelHandleException {
		
		QueryExecution exec = null;
		Set<String> result = new HashSet<String>();
		Query query = queryStore.getAllReportNameIDs();
		
		Dataset tdbDataset = getDataset();
		tdbDataset.begin(ReadWrite.READ);
		try {
			exec = executeQuery(query, null, tdbDataset);		    
			ResultSet rs = exec.execSelect();
			if (rs != null) {		
				while (rs.hasNext()) {
					QuerySolution sol = rs.nextSolution();
					RDFNode node = sol.get("object");
					// Values go through getNodeValue and are stored as strings; a null value is
					// skipped, and the set removes duplicates.
					Object value = getNodeValue(node);
					if(value != null) {
						result.add(value.toString());
					}
				}		    
			}
		} finally {
			if(exec != null) {
				exec.close();
			}
			tdbDataset.end();
		}
		return result;
	}    
	
	/*
	 * Sets the dcterms:creator of the resource to creatorURL.
	 */
	public void updateCreator(String resourceURL, String creatorURL) throws ModelHandleException {
		// The update built by the query store is applied to the main dataset.
		UpdateRequest action = queryStore.updateCreator(resourceURL, creatorURL);
		executeUpdate(action, null, getDataset());
	}
	
	public ScheduleBean getSchedule(int index) throws ModelHandleException {
		return getSchedule(index, getDataset());
	}
	
	public FolderBean getFolder(int index) throws ModelHandleException {		
		return getFolder(Utils.indexToFolderUrl(index), getDataset(), null);
	}
	
	public boolean removeFolder(int index) throws ModelHandleException {
	
		// Deleted, then read back. A failed read counts as removed, and the result is true when
		// the folder is gone.
		UpdateRequest action = queryStore.deleteFolder(Utils.indexToFolderUrl(index));
		Dataset tdbDataset = getDataset();
		executeUpdate(action, null, tdbDataset);
		FolderBean fBean = null;
		try {
			fBean = getFolder(index);
		} catch (Exception e) {
		}
		if (fBean == null) {
			return true;
		}
		return false;
	}
	
	private FolderBean getFolder(String scheduleURL, Dataset tdbDataset,
			String ownerURL) throws ModelHandleException {
		// Builds a FolderBean from a copy of the folder graph; null when absent or when the owner
		// check fails.
		Model model = getNamedModel(scheduleURL, tdbDataset, ownerURL);
		if (model == null) {
			return null;
		}
		return new FolderBean(model, scheduleURL);		
	}
	
	private ScheduleBean getSchedule(int index, Dataset tdbDataset) throws ModelHandleException {
		return getScheduleByURL(Utils.indexToScheduleUrl(index), tdbDataset);
	}
	
	private ScheduleBean getScheduleByURL(String scheduleURL, Dataset tdbDataset) throws ModelHandleException {
		return getSchedule(scheduleURL, tdbDataset, null);
	}
	
	public ScheduleBean getScheduleByOwner(int index, String ownerURL) throws ModelHandleException {
		return getSchedule(Utils.indexToScheduleUrl(index), getDataset(), ownerURL);
	}
		
	private ScheduleBean getSchedule(String scheduleURL, Dataset tdbDataset,
			String ownerURL) throws ModelHandleException {

		Model model = getNamedModel(scheduleURL, tdbDataset, ownerURL);
		if (model == null) {
			return null;
		}

		// Add ExportData models to main model so that exportDatas can be deserialized in ScheduleBean
		StmtIterator stmtIt = model.listStatements(new SimpleSelector(null, GW.ScheduleExportData, (RDFNode) null));
		while (stmtIt.hasNext()) {
			Statement stmt = stmtIt.next();
			String exportDataUrl = stmt.getObject().asResource().getURI();			
			Model exportDataModel = getNamedModel(exportDataUrl, tdbDataset, ownerURL);
			if(exportDataModel != null){		
				model.add(exportDataModel);
			}	
		}
		return new ScheduleBean(model, scheduleURL);
	}
	
	public ListBean getScheduleList(String ownerURL) throws SGGeneralException {		
		return getScheduleList(ownerURL, null);
	}
	
	public ListBean getScheduleList(String ownerURL, String tagFilter) throws SGGeneralException {		
		return getScheduleList(ownerURL, tagFilter, null, false);
	}
	
	public ListBean getActiveScheduleList() throws SGGeneralException {		
		return getScheduleList(null, null, ScheduleBean.SCHEDULE_STATUS.ACTIVE.toString(), false);
	}
	
	private ListBean getScheduleList(String ownerURL, String tagFilter, String statusFilter, boolean loadListResourceInfo)
			throws SGGeneralException {		
			
		QueryExecution exec = null;
		// statusFilter, ownerURL and tagFilter are passed straight to the query; null means
		// unfiltered.
		Query query = queryStore.getScheduleList(ownerURL, tagFilter, statusFilter);
		List<Map<String, Object>> result = null;
		
		Dataset tdbDataset = getDataset();
		tdbDataset.begin(ReadWrite.READ);
		try {
			exec = executeQuery(query, null);		    
			ResultSet rs = exec.execSelect();
			result = resultSet2ListOfMaps(rs);				
		} finally {
			exec.close();
			tdbDataset.end();
		}
		
		Map<Integer, ScheduleBean> scheduleBeans = new HashMap<Integer, ScheduleBean>();
		// Rows sharing an index are merged and their tags unioned, as for queries.
		for (Map<String, Object> entry : result) {
			ScheduleBean scheduleBean = new ScheduleBean(entry);
			ScheduleBean existingBean = scheduleBeans.get(scheduleBean.getIndex());
			if (existingBean != null) {
				existingBean.getTags().addAll(scheduleBean.getTags());
				scheduleBean = existingBean;
			}
			scheduleBeans.put(scheduleBean.getIndex(), scheduleBean);
		}
		
		// Contributors are not among the list rows, so each schedule's full graph is read once to
		// add them.
		this.addScheduleContributors(scheduleBeans);
				
        Map<String, Object> scheduleListMap = null;
		if (loadListResourceInfo) {			
			scheduleListMap = getResource(AppConfiguration.getInstance().getAppURL() + "schedule");
		} else {
			scheduleListMap = new HashMap<String, Object>();
		}
		ListBean scheduleListBean = new ListBean(scheduleListMap);
		scheduleListBean.setMembers(scheduleBeans.values().toArray(new ScheduleBean[scheduleBeans.size()]));
		return scheduleListBean;
	}
	private void addScheduleContributors(Map<Integer, ScheduleBean> scheduleBeans) throws ModelHandleException {
		for(ScheduleBean bean : scheduleBeans.values()) {
			// One extra graph read per listed schedule.
			List<String> contributors = this.getSchedule(bean.getIndex()).getContributors();
			for(String contributor : contributors) {
				bean.addContributor(contributor);
			}
		}
	}
	
	public FolderBean getFolderDetails(String folderURL) throws SGGeneralException {		
			
		QueryExecution exec = null;
		Query query = queryStore.getFolderDetails(folderURL);
		List<Map<String, Object>> result = null;
		
		Dataset tdbDataset = getDataset();
		tdbDataset.begin(ReadWrite.READ);
		try {
			exec = executeQuery(query, null);		    
			ResultSet rs = exec.execSelect();
			result = resultSet2ListOfMaps(rs);				
		} finally {
			exec.close();
			tdbDataset.end();
		}		
		
		FolderBean fBean = null;
		// Only the first row is used. The folder URL and its index are set from the argument, not
		// from the row.
		if (!result.isEmpty()) {
			fBean = new FolderBean(result.get(0));
			fBean.setFolderURL(folderURL);
			fBean.setIndex(Utils.urlToIndex(folderURL));
		}
		
		return fBean;
	}
	
	private List<String> getNameAndURLList(ResultSet rs) {
		
		List<String> result = new ArrayList<String>();

		if (rs!= null) {
			while (rs.hasNext()) {
				String folderString = "";
				QuerySolution sol = rs.nextSolution();
				// Each entry has the form "name::url". Rows without a URL are dropped, and a
				// missing name gives "::url".
				RDFNode nodeName = sol.get("name");
				Object value = getNodeValue(nodeName);
				if(value != null) {
					folderString = value.toString();
				}
				
				RDFNode nodeURL = sol.get("res");
				value = getNodeValue(nodeURL);
				if(value != null) {
					folderString = folderString + "::" + value.toString();
					result.add(folderString);
				}
			}
			return result;
		} 
		return result;
	}

	// Returns "name::url" entries for the items in a folder.
	public List<String> getContentsInFolder(String folderURL, String type, String user, String locale) throws SGGeneralException {
		
		QueryExecution exec = null;
		Query query = null;	
		List<String> result = null;
	
		query = queryStore.getContentsOfAFolder(folderURL, user, type, locale);
		// A null query from the query store makes this method return null, not an empty list.
		if(query == null) {
			return result;
		}
			
		Dataset tdbDataset = getDataset();
		tdbDataset.begin(ReadWrite.READ);
				
		try {
			exec = executeQuery(query, null);		    
			ResultSet rs = exec.execSelect();
			result = getNameAndURLList(rs);				
		} finally {
			exec.close();
			tdbDataset.end();
		}	
		
		return result;
	}	
	
	private void addExportResultContributors(Map<Integer, ExportResultBean> exportResultBeans) throws ModelHandleException {
		for(ExportResultBean bean : exportResultBeans.values()) {
			// One extra graph read per export result, to collect contributors not present in the
			// list rows.
			List<String> contributors = this.getExportResult(bean.getIndex()).getContributors();
			for(String contributor : contributors) {
				bean.addContributor(contributor);
			}
		}
	}
	
	public String getScheduleListRDF(String ownerURL, String dataFormat, boolean isModifiable) throws SGGeneralException {
		// Loads list resource info for the header; the schedule rows carry no status filter.
		ListBean scheduleList = getScheduleList(ownerURL, null, null, true);
		scheduleList.setModifiable(isModifiable);
		Model model = null;
		model = scheduleList.serializeToRDF(
				AppConfiguration.getInstance().getAppURL() + "schedule",
				GW.ScheduleList, new ListBean.IMemberSerializer() {
					public String getMemberURL(IndividualResourceBean bean) {
						return Utils.indexToScheduleUrl(bean.getIndex());
					}

					public String getPropertyURL(IndividualResourceBean bean) {
						return GW.getURI() + "memberSchedule";
					}
				});
		
		StringWriter out = new StringWriter();
		if (model != null) {
			if (dataFormat == null) {
				model.write(out);
			} else {
				model.write(out, dataFormat);
			}
		}
		return out.getBuffer().toString();
	}
	
	public String getScheduleRDF(int index, String dataFormat) {
		return getResourceRDF(Utils.indexToScheduleUrl(index), dataFormat).toString();
	}
	
	public String getFolderRDF(int index, String dataFormat) {
		return getResourceRDF(Utils.indexToFolderUrl(index), dataFormat).toString();
	}
		
	public int createSchedule(ScheduleBean item) throws ModelHandleException {
		return createSchedule(item, false);
	}
	
	private int createSchedule(ScheduleBean tempBean, boolean replace) throws ModelHandleException {

		// Validation may fill in missing export data from the stored schedule when replacing, so
		// it runs before the bean is written.
		validateSchedule(tempBean, replace);
		
		Calendar created = Calendar.getInstance();
		String dateTimeCreated = DatatypeConverter.printDateTime(created);

		UpdateRequest action;
		if (replace) {
			tempBean.setModified(dateTimeCreated);
			tempBean.setModifiedBy(tempBean.getCreator());
			action = queryStore.updateSchedule(tempBean);
		} else {
			tempBean.setCreated(dateTimeCreated);
			tempBean.setModified(dateTimeCreated);
			tempBean.setModifiedBy(tempBean.getCreator());
			action = queryStore.addSchedule(tempBean);
		}
		executeUpdate(action, null);

		int index;
		if (replace) {
			index = tempBean.getIndex();
		} else {
			String url = getResourceUrlUsingCreation(dateTimeCreated);
			index = Utils.urlToIndex(url);
		}
		assert (getSchedule(index)).equals(tempBean);		
		this.addScheduleTags(tempBean.getTags());
		logger.debug(SGSMessages.getString("TDBResourceStore_ScheduleAddSuccessfully", new String[] { index + "" }));
		
		// Only creation is audited; replacing a schedule writes no audit entry.
		if (!replace) {
			auditLogger.info("CREATED SCHEDULE " + index + " (" + tempBean.getTitle() + ")" + " by " + tempBean.getCreator());
		}
		
		return index;
	}	
	
	public int createScheduleFromRDF(InputStream rdf, String tempBeanCreator, String dataFormat, ScheduleBean tempBean) 
	  		throws ModelHandleException {
			return createScheduleFromRDF(0, rdf, false, tempBeanCreator, dataFormat, tempBean);
		}
	
	/*
	 * Creates a new schedule from an RDF input stream if 'replace' is false,
	 * otherwise replaces the schedule with the given index.
	 */
	private int createScheduleFromRDF(int index, InputStream rdf, boolean replace, String tempBeanCreator, String dataFormat,
			ScheduleBean bean) throws ModelHandleException {
		
		Random rand = new Random();
		// Temporary schedule index in 1000000–1000999, living only in the in-memory import
		// dataset.
		int tempIndex = rand.nextInt(1000) + 1000000;
		
		String tempUrl = Utils.indexToScheduleUrl(tempIndex);
		Dataset readinDataset = readInRDF(rdf, tempUrl, dataFormat);
		// Validated here and again in createSchedule once the index and creator are set.
		bean = validateSchedule(tempIndex, readinDataset, replace);
		readinDataset.close();
		if (bean == null) {
			ModelHandleException ee = new ModelHandleException("TDBResourceStore_AddSchedule_ErrorWhenReadInRDF");			
			logger.error(ee.getMessage());
			throw ee;
		}
		
		bean.setIndex(index);
		bean.setCreator(tempBeanCreator);
		return createSchedule(bean, replace);
	}
	
	private ScheduleBean validateSchedule(int tempIndex, Dataset tdbDataset, boolean replace) throws ModelHandleException {
		// Turns the imported graph into a property map and then into a ScheduleBean before
		// validating it.
		Map<String, Object> map = getResource(Utils.indexToScheduleUrl(tempIndex), tdbDataset);
		ScheduleBean tempBean = new ScheduleBean(map);
		validateSchedule(tempBean, replace);
		return tempBean;
	}
	
	private void validateExportResult(ExportResultBean bean, boolean replace) throws ModelHandleException {
		
		ExportResultBean resultBean = this.getExportResult(bean.getIndex());
		if(replace && resultBean == null) {		
			return;		
		}
		
	}
	
	private void validateSchedule(ScheduleBean bean, boolean replace) throws ModelHandleException {
		
		// Title, start date and frequency are required for every schedule, and the start date must
		// parse in the expected time-zone format.
		if (StringUtils.isNullOrEmpty(bean.getTitle())) {
			ModelHandleException ie =  new ModelHandleException("TDBResourceStore_ValidateSchedule_PropertyMissing", new String[]{"title"});
			logger.info(ie.getTranslatedExceptionCodeMsg());
			throw ie;
		}
		if (StringUtils.isNullOrEmpty(bean.getStartDate())) {
			ModelHandleException ie =  new ModelHandleException("TDBResourceStore_ValidateSchedule_PropertyMissing", new String[]{"startDate"});
			logger.info(ie.getTranslatedExceptionCodeMsg());
			throw ie;
		}
		Date startDate = null;
		try {
			 startDate = ScheduleUtils.parseMSTZFormattedDate(bean.getStartDate());
		} catch (ParseException e) {
			ModelHandleException ie =  new ModelHandleException("TDBResourceStore_ValidateSchedule_IncorrectDateFormat", e, new String[]{"startDate"});
			logger.info(ie.getTranslatedExceptionCodeMsg());
			throw ie;
		}
		if (StringUtils.isNullOrEmpty(bean.getFrequency())) {
			ModelHandleException ie =  new ModelHandleException("TDBResourceStore_ValidateSchedule_PropertyMissing", new String[]{"frequency"});
			logger.info(ie.getTranslatedExceptionCodeMsg());
			throw ie;
		}
		if (!ScheduleUtils.isAllowedFrequency(bean.getFrequency())) {
			ModelHandleException ie = new ModelHandleException("TDBResourceStore_ValidateSchedule_InvalidFrequencyValue");
			logger.info(ie.getTranslatedExceptionCodeMsg());
			throw ie;
		}
		// Every frequency except "One Time" needs an end date that parses and is not before the
		// start date.
		if (!bean.getFrequency().equals("One Time")) {
			if (StringUtils.isNullOrEmpty(bean.getEndDate())) {
				ModelHandleException ie =  new ModelHandleException("TDBResourceStore_ValidateSchedule_PropertyMissing", new String[]{"endDate"});
				logger.info(ie.getTranslatedExceptionCodeMsg());
				throw ie;
			}
			try {
				Date endDate = ScheduleUtils.parseMSTZFormattedDate(bean.getEndDate());
				if(endDate.before(startDate)){
					ModelHandleException ie =  new ModelHandleException("TDBResourceStore_ValidateSchedule_Enddate_Before_Startdate");
					logger.info(ie.getTranslatedExceptionCodeMsg());
					throw ie;
				}
			} catch (ParseException e) {
				ModelHandleException ie =  new ModelHandleException("TDBResourceStore_ValidateSchedule_IncorrectDateFormat", e, new String[]{"endDate"});
				logger.info(ie.getTranslatedExceptionCodeMsg());
				throw ie;
			}
		}
		// Weekly schedules must also name valid days of the week.
		if (bean.getFrequency().equals("Weekly")) {
			if (!ScheduleUtils.isDaysOfWeekValid(bean.getDaysOfWeek())) {
				ModelHandleException ie = new ModelHandleException("TDBResourceStore_ValidateSchedule_InvalidDaysofWeekValue");
				logger.info(ie.getTranslatedExceptionCodeMsg());
				throw ie;
			}
		}		
		
		// A new schedule cannot start in the past, needs a unique title, and must list export
		// data.
		if (!replace) {
			if (startDate.before(ScheduleUtils.getCurrentDateTime())) {
				ModelHandleException ie =  new ModelHandleException("TDBResourceStore_ValidateSchedule_Cannot_Add_Schedule_in_Past");
				logger.info(ie.getTranslatedExceptionCodeMsg());
				throw ie;
			}
			if (resourceExists(bean.getTitle(), "gw:Schedule")) {
				ModelHandleException ie = new ModelHandleException("TDBResourceStore_ValidateSchedule_duplicate_scheduleTitle");
				logger.info(ie.getTranslatedExceptionCodeMsg());
				throw ie;
			}
			if (StringUtils.isNullOrEmpty(bean.getExportDatas())) {
				ModelHandleException ie =  new ModelHandleException("TDBResourceStore_ValidateSchedule_PropertyMissing", new String[]{"exportdata"});
				logger.info(ie.getTranslatedExceptionCodeMsg());
				throw ie;
			}
		} else {
			// On replace, the past-start check applies only if the start date changed. The title
			// must be unique only if it changed, and missing export data is copied from the stored
			// schedule.
			ScheduleBean tdbScheduleBean = this.getSchedule(bean.getIndex());
			try {
				if (startDate.compareTo(ScheduleUtils.parseMSTZFormattedDate(tdbScheduleBean.getStartDate())) != 0) {
					if (startDate.before(ScheduleUtils.getCurrentDateTime())) {
						ModelHandleException ie =  new ModelHandleException("TDBResourceStore_ValidateSchedule_Cannot_Add_Schedule_in_Past");
						logger.info(ie.getTranslatedExceptionCodeMsg());
						throw ie;
					}
				}
			} catch (ParseException e) {
				ModelHandleException ie =  new ModelHandleException("TDBResourceStore_ValidateSchedule_IncorrectDateFormat", e, new String[]{"startDate"});
				logger.info(ie.getTranslatedExceptionCodeMsg());
				throw ie;
			} 
			if (!bean.getTitle().equals(tdbScheduleBean.getTitle())) {
				if (resourceExists(bean.getTitle(), "gw:Schedule")) {
					ModelHandleException ie = new ModelHandleException("TDBResourceStore_ValidateSchedule_duplicate_scheduleTitle");
					logger.info(ie.getTranslatedExceptionCodeMsg());
					throw ie;
				}
			}
			if (StringUtils.isNullOrEmpty(bean.getExportDatas())) {
				bean.setExportDatas(tdbScheduleBean.getExportDatas());				
			}
		}		
	}	

	public void replaceSchedule(ScheduleBean item) throws ModelHandleException {
		createSchedule(item, true);		
	}
	
	public void replaceScheduleFromRDF(int index, InputStream rdf, String tempBeanCreator, String dataFormat, ScheduleBean tempBean) 
			throws ModelHandleException {
		createScheduleFromRDF(index, rdf, true, tempBeanCreator, dataFormat, tempBean);
	}
	
	public void canRemoveSchedule(int index, HttpServletRequest request) throws SGGeneralException {
	}
	
	public boolean removeSchedule(int index, String user) throws ModelHandleException {
		return removeSchedule(index, getDataset(), user);
	}
	
	private boolean removeSchedule(int index, Dataset tdbDataset, String user) throws ModelHandleException {
		
		// The title is captured before deletion for the audit entry.
		ScheduleBean sBean = getSchedule(index, tdbDataset);
		String title = null;
		if (sBean != null) {
			title = sBean.getTitle();
		}
		
		UpdateRequest action = queryStore.deleteSchedule(Utils.indexToScheduleUrl(index));
		executeUpdate(action, null, tdbDataset);
		
		sBean = null;
		try {
			sBean = getSchedule(index, tdbDataset);
		} catch (Exception e) {			
		}
		
		// Logged whether or not the deletion took effect.
		auditLogger.info("DELETED SCHEDULE " + index + " (" + title + ")" + " by " + user);
		
		if (sBean == null) {
			return true;
		}
		return false;
	}
	
	public void createScheduleList(ListBean bean) throws ModelHandleException {
		createScheduleList(bean, getDataset());
	}
	
	private void createScheduleList(ListBean bean, Dataset tdbDataset) throws ModelHandleException {
		UpdateRequest action = queryStore.addScheduleList(bean);
		executeUpdate(action, null, tdbDataset);
	}

	public void updateScheduleListFromRDF(InputStream rdf, String updater, String dataFormat) throws ModelHandleException {
		String scheduleListURL = AppConfiguration.getInstance().getAppURL() + "schedule";
		// Same read-stamp-write sequence as the other list updates, applied to the schedule list.
		Dataset redinDataset = readInRDF(rdf, scheduleListURL, dataFormat);
        ListBean listBean = new ListBean(getResource(scheduleListURL, redinDataset));
		Calendar created = Calendar.getInstance();
		String dateTimeCreated = DatatypeConverter.printDateTime(created);
		listBean.setModified(dateTimeCreated);
		listBean.setModifiedBy(updater);
		redinDataset.close();
		
		UpdateRequest action = queryStore.updateScheduleList(listBean);
		executeUpdate(action, null);
	}
	
	public ExportDataBean getExportData(int index) throws ModelHandleException {
		return getExportData(index, this.getDataset());
	}
	
	private ExportDataBean getExportData(int index, Dataset tdbDataset) throws ModelHandleException {
		return getExportDataByURL(Utils.indexToExportDataUrl(index), tdbDataset);
	}
	
	private ExportDataBean getExportDataByURL(String exportDataURL, Dataset tdbDataset) throws ModelHandleException {
		return getExportData(exportDataURL, tdbDataset);
	}
	
	private ExportDataBean getExportData(String exportDataURL, Dataset tdbDataset)
			 throws ModelHandleException {

		// No owner check is applied to export data.
		Model model = getNamedModel(exportDataURL, tdbDataset, null);
		if (model == null) {
			return null;
		}

		return new ExportDataBean(model, exportDataURL);
	}
	
	public ListBean getExportDataList() throws ModelHandleException {
		return getExportDataList(false);
	}
	
	public String getExportDataListRDF(String dataFormat, boolean isModifiable) throws ModelHandleException {
		ListBean exportDataList = getExportDataList(true);
		exportDataList.setModifiable(isModifiable);
		Model model = null;
		model = exportDataList.serializeToRDF(
				AppConfiguration.getInstance().getAppURL() + "exportdata",
				GW.ExportDataList, new ListBean.IMemberSerializer() {
					public String getMemberURL(IndividualResourceBean bean) {
						return Utils.indexToExportDataUrl(bean.getIndex());
					}

					public String getPropertyURL(IndividualResourceBean bean) {
						return GW.getURI() + "memberExportData";
					}
				});
		
		StringWriter out = new StringWriter();
		if (model != null) {
			if (dataFormat == null) {
				model.write(out);
			} else {
				model.write(out, dataFormat);
			}
		}
		return out.getBuffer().toString();
	}
	
	private ListBean getExportDataList(boolean loadListResourceInfo) throws ModelHandleException {

		QueryExecution exec = null;
		Query query = queryStore.getAllExportDataList();
		List<Map<String, Object>> result = null;
		Dataset tdbDataset = getDataset();
		tdbDataset.begin(ReadWrite.READ);
		
		try {
			exec = executeQuery(query, null);
			ResultSet rs = exec.execSelect();
			result = resultSet2ListOfMaps(rs);
		} finally {
			exec.close();
			tdbDataset.end();
		}
		
		Map<Integer, ExportDataBean> exportDataBeans = new HashMap<Integer, ExportDataBean>();		
		for (Map<String, Object> entry : result) {
			ExportDataBean exportDataBean = new ExportDataBean(entry);
			ExportDataBean existingBean = exportDataBeans.get(exportDataBean.getIndex());
			// Rows sharing an index are merged, and both tags and filters are unioned into the
			// first bean.
			if (existingBean != null) {
				existingBean.getTags().addAll(exportDataBean.getTags());
				existingBean.getFilters().addAll(exportDataBean.getFilters());
				exportDataBean = existingBean;
			}
			exportDataBeans.put(exportDataBean.getIndex(), exportDataBean);
		}
		
		Map<String, Object> exportDataListMap = null;
		if (loadListResourceInfo) {			
			exportDataListMap = getResource(AppConfiguration.getInstance().getAppURL() + "exportdata");
		} else {
			exportDataListMap = new HashMap<String, Object>();
		}
		
		ListBean exportDataListBean = new ListBean(exportDataListMap);
		exportDataListBean.setMembers(exportDataBeans.values().toArray(new ExportDataBean[exportDataBeans.size()]));
		return exportDataListBean;
	}
	
	public String getExportDataRDF(int index, String dataFormat) {
		return getResourceRDF(Utils.indexToExportDataUrl(index), dataFormat).toString();
	}
	
	public int createExportData(ExportDataBean item) throws ModelHandleException {
		return createExportData(item, false);
	}
	
	public void replaceExportData(ExportDataBean item) throws ModelHandleException {
		createExportData(item, true);
	}
	
	private int createExportData(ExportDataBean tempBean, boolean replace) throws ModelHandleException {

		validateExportData(tempBean, replace);
		
		Calendar created = Calendar.getInstance();
		String dateTimeCreated = DatatypeConverter.printDateTime(created);

		UpdateRequest action;
		if (replace) {
			tempBean.setModified(dateTimeCreated);
			tempBean.setModifiedBy(tempBean.getCreator());
			action = queryStore.updateExportData(tempBean);
		} else {
			tempBean.setCreated(dateTimeCreated);
			tempBean.setModified(dateTimeCreated);
			tempBean.setModifiedBy(tempBean.getCreator());
			action = queryStore.addExportData(tempBean);
		}
		executeUpdate(action, null);

		int index;
		if (replace) {
			index = tempBean.getIndex();
		} else {
			String url = getResourceUrlUsingCreation(dateTimeCreated);
			// The new index is recovered from the creation timestamp, as for the other resources.
			index = Utils.urlToIndex(url);
		}
		assert (getExportData(index)).equals(tempBean);
		logger.debug(SGSMessages.getString("TDBResourceStore_ExportDataAddSuccessfully", new String[] { index + "" }));
		return index;
	}

	private void validateExportData(ExportDataBean tempBean, boolean replace) {
		
	}
	
	public int createExportDataFromRDF(InputStream rdf, String dataFormat) throws ModelHandleException {
		return createExportDataFromRDF(0, rdf, false, dataFormat);
	}
	
	public void replaceExportDataFromRDF(int index, InputStream rdf, String dataFormat) throws ModelHandleException {
		createExportDataFromRDF(index, rdf, true, dataFormat);
	}
	
	/*
	 * Creates a new export data from an RDF input stream if 'replace' is false,
	 * otherwise replaces the export data with the given index.
	 */
	private int createExportDataFromRDF(int index, InputStream rdf, boolean replace, String dataFormat)
			throws ModelHandleException {
		
		Random rand = new Random();
		// Temporary export data index in 1000000–1000999. No creator is set on this path.
		int tempIndex = rand.nextInt(1000) + 1000000;
		
		String tempUrl = Utils.indexToExportDataUrl(tempIndex);
		Dataset readinDataset = readInRDF(rdf, tempUrl, dataFormat);
		ExportDataBean bean = validateExportData(tempIndex, readinDataset, replace);
		readinDataset.close();
		if (bean == null) {
			ModelHandleException ee = new ModelHandleException("TDBResourceStore_AddExportData_ErrorWhenReadInRDF");			
			logger.error(ee.getMessage());
			throw ee;
		}
		
		bean.setIndex(index);
		return createExportData(bean, replace);
	}
	
	private ExportDataBean validateExportData(int tempIndex, Dataset tdbDataset, boolean replace) throws ModelHandleException {
		
		Map<String, Object> map = getResource(Utils.indexToExportDataUrl(tempIndex), tdbDataset);
		ExportDataBean tempBean = new ExportDataBean(map);
		validateExportData(tempBean, replace);
		return tempBean;
	}
	
	public void canRemoveExportData(int idx){
		
	}
	
	public boolean removeExportData(int index) throws ModelHandleException {
		return removeExportData(index, getDataset());
	}
	
	private boolean removeExportData(int index, Dataset tdbDataset) throws ModelHandleException {
		
		// Deleted, then read back, and a failed read counts as removed.
		UpdateRequest action = queryStore.deleteExportData(Utils.indexToExportDataUrl(index));
		executeUpdate(action, null, tdbDataset);
		ExportDataBean edBean = null;
		try {
			edBean = getExportData(index, tdbDataset);
		} catch (Exception e) {			
		}
		if (edBean == null) {
			return true;
		}
		return false;
	}
	
	public void createExportDataList(ListBean bean) throws ModelHandleException {
		createExportDataList(bean, getDataset());
	}
	
	private void createExportDataList(ListBean bean, Dataset tdbDataset) throws ModelHandleException {
		UpdateRequest action = queryStore.addExportDataList(bean);
		executeUpdate(action, null, tdbDataset);
	}
	
	public void updateExportDataListFromRDF(InputStream rdf, String dataFormat) throws ModelHandleException {
		String exportDataListURL = AppConfiguration.getInstance().getAppURL() + "exportdata";
		Dataset redinDataset = readInRDF(rdf, exportDataListURL, dataFormat);
        // Only the modified time is stamped here; modifiedBy is left as the imported value.
        ListBean listBean = new ListBean(getResource(exportDataListURL, redinDataset));
		Calendar created = Calendar.getInstance();
		String dateTimeCreated = DatatypeConverter.printDateTime(created);
		listBean.setModified(dateTimeCreated);
		redinDataset.close();
		
		UpdateRequest action = queryStore.updateExportDataList(listBean);
		executeUpdate(action, null);
	}

	public ListBean getExportResultList(String ownerURL)  throws SGGeneralException {		
		return getExportResultList(ownerURL, null);
	}
	
	public ListBean getExportResultList(String ownerURL, String tagFilter)  throws SGGeneralException {		
		return getExportResultList(ownerURL, tagFilter, false);
	}
	
	private ListBean getExportResultList(String ownerURL, String tagFilter, boolean loadListResourceInfo)  throws SGGeneralException {
			
		QueryExecution exec = null;
		Query query = queryStore.getExportResultList(ownerURL, tagFilter);
		List<Map<String, Object>> result = null;
				
		Dataset tdbDataset = getDataset();
		tdbDataset.begin(ReadWrite.READ);
		
		try {
			exec = executeQuery(query, null);		    
			ResultSet rs = exec.execSelect();
			result = resultSet2ListOfMaps(rs);				
		} finally {
			exec.close();
			tdbDataset.end();
		}
		
		Map<Integer, ExportResultBean> resultExportBeans = new HashMap<Integer, ExportResultBean>();
		for (Map<String, Object> entry : result) {
			ExportResultBean exportResultBean = new ExportResultBean(entry);
			ExportResultBean existingBean = resultExportBeans.get(exportResultBean.getIndex());
			// Rows sharing an index are merged and their tags unioned.
			if (existingBean != null) {
				existingBean.getTags().addAll(exportResultBean.getTags());
				exportResultBean = existingBean;
			}
			resultExportBeans.put(exportResultBean.getIndex(), exportResultBean);
		}
		
		// Contributors come from each export result's full graph.
		this.addExportResultContributors(resultExportBeans);
		
		Map<String, Object> resultExportListMap = null;
		if (loadListResourceInfo) {			
			resultExportListMap = getResource(AppConfiguration.getInstance().getAppURL() + "exportResult");
		} else {
			resultExportListMap = new HashMap<String, Object>();
		}
		ListBean exportResultListBean = new ListBean(resultExportListMap);
		exportResultListBean.setMembers(resultExportBeans.values().toArray(new ExportResultBean[resultExportBeans.size()]));
		return exportResultListBean;
	}
	
	public String getExportResultListRDF(String ownerURL, String dataFormat, boolean isModifiable)  throws SGGeneralException {
		// Loads the list resource's own properties for the serialized header.
		ListBean exportResultList = getExportResultList(ownerURL, null, true);
		exportResultList.setModifiable(isModifiable);
		Model model = null;
		model = exportResultList.serializeToRDF(
				AppConfiguration.getInstance().getAppURL() + "exportResult",
				GW.ExportResult, new ListBean.IMemberSerializer() {
					public String getMemberURL(IndividualResourceBean bean) {
						return Utils.indexToExportResultUrl(bean.getIndex());
					}

					public String getPropertyURL(IndividualResourceBean bean) {
						return GW.getURI() + "memberExportResult";
					}
				});
		
		StringWriter out = new StringWriter();
		if (model != null) {
			if (dataFormat == null) {
				model.write(out);
			} else {
				model.write(out, dataFormat);
			}
		}
		return out.getBuffer().toString();
	}
	
	public ExportResultBean getExportResult(int index) throws ModelHandleException {
		return getExportResult(index, getDataset());
	}
	
	private ExportResultBean getExportResult(int index, Dataset tdbDataset) throws ModelHandleException {
		return getExportResultByURL(Utils.indexToExportResultUrl(index), tdbDataset);
	}
	
	private ExportResultBean getExportResultByURL(String exportResultURL, Dataset tdbDataset) throws ModelHandleException {
		return getExportResult(exportResultURL, tdbDataset, null);
	}
	
	public ExportResultBean getExportResultByOwner(int index, String ownerURL) throws ModelHandleException {
		return getExportResult(Utils.indexToExportResultUrl(index), getDataset(), ownerURL);
	}
	
	private ExportResultBean getExportResult(String exportResultURL, Dataset tdbDataset,
			String ownerURL) throws ModelHandleException {

		Model model = getNamedModel(exportResultURL, tdbDataset, ownerURL);
		if (model == null) {
			return null;
		}

		// Add Schedule models to main model so that schedule can be deserialized in ExportResultBean
		StmtIterator stmtIt = model.listStatements(new SimpleSelector(null, GW.ExportResultSchedule, (RDFNode) null));
		while (stmtIt.hasNext()) {
			Statement stmt = stmtIt.next();
			String scheduleUrl = stmt.getObject().asResource().getURI();			
			Model scheduleModel = getNamedModel(scheduleUrl, tdbDataset, ownerURL);
			if(scheduleModel != null){		
				model.add(scheduleModel);
			}	
		}
		return new ExportResultBean(model, exportResultURL);
	}
	
	public String getExportResultRDF(int index, String dataFormat) {
		return getResourceRDF(Utils.indexToExportResultUrl(index), dataFormat).toString();
	}
	
	public int createExportResult(ExportResultBean item) throws ModelHandleException {
		return createExportResult(item, false);
	}
	
	public void replaceExportResult(ExportResultBean item) throws ModelHandleException {
		createExportResult(item, true);
	}
	
	private int createExportResult(ExportResultBean tempBean, boolean replace) throws ModelHandleException {
		
		// Runs before the timestamps and the write are applied.
		validateExportResult(tempBean, replace);
		
		Calendar created = Calendar.getInstance();
		String dateTimeCreated = DatatypeConverter.printDateTime(created);

		UpdateRequest action;
		if (replace) {
			tempBean.setModified(dateTimeCreated);
			tempBean.setModifiedBy(tempBean.getCreator());
			action = queryStore.updateExportResult(tempBean);
		} else {
			tempBean.setCreated(dateTimeCreated);
			tempBean.setModified(dateTimeCreated);
			tempBean.setModifiedBy(tempBean.getCreator());
			action = queryStore.addExportResult(tempBean);
		}
		executeUpdate(action, null);

		int index;
		if (replace) {
			index = tempBean.getIndex();
		} else {
			String url = getResourceUrlUsingCreation(dateTimeCreated);
			index = Utils.urlToIndex(url);
		}
		assert (getExportResult(index)).equals(tempBean);
		this.addExportResultTags(tempBean.getTags());
		logger.debug(SGSMessages.getString("TDBResourceStore_ExportResultAddSuccessfully", new String[] { index + "" }));
		return index;
	}	
	
	public int createExportResultFromRDF(InputStream rdf, String tempBeanCreator, String dataFormat, ExportResultBean tempBean) 
			throws ModelHandleException {
		return createExportResultFromRDF(0, rdf, false, tempBeanCreator, dataFormat, tempBean);
	}
	
	public void replaceExportResultFromRDF(int index, InputStream rdf, String tempBeanCreator, String dataFormat, ExportResultBean tempBean) 
			throws ModelHandleException {
		createExportResultFromRDF(index, rdf, true, tempBeanCreator, dataFormat, tempBean);
	}
	
	/*
	 * Creates a new export result from an RDF input stream if 'replace' is false,
	 * otherwise replaces the export result with the given index.
	 */
	private int createExportResultFromRDF(int index, InputStream rdf, boolean replace, String tempBeanCreator, String dataFormat,
			ExportResultBean bean) throws ModelHandleException {
		
		Random rand = new Random();
		// Temporary export result index in 1000000–1000999; the bean is built from the imported
		// properties without further checks.
		int tempIndex = rand.nextInt(1000) + 1000000;
		
		String tempUrl = Utils.indexToExportResultUrl(tempIndex);
		Dataset readinDataset = readInRDF(rdf, tempUrl, dataFormat);
		bean = getResultExportFromRDF(tempIndex, readinDataset, replace);
		readinDataset.close();
		if (bean == null) {
			ModelHandleException ee = new ModelHandleException("TDBResourceStore_AddExportResult_ErrorWhenReadInRDF");			
			logger.error(ee.getMessage());
			throw ee;
		}
		
		bean.setIndex(index);
		bean.setCreator(tempBeanCreator);
		return createExportResult(bean, replace);
	}
	
	private ExportResultBean getResultExportFromRDF(int tempIndex, Dataset tdbDataset, boolean replace) throws ModelHandleException {
		Map<String, Object> map = getResource(Utils.indexToExportResultUrl(tempIndex), tdbDataset);
		return new ExportResultBean(map);
	}
	
	public void canRemoveExportResult(int index, HttpServletRequest request) {
	}
	
	public boolean removeExportResult(int index) throws ModelHandleException {
		return removeExportResult(index, getDataset());
	}
	
	private boolean removeExportResult(int index, Dataset tdbDataset) throws ModelHandleException {
		// Read before deletion so its result URL is still known when the files are removed.
		ExportResultBean resultBean = this.getExportResult(index);
		UpdateRequest action = queryStore.deleteExportResult(Utils.indexToExportResultUrl(index));
		executeUpdate(action, null, tdbDataset);
		ExportResultBean erBean = null;
		try {
			erBean = getExportResult(index, tdbDataset);
		} catch (Exception e) {			
		}
		// The result's directory is removed only when the graph is confirmed gone and a bean
		// existed before.
		if(erBean == null && resultBean != null) {
			FileUtils.removeExportResultDirectory(resultBean.getResultUrl());
		}
		if (erBean == null) {
			return true;
		}
		return false;
	}	
	
	public void createExportResultList(ListBean bean) throws ModelHandleException {
		createExportResultList(bean, getDataset());
	}
	
	private void createExportResultList(ListBean bean, Dataset tdbDataset) throws ModelHandleException {
		UpdateRequest action = queryStore.addExportResultList(bean);
		executeUpdate(action, null, tdbDataset);
	}

	public void updateExportResultListFromRDF(InputStream rdf, String updater, String dataFormat) throws ModelHandleException {
		String exportResultListURL = AppConfiguration.getInstance().getAppURL() + "exportResult";
		Dataset redinDataset = readInRDF(rdf, exportResultListURL, dataFormat);
        ListBean listBean = new ListBean(getResource(exportResultListURL, redinDataset));
		Calendar created = Calendar.getInstance();
		String dateTimeCreated = DatatypeConverter.printDateTime(created);
		listBean.setModified(dateTimeCreated);
		listBean.setModifiedBy(updater);
		redinDataset.close();
		
		UpdateRequest action = queryStore.updateExportResultList(listBean);
		executeUpdate(action, null);
	}
	
	public int createFolder(FolderBean folder) throws ModelHandleException {
		// The caller must set folder.getCreated() beforehand, because the new index is found by
		// that creation time.
		UpdateRequest action = queryStore.addFolder(folder);
		executeUpdate(action, null);
		String url = getResourceUrlUsingCreation(folder.getCreated());
		int index = Utils.urlToIndex(url);
		return index;
	}
	
	public void createFolderList(ListBean bean) throws ModelHandleException {
		createFolderList(bean, getDataset());
	}
	
	private void createFolderList(ListBean bean, Dataset tdbDataset) throws ModelHandleException {
		UpdateRequest action = queryStore.addFolderList(bean);
		executeUpdate(action, null, tdbDataset);
	}
	
	public List<String> getAllFolders() {
		return new ArrayList<String>();
	}
	
	public boolean updateFolder(FolderBean inputFolder) throws ModelHandleException {
		UpdateRequest action = queryStore.updateReport(inputFolder);
		Dataset tdbDataset = getDataset();
		// Written through the query store's updateReport request. Returns true only when the
		// folder can no longer be read back afterwards.
		executeUpdate(action, null, tdbDataset);
		FolderBean fBean = null;
		try {
			fBean = getFolder(inputFolder.getIndex());
		} catch (Exception e) {
		}
		if (fBean == null) {
			return true;
		}
		return false;
	}
	
	public int getMaxReportDefinitionID() throws ModelHandleException {
		
		QueryExecution exec = null;
		Query query = queryStore.getAllReportDefinitions();
		
		Dataset tdbDataset = getDataset();
		tdbDataset.begin(ReadWrite.READ);
		// Stays -1 when no report definitions exist; setupDataset then skips rebuilding the
		// counter.
		int maxId = -1;
		try {
			exec = executeQuery(query, null);		    
			ResultSet rs = exec.execSelect();
			if (rs != null) {		
				while (rs.hasNext()) {
					QuerySolution sol = rs.nextSolution();
					RDFNode node = sol.get("resource");
					Object value = getNodeValue(node);
					// Only URI values count, and each is turned into its index through
					// Utils.urlToIndex, keeping the largest.
					if(value instanceof String) {
						int reportId = Utils.urlToIndex(((String) value));
						if( maxId < reportId) {
							maxId = reportId;
						}
						
					}
				}
				
				return maxId;
			}
		} finally {
			exec.close();
			tdbDataset.end();
		}
		return maxId;
	}	
}

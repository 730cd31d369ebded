package com.ibm.team.integration.reporting.model.stores;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ReadWrite;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.update.Update;
import com.hp.hpl.jena.update.UpdateAction;
import com.hp.hpl.jena.update.UpdateRequest;
import com.ibm.team.integration.reporting.common.beans.ListBean;
import com.ibm.team.integration.reporting.common.beans.ResourceBean;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionListBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionReferenceBean;
import com.ibm.team.integration.reporting.model.constants.SR_ServletConstants;
import com.ibm.team.integration.reporting.model.constants.ServletConstants;
import com.ibm.team.integration.reporting.model.exceptions.InfoInsufficientException;
import com.ibm.team.integration.reporting.model.exceptions.ReportDefinitionIOException;
import com.ibm.team.integration.reporting.model.utils.SR_Utils;
import com.ibm.team.integration.reporting.model.utils.Utils;
import com.ibm.team.integration.reporting.model.vocabulary.SparqlReporting;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;

/**
 * This class contains all TDB specific actions on Rpoert Defintion Resource
 *
 */

public class TDBReportDefinitionResourceOperations {
    /**
     * Audit entries go to the logger named "AUDIT", so they can be routed apart from ordinary
     * logging. Create, update and delete each write one line, except when the title is a draft
     * title.
     */
    protected static Logger auditLogger = Logger.getLogger("AUDIT");
       
    /** 
     * This method creates a Report Definition in the model and 
     * returns the index of the report definition
     * @param model2
     * @param sc
     * @param repDefBean
     * @return
     * @throws ModelHandleException
     */
	public static int createReportDefinition(
			ITDBResourceStore model2, 
			ServletContext sc,
			ReportDefinitionBean repDefBean) throws ModelHandleException{

		// The whole creation runs in one TDB write transaction. It covers reading the next
		// identifier, creating the list resource when none exists, and inserting the report.
		// Commit happens only on the success path, so an exception or the rejected-URL branch
		// keeps none of it, including a freshly created list.
		SR_SPARQLQueryStore queryStore = new SR_SPARQLQueryStore(
				sc.getRealPath("WEB-INF/queryStoreSparqlreports"));
		
		Dataset tdbDataset = ((TDBResourceStore)model2).getDataset();
		int identifier = -1;
		tdbDataset.begin(ReadWrite.WRITE);
		try {

			//Query for incrementing the identifier for reportdefinition
			Query indexQuery = ((TDBResourceStore)model2)
					.getQueryStore()
					.getNextIdentifier(
							AppConfiguration.getInstance().getAppURL()
							+ "reportdefinition");
			QueryExecution indexQueryExec = QueryExecutionFactory.create(indexQuery, tdbDataset);
			ResultSet  indexRS = indexQueryExec.execSelect();
			try{
				while (indexRS.hasNext()){
					QuerySolution indexQS=indexRS.nextSolution();
					// If the query yields several rows, the last one wins. No row leaves
					// identifier at -1.
					identifier = indexQS.getLiteral("identifier").getInt();
				}
			} finally{
				indexQueryExec.close();
			}
			//If identifier is not found from model i.e -1, set default value
			if(identifier == -1){
				// No identifier means the report definition list itself is absent. It is created
				// here with the creation time as both created and modified, and the new report
				// gets identifier 1.
				Calendar created = Calendar.getInstance();
				String dateTimeCreated = DatatypeConverter.printDateTime(created);
				ListBean reportDefinitionList = new ListBean("Report Definition List", 
						"The list of all Report Definitions stored in a gateway instance.", 1, ServletConstants.APPLICATION_OWNERSHIP);
				reportDefinitionList.setCreated(dateTimeCreated);
				reportDefinitionList.setModified(dateTimeCreated);
				reportDefinitionList.setModifiedBy(SR_ServletConstants.APPLICATION_OWNERSHIP);
				UpdateRequest addListAction = SR_SPARQLQueryStore.addReportDefinitionList(reportDefinitionList, ((TDBResourceStore)model2).getQueryStore());
				Iterator<Update> addListUpdates = addListAction.iterator();
				while(addListUpdates.hasNext()){
					Update addListUpdate = addListUpdates.next();
					UpdateAction.execute(addListUpdate, tdbDataset);
				}
				identifier = 1;
			}

			//Replace the report definition URL
			if (repDefBean.replaceReportDefinitionURL(
					SR_Utils.indexToReportDefinitionUrl(identifier))) {
				//add the report to report definition list
				UpdateRequest addRepDefAction = queryStore.addReportDefinition(repDefBean);
				Iterator<Update> addRepDefUpdates = addRepDefAction.iterator();
				while(addRepDefUpdates.hasNext()){
					Update addRepDefUpdate = addRepDefUpdates.next();
					UpdateAction.execute(addRepDefUpdate, tdbDataset);
				}
				// The audit line is written inside the transaction, ahead of commit.
				if(!ReportDefinitionBean.isDraftTitle(repDefBean.getTitle()))
					//record creation of a report for log purposes 
					auditLogger.info(
							"CREATED REPORT " + 
							repDefBean.getReportDefinitionURL() + " (" +
							repDefBean.getTitle() + ")" +
							" by " + repDefBean.getCreator());
				tdbDataset.commit();
				return identifier;
			} else {
				// A false result from replaceReportDefinitionURL is reported under the
				// missing-app-URL key. The transaction then ends without commit.
				ModelHandleException e = new ModelHandleException(
						"AppConfiguration_AppURLNotFound");
				throw e;
			}

		} finally {
			// Without a prior commit, end() leaves the dataset as it was before begin().
			tdbDataset.end();

		}
	}
	
	/**
	 * This method returns ReportDefinitionListBean which contains list of 
	 * ReportDefinitionReferenceBeans. The URL of the requesting user, if any,
	 * is used as both creator and owner filter.
	 * @param request
	 * @param sc
	 * @param language
	 * @return
	 * @throws ModelHandleException
	 */
	public static ReportDefinitionListBean getReportDefinitionList(
			HttpServletRequest request,
			ServletContext sc,
			String language) throws ModelHandleException {
		
		// The store is taken from the servlet context attribute "model2". The same user URL
		// becomes both the creator and the owner filter. With no request or no user account, both
		// filters are null.
		ITDBResourceStore model2 = (ITDBResourceStore)sc.getAttribute("model2");
		String userURL = null;
		if(request != null){
			UserAccountBean user = HttpUtil.getUserAccountFromRequest(request);
			if (user != null)
				userURL = user.getUserURL();
		}
		return getReportDefinitionList(model2, sc, language, userURL , userURL, null);
	}
	
	
	/** 
	 * This is the main method to return ReportDefinitionListBean, which contains 
	 * list of ReportDefinitionReferenceBeans, which could be filtered based on 
	 * user role by sending them as parameters
	 * @param model2
	 * @param sc
	 * @param language 
	 * @param creator
	 * @param owner
	 * @param tagFilter Filter tag for reports
	 * @return
	 * @throws ModelHandleException
	 */
	public static ReportDefinitionListBean getReportDefinitionList(
			ITDBResourceStore model2, 
			ServletContext sc,
			String language,
			String creator,
			String owner,
			String tagFilter) throws ModelHandleException{
		return getReportDefinitionList(model2, sc, language, creator , owner, tagFilter, null, null);
	}
	
	/** 
	 * Returns list of ReportDefinitionReferenceBeans filtered by tags and endpoints
	 * @throws ModelHandleException 
	 */
	public static ReportDefinitionListBean getReportDefinitionList(
			ITDBResourceStore model2, 
			ServletContext sc,
			String language,
			String creator,
			String owner,
			String tagFilter,
			String parentFolder,
			String endpointIdentifier) throws ModelHandleException{
		
		SR_SPARQLQueryStore queryStore = new SR_SPARQLQueryStore(
				sc.getRealPath("WEB-INF/queryStoreSparqlreports"));
		// tagFilter is not handed to the query; it is applied in memory after rows are merged.
		Query query = queryStore.getReportDefinitionList(creator , owner, null, language, parentFolder, endpointIdentifier);
		Dataset tdbDataset = ((TDBResourceStore)model2).getDataset();
		QueryExecution exec = null;
		ReportDefinitionReferenceBean repDefRefBean;
		
		// A report can arrive in several rows, one per title, description, tag or contributor
		// value. Rows are merged into one bean per index through indexBeanMap, and the Vector
		// keeps the order in which each index first appears.
		Vector<ReportDefinitionReferenceBean> reportDefinitionList = new Vector<ReportDefinitionReferenceBean>();
		Map<Integer, ReportDefinitionReferenceBean> indexBeanMap = new HashMap<Integer, ReportDefinitionReferenceBean>();
		// titleSet and descSet hold indexes whose value matched the requested language exactly,
		// ignoring case; such values are final. titleSet1 and descSet1 hold indexes that took a
		// value whose language is a prefix of the requested one, e.g. "en" for "en-US". After
		// that, an untagged value no longer replaces it.
		Set<Integer> titleSet = new HashSet<Integer>();
		Set<Integer> descSet = new HashSet<Integer>();
		Set<Integer> titleSet1 = new HashSet<Integer>();
		Set<Integer> descSet1 = new HashSet<Integer>();
		// Holds the language of the tags currently kept per report. This decides whether a new tag
		// is appended or replaces them.
		Map<Integer, String> existingTagLangMap = new HashMap<Integer, String>();
		
		tdbDataset.begin(ReadWrite.READ);
		try {
			ReportDefinitionReferenceBean oldBean;
			String existingTagLang;
			// language must not be null, since it is compared against literal languages below. An
			// empty language prefers untagged literals.
			exec = ((TDBResourceStore)model2).executeQuery(query, null);
			ResultSet rs = exec.execSelect();
			try{
				while(rs.hasNext()){
					QuerySolution qs = rs.nextSolution();
					Literal title = qs.getLiteral("title");
					Literal description = qs.getLiteral("description");
					Literal tag = qs.getLiteral("tag");
					RDFNode node = qs.get("rep");
					//if no reports were returned (report variable is null)
					//skip this solution
					if(node==null || !node.isResource()){
						// Rows without a bound report resource add nothing.
						continue;
					}
					Integer index = Utils.urlToIndex(qs.getResource("rep").getURI());
					Literal reportNameID = qs.getLiteral("reportNameID");
					oldBean = indexBeanMap.get(index);
					existingTagLang = existingTagLangMap.get(index);
					String tagLang = (tag!=null)? tag.getLanguage() : "";
					String titleLang = (title!=null)? title.getLanguage() : "";
					String descriptionLang = (description!=null)? description.getLanguage() : "";
					// A later row for a report already seen only refines title, description, tags
					// and contributors. Visibility, published, creator, category and name ID keep
					// the first row's values.
					if(oldBean!=null){ //udate old report ref bean
						if(title!=null && !titleSet.contains(index)) {
							if (language.toLowerCase(Locale.ENGLISH).equals(titleLang.toLowerCase(Locale.ENGLISH))) {
								oldBean.setTitle(title.getString());
								titleSet.add(index);
							} else if ((titleLang.length()==0) && !titleSet1.contains(index)) {
								// An untagged title is taken only while no prefix match is
								// recorded, and it records nothing, so any later match can still
								// replace it.
								oldBean.setTitle(title.getString());
							} else if (!titleLang.isEmpty() && language.startsWith(titleLang)) {
								// for language tags of the form {language}-{country}, where 'country' tells a specific country
								oldBean.setTitle(title.getString());
								// A prefix match is not final: a later exact match, or another
								// prefix match, still replaces it.
								titleSet1.add(index);
							}
						}
						if(description!=null && !descSet.contains(index)) {
							if (language.toLowerCase(Locale.ENGLISH).equals(descriptionLang.toLowerCase(Locale.ENGLISH))) {
								oldBean.setDescription(description.getString());
								descSet.add(index);
							} else if ((descriptionLang.length()==0) && !descSet1.contains(index)) {
								oldBean.setDescription(description.getString());
							} else if (!descriptionLang.isEmpty() && language.startsWith(descriptionLang)){
								// for language tags of the form {language}-{country}, where 'country' tells a specific country
								oldBean.setDescription(description.getString());
								descSet1.add(index);
							}
						}
						// For language "en-US" with tags tagged "", "en", "en-US" in that order:
						// the untagged tag is added, the "en" tag replaces it, and the "en-US" tag
						// replaces that. Further tags in the language already held are appended.
						// Unlike titles, the exact comparison here is case-sensitive.
						if(tag!=null) {
							//text of existing tag corresponds to the current language
							boolean langMatching = (existingTagLang != null) && existingTagLang.equals(language);
							boolean add = false;
							boolean removeBeforeAdd = false;
							if (language.equals(tagLang)) {
								add = true;
								//for matching languages: remove inconsistent tags, if any
								if (existingTagLang != null && !langMatching) {
									removeBeforeAdd = true;
								}
							} else if ((tagLang.length() == 0) && ((existingTagLang == null) || existingTagLang.length() == 0)) {
								// Untagged tags are added only while the report holds no
								// language-tagged tag.
								add = true;
							} else if (!tagLang.isEmpty() && language.startsWith(tagLang)) {
								// for language tags of the form {language}-{country}, where 'country' tells a specific country
								if (!langMatching) {
									add = true;
									//remove tags with language tag equal to "", if they exist
									if (existingTagLang != null && existingTagLang.length() == 0) {
										removeBeforeAdd = true;
									}
								}
							}
							if (add) {
								if (removeBeforeAdd) {
									List<String> tags = new ArrayList<String>();
									tags.add(tag.getString());
									oldBean.setTags(tags);	
								} else {
									oldBean.addTag(tag.getString());
								}
								existingTagLang = tagLang;
								existingTagLangMap.put(index,existingTagLang);
							}
						}
						
						Resource contributor = qs.getResource("contributor");
						if(contributor != null)
							oldBean.addContributor(contributor.getURI());
						// The rest of the loop only runs for the first row of each report.
						continue; // skip the remaining part
					}
					// the bean for the report has still not been created.
					repDefRefBean = new ReportDefinitionReferenceBean(index, 
							(title!=null)? title.getString() : "", 
							(description!=null)? description.getString() : "", 
							(qs.get("creator")!=null)? qs.get("creator").toString() : "", 
							(qs.get("category")!=null)? qs.get("category").toString(): "",""
							);
					Literal visibility = qs.getLiteral("visibility");
					if(visibility!=null) {
						repDefRefBean.setVisibility(visibility.toString());
					}
					Literal published = qs.getLiteral("published");
					if(published!=null){
						repDefRefBean.setPublished(published.getBoolean());
					}
					// The first row's title and description are kept whatever their language. Only
					// an exact match marks them final, so later rows can still override them.
					indexBeanMap.put(index, repDefRefBean);
					reportDefinitionList.add(repDefRefBean);
					if(title!=null && language.toLowerCase(Locale.ENGLISH).equals(titleLang.toLowerCase(Locale.ENGLISH))) {
						titleSet.add(index);
					}
					if(description!=null && language.toLowerCase(Locale.ENGLISH).equals(descriptionLang.toLowerCase(Locale.ENGLISH))){
						descSet.add(index);
					}
					// Lower-cased prefix test. An untagged tag always passes, because every string
					// starts with "".
					if(tag!=null && language.toLowerCase(Locale.ENGLISH).startsWith(tagLang.toLowerCase(Locale.ENGLISH))){
						repDefRefBean.addTag(tag.getString());
						existingTagLang = tagLang;
						existingTagLangMap.put(index,existingTagLang);
					}
					repDefRefBean.setReportNameID((reportNameID!=null)? reportNameID.getString(): "");
					Resource contributor = qs.getResource("contributor");
					if(contributor != null) {
						repDefRefBean.addContributor(contributor.getURI());
					}
				}
			} finally{
				// The execution is closed before the read transaction ends.
				exec.close();
			}
		}finally{
			tdbDataset.end();
		}
		ReportDefinitionListBean reportDefinitionListBean = new ReportDefinitionListBean();
		
		// Filtering is an exact, case-sensitive match against any tag of a report, and break keeps
		// each report once. A null tagFilter keeps every report.
		if(tagFilter != null){
			Vector<ReportDefinitionReferenceBean> filteredList = new Vector<ReportDefinitionReferenceBean>();
			for(ReportDefinitionReferenceBean refBean : reportDefinitionList){
				for(String tag:refBean.getTags())
					if(tagFilter.equals(tag)) {
						filteredList.add(refBean);
						break;
					}
			}
			reportDefinitionList = filteredList;
		}
		
		reportDefinitionListBean.setMembers(
				reportDefinitionList.toArray(
						new ResourceBean[reportDefinitionList.size()]));
		
		return reportDefinitionListBean;
	}
	
	/**
	 * This is the main method to return a report Definition bean from triple store.
	 * @param model2
	 * @param index
	 * @param dataFormat
	 * @return
	 * @throws ModelHandleException
	 */
	public static ReportDefinitionBean getReportDefinition(ITDBResourceStore model2, int index, String dataFormat) throws ModelHandleException{
		String reportDefinitionUrl = SR_Utils.indexToReportDefinitionUrl(index);
		String result = ((TDBResourceStore)model2).getResourceRDF(reportDefinitionUrl,dataFormat).toString();
		ReportDefinitionBean repDefBean = null;
		// An empty serialization means no such report, so null is returned rather than an empty
		// bean.
		if(result.length() != 0){
			repDefBean = new ReportDefinitionBean(result, reportDefinitionUrl,dataFormat );
		}
		return repDefBean;
	}
	
	/*
	 * This is the main method to return a report definition bean from reportNameId
	 */
	public static ReportDefinitionBean getReportDefinitionByNameID(ITDBResourceStore model2, String reportNameID, String dataFormat)
	throws ModelHandleException {
		List<String> reportDefinitionUrls = ((TDBResourceStore)model2).getReportURLByNameID(reportNameID);
		// gets the first rdf for a given reportNameId
		if (reportDefinitionUrls.size() > 0)
		{
			// When several reports share the name ID, only the first URL returned by the store is
			// used.
			return getReportDefinition(model2, Utils.urlToIndex(reportDefinitionUrls.get(0)), dataFormat);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * This is the main method to return a report definition bean from a query URL
	 */
	public static ReportDefinitionBean getReportDefinitionByQueryURL(ITDBResourceStore model2, String queryURL, String dataFormat)
	throws ModelHandleException {
		List<String> reportDefinitionUrls = ((TDBResourceStore)model2).getReportURLByQueryURL(queryURL);
		// gets the first rdf for a given query id
		if (reportDefinitionUrls.size() > 0)
		{
			// When several reports use the query URL, only the first URL returned by the store is
			// used.
			return getReportDefinition(model2, Utils.urlToIndex(reportDefinitionUrls.get(0)), dataFormat);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Lookup of a report definition filtered by owner; always returns null.
	 * @param model2
	 * @param index
	 * @param ownerURL 
	 * @return
	 * @throws ModelHandleException
	 */
	public static ReportDefinitionBean getReportDefinitionByOwner(ITDBResourceStore model2, int index, String ownerURL) throws ModelHandleException{
		return null;
	}
	
	/**
	 * This is the main method to update Report Defintion Resource in TDB store
	 * @param model2
	 * @param sc
	 * @param repDefBean
	 * @param user
	 * @throws ReportDefinitionIOException
	 * @throws InfoInsufficientException
	 * @throws ModelHandleException 
	 */
	public static void replaceReportDefinition(
			ITDBResourceStore model2, 
			ServletContext sc,
			ReportDefinitionBean repDefBean,
			String user) throws ReportDefinitionIOException, InfoInsufficientException, ModelHandleException {
		SR_SPARQLQueryStore queryStore = new SR_SPARQLQueryStore(
				sc.getRealPath("WEB-INF/queryStoreSparqlreports"));
		
		UpdateRequest action = queryStore.updateReportDefinition(repDefBean);
		((TDBResourceStore)model2).executeUpdate(action,null);
		// The audit line names the user passed in, not the bean's creator.
		if(!ReportDefinitionBean.isDraftTitle(repDefBean.getTitle())){
			
			//record update of a report for log purposes.
			auditLogger.info(
					"UPDATED REPORT " + 
					repDefBean.getReportDefinitionURL() + " (" +
					repDefBean.getTitle() + ")" +
					" by " + user);
		}
	}

	/**
	 * This method updates the parent folder of the report definition
	 * @param model2
	 * @param sc
	 * @param repDefBean
	 * @throws ReportDefinitionIOException
	 * @throws InfoInsufficientException
	 * @throws ModelHandleException
	 */
	public static void updateParentFolder(
			ITDBResourceStore model2, 
			ServletContext sc,
			ReportDefinitionBean repDefBean)
			throws ReportDefinitionIOException, InfoInsufficientException,
			ModelHandleException
	{
		SR_SPARQLQueryStore queryStore = new SR_SPARQLQueryStore(
				sc.getRealPath("WEB-INF/queryStoreSparqlreports"));
		
		UpdateRequest action = queryStore.updateParentFolder(repDefBean);
		((TDBResourceStore)model2).executeUpdate(action,null);
	}
	
	/**
	 * This is the main method to delete Report Defintion Resource in TDB store
	 * @param request
	 * @param reportDefinitionIndex
	 * @param resourceUrlsBeingRemoved This is the set of resources that are being removed
	 * i.e. this delete has been called recursively and we can remove it independently of others
	 * @throws SGGeneralException 
	 */
	@SuppressWarnings("deprecation")
	public static void deleteReportDefinition(
			ITDBResourceStore model2, 
			HttpServletRequest request,
			int reportDefinitionIndex,
			Set<String> resourceUrlsBeingRemoved,
			String user)throws SGGeneralException{
		
		ServletContext sc = request.getSession().getServletContext();
		
		// Loaded before deletion so the audit line can still give the URL and title after the
		// resource is removed.
		ReportDefinitionBean repdefBean = TDBReportDefinitionResourceOperations.getReportDefinition(
				model2, reportDefinitionIndex,"TURTLE");
		SR_SPARQLQueryStore queryStore = new SR_SPARQLQueryStore(
				sc.getRealPath("WEB-INF/queryStoreSparqlreports"));

		//Checks whether the report can be removed
		model2.canRemoveReport(reportDefinitionIndex, request, resourceUrlsBeingRemoved);
		
		// The result of canRemoveReport is not read, so only an exception from it stops the
		// delete. It runs before any update is executed.
		UpdateRequest action = queryStore.deleteReportDefinition(reportDefinitionIndex);
		((TDBResourceStore)model2).executeUpdate(action,null);
		if(!ReportDefinitionBean.isDraftTitle(repdefBean.getTitle()))
		//record deletion of a report for log purposes.
			auditLogger.info(
					"DELETED REPORT " + 
					repdefBean.getReportDefinitionURL() + " (" +
					repdefBean.getTitle() + ")" +
					" by " + user);	
	}
	
	/**
	 * 
	 * @param model2
	 * @param ownerURL, userURL
	 * @param dataFormat
	 * @return
	 * @throws ModelHandleException 
	 */
	
	public static String getReportDefinitionListRDF(ITDBResourceStore model2, 
			ServletContext sc,
			String ownerURL,
			String userURL,			
			String dataFormat) throws ModelHandleException{
		
		// ownerURL is passed as the creator filter and userURL as the owner filter. The empty
		// language prefers untagged titles, descriptions and tags.
		ReportDefinitionListBean reportDefinitionList = 
				getReportDefinitionList(model2, sc, "", ownerURL, userURL, null);
		
		Map<String,Object> attributes =	((TDBResourceStore)model2).getResource(
				AppConfiguration.getInstance().getAppURL()+
				"reportdefinition");
		// List metadata comes from the stored list resource, while the members come from the query
		// above.
		reportDefinitionList.populateFromMap(attributes);
		
		Model model = null;
		model = reportDefinitionList.serializeToRDF(
				AppConfiguration.getInstance().getAppURL()+
				"reportdefinition",
				SparqlReporting.ReportDefinitionList);
		
		return ReportDefinitionBean.getRDF(model, dataFormat);
	}	
}

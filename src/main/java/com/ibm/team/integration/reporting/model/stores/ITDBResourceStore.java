/*
 * Defines the store kept in the "model2" servlet context attribute, covering queries, endpoints,
 * schedules, export data, export results, folders, tags, report definitions and the service
 * description. The main resource kinds share one shape: list getters returning a ListBean, RDF
 * string variants, lookups by int index (several with ByOwner variants), create methods returning
 * an int, replace methods, canRemove and remove pairs, and FromRDF variants that read an
 * InputStream with a base URL. The handlers in this package call getQueryList and getEndpointList
 * with a null owner, then load single beans by the index taken from list members.
 */
package com.ibm.team.integration.reporting.model.stores;

import com.hp.hpl.jena.query.Dataset;
import com.ibm.team.integration.reporting.common.beans.ListBean;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.ExportDataBean;
import com.ibm.team.integration.reporting.model.beans.ExportResultBean;
import com.ibm.team.integration.reporting.model.beans.FolderBean;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.beans.ScheduleBean;
import com.ibm.team.integration.reporting.model.beans.ServiceBean;
import com.ibm.team.integration.reporting.model.exceptions.EndpointAddException;
import com.ibm.team.integration.reporting.model.exceptions.EndpointRemoveException;
import com.ibm.team.integration.reporting.model.utils.DataSourceTypeRegistry;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public interface ITDBResourceStore 
{
	
	/**
	 * Exposes the underlying Jena Dataset to callers directly.
	 */
	public abstract Dataset getDataset();
	
	public abstract SPARQLQueryStore getQueryStore();
	
	/**
	 * getService declares ModelHandleException, while getServiceRDF, which takes an owner,
	 * declares no checked exception.
	 */
	public abstract ServiceBean getService() throws ModelHandleException;
	
	public abstract String getServiceRDF(String owner);
	
	/**
	 * BeanActionHandler passes null here and filters the members itself with isVisibile.
	 */
	public abstract ListBean getQueryList(String owner) throws SGGeneralException;
	
	public abstract ListBean getQueryList(String owner, String targetQueryRegex) throws SGGeneralException;
	
	public abstract String getQueryListRDF(String owner, String targetQueryRegex) throws SGGeneralException;
	
	public abstract ListBean getEndpointList(String owner) throws ModelHandleException;
	
	public abstract String getEndpointListRDF(String owner, String name, boolean b) throws ModelHandleException;
	
	public abstract ListBean getScheduleList(String owner) throws SGGeneralException;
	
	public abstract ListBean getScheduleList(String owner, String reportRegEx) throws SGGeneralException;
	
	//This isn't a user specific query
	public abstract ListBean getActiveScheduleList() throws SGGeneralException;
	
	public abstract String getScheduleListRDF(String owner, String reportRegEx, boolean b) throws SGGeneralException;
	
	public abstract ListBean getExportDataList() throws ModelHandleException;
	
	public abstract String getExportDataListRDF(String owner, boolean b) throws ModelHandleException;

	public abstract ListBean getExportResultList(String owner) throws SGGeneralException;
	
	public abstract ListBean getExportResultList(String owner, String reportRegEx) throws SGGeneralException;
	
	public abstract String getExportResultListRDF(String owner, String reportRegEx, boolean b) throws SGGeneralException;
	
	/**
	 * BeanActionHandler calls this with a list member's getIndex() to replace a thin QueryBean
	 * with a full one, and treats a null result as a failed load.
	 */
	public abstract QueryBean getQuery(int target) throws SGGeneralException;
	
	public abstract QueryBean getQueryByOwner(int target, String owner) throws SGGeneralException;
	
	public abstract String getQueryRDF(int target, String owner) throws ModelHandleException;
	
	/**
	 * Used the same way for endpoint beans that lack an endpoint URL.
	 */
	public abstract EndpointBean getEndpoint(int target) throws ModelHandleException;
	
	public abstract EndpointBean getEndpointByOwner(int target, String owner) throws ModelHandleException;
	
	/**
	 * Looks up by DataSourceTypeRegistry type and returns a String rather than an EndpointBean.
	 */
	public abstract String getEndpointByType(DataSourceTypeRegistry.DataSourceType type) throws ModelHandleException;
	
	public abstract String getEndpointRDF(int target, String owner) throws ModelHandleException;
	
	public abstract ScheduleBean getSchedule(int schedule) throws ModelHandleException;
	
	public abstract ScheduleBean getScheduleByOwner(int schedule, String owner) throws ModelHandleException;
	
	public abstract String getScheduleRDF(int schedule, String owner);
	
	public abstract ExportDataBean getExportData(int target) throws ModelHandleException;
	
	public abstract String getExportDataRDF(int target, String owner);
	
	public abstract ExportResultBean getExportResult(int target) throws ModelHandleException;
	
	public abstract ExportResultBean getExportResultByOwner(int target, String owner) throws ModelHandleException;
	
	public abstract String getExportResultRDF(int target, String owner);
	
	/**
	 * The FromRDF create methods for endpoints, schedules and export results take the bean
	 * alongside the stream; the query and export data variants take no bean.
	 */
	public abstract int createQuery(QueryBean bean, boolean isClone) throws SGGeneralException;

	/**
	 * Query RDF input takes only the stream, base URL and owner.
	 */
	public abstract int createQueryFromRDF(InputStream istream, String url, String owner) throws SGGeneralException;
	
	public abstract int createEndpoint(EndpointBean bean) throws EndpointAddException, ModelHandleException;
	
	public abstract int createEndpointFromRDF(InputStream istream, String url, String owner, EndpointBean bean) throws EndpointAddException, ModelHandleException;
	
	public abstract int createSchedule(ScheduleBean bean) throws ModelHandleException;
	
	public abstract int createScheduleFromRDF(InputStream istream, String url, String owner, ScheduleBean bean) throws ModelHandleException;
	
	public abstract int createExportData(ExportDataBean bean) throws ModelHandleException;
	
	/**
	 * Export data variants take a base URI but no owner, matching getExportDataList, which takes
	 * no owner either.
	 */
	public abstract int createExportDataFromRDF(InputStream istream, String baseURI) throws ModelHandleException;
	
	public abstract int createExportResult(ExportResultBean bean) throws ModelHandleException;
	
	public abstract int createExportResultFromRDF(InputStream istream, String url, String owner, ExportResultBean bean) throws ModelHandleException;
	
	public abstract void replaceQuery(QueryBean bean, boolean isClone) throws SGGeneralException;
	
	/**
	 * Each replace-from-RDF method takes the target index first, followed by the same arguments as
	 * the matching create method.
	 */
	public abstract void replaceQueryFromRDF(int target, InputStream istream, String url, String owner) throws SGGeneralException;
	
	/**
	 * Replacing an endpoint declares both the add and remove exceptions, while creating one
	 * declares only the add exception.
	 */
	public abstract void replaceEndpoint(EndpointBean bean) throws EndpointAddException, EndpointRemoveException, ModelHandleException;
	
	public abstract void replaceEndpointFromRDF(int target, InputStream istream, String url, String owner, EndpointBean bean) throws EndpointAddException, EndpointRemoveException, ModelHandleException;
	
	public abstract void replaceSchedule(ScheduleBean bean) throws ModelHandleException;
	
	public abstract void replaceScheduleFromRDF(int target, InputStream istream, String url, String owner, ScheduleBean bean) throws ModelHandleException;
	
	public abstract void replaceExportData(ExportDataBean bean) throws ModelHandleException;
	
	public abstract void replaceExportDataFromRDF(int target, InputStream istream, String baseURI) throws ModelHandleException;
	
	public abstract void replaceExportResult(ExportResultBean bean) throws ModelHandleException;
	
	public abstract void replaceExportResultFromRDF(int target, InputStream istream, String url, String owner, ExportResultBean bean) throws ModelHandleException;
	
	/**
	 * The canRemove methods return nothing, so a refusal can only surface as a thrown exception;
	 * the query and report checks also take a Set of names.
	 */
	public abstract void canRemoveQuery(int target, HttpServletRequest req, Set<String> names) throws SGGeneralException;
	
	public abstract boolean removeQuery(int target) throws ModelHandleException;
	
	public abstract void canRemoveEndpoint(int target, HttpServletRequest req) throws SGGeneralException;
	
	/**
	 * Endpoint and schedule removal take an owner, while query, export data, export result and
	 * folder removal take only the index.
	 */
	public abstract boolean removeEndpoint(int target, String owner) throws ModelHandleException;
	
	public abstract void canRemoveReport(int target, HttpServletRequest req, Set<String> names) throws SGGeneralException;
	
	public abstract void canRemoveSchedule(int target, HttpServletRequest req) throws SGGeneralException;
	
	public abstract boolean removeSchedule(int target, String owner) throws ModelHandleException;
	
	public abstract void canRemoveExportData(int target);
	
	public abstract boolean removeExportData(int target) throws ModelHandleException;
	
	public abstract void canRemoveExportResult(int target,
			HttpServletRequest req);
	
	public abstract boolean removeExportResult(int target) throws ModelHandleException;
	
	/**
	 * Counts are offered only for queries and endpoints.
	 */
	public abstract int sizeQuery() throws ModelHandleException;

	public abstract int sizeEndpoint() throws ModelHandleException;
			
	/**
	 * Service updates from RDF declare EndpointAddException as well as model errors.
	 */
	public abstract void updateServiceFromRDF(InputStream istream, String baseURI, String owner)  throws EndpointAddException, ModelHandleException;
	
	public abstract void updateService(ServiceBean bean)  throws ModelHandleException;
	
	public abstract void updateEndpointListFromRDF(InputStream istream, String baseURI, String owner) throws EndpointAddException, ModelHandleException;
	
	public abstract void updateQuerytListFromRDF(InputStream istream, String baseURI, String owner) throws EndpointAddException, ModelHandleException;
	
	public abstract void updateScheduleListFromRDF(InputStream istream, String baseURI, String owner) throws ModelHandleException;
	
	public abstract void updateExportDataListFromRDF(InputStream istream, String baseURI) throws ModelHandleException;
	
	public abstract void updateExportResultListFromRDF(InputStream istream, String baseURI, String owner) throws ModelHandleException;
	
	public abstract String getDsResourceURL(String owner) throws ModelHandleException;

	/**
	 * Three tag sets (general, schedule and export result) each have a getter, an add method and
	 * an invalidate method; only the general set has owner-scoped overloads.
	 */
	public abstract Set<String> getAllTags() throws ModelHandleException;
	
	public abstract Set<String> getAllScheduleTags() throws ModelHandleException;	
	
	public abstract Set<String> getAllExportResultTags() throws ModelHandleException;
	
	public abstract void addTags(List<String> tags);
	
	public abstract void addScheduleTags(List<String> tag);
	
	public abstract void addExportResultTags(List<String> tag);
	
	public abstract void invalidateTags();
	
	public abstract void invalidateScheduleTags();
	
	public abstract void invalidateExportResultTags();

	public abstract Set<String> getAllTags(String owner) throws ModelHandleException;

	public abstract void addTags(List<String> tags, String owner);

	public abstract void updateCreator(String oldOwner,
			String newOwner) throws ModelHandleException;

	public abstract void close();

	public abstract boolean isDatabaseCorrupt();
	
	//Folder Bean
	//create
	public abstract int createFolder(FolderBean bean)throws ModelHandleException;
	//getFolders
	public abstract FolderBean getFolderDetails(String owner) throws SGGeneralException;
	//getFolder
	public abstract String getFolderRDF(int target, String owner);
	
	/**
	 * Folders are fetched here by int index, while getFolderDetails takes an owner and returns a
	 * single FolderBean.
	 */
	public abstract FolderBean getFolder(int target)throws ModelHandleException;
	//getNextFolderIndex
	public abstract int nextFolderIndex()throws ModelHandleException;
	//getFolderContents
	
	public abstract List<String> getContentsInFolder(String folder, String owner, String type, String sort) throws SGGeneralException;
	
	//remove
	public abstract boolean removeFolder(int target)throws ModelHandleException;
	
	
	//Update
	public abstract boolean updateFolder(FolderBean infb)throws ModelHandleException;
	
	/**
	 * Unlike the other single-item getters, this one takes a String instead of an int index.
	 */
	public abstract ReportDefinitionBean getReportDefinition(String report) throws ModelHandleException;
	

}

/*
 * Checks whether the query behind each selected report can be built into a runtime query. The
 * constructor parses report numbers from the first "selections" value. getReportValidationInfo
 * then resolves each number to a report definition URL and loads the definition and its query from
 * the store kept in the "model2" servlet-context attribute. It hands the query, the user field and
 * the request parameters to the builder for the query's kind (SPARQL, Gremlin or SQL). The answer
 * has one line per report, such as "12 false", where false means the builder threw
 * ModelHandleException.
 */
package com.ibm.team.integration.reporting.model.utils;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.qb.QueryBuilderParser_QB;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderParser_SPARQL;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderParser_SQL;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

public class ValidateReportUtil {
	
	
	Set<Integer> reportList;
	Map<String, String[]> parameters;
	UserAccountBean user;
	
	
	public ValidateReportUtil(Map<String, String[]> parameters){
			
		    // Only the first value of the parameter is used; it is read as a comma-separated list
		    // of numbers.
		    String report = parameters.get("selections")[0];
			reportList = getReportList(report);
			this.parameters = parameters;
		
	}
	
	
	/**
	 * Splits on commas, trims and parses each piece; pieces that are not integers are printed and
	 * skipped, and repeats collapse in the set, so "3, 7,x,3" gives {3, 7}. Returns null, not an
	 * empty set, when nothing parses.
	 */
	public Set<Integer> getReportList(String reports) {
		
		String[] reportNumbers = reports.split(",");
		Set<Integer> reportIds = new HashSet<Integer>();
		
		for (String reportNum : reportNumbers) {
					try {
						int reportId = Integer.parseInt(reportNum.trim());
						reportIds.add(reportId);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
		}
				
		if (reportIds.size()>0) {
			return reportIds;
		}
				
		return null;
	}
	

	
	
	public String getReportValidationInfo() throws SGGeneralException {
		
	ServletContext servletContext= AppConfiguration.getInstance().getServletContext();
	String validationInfo="";
	Boolean isValid = false;
		
	// The set is a HashSet, so reports are visited, and their output lines written, in no
	// particular order.
	for (int reportid : reportList) {		
				
		ITDBResourceStore resourceStore = (ITDBResourceStore) servletContext .getAttribute("model2");
		ReportDefinitionBean bean = null;
				
				try {
					
					String url = SR_Utils.indexToReportDefinitionUrl(reportid);
					bean = resourceStore.getReportDefinition(url);
					String queryURL = bean.getReportQueryURL();
					
					
					if (queryURL != null && queryURL.contains("/")) {
						// The query id is the text after the last slash, e.g. ".../42" gives 42;
						// reports whose query URL is null or has no slash add no line.
						String queryID = queryURL.substring(queryURL.lastIndexOf("/")+1);
		 
						int qid = Integer.parseInt(queryID);
						QueryBean qb = resourceStore.getQuery(qid);
							if (qb.isSparqlQuery()){	
								boolean useOldSparqlGenerator = AppConfiguration.getInstance().overrideQbGenerator();	
								boolean testingQB = ((qb.getTitle()!=null)&& qb.getTitle().startsWith("QB:"));
								// The older SPARQL builder is used only when the configuration
								// override is on and the title does not start with "QB:";
								// otherwise the QB builder handles the query.
								if (useOldSparqlGenerator  && !testingQB) {
									try {	
										QueryBuilderParser_SPARQL.getRuntimeQuery(qb, user,  parameters);
										isValid = true;
									} catch (ModelHandleException e) {
										isValid = false;							
									} catch (NullPointerException e) {	
											isValid = true;	
									}						
									
								} else {
									try {						
										QueryBuilderParser_QB.getRuntimeQuery(qb, user,  parameters);
										isValid = true;
									} catch (ModelHandleException e) {
										isValid = false;							
									} catch (NullPointerException e) {	
										isValid = true;	
									}	
								}
								
								
							}
							else if (qb.isGremlinQuery()){
								
								try {		
									QueryBuilderParser_QB.getRuntimeQuery(qb, user,  parameters);
									isValid = true;
								} catch (ModelHandleException e) {
			    					isValid = false;							
								} catch (NullPointerException e) {	
									isValid = true;
								}	
								
							}							
							else if (qb.isSqlQuery()) {
								try {						
									QueryBuilderParser_SQL.getRuntimeQuery(qb, user,  parameters);
									isValid = true;
								} catch (ModelHandleException e) {
			    					isValid = false;							
								} catch (NullPointerException e) {	
									isValid = true;	
								}	
							}
													
							
						
						
						 validationInfo  += Integer.toString(reportid) + " " + isValid.toString() + "\n";
						 
					}
				
				} catch (ModelHandleException e) {
					e.printStackTrace();
				}
	    	}
			return validationInfo;

	}
	
}

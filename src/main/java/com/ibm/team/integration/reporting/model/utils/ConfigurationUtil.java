package com.ibm.team.integration.reporting.model.utils;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.rdf.model.impl.ResourceImpl;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.integration.reporting.common.beans.ResourceBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.messages.SGSMessages;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.vocabulary.SparqlReporting;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Keeps report definitions in step with whether their data source is configuration-aware, and
 * finds the paired data source of an LQE endpoint.
 */
public class ConfigurationUtil {

	public static final String OSLC_CONFIGURATION_HEADER = "Configuration-Context"; //$NON-NLS-1$
    public static final String OSLC_CONFIGURATION_PARAMETER = "oslc_config.context"; //$NON-NLS-1$

	private static Logger logger = Logger.getLogger(ConfigurationUtil.class.getName());
	/**
	 * Fixed vocabulary resources. The picker kind is how an existing picker parameter is
	 * recognised in a report.
	 */
	public static final Resource configurationPickerKind = new ResourceImpl(
			"http://jazz.net/ns/reporting/sparqlreporting#", //$NON-NLS-1$
			"ConfigurationPickerKind"); //$NON-NLS-1$

	public static final Resource queryKind = new ResourceImpl(
			"http://jazz.net/ns/reporting/sparqlreporting#", //$NON-NLS-1$
			"QueryKind"); //$NON-NLS-1$

	/**
	 * Check if a data source has paired data source
	 * 
	 * @param givenDataSource
	 * @return paired data source, null if no paired data source found
	 */
	public static EndpointBean getPairedDataSource(EndpointBean givenDataSource) {
		ServletContext servletContext = AppConfiguration.getInstance().getServletContext();
		ITDBResourceStore jrsModel = (ITDBResourceStore)servletContext.getAttribute("model2"); //$NON-NLS-1$
		return getPairedDataSource(givenDataSource, jrsModel);
	}

	/**
	 * if the report should run against a configuration-aware data source and hasn't
	 * been updated yet, add configuration picker to the report
	 * 
	 * @param report
	 * @param servletRequest
	 */
	public static void updateReportForConfigurationPicker(
			ReportDefinitionBean report, HttpServletRequest servletRequest) {
		Model reportModel = report.getReportDefinitionModel();
		if (reportModel == null) {
			return;
		}

		ITDBResourceStore jrsModel = (ITDBResourceStore)servletRequest.getServletContext().getAttribute("model2"); //$NON-NLS-1$

		Resource configPickerParam = null;
		// Only the first parameter with the picker kind is considered.
		ResIterator iter = reportModel.listResourcesWithProperty(SparqlReporting.reportQueryVariableKind, configurationPickerKind);
		if (iter.hasNext()) {
			configPickerParam = iter.next();
		}

		// Stays null when the report has no query or the lookup throws. The report is then left
		// unchanged.
		EndpointBean dataSource = null;
		try {
			QueryBean query = report.getReportQuery(jrsModel);
			if (query != null) {
				dataSource = query.getEndpoint();
			}
		} catch (Exception e) {
			logger.error("Could not get data source for report.", e);
			dataSource = null;
		}

		// The picker is added only when it is missing, and removed only when present. Both change
		// the model in place and save nothing here.
		if (dataSource != null && dataSource.isConfigurationAware() && configPickerParam == null) {
			// add configuration picker
			addConfigurationPickerParameter(report, reportModel, dataSource, servletRequest);
		}

		if (dataSource != null && !dataSource.isConfigurationAware() && configPickerParam != null) {
			// remove configuration picker
			deleteConfigurationPickerParameter(report, reportModel, configPickerParam);
		}
	}

	/**
	 * Get paired data source.
	 * 
	 * @param givenDataSource
	 * @param jrsModel the resource store holding the data sources
	 * @return paired data source, null if no paired data source found
	 */
	private static EndpointBean getPairedDataSource(EndpointBean givenDataSource, ITDBResourceStore jrsModel) {
		EndpointBean pairedDataSource = null;
		try {
			// Only LQE SPARQL and Gremlin sources can be paired; any other type yields null.
			if ("ds.sparql.lqe".equals(givenDataSource.getDataSourceType()) //$NON-NLS-1$
					|| "ds.gremlin.lqe".equals(givenDataSource.getDataSourceType())) { //$NON-NLS-1$
				// The pair is the source with the opposite configuration awareness, the same type,
				// and the same URL base.
				boolean lookForConfigDataSource = !givenDataSource.isConfigurationAware();
				String endpointUrl = givenDataSource.getEndpointURL();

				// TODO: More precise URL matching
				// endpointUrl should look something like "https://host:port/lqe/[ccm|qm|rm|...]/lqe/rpt/repo/sparql"
				int index = endpointUrl.indexOf("/sparql"); //$NON-NLS-1$
				if (index > 0) {
					endpointUrl = endpointUrl.substring(0, index+1);
					for (ResourceBean dsFromList : jrsModel.getEndpointList(null).getMembers()) {
						if (dsFromList instanceof EndpointBean) {
							EndpointBean dataSource = (EndpointBean) dsFromList;
							// load the full endpoint from the store by its index
							dataSource = jrsModel.getEndpoint(dataSource.getIndex());
							if (dataSource.getEndpointURL().startsWith(endpointUrl)
									&& dataSource.getDataSourceType().equals(givenDataSource.getDataSourceType())) {
								// The first match in list order wins.
								if (lookForConfigDataSource == dataSource.isConfigurationAware()) {
									pairedDataSource = dataSource;
									break;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Could not find data source for configuration query.", e);
		}

		return pairedDataSource;
	}

	/**
	 * Add a configuration picker parameter to the report
	 * 
	 * @param report
	 * @param reportModel
	 * @param configDataSource
	 * @param servletRequest
	 */
	private static void addConfigurationPickerParameter(
			ReportDefinitionBean report, Model reportModel,
			EndpointBean configDataSource, 
			HttpServletRequest servletRequest) {
		// add configuration picker parameter to report definition
		Resource pickerParam = reportModel.createResource(
				report.getReportDefinitionURL() + "#reportParameter-configPicker"); //$NON-NLS-1$
		// The fragment URI is fixed, so a report holds at most one picker resource. A second add
		// would pile more values onto the same resource, which is why the caller checks for
		// absence first.
		pickerParam.addProperty(RDF.type, SparqlReporting.ReportParameter);
		String title = SGSMessages.getClientString("ReportParam_ConfigurationPicker_Title", servletRequest); //$NON-NLS-1$
		pickerParam.addLiteral(DCTerms.title, title); 
		pickerParam.addLiteral(SparqlReporting.multiSelect, false);
		pickerParam.addLiteral(SparqlReporting.required, true);
		pickerParam.addLiteral(SparqlReporting.noDefaults, true);
		pickerParam.addProperty(SparqlReporting.parameterKind, queryKind);
		pickerParam.addProperty(SparqlReporting.reportQueryVariableKind, configurationPickerKind);
		// Ties the parameter to the query variable named by OSLC_CONFIGURATION_PARAMETER.
		pickerParam.addLiteral(SparqlReporting.reportQueryVariable, OSLC_CONFIGURATION_PARAMETER);
		Resource queryResource = reportModel.createResource(report.getReportQueryURL());
		pickerParam.addProperty(SparqlReporting.parameterQuery, queryResource);

		Resource reportResource = reportModel.getResource(report.getReportDefinitionURL());
		reportResource.addProperty(SparqlReporting.reportParameter, pickerParam);
	}

	/**
	 * Delete a configuration picker parameter from the report
	 * 
	 * @param report
	 * @param reportModel
	 * @param pickerParam
	 */
	private static void deleteConfigurationPickerParameter(ReportDefinitionBean report, Model reportModel, Resource pickerParam) {
		Resource reportResource = reportModel.getResource(report.getReportDefinitionURL());
		// The link from the report is removed first, then every statement whose subject is the
		// picker. Statements elsewhere that use the picker as object are kept.
		reportModel.remove(reportResource, SparqlReporting.reportParameter, pickerParam);

		StmtIterator pickerStatements = reportModel.listStatements(pickerParam, null, (RDFNode) null);
		reportModel.remove(pickerStatements);
	}

	private ConfigurationUtil() {
	}
}

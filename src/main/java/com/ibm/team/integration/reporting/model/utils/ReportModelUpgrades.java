package com.ibm.team.integration.reporting.model.utils;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.filters.LimitScopeFilterItem;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.vocabulary.SparqlReporting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Contains methods implementing upgrades to reports/queries/parameters.  
 *
 */
public class ReportModelUpgrades {
	/**
	 * Applies a series of upgrades to the report model.
	 * @param report
	 * @param upgrades
	 */
	public static void upgradeReport(ReportDefinitionBean report, IUpgradeModel ... upgrades) {
		// Upgrades run in the given order, and each sees the changes made by earlier ones. Null or
		// no upgrades does nothing.
		if (upgrades != null) {
			for (IUpgradeModel upgrade : upgrades) {
				upgrade.upgrade(report);
			}
		}
	}
	
	
	public static interface IUpgradeModel {
		void upgrade(ReportDefinitionBean report);
	}
	
	/**
	 * An upgrade that looks to add a "Limit Scope" parameter to reports that do not already have such a parameter, and forces all parameters that support a limit scope to depend on this parameter.
	 *
	 */
	public static class LimitScopeFilterUpgrade implements IUpgradeModel {
		private static Logger logger = Logger.getLogger(LimitScopeFilterUpgrade.class.getName());

		private Locale locale;
		private ITDBResourceStore store;

		public LimitScopeFilterUpgrade(Locale locale, ITDBResourceStore store) {
			this.locale = locale;
			this.store = store;
		}

		@Override
		public void upgrade(ReportDefinitionBean report) {
			String qbo = null;
			// If the query cannot be loaded, or the QBO or definition model is missing, the report
			// is left untouched.
			try {
				QueryBean reportQuery = report.getReportQuery(store);
				qbo = reportQuery.getQueryBuilderOutput();
			} catch (Exception e) {
				logger.info(String.format("Unable to retrieve report query during report model upgrde for '%s'", report.getTitle()), e);
				return; //Could not retrieve report QBO for this report, don't attempt the upgrade
			}
			if (qbo == null) {
				return; //No QBO so don't attempt the upgrade
			}
			
			Model reportModel = report.getReportDefinitionModel();
			if (reportModel == null) {
				return; //No report definition model, so don't attempt the upgrade
			}

			
			//We want to know whether this report has a "Limit Scope" parameter; if it has one there is nothing to do
			//While doing this check we also want to collect up metamodel parameters with no parent so we can write
			//the limit scope parameter out as the parent of these unspecified params.
			ArrayList<Resource> noDependencyParams = new ArrayList<Resource>();
			Collection<Resource> reportParameters = report.getReportParameters();
			for (Resource reportParameter : reportParameters) {
				// Stopping at any limit-scope parameter makes the upgrade idempotent: a second run
				// finds the parameter added by the first and changes nothing.
				if (LimitScopeFilterItem.isResourceLimitScopeParameter(reportParameter)) {
					return; //A limit scope parameter was found so obviously we don't want to upgrade.
				}
				
				Resource queryKind = reportParameter.getPropertyResourceValue(SparqlReporting.parameterKind);
				// Only metamodel parameters without a dependsOnParameter are collected. Those that
				// already have a parent keep it.
				if (SparqlReporting.MetamodelKind.equals(queryKind)) {
					//This is a metamodel, does it have a parent parameter?
					if (!reportParameter.hasProperty(SparqlReporting.dependsOnParameter)) {
						//No parent parameter so lets keep track of this node
						noDependencyParams.add(reportParameter);
					}
				}
			}
			
			//Ok the report has no limit scope yet, add one to the report
			LimitScopeFilterItem limitScopeFilterItem = new LimitScopeFilterItem(locale, true);
			// The count is taken before the new parameter is added, so a report with three
			// parameters passes 4.
			Resource limitScopeParamResource = limitScopeFilterItem.writeParameterResource(report, reportParameters.size()+1);
			//Make it so
			report.addReportParameter(limitScopeParamResource);

			//Now lets walk through the parameters without a parent and make them dependents.
			for (Resource reportParameter : noDependencyParams) {
				// Clearing both properties first removes any leftover query variable. Each
				// collected parameter then ends with exactly one parent and one variable.
				reportParameter.removeAll(SparqlReporting.dependsOnParameter);
				reportParameter.removeAll(SparqlReporting.dependsOnParameterQueryVariable);
				//Wire it up as a dependent
				reportParameter.addProperty(SparqlReporting.dependsOnParameter, limitScopeParamResource);
				// Each dependent receives the limit-scope value through the "@projects" query
				// variable.
				reportParameter.addProperty(SparqlReporting.dependsOnParameterQueryVariable, "@projects");
			}
		}
	}
}

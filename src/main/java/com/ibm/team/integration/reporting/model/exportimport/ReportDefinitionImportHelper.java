/*
 * Connects report-definition import with translated properties. buildImportedLocaleData loads the
 * ".properties" data that belongs to a ".ttl" file, and importLocalizedProperties then adds
 * language-tagged literals to the model of the bean given to setReportDefinitionBean. Both of
 * those calls must come first, or importLocalizedProperties does nothing. The query title maps and
 * the variable-name flag are only stored here for other callers.
 */
package com.ibm.team.integration.reporting.model.exportimport;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReportDefinitionImportHelper {
	
	private Map<String, String> queryOldNewTitleMap;
	private Map<String, String> queryTitleToNameMap;
	private boolean useVarsInQueryNames;
	private ImportedLocalizedData importedLocalizedData;
	private ReportDefinitionBean reportDefinitionBean;

	public ReportDefinitionImportHelper(Map<String, String> queryTitleToNameMap, boolean useVarsInQueryNames) {
		this.queryTitleToNameMap = queryTitleToNameMap;
		this.useVarsInQueryNames = useVarsInQueryNames;
	}
	
	public Map<String, String> getQueryOldNewTitleMap() {
		return queryOldNewTitleMap;
	}

	public void setQueryOldNewTitleMap(Map<String, String> queryOldNewTitleMap) {
		this.queryOldNewTitleMap = queryOldNewTitleMap;
	}

	/**
	 * Assumes the name ends in ".ttl": the last four characters are replaced, so "a.ttl" becomes
	 * "a.properties". A name shorter than four characters makes substring throw.
	 */
	public ImportedLocalizedData buildImportedLocaleData(File reportDefinitonsFolder, String refdefFileName) {
		
		int suffixStart = refdefFileName.length()-".ttl".length();
		
		String propFileName=refdefFileName.substring(0,suffixStart)+".properties";
		importedLocalizedData = new ImportedLocalizedData(reportDefinitonsFolder, propFileName );
		return importedLocalizedData;
	}

	/**
	 * Holds one triple to be added after iteration has finished.
	 */
	static class TripleStruct {
		public TripleStruct(Resource s, Property p, RDFNode o) {
			this.s=s;
			this.p=p;
			this.o=o;
		}
		public Resource s;
		public Property p;
		public RDFNode o;
	}
	
	/**
	 * Every statement whose predicate is in ReportDefinitionBean.langPropeties receives one
	 * literal for each value in each base locale. New triples are collected first and added only
	 * after the loop, so the model is not changed while its statement iterator is open.
	 */
	public void importLocalizedProperties() {
		
		if (this.reportDefinitionBean == null || importedLocalizedData == null)
			return;
		Model model =  reportDefinitionBean.getReportDefinitionModel();
		if (model == null) {
			return;
		}
		List<TripleStruct> toAddList = new ArrayList<TripleStruct>();
		StmtIterator iter = model.listStatements();
		while(iter.hasNext()) {
			Statement srcStatement = iter.next();
			Resource s = srcStatement.getSubject();
			Property p = srcStatement.getPredicate();
			List<Literal> literalsForProperty = new ArrayList<Literal>();
			for (String locale : importedLocalizedData.getAllLocales()) {
				if (!ReportDefinitionBean.langPropeties.contains(p))
					continue;
				List<String> valueList=importedLocalizedData.getPropertyValues(s, p, locale);
				if (valueList == null)
					continue;
				for (String localizedValue : valueList)	{
					if (localizedValue == null)
						continue;
					Literal literal = model.createLiteral(localizedValue,locale);
					literalsForProperty.add(literal);
				}
			}
			// If exactly one localized value was found across all locales, it is added as a plain
			// literal without a language tag instead.
			if (literalsForProperty.size()==1) {
				String localizedValue = literalsForProperty.get(0).getValue().toString();
				literalsForProperty.clear();
				literalsForProperty.add(model.createLiteral(localizedValue));
			}
			for (Literal literal : literalsForProperty) {
				toAddList.add(new TripleStruct(s,p,literal));
			}
		}
		for (TripleStruct t: toAddList) {
			t.s.addProperty(t.p, t.o);
		}
	}


	public void setReportDefinitionBean(ReportDefinitionBean reportDefinitionBean) {
		this.reportDefinitionBean = reportDefinitionBean;
	}

	public Map<String, String> getQueryTitleToNameMap() {
		return queryTitleToNameMap;
	}

	public boolean useVarsInQueryName() {
		return useVarsInQueryNames;
	}


	public void setUseVarsInQueryName(boolean newValue) {
		useVarsInQueryNames = newValue;
	}


}

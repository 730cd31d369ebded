/*
 * Holds an export-data resource: a report identifier, a configuration string, and deduplicated
 * lists of filters, display filters and locales, plus the fields inherited from
 * IndividualResourceBean. It can be filled from a Jena model, an attribute map or a single RDF
 * resource, or left empty. The RDF paths first offer each statement to
 * assignBeanPropertyFromTriple for inherited properties. They then match the predicate against the
 * GW namespace joined to a local name.
 */
package com.ibm.team.integration.reporting.model.beans;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.SimpleSelector;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.rdf.model.impl.ResourceImpl;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.integration.reporting.common.beans.IndividualResourceBean;
import com.ibm.team.integration.reporting.model.utils.StringUtils;
import com.ibm.team.integration.reporting.model.utils.Utils;
import com.ibm.team.integration.reporting.model.vocabulary.GW;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExportDataBean extends IndividualResourceBean {
	private int reportIdentifier;
	private String configuration;
	private List<String> filters = new ArrayList<String>();
	private List<String> displayFilters = new ArrayList<String>();
	private List<String> locales= new ArrayList<String>();
    
    /**
     * title is reset to "" after the superclass constructor and before populateFromModel, so only
     * a title triple in the model can set it.
     */
    public ExportDataBean(Model model, String exportDataURL) {
		super(model);
		this.title="";
		populateFromModel(model, exportDataURL);
	}
    public ExportDataBean(Map<String, Object> attributes){
		super(attributes);
		this.title="";
		populateFromMap(attributes);
	}
	public ExportDataBean() {
		super();
		this.title="";
	}

    /**
     * Walks every property of the given resource; this constructor runs the implicit no-argument
     * super and does not set title to "".
     */
    public ExportDataBean(Resource variableRes){
		StmtIterator stmtIter = variableRes.listProperties();
		while ( stmtIter.hasNext() ) {
			Statement stmt = stmtIter.next();
			// Empty branch: a statement the inherited handler consumed needs no further matching.
			if (assignBeanPropertyFromTriple(stmt)) {
			} else {
				String predicate = stmt.getPredicate().getURI();
				RDFNode obj = stmt.getObject();
				// Predicates are compared as full URIs, GW namespace plus local name, and
				// unmatched ones are ignored. getInt and getString throw when the object is not a
				// literal of a matching kind.
				if ((GW.getURI()+"reportIdentifier").equals(predicate)) {
					this.reportIdentifier = obj.asLiteral().getInt();
				} else if ((GW.getURI()+"configuration").equals(predicate)) {
					this.configuration = obj.asLiteral().getString();
				} else if ((GW.getURI()+"locale").equals(predicate)) {
				    // Repeated triples of this kind accumulate in order through the add methods,
				    // which drop empty and duplicate values.
				    addLocale(obj.asLiteral().getString());	
				} else if ((GW.getURI()+"displayFilter").equals(predicate)) {
					addDisplayFilter(obj.asLiteral().getString());				
				} else if ((GW.getURI()+"filter").equals(predicate)) {
					addFilter(obj.asLiteral().getString());					
				} else if ((GW.getURI() + "inExportDataList")
                    .equals(predicate)) {
                // The object must be a resource; its URI becomes inList.
                inList = obj.asResource().getURI();
            }
				
			}
		}
	}
	
    public int getReportIdentifier() {
		return reportIdentifier;
	}
	public void setReportIdentifier(int reportIdentifier) {
		this.reportIdentifier = reportIdentifier;
	}
	public String getConfiguration() {
		return configuration;
	}
	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}

	/**
	 * Returns the live list, so a caller's edits change the bean. After setFilters, the bean
	 * shares the caller's list and addFilter modifies it.
	 */
	public List<String> getFilters() {
		return filters;
	}
	
	public void setFilters(List<String> filters) {
		this.filters = filters;
	}
	public void addFilter(String filter) {
		// Skips null, empty and already present values, so the list keeps first-seen order without
		// repeats.
		if ((!StringUtils.isNullOrEmpty(filter))&&(!this.filters.contains(filter))){
			this.filters.add(filter);
		}
	}
	public List<String> getDisplayFilters() {
		return displayFilters;
	}
	public void setDisplayFilters(List<String> displayFilters) {
		this.displayFilters = displayFilters;
	}
	
	public void addDisplayFilter(String displayFilter) {
		if ((!StringUtils.isNullOrEmpty(displayFilter))&&(!this.displayFilters.contains(displayFilter))){
			this.displayFilters.add(displayFilter);
		}
	}
	public List<String> getLocales() {
		return locales;
	}
	public void setLocales(List<String> locales) {
		this.locales = locales;
	}
	public void addLocale(String locale) {
		if ((!StringUtils.isNullOrEmpty(locale))&&(!this.locales.contains(locale))){
			this.locales.add(locale);
		}
	}
	/**
	 * A key is used only when its value has the expected type; a value of any other type is
	 * silently ignored. A map holds one value per key, so this path adds at most one locale,
	 * filter and display filter.
	 */
	@SuppressWarnings("unchecked")
	protected void populateFromMap(Map<String,Object> attributes) {
		for (String attrKey : attributes.keySet()) {
			Object attribute = attributes.get(attrKey);
			if ("identifier".equals(attrKey) && attribute instanceof Integer) {
				this.identifier = (Integer) attribute;
			}
			if ("reportIdentifier".equals(attrKey) && attribute instanceof Integer) {
				this.reportIdentifier = (Integer) attribute;
			}
			if ("configuration".equals(attrKey) && attribute instanceof String) {
				this.configuration = (String) attribute;
			}
			if ("locale".equals(attrKey) && attribute instanceof String) {
				this.addLocale((String) attribute);
			}
			if ("filter".equals(attrKey) && attribute instanceof String) {
				this.addFilter((String) attribute);
			}
			if ("displayFilter".equals(attrKey) && attribute instanceof String) {
				this.addDisplayFilter((String) attribute);
			}
			if ("inExportDataList".equals(attrKey) && attribute instanceof String) {
            	this.inList = (String) attribute;
            }
		}
		// Fallback used only while identifier is still 0 after the loop: the index is derived from
		// the exportdataUrl entry, which must be a String or the cast throws.
		if (this.identifier==0 && attributes.get("exportdataUrl") !=null) {
			this.identifier = Utils.urlToIndex((String) attributes.get("exportdataUrl"));
		}
	}

	@SuppressWarnings("deprecation")
	private void populateFromModel(Model model, String exportDataURL) {
		{
			// The first subject typed GW.ExportData replaces the passed URL. The passed URL is
			// used only when the model has no such subject.
			StmtIterator stmtIt = model.listStatements(new SimpleSelector(null, RDF.type, GW.ExportData));
			if ( stmtIt.hasNext() ) {
				Statement stmt = stmtIt.next();
				Resource userRes = stmt.getSubject().asResource();
				exportDataURL = userRes.getURI();
			}
			// Lists every statement whose subject is the chosen export-data URL.
			stmtIt = model.listStatements(new SimpleSelector(new ResourceImpl(exportDataURL), null, (RDFNode) null));
			while (stmtIt.hasNext()) {
				Statement stmt = stmtIt.next();
				if (assignBeanPropertyFromTriple(stmt)) {
				} else {
					String predicate = stmt.getPredicate().getURI();
					RDFNode obj = stmt.getObject();
					if ((GW.getURI()+"reportIdentifier").equals(predicate)) {
						this.reportIdentifier = obj.asLiteral().getInt();
					} else if ((GW.getURI()+"configuration").equals(predicate)) {
						this.configuration = obj.asLiteral().getString();
					} else if ((GW.getURI()+"filter").equals(predicate)) {
						this.addFilter(obj.asLiteral().getString());
					} else if ((GW.getURI()+"displayFilter").equals(predicate)) {
						this.addDisplayFilter(obj.asLiteral().getString());
					} else if ((GW.getURI()+"locale").equals(predicate)) {
					    this.addLocale(obj.asLiteral().getString());	
					} else if ((GW.getURI() + "inExportDataList")
                        .equals(predicate)) {
	                    inList = obj.asResource().getURI();
	                }
				}
			}
		}
	}

	/**
	 * Returns true when the superclass consumed the statement, which tells the callers to skip the
	 * GW predicate matching.
	 */
	protected boolean assignBeanPropertyFromTriple(Statement stmt) {
      if (super.assignBeanPropertyFromTriple(stmt)) return true;
      return false;
   }
}

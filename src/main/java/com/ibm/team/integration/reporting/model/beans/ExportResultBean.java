/*
 * Holds an export result: result type, result URL, status text, summary and an optional schedule,
 * plus the fields inherited from IndividualResourceBean. It is filled either from an attribute map
 * or from a Jena model. The model path reads the result's own statements, then builds a
 * ScheduleBean from a schedule link found anywhere in the model. The tag methods edit the
 * inherited tag list directly.
 */
package com.ibm.team.integration.reporting.model.beans;

import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.SimpleSelector;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.rdf.model.impl.ResourceImpl;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.integration.reporting.common.beans.IndividualResourceBean;
import com.ibm.team.integration.reporting.model.utils.StringUtils;
import com.ibm.team.integration.reporting.model.utils.Utils;
import com.ibm.team.integration.reporting.model.vocabulary.GW;

import java.util.List;
import java.util.Map;

public class ExportResultBean extends IndividualResourceBean {
	
	public enum ResultType {DOCGEN,EXCEL};
	public enum Status {FAILED,RUNNING,COMPLETED};
    
    /**
     * Defaulting to "" lets getters return empty text instead of null when the source lacks the
     * property; getHasSummary treats "" as no summary.
     */
    private String resultType = "";
    private String resultUrl="";
	/**
	 * Stays null unless the map or the model supplies a schedule.
	 */
	private ScheduleBean schedule;
    private String status = "";
    private String summary = "";

	public ExportResultBean(Map<String, Object> attributes) {
		super(attributes);
		populateFromMap(attributes);
	}
	
	public ExportResultBean(Model model, String exportResultURL) {
		super(model);
		populatefromModel(model, exportResultURL);
	}
	
	public ExportResultBean() {
		super();
	}
	
	public String getResultType() {
		return resultType;
	}
	public void setResultType(String resultType) {
		this.resultType = resultType;
	}
	public String getResultUrl() {
		return resultUrl;
	}
	public void setResultUrl(String resultUrl) {
		this.resultUrl = resultUrl;
	}
    public ScheduleBean getSchedule() {
		return schedule;
	}
	public void setSchedule(ScheduleBean schedule) {
		this.schedule = schedule;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	/**
	 * Sets the inherited fields itself as well as this class's own. Dates are accepted only as
	 * XSDDateTime and stored as that value's toString text. Values of an unexpected type are
	 * ignored.
	 */
	@SuppressWarnings("unchecked")
	protected void populateFromMap(Map<String,Object> attributes) {
		for (String attrKey : attributes.keySet()) {
			Object attribute = attributes.get(attrKey);
			if ("title".equals(attrKey) && attribute instanceof String) {
				this.title = (String) attribute;
			}
			if ("description".equals(attrKey) && attribute instanceof String) {
				this.description = (String) attribute;
			}
			if ("creator".equals(attrKey) && attribute instanceof String) {
				this.creator = (String) attribute;
			}
			if ("created".equals(attrKey) && attribute instanceof XSDDateTime) {
				this.created = ((XSDDateTime) attribute).toString();
			}
			if ("modifiedBy".equals(attrKey) && attribute instanceof String) {
				this.modifiedBy = (String) attribute;
			}
			if ("modified".equals(attrKey) && attribute instanceof XSDDateTime) {
				this.modified = ((XSDDateTime) attribute).toString();
			}
			if ("identifier".equals(attrKey) && attribute instanceof Integer) {
				this.identifier = (Integer) attribute;
			}
            if ("visibility".equals(attrKey) && attribute instanceof String) {
                this.visibility = (String) attribute;
            }
			if ("resultType".equals(attrKey) && attribute instanceof String) {
				this.resultType = (String) attribute;
			}
			if ("resultUrl".equals(attrKey) && attribute instanceof String) {
				this.resultUrl = (String) attribute;
			}
			if ("status".equals(attrKey) && attribute instanceof String) {
				this.status = (String) attribute;
			}
			if ("summary".equals(attrKey) && attribute instanceof String) {
				this.summary = (String) attribute;
			}
			// Either the DC terms local name "subject" or the key "tag" adds a tag.
			if ((DCTerms.subject.getLocalName().equals(attrKey) || "tag"
                    .equals(attrKey)) && attribute instanceof String) {
				this.addTag((String) attribute);
			}
            if ((DCTerms.contributor.getLocalName().equals(attrKey) || "contributor"
                    .equals(attrKey)) && attribute instanceof String) {
                this.addContributor((String) attribute);
            }
			if ("inExportResultList".equals(attrKey) && attribute instanceof String) {
            	this.inList = (String) attribute;
            }
			// The key is capitalized, and the value must already be a ScheduleBean; no conversion
			// is done.
			if ("Schedule".equals(attrKey) && attribute instanceof ScheduleBean) {
				this.schedule = (ScheduleBean) attribute;
			}			
		}
		// Fallback used only while identifier is still 0: the index is derived from the
		// exportresultUrl entry, which must be a String.
		if (this.identifier==0 && attributes.get("exportresultUrl") !=null) {
			this.identifier = Utils.urlToIndex((String) attributes.get("exportresultUrl"));
		}
	}
	@SuppressWarnings("deprecation")
	private void populatefromModel(Model model, String exportResultURL) {
		{
			// The first subject typed GW.ExportResult replaces the passed URL; otherwise the
			// passed URL is used.
			StmtIterator stmtIt = model.listStatements(new SimpleSelector(null, RDF.type, GW.ExportResult));
			if ( stmtIt.hasNext() ) {
				Statement stmt = stmtIt.next();
				Resource userRes = stmt.getSubject().asResource();
				exportResultURL = userRes.getURI();
			}
			stmtIt = model.listStatements(new SimpleSelector(new ResourceImpl(exportResultURL), null, (RDFNode) null));
			while (stmtIt.hasNext()) {
				Statement stmt = stmtIt.next();
				if (assignBeanPropertyFromTriple(stmt)) {
				} else {
					String predicate = stmt.getPredicate().getURI();
					RDFNode obj = stmt.getObject();
					// Each match reads a literal string, except inExportResultList, whose object
					// must be a resource.
					if ((GW.getURI()+"resultType").equals(predicate)) {
						this.resultType = obj.asLiteral().getString();  
					} else if ((GW.getURI()+"visibility").equals(predicate)) {
					    this.visibility = obj.asLiteral().getString();
					} else if ((GW.getURI()+"resultUrl").equals(predicate)) {
						this.resultUrl = obj.asLiteral().getString();
					} else if ((GW.getURI()+"inExportResultList").equals(predicate)) {
                        this.inList = obj.asResource().getURI();
                 } else if ((GW.getURI()+"status").equals(predicate)) {
                        this.status = obj.asLiteral().getString();
                 } else if ((GW.getURI()+"summary").equals(predicate)) {
                        this.summary = obj.asLiteral().getString();
				 } else if ("http://purl.org/dc/terms/contributor".equals(predicate)) {
	                 this.addContributor(obj.asLiteral().getString());
                }
				}
			}
		}
		{
			// Searches the whole model, not only this result's subject, for schedule links. Each
			// match rebuilds the ScheduleBean from the object's URI, so with several links the
			// last one listed wins.
			StmtIterator stmtIt = model.listStatements(new SimpleSelector(null, GW.ExportResultSchedule, (RDFNode) null));
			while(stmtIt.hasNext()){
			Statement stmt = stmtIt.next();
			Resource scheduleRes = stmt.getObject().asResource();
			String scheduleURL = scheduleRes.getURI();
			this.schedule = new ScheduleBean(model, scheduleURL);
		    }
		}
	}
	
    /**
     * True only when summary is non-null and non-empty.
     */
    public boolean getHasSummary() {
        return !StringUtils.isNullOrEmpty(summary);
    }

    /**
     * Appends without checking for duplicates, so a tag already present is added again.
     */
    public void addAndUpdateTags(List<String> newTags, String locale) {
        // The locale is ignored.
        this.getTags().addAll(newTags);
    }

    /**
     * Tags not present in the list are skipped; the rest are removed one call each.
     */
    public void removeAndUpdateTags(List<String> tagsToRemove, String locale) {
        // The locale is ignored.
        for (String tagToRemove : tagsToRemove) {
            if (this.getTags().contains(tagToRemove)) {
                this.getTags().remove(tagToRemove);
            }
        }
    }	
}

/*
 * References one report definition by its integer identifier and carries the title, description,
 * creator, category and report name ID used in catalog listings. The constructors chain down to
 * the six-argument one, so each instance gets a category and passes one tag to addTag. The default
 * instance uses identifier -1 and empty strings. Its page and gadget URLs are derived from the
 * identifier through SR_Utils.
 */
package com.ibm.team.integration.reporting.model.beans;

import com.ibm.team.integration.reporting.common.beans.IndividualResourceBean;
import com.ibm.team.integration.reporting.model.utils.SR_Utils;

import java.util.Map;

/*********************************************************
 * Name | Bean referencing a single reportdefinition
 *  
 *********************************************************/

public class ReportDefinitionReferenceBean extends IndividualResourceBean
{
	protected String category;
	/**
	 * No constructor sets this; only setReportNameID assigns it, so it stays null until then.
	 */
	protected String reportNameID;

	public ReportDefinitionReferenceBean()
	{
		this(-1, "", "", "", "");
	}

	public ReportDefinitionReferenceBean(int id, String title, String description, String creator, String category)
	{
		this(id, title, description, creator, category, "");
	}
	
	public ReportDefinitionReferenceBean(int id, String title, String description, String creator, String category, String tag)
	{
		super(title, description, id, creator);
		this.category = category;
		this.addTag(tag);
	}

	public String getUrl()
	{
		return SR_Utils.indexToReportDefinitionUrl(this.identifier);
	}

	public String getGadgetUrl()
	{
		return SR_Utils.indexToReportDefinitionGadgetUrl(this.identifier);
	}

	public int getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier(int identifier)
	{
		this.identifier = identifier;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public String getReportNameID()
	{
		return reportNameID;
	}

	public void setReportNameID(String reportNameID)
	{
		this.reportNameID = reportNameID;
	}

	/**
	 * Empty, so no field is filled from an attribute map through this hook.
	 */
	protected void populateFromMap(Map<String, Object> attributes)
	{
	}
}

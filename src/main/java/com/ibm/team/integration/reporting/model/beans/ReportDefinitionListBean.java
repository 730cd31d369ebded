/*
 * Holds a list of report definition references with list-level metadata and renders it three ways:
 * as a hand-built RDF/XML catalog string, as a Jena-built widget catalog kept in a cached model,
 * and as an RDF model of the list itself. Both catalog methods include a member only if it is
 * public, or if it is private but published and the user read from the request headers is its
 * contributor or creator. populateFromMap and the setters fill the metadata that serializeToRDF
 * writes out. The catalog methods cast every member to ReportDefinitionReferenceBean, so all
 * members must be that type and non-null.
 */
package com.ibm.team.integration.reporting.model.beans;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.ibm.team.integration.reporting.common.beans.ResourceBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.utils.HttpUtil;
import com.ibm.team.integration.reporting.common.utils.Utils;
import com.ibm.team.integration.reporting.model.messages.SGSMessages;
import com.ibm.team.integration.reporting.model.utils.SR_Utils;
import com.ibm.team.integration.reporting.model.vocabulary.GW;
import com.ibm.team.integration.reporting.model.vocabulary.WidgetCatalog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/*********************************************************
 * Name | Bean for a list of reportdefinitions
 *  
 *********************************************************/

public class ReportDefinitionListBean
{
	/**
	 * Built on the first getWidgetCatalog call and reused afterwards, so later requests get the
	 * catalog computed for the first request's user and locale.
	 */
	protected Model widgetCatalogModel = null;

	/**
	 * Null until setMembers is called; addReportDefinitionReference and all three output methods
	 * need a non-null array.
	 */
	ResourceBean[] members;
	private String title;
	private String description = "";
	private String created = "";
	private String creator = "";
	private String modified = "";
	private String modifiedBy = "";
	/**
	 * This class stores and serializes the value but never increments it.
	 */
	private int nextIdentifier;

	public ResourceBean[] getMembers()
	{
		return members;
	}

	public void setMembers(ResourceBean[] members)
	{
		this.members = members;
	}

	/**
	 * Each call copies the whole array into one a slot longer. The new reference is built by the
	 * five-argument constructor, which passes an empty tag.
	 */
	public void addReportDefinitionReference(int id, String title, String description, String creator, String category)
	{
		ReportDefinitionReferenceBean r = new ReportDefinitionReferenceBean(id, title, description, creator, category);
		members = Arrays.copyOf(members, members.length + 1);
		members[members.length - 1] = r;
	}

	private void outputTag(StringBuffer buffer, String tag, String content)
	{
		outputTag(buffer, tag, null, content);
	}

	/**
	 * Writes an opening tag with the given attributes, then the content, a closing tag and a
	 * newline. Attribute values and content are appended unescaped, so callers must pass
	 * already-safe text, and attributes appear in HashMap iteration order.
	 */
	private void outputTag(StringBuffer buffer, String tag, Map<String, String> tagProps, String content)
	{
		buffer.append("<" + tag);

		if (tagProps != null && tagProps.size() > 0)
		{
			for (String tagProp : tagProps.keySet())
			{
				buffer.append(" " + tagProp + "=\"" + tagProps.get(tagProp) + "\"");
			}
		}

		buffer.append(">");
		buffer.append(content);
		buffer.append("</" + tag + ">\n");
	}

	/**
	 * Rebuilds the XML string by hand on every call and caches nothing; the result is an rdf:RDF
	 * root wrapping one catalog-entry element per visible member.
	 */
	public String getCLMWidgetCatalog(HttpServletRequest request)
	{
		StringBuffer catalogRDF = new StringBuffer();
		StringBuffer catalogList = new StringBuffer();
		int i = 0;
		for (ResourceBean bean : this.members)
		{
			ReportDefinitionReferenceBean repdef = (ReportDefinitionReferenceBean) bean;
			String reportVisibility = repdef.getVisibility();

			// The user URL is read from the request headers for each member, and true is passed as
			// the extra argument, which getWidgetCatalog does not pass.
			if ("public".equals(reportVisibility) || (repdef.isPrivatePublished() && repdef.isContributorOrCreator(HttpUtil.getAuthenticatedUserURLFromHeaders(request), true)))
			{
			List<String> resourceTags = repdef.getTags();

			StringBuffer catalogEntry = new StringBuffer();

			outputTag(catalogEntry, "dc:description", repdef.getDescription4UI());
			outputTag(catalogEntry, "dc:title", repdef.getTitle4UI());
			outputTag(catalogEntry, "dc:type", "org.opensocial.gadget");
			outputTag(catalogEntry, "ju:widgetUri", repdef.getGadgetUrl());
			outputTag(catalogEntry, "ju:gadgetable", "false");

			// The reference bean constructors never set reportNameID, and a null value is appended
			// by StringBuffer as the text null.
			outputTag(catalogEntry, "sr:reportNameID", repdef.getReportNameID());

			if (resourceTags != null && !resourceTags.isEmpty())
			{
				for (String tag : resourceTags)
				{
					// Tags are made safe here because outputTag does not escape content; title and
					// description come from the bean's 4UI getters.
					outputTag(catalogEntry, "ju:category", Utils.getSafeHTMLStr(tag));
				}
			}

			// For index 7 this gives the application URL followed by reportdefinition/7.png?mode=,
			// to which icon, preview or thumb is appended below.
			String imageURL = AppConfiguration.getInstance().getAppURL() + "reportdefinition/" + repdef.getIndex() + ".png?mode=";

			// The same map is reused: each put replaces the single rdf:resource value before the
			// next tag is written.
			Map<String, String> imgProps = new HashMap<String, String>();
			imgProps.put("rdf:resource", imageURL + "icon");
			outputTag(catalogEntry, "ju:icon", imgProps, "");

			imgProps.put("rdf:resource", imageURL + "preview");
			outputTag(catalogEntry, "ju:preview", imgProps, "");

			imgProps.put("rdf:resource", imageURL + "thumb");
			outputTag(catalogEntry, "ju:thumbnail", imgProps, "");

			Map<String, String> tagProps = new HashMap<String, String>();
			// Only visible members are counted, so ids run entry1, entry2 and so on with no gaps.
			tagProps.put("xml:id", "entry" + (++i));
			outputTag(catalogList, "ju:catalog-entry", tagProps, catalogEntry.toString());
		}
		}
		// These declarations become attributes of the root element, in HashMap iteration order.
		Map<String, String> namespaces = new HashMap<String, String>();
		namespaces.put("xmlns:rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
		namespaces.put("xmlns:ju", "http://jazz.net/ns/ui#");
		namespaces.put("xmlns:dc", "http://purl.org/dc/terms/");
		namespaces.put("xmlns:sr", "http://jazz.net/ns/reporting/sparqlreporting#");

		catalogRDF.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		outputTag(catalogRDF, "rdf:RDF", namespaces, catalogList.toString());

		return catalogRDF.toString();
	}

	/**
	 * Return the widget catalog of the visible report definitions, serialized as RDF/XML
	 * @return the RDF/XML catalog
	 */
	public String getWidgetCatalog(HttpServletRequest request)
	{
		// The model is built only once; later calls go straight to serializing the cached model.
		if(widgetCatalogModel == null)
		{
			widgetCatalogModel = ModelFactory.createDefaultModel();
	
			// setup the default catalog prefixes
			widgetCatalogModel.setNsPrefixes(PrefixMapping.Standard);
			widgetCatalogModel.setNsPrefix("dcterms", DCTerms.getURI());
			widgetCatalogModel.setNsPrefix("wui", "http://jazz.net/ns/wui#");
			widgetCatalogModel.setNsPrefix("ldp", "http://www.w3.org/ns/ldp#");
	
			//setup the catalog header
			String catalogURL = AppConfiguration.getInstance().getAppURL()+"reportdefinition"+"/"+"widget_catalog";
			// The catalog resource is typed both as a widget catalog and as a container, and its
			// title joins a localized name with the application URL.
			Resource catalogResource = widgetCatalogModel.createResource(catalogURL,WidgetCatalog.WidgetCatalog);
			catalogResource.addProperty(RDF.type,WidgetCatalog.Container);
			catalogResource.addProperty(DCTerms.title,SGSMessages.getClientString("Resources_GadgetCatalogName", request)+" "+AppConfiguration.getInstance().getAppURL());
	
			// now for each report definition add an entry
			int i = 0;
			for (ResourceBean bean : this.members)
			{
				ReportDefinitionReferenceBean repdef = (ReportDefinitionReferenceBean) bean;
			
				String reportVisibility = repdef.getVisibility();

				// Same visibility rule as getCLMWidgetCatalog, except that isContributorOrCreator
				// is called without its extra argument.
				if ("public".equals(reportVisibility) || (repdef.isPrivatePublished() && repdef.isContributorOrCreator(HttpUtil.getAuthenticatedUserURLFromHeaders(request))))
				{
					// create the CatalogEntry
					Resource entryResource = widgetCatalogModel.createResource(
							catalogURL+"#"+"entry"+(++i),
							WidgetCatalog.WidgetCatalogEntry);
					// first populate the catalog entry
					entryResource.addProperty(DCTerms.title,repdef.getTitle());
					entryResource.addProperty(DCTerms.description,repdef.getDescription());
					// A category is added only when it is non-empty, which requires getCategory to
					// return non-null.
					if(repdef.getCategory().length() > 0) entryResource.addProperty(WidgetCatalog.category,repdef.getCategory());
					// The creator string is used as a resource URI.
					entryResource.addProperty(DCTerms.creator,widgetCatalogModel.createResource(repdef.getCreator()));
					entryResource.addProperty(WidgetCatalog.widgetType, WidgetCatalog.OpenSocialGadget);
					entryResource.addProperty(WidgetCatalog.widgetDefinition, repdef.getGadgetUrl());
	
					// now link to from the catalog resource
					catalogResource.addProperty(RDFS.member,entryResource);
				}
			}
		}
		// Jena writes RDF/XML to the byte stream as UTF-8, so the bytes are decoded with the same
		// charset.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		widgetCatalogModel.write(out, "RDF/XML");
		String catalog = new String(out.toByteArray(), Charset.forName("UTF-8"));
		
		return catalog;
	}

	/**
	 * Releases the cached model but leaves the field set, so getWidgetCatalog will not rebuild the
	 * model after this call.
	 */
	public void closeWidgetCatalogModel()
	{
		if(widgetCatalogModel != null)
			widgetCatalogModel.close();
	}
	
	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getCreated()
	{
		return created;
	}

	public void setCreated(String created)
	{
		this.created = created;
	}

	public String getCreator()
	{
		return creator;
	}

	public void setCreator(String creator)
	{
		this.creator = creator;
	}

	public String getModified()
	{
		return modified;
	}

	public void setModified(String modified)
	{
		this.modified = modified;
	}

	public String getModifiedBy()
	{
		return modifiedBy;
	}

	public void setModifiedBy(String modifiedBy)
	{
		this.modifiedBy = modifiedBy;
	}

	public int getNextIdentifier()
	{
		return nextIdentifier;
	}

	public void setNextIdentifier(int nextIdentifier)
	{
		this.nextIdentifier = nextIdentifier;
	}

	/**
	 * Keys are the local names of the DCTerms properties (title, description, creator, created,
	 * modified) plus modifiedBy and nextIdentifier. Unknown keys and values of another type are
	 * ignored, and fields whose keys are missing keep their defaults.
	 */
	public void populateFromMap(Map<String, Object> attributes)
	{
		for (String attrKey : attributes.keySet())
		{
			Object attribute = attributes.get(attrKey);
			if (DCTerms.title.getLocalName().equals(attrKey) && (attribute instanceof String))
			{
				this.title = (String) attribute;
			}
			if (DCTerms.description.getLocalName().equals(attrKey) && (attribute instanceof String))
			{
				this.description = (String) attribute;
			}
			if (DCTerms.creator.getLocalName().equals(attrKey) && (attribute instanceof String))
			{
				this.creator = (String) attribute;
			}
			if (DCTerms.created.getLocalName().equals(attrKey) && (attribute instanceof XSDDateTime))
			{
				// The date is kept in its lexical string form, which serializeToRDF turns back
				// into an xsd:dateTime literal.
				this.created = ((XSDDateTime) attribute).toString();
			}
			if ("modifiedBy".equals(attrKey) && (attribute instanceof String))
			{
				this.modifiedBy = (String) attribute;
			}
			if (DCTerms.modified.getLocalName().equals(attrKey) && (attribute instanceof XSDDateTime))
			{
				this.modified = ((XSDDateTime) attribute).toString();
			}
			if ("nextIdentifier".equals(attrKey) && (attribute instanceof Integer))
			{
				this.nextIdentifier = ((Integer) attribute);
			}
		}
	}
	
	  /**
	   * Builds a new model on each call for the caller to own: resourceName gets one
	   * memberReportDefinition link per reference member, plus the list metadata as properties.
	   */
	  public Model serializeToRDF(String resourceName, Resource resourceType) {
	    Model model = ModelFactory.createDefaultModel();
	    Resource listResource = model.createResource(resourceName, resourceType);


	    for (ResourceBean member : getMembers()) {
	      String memberURL = null;
	      // Members of other types are left out without error, as are references for which
	      // SR_Utils returns a null URL.
	      if (member instanceof ReportDefinitionReferenceBean) {
	        ReportDefinitionReferenceBean reportDefinitionReferenceBean = (ReportDefinitionReferenceBean)member;
	        
	        memberURL = SR_Utils.indexToReportDefinitionUrl(reportDefinitionReferenceBean.getIndex());
	        if (memberURL != null) {
	          listResource.addProperty(model.createProperty("http://jazz.net/ns/reporting/sparqlreporting#memberReportDefinition"), model.createResource(memberURL));
	        }
	      }
	    }

	    listResource.addProperty(model.createProperty(GW.getURI() + "inGateway"), model.createResource(AppConfiguration.getInstance().getAppURL() + "service"));
	    // The int becomes a typed literal; for example, 12 is written as an xsd:int value.
	    listResource.addProperty(model.createProperty(GW.getURI() + "nextIdentifier"), model.createTypedLiteral(getNextIdentifier()));
	    listResource.addProperty(model.createProperty(DCTerms.description.getNameSpace(), DCTerms.description.getLocalName()), model.createTypedLiteral(getDescription()));
	    listResource.addProperty(model.createProperty(DCTerms.title.getNameSpace(), DCTerms.title.getLocalName()), model.createTypedLiteral(getTitle()));
	    // Creator and modifiedBy are written as resources, so they must hold URIs; created and
	    // modified must be in xsd:dateTime lexical form.
	    listResource.addProperty(model.createProperty(DCTerms.creator.getNameSpace(), DCTerms.creator.getLocalName()), model.createResource(getCreator()));
	    listResource.addProperty(model.createProperty(DCTerms.created.getNameSpace(), DCTerms.created.getLocalName()), model.createTypedLiteral(getCreated(), XSDDatatype.XSDdateTime));
	    listResource.addProperty(model.createProperty(DCTerms.modified.getNameSpace(), DCTerms.modified.getLocalName()), model.createTypedLiteral(getModified(), XSDDatatype.XSDdateTime));
	    listResource.addProperty(model.createProperty(GW.getURI() + "modifiedBy"), model.createResource(getModifiedBy()));



	    return model;
	  }
	
}

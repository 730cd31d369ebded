/*
 * Builds a report folder from one of three sources: an RDF model, a map of attribute values, or
 * explicit arguments. Every path first creates empty subfolder and report lists and then fills
 * them. Entries in those lists are strings of the form name::url, which toString splits to render
 * an HTML view of the folder, its parent and its children as escaped links. populateFromMap sets
 * the fields shared with the superclass (title, created, identifier and others) directly.
 * populateFromModel instead lets the superclass claim each matching triple before checking the
 * folder-specific predicates.
 */
package com.ibm.team.integration.reporting.model.beans;

import com.hp.hpl.jena.datatypes.xsd.XSDDateTime;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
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
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;

public class FolderBean extends IndividualResourceBean {
	private static Logger folderBnLogger = Logger.getLogger(FolderBean.class
			.getName());
	private String folderURL;
	/**
	 * Entries are expected as name::url, and toString needs the :: separator in every entry of
	 * this list and of reports.
	 */
	private List<String> subFolders;
	private List<String> reports;

	public FolderBean(Model model, String folderURL) {
		super(model);
		populateFromModel(model, folderURL);
	}

	public FolderBean(Map<String, Object> attributes) {
		super(attributes);
		populateFromMap(attributes);
	}

	/**
	 * The creation time is set to now as an xsd:dateTime string. The subfolder and report lists
	 * are created here.
	 */
	public FolderBean() {
		this.subFolders = new ArrayList<String>();
		this.setReports(new ArrayList<String>());
		Calendar created = Calendar.getInstance();
		String dateTimeCreated = DatatypeConverter.printDateTime(created);

		this.created = dateTimeCreated;
	}

	public FolderBean(String title, String description, String owner,
			String name, String url, String pFolder, List<String> contributors) {
		// The identifier is passed as 0, and unlike populateFromMap there is no fallback that
		// derives it from the URL.
		super(title, description, 0, owner);
		this.folderURL = url;
		this.subFolders = new ArrayList<String>();
		this.setReports(new ArrayList<String>());
		Calendar created = Calendar.getInstance();
		String dateTimeCreated = DatatypeConverter.printDateTime(created);
		this.created = dateTimeCreated;
		this.setParentFolder(pFolder);

		// The superclass contributors are replaced only when StringUtils reports the given list as
		// not null or empty; the caller's list object itself is stored.
		if (StringUtils.isNullOrEmpty(contributors) == false) {
			this.contributors = contributors;
		}

	}

	protected void populateFromMap(Map<String, Object> attributes) {

		// Fresh lists are needed because the loop below appends to them through the getters.
		this.subFolders = new ArrayList<String>();
		this.setReports(new ArrayList<String>());
		// Keys match case-sensitively, and a value of an unexpected type is ignored. Because a map
		// holds each key once, a map can supply at most one subfolder and one report.
		for (String attrKey : attributes.keySet()) {
			Object attribute = attributes.get(attrKey);
			if ("title".equals(attrKey) && (attribute instanceof String)) {
				this.title = ((String) attribute);
			}
			if ("description".equals(attrKey) && (attribute instanceof String)) {
				this.description = ((String) attribute);
			}
			if ("creator".equals(attrKey) && (attribute instanceof String)) {
				this.creator = ((String) attribute);
			}
			if ("created".equals(attrKey)
					&& (attribute instanceof XSDDateTime)) {
				this.created = ((XSDDateTime) attribute).toString();
			}
			if ("modifiedBy".equals(attrKey) && (attribute instanceof String)) {
				this.modifiedBy = ((String) attribute);
			}
			if ("modified".equals(attrKey)
					&& (attribute instanceof XSDDateTime)) {
				this.modified = ((XSDDateTime) attribute).toString();
			}
			if ("identifier".equals(attrKey)
					&& (attribute instanceof Integer)) {
				this.identifier = ((Integer) attribute);
			}
			if ("parentfolder".equals(attrKey) && (attribute instanceof String)) {
				this.setParentFolder((String) attribute);
			}
			if ("folderurl".equals(attrKey) && (attribute instanceof String)) {
				this.folderURL = (String) attribute;
			}
			if ("subfolder".equals(attrKey) && (attribute instanceof String)) {
				this.getSubFolders().add((String) attribute);
			}
			if ("reportinfolder".equals(attrKey)
					&& (attribute instanceof String)) {
				this.getReports().add((String) attribute);
			}
		}
		// When no Integer identifier was supplied, it is derived from folderurl by
		// Utils.urlToIndex, so the folderurl value must be a String here.
		if ((identifier == 0) && (attributes.get("folderurl") != null)) {
			this.identifier = Utils.urlToIndex((String) attributes
					.get("folderurl"));
		}
	}

	private void populateFromModel(Model model, String folderURL) {
		this.subFolders = new ArrayList<String>();
		this.setReports(new ArrayList<String>());

		// If the model has a subject typed gw:Folder, the first such subject's URI replaces the
		// passed folderURL as the resource whose statements are read.
		StmtIterator stmtIt = model.listStatements(new SimpleSelector(null,
				RDF.type, GW.Folder));
		if (stmtIt.hasNext()) {
			Statement stmt = stmtIt.next();
			folderURL = stmt.getSubject().asResource().getURI();
		}
		// A null predicate and a null object select every statement whose subject is the folder
		// resource.
		stmtIt = model.listStatements(new SimpleSelector(new ResourceImpl(
				folderURL), null, (RDFNode) null));
		while (stmtIt.hasNext()) {
			Statement stmt = stmtIt.next();
			// Triples the superclass consumes skip the folder-specific checks below.
			if (assignBeanPropertyFromTriple(stmt))
				continue;
			String predicate = stmt.getPredicate().getURI();
			RDFNode obj = stmt.getObject();

			// Predicates are compared as full URIs in the GW namespace, and their objects must be
			// literals because asLiteral is called on them.
			String test = GW.getURI() + "subfolder";
			String test2 = GW.getURI() + "reportinfolder";
			String test3 = GW.getURI() + "parentfolder";
			if ((test).equals(predicate)) {
				this.getSubFolders().add(obj.asLiteral().getString());
			} else if ((test2).equals(predicate)) {
				this.getReports().add(obj.asLiteral().getString());
			} else if ((test3).equals(predicate)) {
				super.setParentFolder(obj.asLiteral().getString());
			}
		}
	}

	/**
	 * Only delegates, so FolderBean adds no triples of its own here; the result tells
	 * populateFromModel whether the statement was consumed.
	 */
	protected boolean assignBeanPropertyFromTriple(Statement stmt) {
		if (super.assignBeanPropertyFromTriple(stmt))
			return true;
		return false;
	}

	public String toString() {
		// The title and parent name go through Utils.getSafeHTMLStr, while URLs go through
		// escapeHtml so a quote cannot end the href attribute. A null parent folder renders as an
		// empty link.
		String objStr = "folderName : " + Utils.getSafeHTMLStr(title)
				+ "<br />folderURL :  <a href=\"" + escapeHtml(folderURL) + "\">"
				+ escapeHtml(folderURL)
				+ "</a> " + "<br />parentFolder :  <a href=\""
				+ escapeHtml(super.getParentFolder())
				+ "\">"
				+ Utils.getSafeHTMLStr(super.getParentFolder() == null ? ""
						: super.getParentFolder()) + "</a> "
				+ "<br /><br />SubFolders:"
				+ "<br />---------------------";
		String part1;
		String part2;
		for (String x : this.getSubFolders()) {
			// Splits at the first ::, so Sales::/folders/3 gives the link text Sales and the
			// target /folders/3. An entry without :: makes indexOf return -1, and substring then
			// throws.
			part1 = x.substring(0, x.indexOf("::"));

			part2 = (x.substring(x.indexOf("::") + 2, x.length()));

			objStr += "<br />	<a href=\"" + escapeHtml(part2) + "\">"
					+ Utils.getSafeHTMLStr(part1) + "</a>";
		}
		objStr += "<br /><br />Reports:<br />---------------------";
		// Report entries use the same name::url format as subfolders.
		for (String x : this.getReports()) {
			part1 = x.substring(0, x.indexOf("::"));
			part2 = (x.substring(x.indexOf("::") + 2, x.length()));
			objStr += "<br />	<a href=\"" + escapeHtml(part2) + "\">"
					+ Utils.getSafeHTMLStr(part1) + "</a>";
		}

		return objStr;
	}

	/**
	 * Escapes &, <, >, " and ' so the value can sit in text or a quoted attribute. For example,
	 * a"b becomes a&quot;b. A null value gives an empty string.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return "";
		}
		// Capacity starts at the input length, and each replaced character appends a longer
		// entity.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public String getFolderURL() {
		return folderURL;
	}

	public void setFolderURL(String folderURL) {
		this.folderURL = folderURL;
	}

	public List<String> getSubFolders() {
		return subFolders;
	}

	public void setSubFolders(List<String> subFolders) {
		this.subFolders = subFolders;
	}

	public List<String> getReports() {
		return reports;
	}

	public void setReports(List<String> reports) {
		this.reports = reports;
	}
}

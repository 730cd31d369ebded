// Stand-in for the document generator's (RPE) template element; not the real library.
package com.ibm.rational.rpe.common.template.model;

import com.ibm.rational.rpe.common.data.Property;
import com.ibm.rational.rpe.common.data.expression.IExpression;

import java.util.ArrayList;
import java.util.List;

/**
 * One element of a template (container, paragraph, text, hyperlink, image, table, row, cell),
 * with format and metadata properties, an optional content expression, an optional query the
 * element repeats over, and child elements.
 */
public class Element {
	private final String type;
	private final List<Property> formatInfo = new ArrayList<Property>();
	private final List<Property> metadata = new ArrayList<Property>();
	private final List<Element> elements = new ArrayList<Element>();
	private IExpression content;
	private DataLink query;

	public Element(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public List<Property> getFormatInfo() {
		return formatInfo;
	}

	public List<Property> getMetadata() {
		return metadata;
	}

	public void addElement(Element element) {
		elements.add(element);
	}

	public List<Element> getElements() {
		return elements;
	}

	public void setContent(IExpression content) {
		this.content = content;
	}

	public IExpression getContent() {
		return content;
	}

	public void setQuery(DataLink query) {
		this.query = query;
	}

	public DataLink getQuery() {
		return query;
	}
}

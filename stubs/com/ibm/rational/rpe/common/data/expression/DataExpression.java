// Stand-in for the document generator's (RPE) data expression; not the real library.
package com.ibm.rational.rpe.common.data.expression;

import com.ibm.rational.rpe.common.template.model.DataLink;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.xsd.XSDAttributeDeclaration;
import org.eclipse.xsd.XSDElementDeclaration;

/**
 * Reads the value of a child element (or attribute) of the current record of a query.
 */
public class DataExpression implements IExpression {

	public enum DataExpressionType {
		ELEMENT, ATTRIBUTE
	}

	private final Map<String, String> components = new HashMap<String, String>();
	private DataExpressionType dataExpressionType = DataExpressionType.ELEMENT;
	private XSDElementDeclaration element;
	private XSDAttributeDeclaration attribute;
	private DataLink link;

	public void setComponent(String name, String value) {
		components.put(name, value);
	}

	public String getComponent(String name) {
		return components.get(name);
	}

	/**
	 * The name of the data item read, "" until the content is set.
	 */
	public String getQName() {
		String content = components.get("content"); //$NON-NLS-1$
		return content != null ? content : ""; //$NON-NLS-1$
	}

	public void setElement(XSDElementDeclaration element) {
		this.element = element;
	}

	public void setAttribute(XSDAttributeDeclaration attribute) {
		this.attribute = attribute;
	}

	public void setDataExpressionType(DataExpressionType type) {
		this.dataExpressionType = type;
	}

	public DataExpressionType getDataExpressionType() {
		return dataExpressionType;
	}

	public void setLink(DataLink link) {
		this.link = link;
	}

	public DataLink getLink() {
		return link;
	}
}

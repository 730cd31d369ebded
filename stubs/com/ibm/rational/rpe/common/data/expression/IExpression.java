// Stand-in for the document generator's (RPE) expression type; not the real library.
package com.ibm.rational.rpe.common.data.expression;

/**
 * An expression made of named components: "content" is the text or the data element name,
 * "context" the handle of the query it is read in.
 */
public interface IExpression {
	void setComponent(String name, String value);

	String getComponent(String name);
}

// Stand-in for the document generator's (RPE) literal text expression; not the real library.
package com.ibm.rational.rpe.common.data.expression;

import java.util.HashMap;
import java.util.Map;

public class ConstantExpression implements IExpression {
	private final Map<String, String> components = new HashMap<String, String>();

	public void setComponent(String name, String value) {
		components.put(name, value);
	}

	public String getComponent(String name) {
		return components.get(name);
	}
}

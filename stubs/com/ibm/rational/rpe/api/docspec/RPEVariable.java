// Stand-in for the document generator's (RPE) template variable; not the real library.
package com.ibm.rational.rpe.api.docspec;

import com.ibm.rational.rpe.common.data.Value;

public class RPEVariable {
	private final String name;
	private Value value;

	public RPEVariable(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Value getValue() {
		return value;
	}

	public void setValue(Value value) {
		this.value = value;
	}
}

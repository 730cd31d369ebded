// Stand-in for the document generator's (RPE) named property; not the real library.
package com.ibm.rational.rpe.common.data;

public class Property {
	private final String name;
	private Value value;

	public Property(String name, Value value) {
		this.name = name;
		this.value = value;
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

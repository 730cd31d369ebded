// Stand-in for the document generator's (RPE) pair type; not the real library.
package com.ibm.rational.rpe.common.utils;

public class Pair {
	private final Object first;
	private final Object second;

	public Pair(Object first, Object second) {
		this.first = first;
		this.second = second;
	}

	public Object getFirst() {
		return first;
	}

	public Object getSecond() {
		return second;
	}
}

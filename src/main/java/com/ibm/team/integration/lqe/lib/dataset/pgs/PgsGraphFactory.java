/*
 * Static factory that PgsConnection calls to create its property graph.
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs;

public class PgsGraphFactory {
	
	static IPgsGraph create() {
		throw new UnsupportedOperationException();
	}

}

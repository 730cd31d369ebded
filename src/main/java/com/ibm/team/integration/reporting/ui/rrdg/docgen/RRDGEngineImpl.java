/*
 * Minimal engine subclass: beginDocgen yields no hint, endDocgen does nothing, and getImplData
 * supplies a Callable that returns a Pair of two nulls.
 */
package com.ibm.team.integration.reporting.ui.rrdg.docgen;

import com.ibm.rational.rpe.common.utils.Pair;
import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rational.rpe.engine.RRDGEngine;

import java.util.concurrent.Callable;

public class RRDGEngineImpl extends RRDGEngine {

	protected Object beginDocgen() throws RPEException {
		
		return null;
	}

	protected void endDocgen(Object hint) throws RPEException {
	}

	/**
	 * Builds a new, stateless Callable on each call.
	 */
	protected Object getImplData() {
		return new Callable<Object>() {
			public Object call() throws Exception {
				return new Pair(null, null);
			}
		};
	}

}

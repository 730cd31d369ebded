// Stand-in for the document generator's (RPE) generator interface; not the real library.
package com.ibm.rational.rpe.api.docgen;

import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.api.docspec.RPEListener;
import com.ibm.rational.rpe.engine.RRDGEngine;

public interface IDocumentGenerator {
	void registerListener(RPEListener listener);

	/**
	 * Generates every output of the specification before returning.
	 */
	RRDGEngine.EngineStatus publishSync(RPEDocumentSpecification specification, int timeout);
}

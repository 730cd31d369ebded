// Stand-in for the document generator's (RPE) in-process generator; not the real library.
package com.ibm.rational.rpe.api.docgen;

import com.ibm.rational.rpe.api.docspec.RPEDocumentSpecification;
import com.ibm.rational.rpe.api.docspec.RPEListener;
import com.ibm.rational.rpe.engine.RRDGEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the specification in this process, on the calling thread, through the engine.
 */
public class LocalDocumentGenerator implements IDocumentGenerator {
	private final RRDGEngine engine;
	private final List<RPEListener> listeners = new ArrayList<RPEListener>();

	public LocalDocumentGenerator(RRDGEngine engine) {
		this.engine = engine;
	}

	public void registerListener(RPEListener listener) {
		listeners.add(listener);
	}

	public RRDGEngine.EngineStatus publishSync(RPEDocumentSpecification specification, int timeout) {
		return engine.generate(specification, listeners);
	}
}

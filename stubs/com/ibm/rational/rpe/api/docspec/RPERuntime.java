// Stand-in for the document generator's (RPE) specification runtime; not the real library.
package com.ibm.rational.rpe.api.docspec;

import java.util.ArrayList;
import java.util.List;

public class RPERuntime {
	private final List<RPETemplate> templates = new ArrayList<RPETemplate>();
	private final List<RPEOutput> outputs = new ArrayList<RPEOutput>();
	private final RPEMetadata metadata = new RPEMetadata();

	public List<RPETemplate> getTemplates() {
		return templates;
	}

	public List<RPEOutput> getOutputs() {
		return outputs;
	}

	public RPEMetadata getMetadata() {
		return metadata;
	}
}

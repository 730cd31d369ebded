// Stand-in for the document generator's (RPE) document specification; not the real library.
package com.ibm.rational.rpe.api.docspec;

/**
 * What to generate: the templates with their data sources and the output documents.
 */
public class RPEDocumentSpecification {
	private final String configPath;
	private final RPERuntime runtime = new RPERuntime();

	public RPEDocumentSpecification(String configPath) {
		this.configPath = configPath;
	}

	public String getConfigPath() {
		return configPath;
	}

	public RPERuntime getRuntime() {
		return runtime;
	}
}

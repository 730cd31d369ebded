// Stand-in for the document generator's (RPE) template data source; not the real library.
package com.ibm.rational.rpe.common.dataset;

public class DataSource {
	private final String id;
	private final String name;
	private final String schemaId;

	public DataSource(String id, String name, String schemaId) {
		this.id = id;
		this.name = name;
		this.schemaId = schemaId;
	}

	public String getDataSourceID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSchemaId() {
		return schemaId;
	}
}

// Stand-in for the document generator's (RPE) template model; not the real library.
package com.ibm.rational.rpe.common.template.model;

import com.ibm.rational.rpe.common.dataset.DataSource;
import com.ibm.rational.rpe.common.dataset.ModelSchema;

import java.util.ArrayList;
import java.util.List;

public class Template {
	private final int version;
	private final Element content = new Element("template"); //$NON-NLS-1$
	private final List<MasterPage> masterPages = new ArrayList<MasterPage>();
	private final List<ModelSchema> schemas = new ArrayList<ModelSchema>();
	private final List<DataSource> dataSources = new ArrayList<DataSource>();
	private final List<String> variables = new ArrayList<String>();

	public Template(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}

	public Element getContent() {
		return content;
	}

	public List<MasterPage> getMasterPages() {
		return masterPages;
	}

	public List<ModelSchema> getSchemas() {
		return schemas;
	}

	public List<DataSource> getDataSources() {
		return dataSources;
	}

	public List<String> getVariables() {
		return variables;
	}
}

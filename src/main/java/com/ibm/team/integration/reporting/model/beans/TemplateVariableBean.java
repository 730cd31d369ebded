package com.ibm.team.integration.reporting.model.beans;

/**
 * A variable of a query template: its name, description, data type and default value.
 */
public class TemplateVariableBean {

	private String name;
	private String description;
	private String dataType;
	private String defaultValue;

	public TemplateVariableBean(String name, String description, String dataType, String defaultValue) {
		this.name = name;
		this.description = description;
		this.dataType = dataType;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getDataType() {
		return dataType;
	}

	public String getDefaultValue() {
		return defaultValue;
	}
}

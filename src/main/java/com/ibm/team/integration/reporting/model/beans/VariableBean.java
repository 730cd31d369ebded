package com.ibm.team.integration.reporting.model.beans;

import com.ibm.team.integration.reporting.common.utils.Utils;

/**
 * One result column (variable) of a query: its name, data type, label and position, and the
 * metamodel id of the property it shows.
 */
public class VariableBean {

	private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema#"; //$NON-NLS-1$

	private String name;
	private String type;
	private String label;
	private int position;
	private String metamodelId;
	private boolean hidden;

	public VariableBean(String name, String type, String label, int position) {
		this(name, type, label, position, null, false);
	}

	public VariableBean(String name, String type, String label, int position, String metamodelId) {
		this(name, type, label, position, metamodelId, false);
	}

	public VariableBean(String name, String type, String label, int position, String metamodelId, boolean hidden) {
		this.name = name;
		this.type = type;
		this.label = label;
		this.position = position;
		this.metamodelId = metamodelId;
		this.hidden = hidden;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	/**
	 * The type with the XSD namespace written as the "xsd:" prefix.
	 */
	public String getXSDType() {
		if (type != null && type.startsWith(XSD_NS)) {
			return "xsd:" + type.substring(XSD_NS.length()); //$NON-NLS-1$
		}
		return type;
	}

	/**
	 * The label, or the name when there is no label.
	 */
	public String getLabel() {
		return label == null || label.length() == 0 ? name : label;
	}

	public String getLabel4UI() {
		return Utils.encodeForHTML(getLabel());
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getPosition() {
		return position;
	}

	public String getMetamodelId() {
		return metamodelId;
	}

	public boolean isHidden() {
		return hidden;
	}
}

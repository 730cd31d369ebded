/*
 * Exposes the model-layer folder servlet unchanged in the UI services package.
 */
package com.ibm.team.integration.reporting.ui.services;

public class Folder extends com.ibm.team.integration.reporting.model.services.Folder {
	private static final long serialVersionUID = 8274410740638455349L;
}

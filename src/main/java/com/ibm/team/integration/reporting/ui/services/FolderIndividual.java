/*
 * Exposes the model-layer individual folder servlet unchanged, adding no members.
 */
package com.ibm.team.integration.reporting.ui.services;

public class FolderIndividual extends com.ibm.team.integration.reporting.model.services.FolderIndividual {
	private static final long serialVersionUID = 1L;
	
}

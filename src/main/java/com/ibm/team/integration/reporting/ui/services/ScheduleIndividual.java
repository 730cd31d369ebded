/*
 * Exposes the model's individual schedule servlet in this package unchanged.
 */
package com.ibm.team.integration.reporting.ui.services;

public class ScheduleIndividual extends
		com.ibm.team.integration.reporting.model.services.ScheduleIndividual {
	private static final long serialVersionUID = 1L;
}

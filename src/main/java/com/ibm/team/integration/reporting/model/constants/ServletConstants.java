package com.ibm.team.integration.reporting.model.constants;

/**
 * The model layer's name for the application constants; every constant is the one of
 * com.ibm.team.integration.reporting.common.constants.ServletConstants.
 */
public class ServletConstants extends com.ibm.team.integration.reporting.common.constants.ServletConstants {
}

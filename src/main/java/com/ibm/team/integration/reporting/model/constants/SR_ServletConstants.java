package com.ibm.team.integration.reporting.model.constants;

/**
 * Constants of the report definition store; the owners are those of ServletConstants.
 */
public class SR_ServletConstants extends ServletConstants {
}

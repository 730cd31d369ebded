/*
 * Five values naming the actions an endpoint initialization can be asked to apply.
 */
package com.ibm.team.integration.reporting.common.metamodel;

public enum InitializeEndpointAction {
	ADD,
	UPDATE,
	DELETE,
	ARCHIVE,	
	RESTORE
}

/*
 * Adds no state to ResourceGroupException; each constructor only passes its message and cause to
 * the matching parent constructor.
 */
package com.ibm.team.integration.lqe.lib.resourcegroups;

/**
 * No permissions are stored for the requested resource group.
 */
public class ResourceNotFoundException extends ResourceGroupException {
	private static final long serialVersionUID = 1L;

	public ResourceNotFoundException() { }

	public ResourceNotFoundException(String message, Throwable ex) { super (message, ex); }

	public ResourceNotFoundException(String message) { super (message); }

	public ResourceNotFoundException(Throwable cause) { super(cause); }
}

package com.ibm.team.integration.lqe.lib.resourcegroups;

/**
 * 
 * This exception is thrown when assertions related to the versions of a Resource Group Permissions item fails during a write operation. This exception is related to optimistic concurrency control which makes use of Version objects.
 *
 */
public class ResourceVersionConflictException extends ResourceGroupException { 
	private static final long serialVersionUID = 1L;

	/**
	 * The store raises this for version mismatches, for missing keys on versioned writes, and for
	 * existing keys on create.
	 */
	public ResourceVersionConflictException() { }

	public ResourceVersionConflictException(String message, Throwable ex) { super (message, ex); }

	public ResourceVersionConflictException(String message) { super (message); }

	public ResourceVersionConflictException(Throwable cause) { super(cause); }

}

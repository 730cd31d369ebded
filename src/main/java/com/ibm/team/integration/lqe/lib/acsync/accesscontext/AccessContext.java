/*
 * Immutable value whose three fields are set once in the constructor and read through getters.
 * toString lists all three.
 */
package com.ibm.team.integration.lqe.lib.acsync.accesscontext;

/**
 * One access context of an access context list: its URI, the id the provider gives it and whether
 * everyone may read the resources in it.
 */
public class AccessContext {

	private final String uri;
	private final String contextId;
	private final boolean isPublic;

	/**
	 * No argument is checked, so uri and contextId may be null.
	 */
	public AccessContext(String uri, String contextId, boolean isPublic) {
		this.uri = uri;
		this.contextId = contextId;
		this.isPublic = isPublic;
	}

	public String getUri() {
		return uri;
	}

	public String getContextId() {
		return contextId;
	}

	public boolean isPublic() {
		return isPublic;
	}

	@Override
	public String toString() {
		return "AccessContext [uri=" + uri + ", contextId=" + contextId + ", isPublic=" + isPublic + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}

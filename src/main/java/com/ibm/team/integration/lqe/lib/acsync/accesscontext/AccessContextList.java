package com.ibm.team.integration.lqe.lib.acsync.accesscontext;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates an access context list, including its URI, TRS base URL and
 * associated access contexts.
 */
public class AccessContextList {

	/**
	 * The tool that published the list. Only CCM keeps team area contexts in its list.
	 */
	public enum ToolType { CCM, QM, RM, DM, GC };

	/**
	 * The URI of the access context list.
	 */
	private final String uri;

	/**
	 * The base URL of the access context list's TRS feed.
	 */
	private final String trsUrl;

	/**
	 * The access contexts associated with the list
	 */
	private final List<AccessContext> accessContexts;
	
    /**
     * The tool type of the access context list
     */
    private final ToolType toolType;

	public AccessContextList(
			final String uri,
			final String trsUrl,
			final List<AccessContext> accessContexts,
			ToolType toolType) {
		this.uri = uri;
		this.trsUrl = trsUrl;
		// Copied, so later changes to the caller's list do not show here.
		this.accessContexts = new ArrayList<>(accessContexts);
		this.toolType = toolType;
	}

	/**
	 * Returns the URI of the access context list.
	 * @return the URI of the access context list
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * Returns the base URL of the access context list's TRS feed.
	 * @return the base URL of the access context list's TRS feed
	 */
	public String getTrsUrl() {
		return trsUrl;
	}

	/**
	 * Returns the access contexts associated with the access context
	 * list.
	 * @return the access contexts associated with the access context list
	 */
	public List<AccessContext> getAccessContexts() {
		// Returns the internal copy itself, so changes made through it do affect this object.
		return accessContexts;
	}

	/**
     * Returns the tool type of the access context list if set, otherwise null.
     * @return the tool type of the access context list if set, otherwise null
     */
    public ToolType getToolType() {
        return toolType;
    }
}

/*
 * Holds one process area's item ID, name and optional parent ID, which are fixed at construction,
 * plus a modification time that setModificationTime can update later.
 */
package com.ibm.team.integration.lqe.lib.acsync.reportablerest;

public class ProcessArea {

	private final String itemId;
	private final String name;
	private long modified;
	private final String parentId;

	/**
	 * Only itemId and name are checked for null; parentId may be null.
	 */
	public ProcessArea(String itemId, String name, long modified, String parentId) {
		if(itemId == null) {
			throw new IllegalArgumentException("itemId must not be null");
		}
		if(name == null) {
			throw new IllegalArgumentException("name must not be null");
		}
		this.itemId = itemId;
		this.name = name;
		this.modified = modified;
		this.parentId = parentId;
	}
	
	public String getItemId() {
		return itemId;
	}
	
	public String getName() {
		return name;
	}
	
	public long getModificationTime() {
		return modified;
	}
	
	public void setModificationTime(long modified) {
		this.modified = modified;
	}
	
	public String getParentId() {
		return parentId;
	}
}

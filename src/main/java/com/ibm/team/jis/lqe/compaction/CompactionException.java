/*
 * Checked exception for compaction failures; it carries a Reason code alongside the message or the
 * cause.
 */
package com.ibm.team.jis.lqe.compaction;

public class CompactionException extends Exception {
	
	private final Reason reason;
 
	private static final long serialVersionUID = 1L;

	public enum Reason {
		NO_SPACE, LOCATION, TDB, SECURITY, DIR_CREATE, OTHER, RENAME, COMPACTION_FAIL, INDEXTDB_DELETE,
		PROCESS_FAIL, BACKUP, SHUTDOWN
	}

	public CompactionException(Reason reason, String string) {
		super(string);
		this.reason = reason;
	}

	public CompactionException(Reason reason, Exception e) {
		super(e);
		this.reason = reason;
	}

	/**
	 * Without an explicit reason, the failure is classed as OTHER.
	 */
	public CompactionException(String string) {
		super(string);
		this.reason = Reason.OTHER;
	}
	
	public final Reason getReason(){
		return reason;
	}
}

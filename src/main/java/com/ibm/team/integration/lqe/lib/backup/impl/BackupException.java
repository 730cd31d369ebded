/*
 * Checked exception for backup failures that carries a Reason category, so callers can tell causes
 * apart without parsing the message.
 */
package com.ibm.team.integration.lqe.lib.backup.impl;

public class BackupException extends Exception {

	public enum Reason {
		NO_SPACE, 
		NO_ZIP_SPACE,
		ZIP,
		ZIP_CLEANUP,
		META_CREATE,
		LOCATION,
		TDB,
		SECURITY,
		MANIFEST_EXISTS, 
		MANIFEST_CREATE,
		META,
		DIR_CREATE,
		PROP_CREATE,
		PROP_EXISTS,
		OTHER
	};

	private final Reason reason;
	private static final long serialVersionUID = 1L;
	
	public BackupException(Reason reason, String message) {
		super(message);
		this.reason = reason;
	}
	
	public BackupException(Reason reason, Exception e) {
		super(e);
		this.reason = reason;
	}
	
	/**
	 * Without an explicit reason the category is OTHER.
	 */
	public BackupException(String message) {
		super(message);
		this.reason = BackupException.Reason.OTHER;
	}
	
	public final Reason getReason() {
		return reason;
	}

}

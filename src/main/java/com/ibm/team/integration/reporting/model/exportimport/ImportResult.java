/*
 * Records the outcome of importing one file: the file name, an optional title, existing and
 * success flags, and an error text. getFieldValues turns these into the two display values, using
 * the message utility for the fallback text.
 */
package com.ibm.team.integration.reporting.model.exportimport;

import com.ibm.team.integration.reporting.common.messages.MessageUtilForJsp;

import java.util.ArrayList;
import java.util.List;

public class ImportResult {
	
	private String fileName;
	private String title;
	private boolean existing=false;
	private boolean ok=false;
	private String error;
	private MessageUtilForJsp msgUtil;
	
	public ImportResult(String fileName,MessageUtilForJsp msgUtil) {
		this.fileName=fileName;
		this.msgUtil=msgUtil;
	}
	
	/**
	 * Returns exactly two entries: the title, or the file name if no title was set; then the
	 * error, or the localized "see log" message if no error was set. The capacity of 5 is only an
	 * initial size.
	 */
	public List<String> getFieldValues() {
		List<String> values = new ArrayList<String>(5);
		String title = getTitle()!=null?getTitle():getFileName();
		values.add(title);
		String error = getError()!=null?getError():msgUtil.getString("Setup_ImportReports_Results_SeeLog");
		values.add(error);
		return values;
	}

	protected boolean isExisting() {
		return existing;
	}

	public void setExisting(boolean existing) {
		this.existing = existing;
	}

	public boolean isOk() {
		return ok;
	}

	public void setOk(boolean ok) {
		this.ok = ok;
	}

	public String getFileName() {
		return fileName;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getError() {
		return error;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}

/*
 * Contract for an error report whose status, sub-status and message are fixed and whose detailed
 * message can be set later.
 */
package com.ibm.team.jfs.app.error;

/**
 * An error to report to a client: HTTP status, optional sub-status naming the error, message and
 * optional details.
 */
public interface IErrorReport {

	int getStatus();

	String getSubStatus();

	String getMessage();

	String getDetailedMessage();

	void setDetailedMessage(String detailedMessage);
}

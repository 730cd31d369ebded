/*
 * Builds error reports as anonymous objects that capture the status, sub-status and message at
 * creation.
 */
package com.ibm.team.jfs.app.error;

/**
 * Creates error reports.
 */
public final class ReportFactory {

	private ReportFactory() {
	}

	public static IErrorReport createErrorReport(final int status, final String subStatus, final String message) {
		return new IErrorReport() {
			// Starts null, and is the only part of the report that can change after creation.
			private String detailedMessage;

			@Override
			public int getStatus() {
				return status;
			}

			@Override
			public String getSubStatus() {
				return subStatus;
			}

			@Override
			public String getMessage() {
				return message;
			}

			@Override
			public String getDetailedMessage() {
				return detailedMessage;
			}

			@Override
			public void setDetailedMessage(String detailedMessage) {
				this.detailedMessage = detailedMessage;
			}
		};
	}
}

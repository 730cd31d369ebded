/*
 * Sends email notices about the outcome of scheduled exports through the JTS mailer service.
 * sendExportNotification does nothing unless notification is switched on for the application and
 * the schedule lists recipients. Otherwise it builds a MIME-encoded subject and an HTML body from
 * message templates, and gathers recipients from the schedule's comma-separated notify list. It
 * then assembles a raw header-plus-body message and POSTs it with a functional HTTP context.
 * Failures while posting are logged and not thrown.
 */
package com.ibm.team.integration.reporting.report.schedule.notify;

import com.ibm.team.integration.reporting.common.auth.HTTPClientManager;
import com.ibm.team.integration.reporting.common.auth.HttpContextFactory;
import com.ibm.team.integration.reporting.common.beans.UserAccountBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.model.beans.ExportResultBean;
import com.ibm.team.integration.reporting.model.beans.ScheduleBean;
import com.ibm.team.integration.reporting.model.utils.Utils;
import com.ibm.team.jfs.app.http.util.DateUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.mail.internet.MimeUtility;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

public class NotificationHelper {

	public enum Status {
		SUCCESS, FAILURE
	}

	private static Logger logger = Logger.getLogger(NotificationHelper.class.getName());
	/**
	 * Header lines end in CRLF, and an empty line separates the headers from the HTML body in {3}.
	 * The body is declared as UTF-8 sent as 8bit.
	 */
	private static final String MESSAGE_TEMPLATE = "To: {0}\r\n" + "Date: {1}\r\n" + "Subject: {2}\r\n"
			+ "Content-Type:text/html; charset=UTF-8\r\n" + "Content-Transfer-Encoding:8bit\r\n\r\n" + "{3}";
	private static final String EXPORTRESULTS_PATH = "exportresult";

	/**
	 * Returns true only when the application-level flag is on and the schedule's notify list has
	 * non-blank text.
	 */
	private static boolean isExportNotificationEnabled(ScheduleBean schedule) {
		logger.debug("Schedule Notification : Checking if notification is enabled.");
		boolean result = Boolean.TRUE;
		if (AppConfiguration.getInstance().isScheduleReportEmailNotificationEnabled()) {
			logger.debug("Schedule Notification : Notification is enabled at application level.");
			String notifyUsers = schedule.getNotifyUsers();
			if (notifyUsers != null && !notifyUsers.trim().isEmpty()) {
				logger.debug("Schedule Notification : Notification is enabled at Schedule level.");
			} else {
				logger.debug("Schedule Notification : Since no email were added to notify, Notification is disabled at Schedule level.");
				result = Boolean.FALSE;
			}
		} else {
			logger.debug("Schedule Notification : Notification is disabled at application level.");
			result = Boolean.FALSE;
		}
		logger.debug("Schedule Notification enabled = " + result);
		return result;
	}

	private static String createMailSubject(String reportName, Status status) throws UnsupportedEncodingException {
		String mailSubject;
		// Runs of CR/LF in the name become one space, so the title cannot break the single Subject
		// header line. It is then encoded as a UTF-8 MIME encoded-word.
		reportName = reportName.replaceAll("[\\r\\n]+", " ");
		// A null status falls through to the failure template, the same as FAILURE.
		if (status != null && status == Status.SUCCESS) {
			mailSubject = MessageFormat.format(SGSMessages.getString("Export_Notification_Mail_Subject_Template_For_Export_Success"),
					MimeUtility.encodeText(reportName, Consts.UTF_8.toString(), null));
		} else {
			mailSubject = MessageFormat.format(SGSMessages.getString("Export_Notification_Mail_Subject_Template_For_Export_Failure"),
					MimeUtility.encodeText(reportName, Consts.UTF_8.toString(), null));
		}
		return mailSubject;
	}

	/**
	 * On success, the body links directly to this export result. On failure, it gives the URLs of
	 * the my-results and my-schedules pages.
	 */
	private static String createMailBody(String reportName, String scheduleName, ExportResultBean resultBean, Status status) {
		String mailSubject;
		if (status == Status.SUCCESS) {
			String exportResultUrl = indexToExportResultUrl(resultBean.getIndex());
			mailSubject = MessageFormat.format(SGSMessages.getString("Export_Notification_Mail_Body_Template_For_Export_Success"), reportName, scheduleName, exportResultUrl);
		} else {
			String myResultsPageUrl = Utils.getMyResultsPageUrl();
			String mySchedulesPageUrl = Utils.getMySchedulesPageUrl();
			mailSubject = MessageFormat.format(SGSMessages.getString("Export_Notification_Mail_Body_Template_For_Export_Failure"), reportName, scheduleName, myResultsPageUrl,
					mySchedulesPageUrl);
		}
		return mailSubject;
	}

	private static void sendMail(String smtpMessage, HttpContext context) throws IOException {
		logger.debug("Initiation of invoking mailer service");
		String jtsRootUrl = AppConfiguration.getInstance().getJTSRootURL();
		// The mailer URL is the JTS root with "mailer?force=true" appended directly.
		// String.valueOf turns a null root into the text "null" instead of throwing.
		String mailerServiceUrl = new StringBuilder(String.valueOf(jtsRootUrl)).append("mailer?force=true").toString();
		HttpClient httpClient = HTTPClientManager.getJazzHttpClient();
		HttpResponse jtsResponse = null;
		try {
			HttpPost post = new HttpPost(mailerServiceUrl);

			post.setEntity(new StringEntity(smtpMessage, Consts.UTF_8));
			logger.debug("Invoking mailer serverice with url = " + mailerServiceUrl);
			// The response status is only logged, so a non-success status is not reported to the
			// caller. Exceptions from the request are logged and swallowed.
			jtsResponse = httpClient.execute(post, context);
			int statusCode = jtsResponse.getStatusLine().getStatusCode();
			logger.debug("Response status code after invoking mailer service = " + statusCode);

		} catch (Exception e) {
			logger.error("Issue in sending export notification mail. Error is : " + e.getMessage());
		} finally {
			try {
				if (jtsResponse != null) {
					// The response is always released in finally, even when an exception was
					// logged.
					HttpClientUtils.closeQuietly(jtsResponse);
				}
			} catch (Exception ie) {
				logger.trace("An error occurred when trying to close the http repsonse input stream", ie);
			}
		}
	}

	public static void sendExportNotification(UserAccountBean userBean, ScheduleBean schedule, ExportResultBean resultBean, String reportTitle, Status status) throws UnsupportedEncodingException, IOException {
		if (!isExportNotificationEnabled(schedule)) {
			return;
		}
		// The status is lowercased only for log text, so SUCCESS appears as "success".
		String exportStatus = status.toString().toLowerCase();
		logger.debug("Initiating export " + exportStatus + " notification.");
		HttpContext context = HttpContextFactory.createFunctionalHttpContext(AppConfiguration.getInstance().getServletContext(), AppConfiguration.getInstance());
		String mailSubject = createMailSubject(reportTitle, status);
		logger.debug("Export " + exportStatus + " notification : generated mail subject = " + mailSubject);
		String mailBody = createMailBody(reportTitle, schedule.getTitle4UI(), resultBean, status);
		logger.debug("Export " + exportStatus + " notification : generated mail body = " + mailBody);
		// Recipients come only from the schedule's notify list.
		Set<String> receipents = getMailReceipient(userBean, context, schedule);
		logger.debug("Export " + exportStatus + " notification : mail receipents = " + receipents);
		String smtpMessage = createMessage(receipents, mailSubject, mailBody);
		logger.debug("Export " + exportStatus + " notification : SMTP message = " + smtpMessage);
		sendMail(smtpMessage, context);
	}

	private static Set<String> getMailReceipient(UserAccountBean userBean, HttpContext context, ScheduleBean schedule) {
		Set<String> receipents = new HashSet<>();
		String notifyUsers = schedule.getNotifyUsers();
		if (notifyUsers != null && !notifyUsers.trim().isEmpty()) {
			// Line breaks become spaces before splitting on commas, and the parts are not trimmed.
			// For example, "a@x,b@y,a@x" gives the set {a@x, b@y}, while "a@x, b@y" keeps " b@y"
			// with its leading space.
			receipents.addAll(new ArrayList<String>(Arrays.asList(notifyUsers.replaceAll("[\\r\\n]+", " ").split(","))));
		}
		return receipents;
	}

	private static String createMessage(Set<String> recipients, String subject, String body) throws IOException {
		StringBuilder sb = new StringBuilder();
		// Each address is MIME-encoded and joined with ", ". The order follows HashSet iteration,
		// which is not defined.
		for (Iterator<String> recipient = recipients.iterator(); recipient.hasNext();) {
			sb.append(MimeUtility.encodeText(recipient.next(), Consts.UTF_8.toString(), null));
			if (recipient.hasNext()) {
				sb.append(", ");
			}
		}
		String to = sb.toString();
		// The Date header uses an RFC 822 timestamp for the current time.
		String date = MimeUtility.encodeText(DateUtil.formatTimeRFC822(new Date(System.currentTimeMillis())), Consts.UTF_8.toString(), null);
		return MessageFormat.format(MESSAGE_TEMPLATE, to, date, subject, body);
	}

	/**
	 * Appends "exportresult/" and the index to the application URL. For example, index 7 gives the
	 * application URL followed by "exportresult/7".
	 */
	public static String indexToExportResultUrl(int index) {
		return new StringBuilder(String.valueOf(AppConfiguration.getInstance().getAppURL())).append(EXPORTRESULTS_PATH).append("/").append(index).toString();
	}
}

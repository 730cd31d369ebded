/*
 * Empty subtype of HttpServletRequest that tags requests built for scheduled export jobs.
 */
package com.ibm.team.integration.reporting.report.schedule;

import javax.servlet.http.HttpServletRequest;

public interface IScheduleServletRequest extends HttpServletRequest {}

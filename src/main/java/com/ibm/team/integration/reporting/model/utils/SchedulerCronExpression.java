/*
 * Exposes the protected day-of-week set that Quartz's CronExpression fills while parsing, so
 * weekly cron schedules can be mapped back to day names.
 */
package com.ibm.team.integration.reporting.model.utils;

import java.text.ParseException;
import java.util.TreeSet;

import org.quartz.CronExpression;

public class SchedulerCronExpression extends CronExpression{

	private static final long serialVersionUID = 1L;

	public SchedulerCronExpression(String cronExpression) throws ParseException {
		super(cronExpression);
	}

	public TreeSet<Integer> getWeekDays() {
		return daysOfWeek;
	}
}

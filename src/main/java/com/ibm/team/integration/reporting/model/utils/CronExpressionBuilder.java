package com.ibm.team.integration.reporting.model.utils;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.quartz.CronExpression;

/**
 * Builds the Quartz cron expression of a schedule from its frequency, start date and days of the
 * week, and computes its run times. Fields: second minute hour day-of-month month day-of-week
 * [year], all taken from the start date in the JVM time zone.
 */
public class CronExpressionBuilder {

	private static final Logger logger = Logger.getLogger(CronExpressionBuilder.class.getName());

	/**
	 * For a start date of Tuesday 2024-03-05 14:30:15: One Time gives "15 30 14 5 3 ? 2024",
	 * Daily "15 30 14 * * ?", Weekly with "Monday,Friday" "15 30 14 ? * MON,FRI" (without days,
	 * the start date's day, "TUE"), Monthly "15 30 14 5 * ?" and Yearly "15 30 14 5 3 ?".
	 * Returns null for an unknown frequency or a null start date.
	 */
	public static String getCronExpression(String frequency, Date startDate, String daysOfWeek) {
		if (frequency == null || startDate == null) {
			return null;
		}
		String time = ScheduleUtils.getSec(startDate) + " " + ScheduleUtils.getMinute(startDate) + " " //$NON-NLS-1$ //$NON-NLS-2$
				+ ScheduleUtils.getHourOfDay(startDate) + " "; //$NON-NLS-1$
		int day = ScheduleUtils.getDay(startDate);
		int month = ScheduleUtils.getMonth(startDate) + 1;
		if (ScheduleUtils.FREQUENCY_ONE_TIME.equals(frequency)) {
			return time + day + " " + month + " ? " + ScheduleUtils.getYear(startDate); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (ScheduleUtils.FREQUENCY_DAILY.equals(frequency)) {
			return time + "* * ?"; //$NON-NLS-1$
		} else if (ScheduleUtils.FREQUENCY_WEEKLY.equals(frequency)) {
			String days = toCronDays(daysOfWeek);
			return time + "? * " + (days.length() > 0 ? days : ScheduleUtils.getWeekString(startDate)); //$NON-NLS-1$
		} else if (ScheduleUtils.FREQUENCY_MONTHLY.equals(frequency)) {
			return time + day + " * ?"; //$NON-NLS-1$
		} else if (ScheduleUtils.FREQUENCY_YEARLY.equals(frequency)) {
			return time + day + " " + month + " ?"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return null;
	}

	/**
	 * "Monday, Friday" gives "MON,FRI".
	 */
	private static String toCronDays(String daysOfWeek) {
		StringBuilder days = new StringBuilder();
		if (daysOfWeek != null) {
			for (String dayName : daysOfWeek.split(",")) { //$NON-NLS-1$
				dayName = dayName.trim();
				if (dayName.length() >= 3) {
					if (days.length() > 0) {
						days.append(',');
					}
					days.append(dayName.substring(0, 3).toUpperCase(Locale.ENGLISH));
				}
			}
		}
		return days.toString();
	}

	/**
	 * The first time the expression fires after the given date, or null when it never fires
	 * again (a one-time schedule that has passed) or the expression is invalid.
	 */
	public static Date getNextRun(String cronExpression, Date after) {
		if (cronExpression == null || after == null) {
			return null;
		}
		try {
			return new CronExpression(cronExpression).getNextValidTimeAfter(after);
		} catch (ParseException e) {
			logger.error(e.getLocalizedMessage(), e);
			return null;
		}
	}

	/**
	 * As getNextRun, with the days of the week (full English names, comma separated) replacing
	 * the day-of-week field of the expression when given.
	 */
	public static Date getNextRunForWeeklySchedule(String cronExpression, Date startDate, String daysOfWeek) {
		if (cronExpression == null) {
			return null;
		}
		String days = toCronDays(daysOfWeek);
		String[] fields = cronExpression.trim().split("\\s+"); //$NON-NLS-1$
		if (days.length() > 0 && fields.length >= 6) {
			fields[5] = days;
			cronExpression = String.join(" ", fields); //$NON-NLS-1$
		}
		return getNextRun(cronExpression, startDate);
	}
}

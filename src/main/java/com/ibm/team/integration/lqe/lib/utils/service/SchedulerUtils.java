package com.ibm.team.integration.lqe.lib.utils.service;

import java.util.Calendar;

/**
 *
 *         This class provides a single method to determine the next time to run
 *         a task based on when it last ran and its schedule.
 */
public class SchedulerUtils {

	/**
	 * Returns the first time not before lastRunTime that falls on the configured hour and minute
	 * of an allowed weekday, in the default time zone. Returns -1 if the schedule allows no
	 * weekday.
	 */
	public static final long computeNextRun(long lastRunTime, IDailySchedule config) {
		if (config == null) {
			throw new IllegalArgumentException("config can not be null");
		}

		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(lastRunTime);

		Calendar run = Calendar.getInstance();
		run.setTimeInMillis(lastRunTime);
		run.set(Calendar.HOUR_OF_DAY, config.getHour());
		run.set(Calendar.MINUTE, config.getMinute());
		run.set(Calendar.SECOND, 0);
		run.set(Calendar.MILLISECOND, 0);
		
		// advance to future date
		if (run.before(now)) {
			// Only a strictly earlier time moves a day ahead, so a time equal to lastRunTime is
			// returned unchanged. E.g. a last run at 10:30 with hour 9, minute 0 gives 9:00 the
			// next day.
			run.add(Calendar.DAY_OF_YEAR, 1);
		}

		// check at most one week ahead
		for (int i = 0; i < 7; ++i) {
			// does this day allow being run?
			if (shouldRun(config, run.get(Calendar.DAY_OF_WEEK))) {
				// yup, so return time
				return run.getTimeInMillis();
			}
			// no, so go to the next day
			else {
				// Seven steps visit each weekday once, so a schedule with any allowed day returns
				// before the loop ends.
				run.add(Calendar.DAY_OF_YEAR, 1);
			}
		}

		// Bad schedule that never runs
		return -1;
	}

	/**
	 * Maps a Calendar.DAY_OF_WEEK value to the schedule's flag; any other value gives false.
	 */
	private static final boolean shouldRun(IDailySchedule config, int day) {
		if (config == null) {
			throw new IllegalArgumentException("config can not be null");
		}

		switch (day) {
		case Calendar.SUNDAY:
			return config.isSunday();
		case Calendar.MONDAY:
			return config.isMonday();
		case Calendar.TUESDAY:
			return config.isTuesday();
		case Calendar.WEDNESDAY:
			return config.isWednesday();
		case Calendar.THURSDAY:
			return config.isThursday();
		case Calendar.FRIDAY:
			return config.isFriday();
		case Calendar.SATURDAY:
			return config.isSaturday();
		}

		return false;
	}

}

/*
 * Checks that CronExpressionBuilder turns a frequency, a start instant and a list of day names
 * into a cron string, and that the next-run helpers read those strings back. The fields run
 * seconds, minutes, hours, day of month, month and day of week, with a year added for one-time
 * runs. getNextRun gives the first firing strictly after the given instant, or null when there is
 * none or the expression cannot be parsed.
 */
package com.ibm.team.integration.reporting.model.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class CronExpressionBuilderTest {

	/**
	 * Expected and computed instants both go through this parser in the default time zone, so they
	 * agree wherever the test runs.
	 */
	private static Date date(String s) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s);
	}

	@Test
	public void expressionPerFrequency() throws Exception {
		Date start = date("2024-03-05 14:30:15"); // a Tuesday
		// One Time pins day, month and year so it fires once. Daily leaves day and month open.
		// Weekly with no days falls back to the start's own weekday. An unknown frequency gives
		// null.
		assertEquals("15 30 14 5 3 ? 2024", CronExpressionBuilder.getCronExpression("One Time", start, ""));
		assertEquals("15 30 14 * * ?", CronExpressionBuilder.getCronExpression("Daily", start, ""));
		assertEquals("15 30 14 ? * MON,FRI", CronExpressionBuilder.getCronExpression("Weekly", start, "Monday,Friday"));
		assertEquals("15 30 14 ? * TUE", CronExpressionBuilder.getCronExpression("Weekly", start, ""));
		assertEquals("15 30 14 5 * ?", CronExpressionBuilder.getCronExpression("Monthly", start, null));
		assertNull(CronExpressionBuilder.getCronExpression("Hourly", start, null));
	}

	@Test
	public void nextRunFollowsTheExpression() throws Exception {
		String daily = CronExpressionBuilder.getCronExpression("Daily", date("2024-03-05 14:30:15"), null);
		// Asking at the firing instant yields the next day, and asking earlier the same day yields
		// that day's firing, so the result is strictly later.
		assertEquals(date("2024-03-06 14:30:15"), CronExpressionBuilder.getNextRun(daily, date("2024-03-05 14:30:15")));
		assertEquals(date("2024-03-05 14:30:15"), CronExpressionBuilder.getNextRun(daily, date("2024-03-05 09:00:00")));
		String once = CronExpressionBuilder.getCronExpression("One Time", date("2024-03-05 14:30:15"), null);
		// The one-time expression has no firing after its own moment, so the answer is null.
		assertNull(CronExpressionBuilder.getNextRun(once, date("2024-03-06 00:00:00")));
		assertNull(CronExpressionBuilder.getNextRun("not a cron", new Date()));
	}

	@Test
	public void weeklyNextRunUsesTheGivenDays() throws Exception {
		String weekly = CronExpressionBuilder.getCronExpression("Weekly", date("2024-03-05 14:30:15"), "Tuesday");
		// The day list passed here (Friday) wins over the Tuesday inside the expression, so the
		// next run is three days after the start.
		assertEquals(date("2024-03-08 14:30:15"),
				CronExpressionBuilder.getNextRunForWeeklySchedule(weekly, date("2024-03-05 14:30:15"), "Friday"));
	}
}

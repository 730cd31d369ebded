package com.ibm.team.jis.lqe.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.team.integration.lqe.lib.utils.service.SchedulerUtils;

import java.util.Calendar;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.junit.Test;

public class ValidationScheduleTest {

	@Test
	public void scheduleFromTheTrsConfigDrivesTheNextRun() throws Exception {
		JSONObject json = new JSONObject();
		json.put("enabled", true);
		json.put("hour", 3);
		json.put("min", 30);
		json.put("wednesday", true);
		ValidationSchedule schedule = new ValidationSchedule(json);
		assertTrue(schedule.isEnabled());
		assertEquals(3, new ValidationSchedule(schedule.toJson()).getHour());

		Calendar monday = Calendar.getInstance();
		monday.set(2024, Calendar.JANUARY, 1, 12, 0, 0); // a Monday
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(SchedulerUtils.computeNextRun(monday.getTimeInMillis(), schedule));
		assertEquals(Calendar.WEDNESDAY, next.get(Calendar.DAY_OF_WEEK));
		assertEquals(3, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, next.get(Calendar.MINUTE));

		assertFalse(ValidationSchedule.DISABLED_CONFIG.isEnabled());
		assertEquals(-1, SchedulerUtils.computeNextRun(monday.getTimeInMillis(), ValidationSchedule.DISABLED_CONFIG));
	}

	@Test(expected = JSONException.class)
	public void hourOutOfRangeIsRejected() throws Exception {
		JSONObject json = new JSONObject();
		json.put("hour", 24);
		ValidationSchedule.validateJSON(json, false);
	}

	@Test(expected = JSONException.class)
	public void allFieldsAreRequiredWhenAsked() throws Exception {
		JSONObject json = new JSONObject();
		json.put("enabled", true);
		ValidationSchedule.validateJSON(json, true);
	}
}

/*
 * Picks the schedule class from the scheduleType field; a missing or unknown type returns null
 * instead of throwing.
 */
package com.ibm.team.integration.lqe.lib.history.schedule;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class ScheduleFactory
{
  public static ISchedule fromJson(JSONObject json) throws JSONException
  {
    String type = json.optString(ISchedule.SCHEDULE_TYPE);
    if (DailySchedule.TYPE.equals(type))
      return new DailySchedule(json);
    return null;
  }
}

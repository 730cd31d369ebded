package com.ibm.team.integration.lqe.lib.history.schedule;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public interface ISchedule
{
  /**
   * toJson writes this key and ScheduleFactory reads it to pick the implementation.
   */
  public final static String SCHEDULE_TYPE = "scheduleType";

  /**
   * @return the next time the job should run in milliseconds after the POSIX epoch.
   */
  long nextTime(long lastTimeRun);
  boolean enabled();
  JSONObject toJson() throws JSONException;
}

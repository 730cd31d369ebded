/*
 * Represents a job that runs at a fixed hour and minute on a chosen set of weekdays. It is built
 * either from JSON, where hour and minute default to 0 and weekdays are enum names, or directly
 * from values. nextTime finds the first matching slot after the last run, checking at most seven
 * consecutive days through shouldRun. toJson writes the fields back under the same keys the JSON
 * constructor reads.
 */
package com.ibm.team.integration.lqe.lib.history.schedule;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class DailySchedule extends AbstractSchedule
{
  public final static String TYPE = "DAILY";

  public enum WeekDay
  {
    Monday,
    Tuesday,
    Wednesday,
    Thursday,
    Friday,
    Saturday,
    Sunday
  }

  private final static String HOUR = "hour";
  private final static String MINUTE = "minute";
  private final static String WEEK_DAY = "weekday";

  private final Set<WeekDay> days = new HashSet<WeekDay>();
  private final int hour;
  private final int minute;

  public DailySchedule(JSONObject json) throws JSONException
  {
    super(json);
    try
    {
      this.hour = getInteger(json, HOUR, 0);
      this.minute = getInteger(json, MINUTE, 0);

      // Names must match the enum constants exactly, case included; any other name makes valueOf
      // throw IllegalArgumentException, rethrown below as JSONException, and duplicate names
      // collapse in the set.
      JSONArray weekDays = json.getJSONArray(WEEK_DAY);
      for (int i = 0; i < weekDays.length(); i++)
        this.days.add(WeekDay.valueOf(weekDays.getString(i)));
    }
    catch (IllegalArgumentException e)
    {
      throw new JSONException(StringEscapeUtils.escapeHtml4(e.getMessage()));
    }
  }

  public DailySchedule(boolean enabled, int hour, int minute, Set<WeekDay> days)
  {
    super(enabled);
    this.hour = hour;
    this.minute = minute;
    this.days.addAll(days);
  }

  @Override
  public long nextTime(long lastTimeRun)
  {
    // Both calendars use the default time zone, so hour and minute are local wall-clock time, and
    // "now" is the last run time rather than the current time.
    Calendar now = Calendar.getInstance();
    now.setTimeInMillis(lastTimeRun);
    Calendar run = Calendar.getInstance();
    run.setTimeInMillis(lastTimeRun);
    run.set(Calendar.HOUR_OF_DAY, this.hour);
    run.set(Calendar.MINUTE, this.minute);
    run.set(Calendar.SECOND, 0);
    run.set(Calendar.MILLISECOND, 0);
    // A scheduled time equal to or before the last run moves to the next day.
    // For example, a last run on Tue 10:00 with a schedule of 09:30 gives Wed 09:30 as the first
    // candidate.
    if (!run.after(now)) run.add(Calendar.DAY_OF_YEAR, 1);
    // Seven tries visit each weekday once from the candidate; e.g. candidate Wed 09:30 with only
    // Monday set reaches Mon 09:30 on the sixth check, while an empty set falls through to -1.
    for (int i = 0; i < 7; i++)
    {
      if (shouldRun(run.get(Calendar.DAY_OF_WEEK)))
        return run.getTimeInMillis();
      else
        run.add(Calendar.DAY_OF_YEAR, 1);
    }
    //In the pathological case where no days are enabled.  Very much a user error scenario.
    return -1;
  }

  private boolean shouldRun(int dayOfWeek)
  {
    // Calendar day constants are translated one by one into enum lookups, since the two use
    // different types.
    switch (dayOfWeek)
    {
      case Calendar.SUNDAY : return isSunday();
      case Calendar.MONDAY : return isMonday();
      case Calendar.TUESDAY : return isTuesday();
      case Calendar.WEDNESDAY : return isWednesday();
      case Calendar.THURSDAY : return isThursday();
      case Calendar.FRIDAY : return isFriday();
      case Calendar.SATURDAY : return isSaturday();
      default : return false;
    }
  }

  private boolean isSunday()
  {
    return this.days.contains(WeekDay.Sunday);
  }

  private boolean isMonday()
  {
    return this.days.contains(WeekDay.Monday);
  }

  private boolean isTuesday()
  {
    return this.days.contains(WeekDay.Tuesday);
  }

  private boolean isWednesday()
  {
    return this.days.contains(WeekDay.Wednesday);
  }

  private boolean isThursday()
  {
    return this.days.contains(WeekDay.Thursday);
  }

  private boolean isFriday()
  {
    return this.days.contains(WeekDay.Friday);
  }

  private boolean isSaturday()
  {
    return this.days.contains(WeekDay.Saturday);
  }

  @Override
  protected void toJson(JSONObject base) throws JSONException
  {
    base.put(HOUR, this.hour);
    base.put(MINUTE, this.minute);
    JSONArray daysOfWeeks = new JSONArray();
    // HashSet iteration order is not defined, so the array order may differ from the order that
    // was read in.
    for (WeekDay day : this.days)
      daysOfWeeks.add(day.name());
    base.put(WEEK_DAY, daysOfWeeks);
  }

  @Override
  protected String getType()
  {
    return DailySchedule.TYPE;
  }

}

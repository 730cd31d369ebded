package com.ibm.team.integration.lqe.lib.health.util;

import com.ibm.team.integration.lqe.lib.health.nls.Messages;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Utility methods for preparing health metrics for display.
 */
public class HealthMetricsUtil {

  /**
   * Format a duration value.  Duration is stored as milliseconds.
   * @param duration Duration in milliseconds.
   * @param locale Locale for use in getting new resource.
   * @return Formatted string, or null if the duration is not positive.
   */
  public static String getDurationDisplay(long duration, Locale locale) {
    if (duration > 0) {
      // duration/1000 is long division, so the fraction is dropped before Math.round, e.g. 1999 ms
      // gives 1 second.
      double totalSeconds = Math.round(duration/1000);
      double minutes = 0;
      double hours = 0;
      double days = 0;
      double seconds = 0;
      final double SECS_PER_DAY = 24*60*60;
      final double SECS_PER_HOUR = 60*60;
      final double SECS_PER_MINUTE = 60;

      //days/hours/minutes/seconds
      if (totalSeconds >= SECS_PER_DAY) {
        // Minutes and hours stay fractional until days are taken out. Example: 90061 s gives
        // minutes 1501.02 and hours 25.02, then 1 day, 1 hour, 1 minute and 1 second.
        seconds = totalSeconds % SECS_PER_MINUTE;
        minutes = totalSeconds / SECS_PER_MINUTE;
        hours = minutes / 60;

        days = Math.floor(hours / 24);
        hours = Math.floor(hours % 24);
        minutes = Math.floor(minutes % 60);

        return MessageFormat.format(
            Messages.getClientString("MetricsUtil.duration.daysHoursMinutesSeconds", locale), //$NON-NLS-1$
                days, hours, minutes, seconds);

      //hours/minutes/seconds
      } else if (totalSeconds >= SECS_PER_HOUR) {

        seconds = totalSeconds % SECS_PER_MINUTE;
        minutes = totalSeconds / SECS_PER_MINUTE;
        hours = Math.floor(minutes / 60);
        minutes = Math.floor(minutes % 60);
        return MessageFormat.format(
            Messages.getClientString("MetricsUtil.duration.hoursMinutesSeconds", locale), //$NON-NLS-1$
                hours, minutes, seconds);

        // minutes & seconds
      } else if (totalSeconds >= SECS_PER_MINUTE) {
        seconds = totalSeconds % SECS_PER_MINUTE;
        minutes = Math.floor(totalSeconds / SECS_PER_MINUTE);
        return MessageFormat.format(
            Messages.getClientString("MetricsUtil.duration.minutesSeconds", locale), //$NON-NLS-1$
                minutes, (seconds));

        // seconds
      } else {
        // Under one second totalSeconds is 0, so the raw millisecond count is shown instead.
        seconds = totalSeconds % SECS_PER_MINUTE;
        if (seconds > 0) {
          return MessageFormat.format(Messages.getClientString("MetricsUtil.duration.seconds", locale), seconds); //$NON-NLS-1$
        } else {
          return MessageFormat.format(
              Messages.getClientString("MetricsUtil.duration.milliseconds", locale), duration); //$NON-NLS-1$
        }
      }
    }
    // A zero or negative duration gives null.
    return null;
  }

}

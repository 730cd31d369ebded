/*
 * Describes a weekly recurring run: seven flags choose the days, and one hour and minute, shared
 * by all chosen days, give the time.
 */
package com.ibm.team.integration.lqe.lib.utils.service;

/**
 * When a daily job runs: the days of the week it runs on, and the time of day.
 */
public interface IDailySchedule {

    boolean isSunday();

    boolean isMonday();

    boolean isTuesday();

    boolean isWednesday();

    boolean isThursday();

    boolean isFriday();

    boolean isSaturday();

    /**
     * @return the hour of the day the job runs at
     */
    int getHour();

    /**
     * @return the minute of the hour the job runs at
     */
    int getMinute();
}

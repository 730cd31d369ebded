/*
 * Describes a daily schedule that allows every day of the week and runs at minute 1 of the hour
 * given at construction.
 */
package com.ibm.team.integration.lqe.lib.utils.service;

public final class OnceEveryDaySchedule implements IDailySchedule {

    private final int hourOfDay;

    public OnceEveryDaySchedule(int hourOfDay) {
        // Only hours 1 through 24 are accepted; 0 or anything above 24 throws at construction.
        if (hourOfDay < 1 || hourOfDay > 24) {
            throw new IllegalArgumentException("hourOfDay must be between 1-24");
        }
        this.hourOfDay = hourOfDay;
    }

	@Override
	public boolean isSunday() {
		return true;
	}

	@Override
	public boolean isMonday() {
		return true;
	}

	@Override
	public boolean isTuesday() {
		return true;
	}

	@Override
	public boolean isWednesday() {
		return true;
	}

	@Override
	public boolean isThursday() {
		return true;
	}

	@Override
	public boolean isFriday() {
		return true;
	}

	@Override
	public boolean isSaturday() {
		return true;
	}

	@Override
	public int getHour() {
		return hourOfDay;
	}

	@Override
	public int getMinute() {
		// Fixed minute, so hourOfDay 6 yields a run time of 06:01.
		return 1;
	}
}

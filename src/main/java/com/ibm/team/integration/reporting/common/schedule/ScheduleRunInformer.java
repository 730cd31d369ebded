/*
 * Observable that carries run-now requests: runScheduleWithUser stores the schedule index and
 * notifies observers with the user, and the observers read the index back through
 * getCurrentSchedule.
 */
package com.ibm.team.integration.reporting.common.schedule;

import com.ibm.team.integration.reporting.common.beans.UserAccountBean;

import java.util.Observable;

/**
 * Tells the schedule manager to run a schedule now ("run now" of a schedule page). Observers get
 * the user who asked as the notification argument and read the schedule's index from
 * getCurrentSchedule.
 */
@SuppressWarnings("deprecation")
public class ScheduleRunInformer extends Observable {

	/**
	 * -1 until the first run request, and afterwards the index last requested.
	 */
	private int currentSchedule = -1;

	/**
	 * Runs the schedule with the given index for the user, by notifying the observers.
	 */
	public synchronized void runScheduleWithUser(int scheduleIndex, UserAccountBean user) {
		currentSchedule = scheduleIndex;
		// Observable.notifyObservers does nothing unless the changed flag is set first.
		setChanged();
		notifyObservers(user);
	}

	/** The index of the schedule being started. */
	public synchronized int getCurrentSchedule() {
		return currentSchedule;
	}
}

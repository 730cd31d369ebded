package com.ibm.team.integration.reporting.metamodel.internal.model;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.messages.SGSMessages;
import com.ibm.team.integration.reporting.metamodel.internal.MetamodelService;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * 
 * This class schedules a thread to periodically update the Metamodel by
 *  scraping all the configured applications
 * 
 */
public class MetamodelAutoRefresh {

	private final static Logger logger                         = Logger.getLogger(MetamodelAutoRefresh.class.getName());
	private static ScheduledExecutorService scheduler;


	/**
	 * Without a configured time, nothing is scheduled and the refresh runs once. Otherwise the
	 * refresh repeats at a fixed rate from the configured time of day, by the local clock.
	 */
	public void scheduleMetamodelRefreshTask() {

		boolean runInitialRefresh = false;
		Runnable refreshTask = new RefreshMetamodelTask();

		// local system clock
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		int hour = calendar.get(Calendar.HOUR_OF_DAY); // 24 hour clock
		int minutes = calendar.get(Calendar.MINUTE);
		int minutesPassed12AM = (hour * 60) + minutes;
		String strRefreshTime = AppConfiguration.getInstance().getMetaModelAutoRefreshTime(); //hour:minute (PM)
		if (strRefreshTime == null) {
			logger.warn(SGSMessages.getClientString(SGSMessages.MetamodelRefresh_noTimeProp,
					Locale.getDefault(), new Object[] {"metamodel.autorefresh.time"})); // No refresh time property found
			runInitialRefresh = true;
		} else {
			int refreshTime_Hours = 0;
			int refreshTime_Minutes = 0;
			boolean isInPM = strRefreshTime.endsWith("PM");

			try {
				refreshTime_Hours = Integer.parseInt(strRefreshTime.substring(0, strRefreshTime.indexOf(":")));
				// Expects "h:mmAM" or "h:mmPM". Example: "1:30PM" gives 1 and 30, then 720 is
				// added below, so 810 minutes. On any parse failure both stay 0.
				refreshTime_Minutes = Integer.parseInt(strRefreshTime.substring(strRefreshTime.indexOf(":") +1 , strRefreshTime.length() - 2)); // 2 just trims out AM or PM
			} catch (Exception e) {
				// Bad time property
				logger.warn(SGSMessages.getClientString(SGSMessages.MetamodelRefresh_invalidTimeProp,
						Locale.getDefault(), new Object[] {"metamodel.autorefresh.time"}));
			}
			int minutesAtScheduledTime = ((refreshTime_Hours % 12) * 60) + refreshTime_Minutes;
			if (isInPM) {
				minutesAtScheduledTime += 720;
			}

			// Determine when we need to run at for the first time
			long initialDelay = 0; //Time at startup
			// Example: it is now 22:00 (1320) and the time is "2:30AM" (150). 1320 > 150, so the
			// delay is 1440 - (1320 - 150) = 270 minutes.
			if (minutesPassed12AM <= minutesAtScheduledTime) {
				// refresh time later today
				initialDelay = minutesAtScheduledTime - minutesPassed12AM;
			} else {
				// refresh time is tomorrow
				initialDelay = (24 * 60) - (minutesPassed12AM - minutesAtScheduledTime);
			}

			String strDelayBetweenRuns = AppConfiguration.getInstance().getMetaModelAutoRefreshRepeatInMinutes();
			long delayBetweenRuns = 720;	//Default to 12 hours if we don't have a delay specified
			try{
				// A missing property reaches parseInt as null, which throws NumberFormatException
				// and keeps the 720-minute default.
				delayBetweenRuns = Integer.parseInt(strDelayBetweenRuns);
			}catch(NumberFormatException e){
				//no repeat time in minutes
				logger.warn(SGSMessages.getClientString(SGSMessages.MetamodelRefresh_invalidPeriodProp,
						Locale.getDefault(), new Object[] {"metamodel.autorefresh.repeat.inminutes"}));
			}

			scheduler = Executors.newScheduledThreadPool(1);
			scheduler.scheduleAtFixedRate(refreshTask, initialDelay, delayBetweenRuns, TimeUnit.MINUTES);
			// A delay of 0 means the scheduler runs at once, so the extra startup run is only
			// needed when the first scheduled run is later.
			runInitialRefresh = initialDelay > 0;
		}

		if (runInitialRefresh) {
			// Run once right away unless the scheduler starts its first run now
			Thread initialRefreshThread = new Thread(refreshTask,
					"Initial MetaModel Loading"); //$NON-NLS-1$
			initialRefreshThread.start();
		}
	}


	/**
	 * This will shutdown the scheduler.  This should be called when the context is being destroyed
	 */
	public static void shutdown() {
		if (scheduler != null) {
			scheduler.shutdownNow();
		}
	}

	private final class RefreshMetamodelTask implements Runnable {
		public void run() {

			// Every exception is caught because a scheduleAtFixedRate task that throws gets no
			// further runs.
			try {
				MetamodelService metamodel = new MetamodelService();
				metamodel.refreshMetamodelInBackground(null);
			}catch(Exception e){
				logger.error(e.getMessage(), e);
			}   
		}      
	}
}

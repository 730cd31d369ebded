/*
 * Runs scheduled report exports from a single shared instance. Its constructor subscribes it to
 * the application's schedule informer. run() makes one pass over the active schedules kept in the
 * store stored under the servlet-context attribute "model2". For each due schedule that falls
 * inside its start/end window, it creates a RUNNING export result, starts a
 * ReportScheduleJobExecutor thread, and writes back the schedule's last run, next run and, when no
 * run remains, EXPIRED status. update() runs one schedule at once when the informer signals it and
 * leaves that schedule's run dates as they are.
 */
package com.ibm.team.integration.reporting.report.schedule;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.common.exceptions.ModelHandleException;
import com.ibm.team.integration.reporting.common.exceptions.SGGeneralException;
import com.ibm.team.integration.reporting.common.schedule.ScheduleRunInformer;
import com.ibm.team.integration.reporting.model.beans.ExportDataBean;
import com.ibm.team.integration.reporting.model.beans.ExportResultBean;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.beans.ScheduleBean;
import com.ibm.team.integration.reporting.model.messages.SGSMessages;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.stores.TDBReportDefinitionResourceOperations;
import com.ibm.team.integration.reporting.model.utils.CronExpressionBuilder;
import com.ibm.team.integration.reporting.model.utils.ScheduleUtils;
import com.ibm.team.integration.reporting.model.utils.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import javax.servlet.ServletContext;
import javax.xml.bind.DatatypeConverter;

import org.apache.log4j.Logger;

public class ReportScheduleManager implements Runnable, Observer {

	private static final String THREAD_NAME = "RB_SCHEDULE_TIMER";
	private static Logger logger = Logger.getLogger(ReportScheduleManager.class.getName());
	/**
	 * Holds the one instance returned by getInstance; it stays null until the first call.
	 */
	private static ReportScheduleManager scheduleRunTimeManager = null;
	
	private ReportScheduleManager() {
		AppConfiguration.getInstance().getScheduleInformer().addObserver(this);
	}

	/**
	 * Creates the instance lazily on the first call, and later calls return the same object.
	 * Creating it also registers it as an observer, so informer notifications reach exactly this
	 * instance.
	 */
	public static ReportScheduleManager getInstance() {
		if (scheduleRunTimeManager == null) {
			scheduleRunTimeManager = new ReportScheduleManager();
		}
		return scheduleRunTimeManager;
	}

	@Override
	public void run() {
		Thread.currentThread().setName(THREAD_NAME);

		// Nothing happens in a pass unless both the servlet context and its "model2" store are
		// present.
		ITDBResourceStore model = null;
		ServletContext context = AppConfiguration.getInstance().getServletContext();
		if (context != null) {
			model = (ITDBResourceStore) context.getAttribute("model2");
			if (model != null) {
				try {
					ScheduleBean[] activeSchedules = (ScheduleBean[]) model.getActiveScheduleList().getMembers();
					ArrayList<ScheduleBean> unselectedSchedules = new ArrayList<ScheduleBean>();

					for (ScheduleBean activeSchedule : activeSchedules) {
						try {
						ReportDefinitionBean repDef;
						// Each schedule is loaded again from the store by its index. That loaded
						// copy is the one that gets changed and written back with replaceSchedule.
						ScheduleBean schedule = model.getSchedule(activeSchedule.getIndex());
						Date nextRun = null;
						if (schedule.getNextRun() != null) {
							nextRun = ScheduleUtils.parseMSTZFormattedDate(schedule.getNextRun());
							Date startDate = null;
							if (schedule.getStartDate() != null) {
								startDate = ScheduleUtils.parseMSTZFormattedDate(schedule.getStartDate());
								Date endDate = StringUtils.isNullOrEmpty(schedule.getEndDate()) ? null : ScheduleUtils.parseMSTZFormattedDate(schedule.getEndDate());
								Date currentDateTime = new Date();
								// A schedule is due only when the current time is already past
								// nextRun. For example, with nextRun at 10:00, a pass at 09:59
								// skips it and a pass at 10:01 runs it.
								if (nextRun != null && currentDateTime.after(nextRun)) {
									boolean isWithinTime = true;
									// The due time has to lie between startDate and endDate. If
									// nextRun is before startDate or after endDate, the schedule
									// is not run and its nextRun is not moved forward. A missing
									// endDate means there is no upper bound.
									if ((startDate != null && startDate.after(nextRun)) || (endDate != null && endDate.before(nextRun))) {
										isWithinTime = false;
									}
									Date lastRun = null;
									if (isWithinTime) {
										lastRun = currentDateTime;
										// Only the first export data entry and its first locale
										// are used. An empty export data list throws here, and the
										// catch in the loop then skips only this schedule.
										ExportDataBean exportDataBean = schedule.getExportDatas().get(0);
										List<Locale> localeList = exportDataBean.getLocales().size() > 0 ? ScheduleUtils.getLocaleListfromLanguageTags(exportDataBean.getLocales())
												: null;
										// Only the first parsed locale, as a language tag, is
										// passed on. With no locales the report definition keeps
										// its own locale.
										repDef = getReportDefinition(model, exportDataBean.getReportIdentifier(), (localeList != null ? localeList.get(0).toLanguageTag() : null));
										if (repDef != null) {
											ExportResultBean resultBean = new ExportResultBean();
											resultBean.setSchedule(schedule);
											resultBean.setVisibility("private");
											resultBean.setStatus(ExportResultBean.Status.RUNNING.toString());
											resultBean.addTag(schedule.getTitle());
											resultBean.setCreator(schedule.getCreator());
											for (String contributor : schedule.getContributors()) {
												resultBean.addContributor(contributor);
											}
											resultBean.setDescription("");
											resultBean.setTitle(repDef.getTitle());

											// The store gives the new result its index, which is
											// set on the bean before the executor thread receives
											// it.
											int resultBeanIndex = model.createExportResult(resultBean);
											resultBean.setIndex(resultBeanIndex);
											// the query index is the last path segment of the query URL
											String queryUri = repDef.getReportQueryURL();
											// For example, a query URL ending in "/42" gives index
											// 42. A non-numeric last segment throws
											// NumberFormatException, which skips this schedule.
											int queryIndex = Integer.parseInt(queryUri.substring(queryUri.lastIndexOf("/") + 1));
											QueryBean query = model.getQuery(queryIndex);
											new Thread(new ReportScheduleJobExecutor(repDef, query, resultBean)).start();
											// The following run is computed from the cron
											// expression, starting at the due time nextRun and not
											// at the current time.
											Date upcomingRunDate = CronExpressionBuilder.getNextRun(schedule.getCronExpression(), nextRun);
											// A following run that falls after endDate is dropped,
											// and the schedule then expires just below. Without an
											// endDate, whatever the cron builder returned is kept.
											if (upcomingRunDate != null && (endDate != null && upcomingRunDate.after(endDate))) {
												upcomingRunDate = null;
											}
											schedule.setLastRun(ScheduleUtils.getMSTZFormattedDate(lastRun));
											if (upcomingRunDate == null) {
												schedule.setNextRun((String) null);
												schedule.setStatus(ScheduleBean.SCHEDULE_STATUS.EXPIRED.toString());
											} else {
												schedule.setNextRun(ScheduleUtils.getMSTZFormattedDate(upcomingRunDate));
											}
											// Saving the schedule here is what stops the same
											// nextRun from firing again on the next pass.
											model.replaceSchedule(schedule);
										} else {
											logger.error(SGSMessages.getString("WebUI_Schedule_ReportDeleted"));
											schedule.setLastRun(ScheduleUtils.getMSTZFormattedDate(lastRun));
											schedule.setNextRun((String) null);
											schedule.setStatus(ScheduleBean.SCHEDULE_STATUS.EXPIRED.toString());
											logger.error("Associated report with Schedule : " + schedule.getTitle() + " not found. Schedule status set to EXPIRED");
											model.replaceSchedule(schedule);
											// Returning here ends the whole pass, so the schedules
											// after this one and the check of skipped schedules do
											// not run.
											return;
										}
									} else {
										unselectedSchedules.add(schedule);
									}
								} else {
									unselectedSchedules.add(schedule);
								}
							} else {
								// A schedule that has a nextRun but no startDate is expired right
								// away.
								logger.info("startdate for Schedule :" + schedule.getTitle() + "(" + schedule.getIndex() + ")" + " found null. Status set to EXPIRED");
								expireScheduleNow(schedule, model);
							}
						} else {
							logger.info("nextRun for Schedule :" + schedule.getTitle() + "(" + schedule.getIndex() + ")" + " found null. Status set to EXPIRED");
							expireScheduleNow(schedule, model);
						}
						} catch (Exception e) {
							logger.error("Schedule (" + activeSchedule.getIndex() + ") failed: " + e.getLocalizedMessage(), e);
						}
					}
					// Schedules that were not due or were outside their window are run again with
					// no locale. Any whose report definition can no longer be loaded is expired.
					for (ScheduleBean scheduleBean : unselectedSchedules) {
						ExportDataBean dataBean = scheduleBean.getExportDatas().get(0);
						ReportDefinitionBean repDef = getReportDefinition(model, dataBean.getReportIdentifier(), null);
						if (repDef == null) {
							expireScheduleNow(scheduleBean, model);
						}
					}
				} catch (Exception e) {
					// Any failure outside a single schedule's processing stops this pass.
					logger.error(e.getLocalizedMessage(), e);
				}
			}
		}
	}

	/**
	 * Returns null for a negative id, and also when loading throws ModelHandleException, so
	 * callers treat a missing report and a failed load the same way. The definition is requested
	 * in "TURTLE" format, and the locale is applied only when it is non-empty.
	 */
	private static ReportDefinitionBean getReportDefinition(ITDBResourceStore model, int repDefId, String locale) {
		if (repDefId >= 0) {
			try {
				ReportDefinitionBean repDef = TDBReportDefinitionResourceOperations.getReportDefinition(model, repDefId, "TURTLE");
				if (repDef != null && !StringUtils.isNullOrEmpty(locale)) {
					repDef.setLocale(locale);
				}
				return repDef;
			} catch (ModelHandleException e) {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Uses the current time as last run, formatted with DatatypeConverter as an XML Schema
	 * dateTime rather than with ScheduleUtils. It clears nextRun, sets EXPIRED and saves. A store
	 * failure is passed on to the caller.
	 */
	private void expireScheduleNow(ScheduleBean schedule, ITDBResourceStore model) throws ModelHandleException {
		Calendar created = Calendar.getInstance();
		String dateTimeCreated = DatatypeConverter.printDateTime(created);
		schedule.setLastRun(dateTimeCreated);
		schedule.setNextRun((String) null);
		schedule.setStatus(ScheduleBean.SCHEDULE_STATUS.EXPIRED.toString());
		model.replaceSchedule(schedule);		
	}

	@Override
	public void update(Observable o, Object arg) {
		// The informer object itself supplies the index of the schedule to run, so the arg
		// parameter is not used.
		ScheduleRunInformer informer = (ScheduleRunInformer) o;
		int scheduleIndex = informer.getCurrentSchedule();
		ITDBResourceStore model = (ITDBResourceStore) AppConfiguration.getInstance().getServletContext().getAttribute("model2");
		try {
			ScheduleBean schedule = model.getSchedule(scheduleIndex);
			// This starts the same export path as a due schedule in run(), but lastRun, nextRun
			// and status are not changed. The schedule therefore keeps its regular timetable.
			ExportDataBean exportDataBean = schedule.getExportDatas().get(0);
			List<Locale> localeList = exportDataBean.getLocales().size() > 0 ? ScheduleUtils.getLocaleListfromLanguageTags(exportDataBean.getLocales()) : null;
			ReportDefinitionBean repDef = getReportDefinition(model, exportDataBean.getReportIdentifier(), (localeList != null ? localeList.get(0).toLanguageTag() : null));
			if (repDef != null) {
				ExportResultBean resultBean = new ExportResultBean();
				resultBean.setSchedule(schedule);
				resultBean.setVisibility("private");
				resultBean.setStatus(ExportResultBean.Status.RUNNING.toString());
				resultBean.addTag(schedule.getTitle());
				resultBean.setCreator(schedule.getCreator());
				for (String contributor : schedule.getContributors()) {
					resultBean.addContributor(contributor);
				}
				resultBean.setDescription("");
				resultBean.setTitle(repDef.getTitle());

				int resultBeanIndex = model.createExportResult(resultBean);
				resultBean.setIndex(resultBeanIndex);
				// the query index is the last path segment of the query URL
				String queryUri = repDef.getReportQueryURL();
				int queryIndex = Integer.parseInt(queryUri.substring(queryUri.lastIndexOf("/") + 1));
				QueryBean query = model.getQuery(queryIndex);
				new Thread(new ReportScheduleJobExecutor(repDef, query, resultBean)).start();
			} else {
				// Here the schedule is expired and saved before the error is logged, which is the
				// reverse of the order used in run().
				expireScheduleNow(schedule, model);
				logger.error("Associated report with Schedule : " + schedule.getTitle() + " not found. Schedule status set to EXPIRED");
			}
		} catch (ModelHandleException e) {
			e.printStackTrace();
		} catch (SGGeneralException e) {
			e.printStackTrace();
		}
	}	
}

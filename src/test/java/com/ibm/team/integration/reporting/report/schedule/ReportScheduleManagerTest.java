/*
 * Drives single passes of ReportScheduleManager.run over schedules held in a map. The resource
 * store and servlet context are dynamic proxies: the context returns the store for the "model2"
 * attribute, and the store answers the active list and single schedules from the map while
 * recording every method name. The manager changes the beans in place, so tests check both the
 * recorded calls and each bean's status and next run. Each schedule starts ACTIVE with one export
 * of report 3.
 */
package com.ibm.team.integration.reporting.report.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.team.integration.reporting.common.beans.ListBean;
import com.ibm.team.integration.reporting.common.configs.AppConfiguration;
import com.ibm.team.integration.reporting.model.beans.ExportDataBean;
import com.ibm.team.integration.reporting.model.beans.ScheduleBean;
import com.ibm.team.integration.reporting.model.stores.ITDBResourceStore;
import com.ibm.team.integration.reporting.model.utils.ScheduleUtils;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.junit.After;
import org.junit.Test;

/**
 * One polling pass over the active schedules of a store that records the calls made on it.
 */
public class ReportScheduleManagerTest {

	/**
	 * Every store method called during a pass, in order, duplicates kept.
	 */
	private final List<String> calls = new ArrayList<String>();
	/**
	 * Keyed by index, so the store hands the manager the very bean the test holds and later
	 * inspects.
	 */
	private final Map<Integer, ScheduleBean> schedules = new HashMap<Integer, ScheduleBean>();

	/**
	 * Uses the same ScheduleUtils format the manager parses. A negative offset gives a past
	 * instant, so -60000 is one minute ago.
	 */
	private static String at(long offsetMillis) throws Exception {
		return ScheduleUtils.getMSTZFormattedDate(new Date(System.currentTimeMillis() + offsetMillis));
	}

	/**
	 * Adds the bean to the map as well, so it is in the active list of the next pass.
	 */
	private ScheduleBean schedule(int index, String nextRun, String startDate, String endDate) {
		ScheduleBean schedule = new ScheduleBean();
		schedule.setIndex(index);
		schedule.setTitle("schedule " + index);
		schedule.setNextRun(nextRun);
		schedule.setStartDate(startDate);
		schedule.setEndDate(endDate);
		schedule.setStatus(ScheduleBean.SCHEDULE_STATUS.ACTIVE.toString());
		ExportDataBean data = new ExportDataBean();
		data.setReportIdentifier(3);
		schedule.getExportDatas().add(data);
		schedules.put(index, schedule);
		return schedule;
	}

	private void runPass() {
		final ListBean active = new ListBean("active", "", 0, null);
		// The active list is filled from the map at the start of each pass.
		active.setMembers(schedules.values().toArray(new ScheduleBean[0]));
		final ITDBResourceStore store = (ITDBResourceStore) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ITDBResourceStore.class }, (proxy, method, args) -> {
					calls.add(method.getName());
					switch (method.getName()) {
					case "getActiveScheduleList":
						return active;
					case "getSchedule":
						return schedules.get(args[0]);
					// Every other call, such as replaceSchedule or createExportResult, is only
					// recorded and returns null.
					default:
						return null;
					}
				});
		ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ServletContext.class },
				(proxy, method, args) -> "getAttribute".equals(method.getName()) && "model2".equals(args[0]) ? store : null);
		// The manager reaches the store through this application-wide singleton, so the context
		// must be set before run and cleared after each test.
		AppConfiguration.getInstance().setServletContext(context);
		ReportScheduleManager.getInstance().run();
	}

	@After
	public void tearDown() {
		// Without this, a later test in the same JVM would see this test's store.
		AppConfiguration.getInstance().setServletContext(null);
	}

	@Test
	public void aScheduleWithoutNextRunIsExpired() throws Exception {
		// A missing next run makes the schedule expired and saved through replaceSchedule, with
		// its next run left null.
		ScheduleBean schedule = schedule(1, null, at(-60000), null);
		runPass();
		assertTrue(calls.contains("replaceSchedule"));
		assertEquals(ScheduleBean.SCHEDULE_STATUS.EXPIRED.toString(), schedule.getStatus());
		assertNull(schedule.getNextRun());
	}

	@Test
	public void aScheduleWithoutStartDateIsExpired() throws Exception {
		// A missing start date also expires the schedule, even though a next run is set and due.
		ScheduleBean schedule = schedule(2, at(-60000), null, null);
		runPass();
		assertEquals(ScheduleBean.SCHEDULE_STATUS.EXPIRED.toString(), schedule.getStatus());
	}

	@Test
	public void aScheduleThatFailsDoesNotStopTheOthers() throws Exception {
		// Schedule 1's next run cannot be parsed. The pass must still expire schedule 2, whichever
		// order the map yields.
		schedule(1, "not a date", at(-60000), null);
		ScheduleBean schedule = schedule(2, null, at(-60000), null);
		runPass();
		assertEquals(ScheduleBean.SCHEDULE_STATUS.EXPIRED.toString(), schedule.getStatus());
	}

	@Test
	public void aScheduleNotYetDueIsNotRun() throws Exception {
		// One hour ahead, the schedule is not due: no export is created and the bean keeps its
		// next run and status.
		String nextRun = at(3600000);
		ScheduleBean schedule = schedule(3, nextRun, at(-60000), null);
		runPass();
		assertFalse(calls.contains("createExportResult"));
		assertEquals(nextRun, schedule.getNextRun());
		assertEquals(ScheduleBean.SCHEDULE_STATUS.ACTIVE.toString(), schedule.getStatus());
	}

	@Test
	public void aDueRunAfterTheEndDateIsNotRun() throws Exception {
		String nextRun = at(-60000);
		// The run is due a minute ago, but the end date passed an hour ago, so nothing is exported
		// and the next run is not moved.
		ScheduleBean schedule = schedule(4, nextRun, at(-7200000), at(-3600000));
		runPass();
		assertFalse(calls.contains("createExportResult"));
		assertEquals(nextRun, schedule.getNextRun());
	}
}

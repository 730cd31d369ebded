/*
 * Tests validation scheduling. ValidationSchedule reads a schedule from JSON, writes it back with
 * toJson and checks input with validateJSON; SchedulerUtils.computeNextRun turns a schedule and a
 * start time into the next run. ValidationScheduler shares one key-value table between a config
 * store, where each TRS config holds the requested operation, and a state store, where the node
 * records the latest operation it has run.
 */
package com.ibm.team.jis.lqe.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.team.integration.lqe.lib.indexer.IOperationStatus.OpStatus;
import com.ibm.team.integration.lqe.lib.indexer.IOperationStatus.OpTask;
import com.ibm.team.integration.lqe.lib.indexer.Operation;
import com.ibm.team.integration.lqe.lib.indexer.OperationStatus;
import com.ibm.team.integration.lqe.lib.kvstore.DerbyStores;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StateStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.trsparser.IOperation;
import com.ibm.team.integration.lqe.lib.utils.service.SchedulerUtils;
import com.ibm.team.jis.lqe.config.pojo.TrsConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.config.pojo.TrsStateCore;
import com.ibm.team.jis.lqe.config.pojo.TrsStateCoreKey;
import com.ibm.team.jis.lqe.indexer.TrsDescription;

import java.util.Calendar;

import javax.sql.DataSource;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.junit.Test;

public class ValidationScheduleTest {

	@Test
	public void scheduleFromTheTrsConfigDrivesTheNextRun() throws Exception {
		JSONObject json = new JSONObject();
		json.put("enabled", true);
		json.put("hour", 3);
		json.put("min", 30);
		json.put("wednesday", true);
		// Only enabled, hour, min and one weekday are given; the others take the class's defaults.
		ValidationSchedule schedule = new ValidationSchedule(json);
		assertTrue(schedule.isEnabled());
		// Writing the schedule back to JSON and reading it again must keep the hour.
		assertEquals(3, new ValidationSchedule(schedule.toJson()).getHour());

		Calendar monday = Calendar.getInstance();
		// The fields not set, such as milliseconds, keep their current values; only the day and
		// time matter here.
		monday.set(2024, Calendar.JANUARY, 1, 12, 0, 0); // a Monday
		Calendar next = Calendar.getInstance();
		// From Monday noon, 1 January 2024, the only scheduled day is Wednesday, so the next run
		// is 3 January 2024 at 03:30.
		next.setTimeInMillis(SchedulerUtils.computeNextRun(monday.getTimeInMillis(), schedule));
		assertEquals(Calendar.WEDNESDAY, next.get(Calendar.DAY_OF_WEEK));
		assertEquals(3, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, next.get(Calendar.MINUTE));

		assertFalse(ValidationSchedule.DISABLED_CONFIG.isEnabled());
		// A disabled schedule never runs, which computeNextRun reports as -1.
		assertEquals(-1, SchedulerUtils.computeNextRun(monday.getTimeInMillis(), ValidationSchedule.DISABLED_CONFIG));
	}

	@Test
	public void aScheduledValidationKeepsARequestNotYetRun() throws Exception {
		// Both stores share the one Derby table; the store-id factories keep config and state
		// entries apart.
		DataSource ds = DerbyStores.newDataSourceWithTable("kv_validation");
		KeyValueStore<ConfigStoreId> config = new KeyValueStore<ConfigStoreId>(ds, "kv_validation", StoreIdFactory.Config);
		KeyValueStore<StateStoreId> state = new KeyValueStore<StateStoreId>(ds, "kv_validation", StoreIdFactory.State);
		String url = "http://localhost/provider/trs";
		String key = new TrsConfigKey(url).toString();
		TrsConfig trs = new TrsConfig();
		trs.setUrl(url);
		Operation reindex = new Operation(IOperation.OpType.REINDEX, null);
		// The stored config already has a reindex requested, which the node has not run yet.
		trs.setRequestedOperation(reindex);
		config.add(key, trs.toBytes());
		ValidationScheduler scheduler = new ValidationScheduler("node", new TrsDescription("node", trs), config, state);

		// While the reindex is pending, requestValidation returns false and keeps the request, so
		// the reindex is not overwritten.
		assertFalse(scheduler.requestValidation(1L));
		assertEquals(IOperation.OpType.REINDEX, new TrsConfig(config.get(key).value).getRequestedOperation().getType());

		// once the reindex has run on the node, the next scheduled validation is requested
		TrsStateCore done = new TrsStateCore();
		// The node's state now records the same reindex as completed, so the pending request
		// counts as run.
		done.setLatestOperation(new OperationStatus(reindex, OpStatus.COMPLETED, OpTask.INDEX));
		state.add(new TrsStateCoreKey("node", url).toString(), done.toBytes());
		assertTrue(scheduler.requestValidation(1L));
		// Only now does the scheduler replace the request with a validation.
		assertEquals(IOperation.OpType.VALIDATION, new TrsConfig(config.get(key).value).getRequestedOperation().getType());
	}

	@Test(expected = JSONException.class)
	public void hourOutOfRangeIsRejected() throws Exception {
		JSONObject json = new JSONObject();
		json.put("hour", 24);
		// Hour 24 is outside 0 to 23; false means missing fields are allowed, so the range check
		// alone must fail.
		ValidationSchedule.validateJSON(json, false);
	}

	@Test(expected = JSONException.class)
	public void allFieldsAreRequiredWhenAsked() throws Exception {
		JSONObject json = new JSONObject();
		json.put("enabled", true);
		// true requires every schedule field; enabled alone is not enough.
		ValidationSchedule.validateJSON(json, true);
	}
}

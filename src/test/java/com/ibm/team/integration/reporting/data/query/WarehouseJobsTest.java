package com.ibm.team.integration.reporting.data.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.integration.reporting.JobsServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WarehouseJobsTest {

	private static JobsServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = JobsServer.start("rsjobs-dw", "support.db.derby=true");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void warehouseReport() throws Exception {
		String db = "dw" + System.currentTimeMillis();
		JobsServer.sql(db, "create schema RIDW",
				"create table RIDW.VW_PROJECT (PROJECT_ID int, NAME varchar(100), PROJECT_CLASS_NAME varchar(100), REFERENCE_ID varchar(100), ISSOFTDELETED int)",
				"insert into RIDW.VW_PROJECT values (1, 'Alpha', 'cm', 'p1', 0)");
		int ep = server.addWarehouse("Warehouse", db);
		System.out.println("EP " + ep);
		final String mm = "reportdefinition?action=retrieveMetamodel&endpointURL=" + JobsServer.enc(server.base + "endpoint/" + ep);
		JobsServer.waitFor(20, () -> server.get(mm, JobsServer.ADMIN).status == 200);
		System.out.println("MM " + server.get("reportdefinition?action=retrieveMetamodel&endpointURL=" + JobsServer.enc(server.base + "endpoint/" + ep), JobsServer.ADMIN));
	}
}

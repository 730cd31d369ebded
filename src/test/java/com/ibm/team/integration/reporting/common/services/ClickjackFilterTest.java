/*
 * Builds a fresh ClickjackFilter for each request and returns the X-FRAME-OPTIONS it set, or null.
 * Application pages take the application setting, SAMEORIGIN when unset. Module pages take the
 * modules setting and get no header when it is unset. Settings go into the AppConfiguration
 * singleton and are cleared after each test.
 */
package com.ibm.team.integration.reporting.common.services;

import static com.ibm.team.integration.reporting.common.services.ServletFakes.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.team.integration.reporting.common.configs.AppConfiguration;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class ClickjackFilterTest {

	@After
	public void reset() {
		// Clears raw properties so a DENY or ALLOW-FROM set by one test does not reach the next.
		AppConfiguration.getInstance().clearAllProperties();
	}

	private String frameOptions(String path, Map<String, String> params) throws Exception {
		ClickjackFilter filter = new ClickjackFilter();
		filter.init(null);
		ServletFakes.Response response = new ServletFakes.Response();
		ServletFakes.Chain chain = new ServletFakes.Chain();
		filter.doFilter(ServletFakes.request("GET", path, map(), params), response.proxy, chain);
		// The filter must always pass the request on; only the header differs.
		assertTrue(chain.called);
		return response.headers.get("X-FRAME-OPTIONS");
	}

	@Test
	public void applicationPagesDefaultToSameOrigin() throws Exception {
		assertEquals("SAMEORIGIN", frameOptions("/reports", map()));
		AppConfiguration.getInstance().setRawProperty(AppConfiguration.APPLICATION_X_FRAME_OPTIONS, "DENY");
		assertEquals("DENY", frameOptions("/reports", map()));
	}

	@Test
	public void modulePagesUseTheModulesSettingAndNoneByDefault() throws Exception {
		// /setup with a client parameter counts as a module page, and with no modules setting no
		// header is set.
		assertNull(frameOptions("/setup", map("client", "custom")));
		AppConfiguration.getInstance().setRawProperty(AppConfiguration.MODULES_X_FRAME_OPTIONS, "ALLOW-FROM https://jts.example.org");
		assertEquals("ALLOW-FROM https://jts.example.org", frameOptions("/report", map("action", "conditions", "endpoint", "1", "artifact", "a")));
		assertEquals("ALLOW-FROM https://jts.example.org", frameOptions("/selectConfiguration", map("endpoint", "1")));
		// a conditions page without its artifact is an application page
		assertEquals("SAMEORIGIN", frameOptions("/report", map("action", "conditions", "endpoint", "1")));
	}
}

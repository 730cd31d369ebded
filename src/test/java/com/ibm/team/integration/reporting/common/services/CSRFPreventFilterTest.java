/*
 * Runs CSRFPreventFilter on fake requests to /reportdefinition and checks whether it passes them
 * on, by seeing if the fake chain was called. A GET passes without proof. A POST, PUT or DELETE
 * must carry proof: a Bearer Authorization header, the configuration-versions header, or a Referer
 * on the request's own host. Basic credentials alone are not enough. A refused request gets 403,
 * an errMsg header and an error body, and the chain is never called.
 */
package com.ibm.team.integration.reporting.common.services;

import static com.ibm.team.integration.reporting.common.services.ServletFakes.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.junit.Test;

public class CSRFPreventFilterTest {

	/**
	 * JUnit makes a new test instance for each test method, so each test gets its own filter.
	 */
	private final CSRFPreventFilter filter = new CSRFPreventFilter();

	/**
	 * The caller passes in the response so it can check the status, headers and body afterwards;
	 * the request has no parameters.
	 */
	private ServletFakes.Chain run(String method, Map<String, String> headers, ServletFakes.Response response) throws Exception {
		ServletFakes.Chain chain = new ServletFakes.Chain();
		filter.doFilter(ServletFakes.request(method, "/reportdefinition", headers, Collections.<String, String> emptyMap()), response.proxy, chain);
		return chain;
	}

	@Test
	public void readRequestsPassWithoutProof() throws Exception {
		assertTrue(run("GET", map(), new ServletFakes.Response()).called);
	}

	@Test
	public void changeWithoutProofIsForbiddenWithAnErrorReport() throws Exception {
		ServletFakes.Response response = new ServletFakes.Response();
		// Basic credentials identify a user but do not count as proof, so this POST must stop at
		// the filter.
		ServletFakes.Chain chain = run("POST", map("Authorization", "Basic dXNlcjpwdw=="), response);
		assertFalse(chain.called);
		assertEquals(403, response.status);
		assertTrue(response.headers.get("errMsg").length() > 0);
		// The expected text is matched exactly as written here, so it must stay the same as the
		// filter's output.
		assertTrue(response.body.toString().contains("MedthodForbidden"));
	}

	@Test
	public void tokenAuthorizationOrJazzHeaderIsProof() throws Exception {
		assertTrue(run("PUT", map("Authorization", "Bearer abc"), new ServletFakes.Response()).called);
		assertTrue(run("DELETE", map("X-com-ibm-team-configuration-versions", "x"), new ServletFakes.Response()).called);
	}

	@Test
	public void refererMustComeFromTheSameHost() throws Exception {
		assertTrue(run("POST", map("Referer", "https://REPORTS.example.org/rs/reports"), new ServletFakes.Response()).called);
		ServletFakes.Response response = new ServletFakes.Response();
		// A Referer on any other host blocks the request even though it is a well-formed URL.
		assertFalse(run("POST", map("Referer", "https://elsewhere.invalid/page"), response).called);
		assertEquals(403, response.status);
	}

	@Test
	public void refererOfAnotherNameForTheSameAddressIsNotTheSameHost() throws Exception {
		// Only getServerName is overridden, to localhost, while the Referer names 127.0.0.1. The
		// filter must compare host names as text and not resolve them, so the two count as
		// different hosts and the chain stays uncalled.
		HttpServletRequest request = new HttpServletRequestWrapper(ServletFakes.request("POST", "/reportdefinition",
				map("Referer", "http://127.0.0.1/rs/reports"), Collections.<String, String> emptyMap())) {
			@Override
			public String getServerName() {
				return "localhost";
			}
		};
		ServletFakes.Chain chain = new ServletFakes.Chain();
		filter.doFilter(request, new ServletFakes.Response().proxy, chain);
		assertFalse(chain.called);
	}
}

/*
 * Checks the QueryBean flags derived from query builder JSON, the choice between template text and
 * the plain query text, and how data service parameters are encoded into the query's data service
 * URL.
 */
package com.ibm.team.integration.reporting.model.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class QueryBeanTest {

	@Test
	public void builderFlagsDecideManualAndRelmQueries() {
		// With no query builder output at all, a query counts as manual and not built with the
		// query builder.
		QueryBean q = new QueryBean("SELECT ?s WHERE {}", null, 5, "q", "", "u");
		assertTrue(q.isManual());
		assertFalse(q.usesQueryBuilder());
		// manualEdit false makes it a builder query; a later output with manualEdit and
		// importFromRelm both true makes it manual and a Relm query again.
		q.setQueryBuilderOutput("{\"QueryBuilder\":{\"manualEdit\":\"false\"}}");
		assertFalse(q.isManual());
		assertFalse(q.isRelmQuery());
		q.setQueryBuilderOutput("{\"QueryBuilder\":{\"manualEdit\":\"true\",\"importFromRelm\":\"true\"}}");
		assertTrue(q.isManual());
		assertTrue(q.isRelmQuery());
	}

	@Test
	public void templateTextRunsInsteadOfThePlainQuery() {
		QueryBean q = new QueryBean("SELECT ?s WHERE {}", null, 5, "q", "", "u");
		assertEquals("SELECT ?s WHERE {}", q.getQueryTemplateString());
		q.setQueryStringTemplate("SELECT ?s WHERE { ?s ?p $value$ }");
		assertTrue(q.isTemplate());
		// getQueryString2 gives the template text while getQueryString keeps the plain query.
		assertEquals("SELECT ?s WHERE { ?s ?p $value$ }", q.getQueryString2());
		assertEquals("SELECT ?s WHERE {}", q.getQueryString());
	}

	@Test
	public void dataServiceUrlCarriesTheEncodedParameters() {
		QueryBean q = new QueryBean("SELECT ?s WHERE {}", null, 5, "q", "", "u");
		Map<String, String[]> params = new LinkedHashMap<String, String[]>();
		// LinkedHashMap keeps insertion order, which the expected URL relies on; each value of
		// pVal becomes its own pair, a space is encoded as + and an ampersand as %26, and the
		// query index 5 appears in the path.
		params.put("limit", new String[] { "-1" });
		params.put("pVal", new String[] { "a b", "c&d" });
		q.setDataServiceParameters(params);
		assertTrue(q.getDataservice().endsWith("query/5/dataservice?limit=-1&pVal=a+b&pVal=c%26d"));
	}
}

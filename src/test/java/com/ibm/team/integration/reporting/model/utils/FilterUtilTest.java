/*
 * Follows query text into report filters. Filter annotations in comments of a SPARQL or SQL select
 * clause become filter items, initial values and select variables. A manually edited SPARQL text
 * is reconciled with the stored query builder JSON, keeping only the result columns still
 * selected.
 */
package com.ibm.team.integration.reporting.model.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.filters.EnumerationFilterItem;
import com.ibm.team.integration.reporting.model.filters.ReportFilterItems;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderParser;
import com.ibm.team.json.JSONObject;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FilterUtilTest {

	@Test
	public void manualSparqlQueryGetsOneFilterPerVisibleAnnotation() {
		// Each "# filter:" comment annotates the variable in front of it. The owner annotation
		// says visible=false, so only the state filter should come out.
		String sparql = "SELECT ?id ?state # filter: type=enumeration, label='State', defaultvalue='New, Open', required=true\n"
				+ "  ?owner # filter: type=user, visible=false\n"
				+ "WHERE { ?s ?p ?o }";
		QueryBean query = new QueryBean(sparql, null, 1, "q", "", "http://host/users/u");
		JSONObject initial = new JSONObject();

		// createFilters both returns the items and fills the initial JSON with their default
		// values.
		List<ReportFilterItems._FilterItem> filters = FilterUtil.createFilters(query, initial);

		assertEquals(1, filters.size());
		ReportFilterItems._FilterItem f = filters.get(0);
		assertTrue(f instanceof EnumerationFilterItem);
		assertEquals(QueryBuilderParser.NodeFilterType.Enumeration, f.getFilterType());
		assertEquals("State", f.getTitle());
		// The dynamic variable name is the select variable without its question mark, not the
		// label.
		assertEquals("state", f.getDynamicVarName());
		assertTrue(f.isRequired());
		// The default value string is split on commas and trimmed, then stored under the variable
		// name.
		assertEquals(Arrays.asList("New", "Open"), initial.get("state"));
	}

	@Test
	public void sqlSelectItemsKeepTheirFilterCommentsAcrossCommas() {
		// The line comment sits after the comma, yet it belongs to the first item, so splitting
		// must carry it back onto "T1.NAME AS name".
		String sql = "SELECT T1.NAME AS name, --filter: type=text, label=Name\n T1.ID, COUNT(T1.X) AS c FROM T T1";
		assertEquals(Arrays.asList("T1.NAME AS name --filter: type=text, label=Name", "T1.ID", "COUNT(T1.X) AS c"),
				SqlQuery.getSelectItems(sql));
		// Three select items give two variables: the aggregate yields none. A bare column keeps
		// its name after the table prefix and carries no annotation.
		List<SelectVariable> vars = FilterUtil.getSqlSelectVariables(sql);
		assertEquals(2, vars.size());
		assertEquals("name", vars.get(0).getVariableName());
		assertEquals("Name", vars.get(0).getFilterAnnotation().getLabel());
		assertEquals("ID", vars.get(1).getTableColumnName());
		assertNull(vars.get(1).getFilterAnnotation());
	}

	@Test
	public void editedQueryKeepsOnlyTheColumnsItStillSelects() {
		String qbo = "{\"QueryBuilder\":{\"resultColumns\":["
				+ "{\"resultColumn\":{\"variableName\":\"a\"}},{\"resultColumn\":{\"variableName\":\"b\"}},"
				+ "{\"resultColumn\":{\"variableName\":\"c\"}}]}}";
		// The new text selects ?c and ?A. Columns match regardless of case, b is dropped, order
		// follows the new select clause, and manualEdit is added as "true".
		String updated = new QueryStringParser("SELECT ?c ?A WHERE { ?c ?p ?A }", false, qbo)
				.parseQueryAndRecreateQueryBuilderOutput();
		assertEquals("{\"QueryBuilder\":{\"resultColumns\":[{\"resultColumn\":{\"variableName\":\"c\"}},"
				+ "{\"resultColumn\":{\"variableName\":\"a\"}}],\"manualEdit\":\"true\"}}", updated);
		// Text that does not parse yields null rather than the unchanged JSON.
		assertNull(new QueryStringParser("not a query", false, qbo).parseQueryAndRecreateQueryBuilderOutput());
	}
}

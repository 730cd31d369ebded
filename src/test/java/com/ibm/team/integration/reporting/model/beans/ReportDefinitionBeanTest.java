/*
 * Parses a Turtle report definition into a ReportDefinitionBean and checks what the bean derives
 * from it: the index from the report URI, visualizations and their measures, drill-downs per
 * visualization, the ordering and labels of data items against the query's variables, renaming,
 * validation and relative dates. Every test builds a new bean from TTL and the report URI R, and
 * the visualizations and data items of the report are resources whose URIs are fragments of R.
 */
package com.ibm.team.integration.reporting.model.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.team.integration.reporting.model.vocabulary.SparqlReporting;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class ReportDefinitionBeanTest {

	/**
	 * The last path segment, 4, is what getIndex returns.
	 */
	private static final String R = "http://host/rs/reportdefinition/4";

	/**
	 * The bar chart's measures and the two data items are written out of position order, so the
	 * tests show that the bean sorts them by dataItemPosition.
	 */
	private static final String TTL = "@prefix sr: <" + SparqlReporting.NS + "> .\n"
			+ "@prefix dcterms: <http://purl.org/dc/terms/> .\n"
			+ "<" + R + "> a sr:ReportDefinition ; dcterms:title \"Defects\" ;\n"
			+ "  sr:reportQuery <http://host/rs/query/2> ;\n"
			+ "  sr:reportVisualization <" + R + "#table> , <" + R + "#bar> ;\n"
			+ "  sr:defaultVisualization <" + R + "#bar> ;\n"
			+ "  sr:drillDown [ sr:visualizationId \"bar\" ; sr:subreport <http://host/rs/reportdefinition/9> ;\n"
			+ "     sr:drillDownDataItem [ sr:displayVariable \"state\" ; sr:subreport <http://host/rs/reportdefinition/9> ;\n"
			+ "        sr:valueConstraint \"[\\\"New\\\"]\" ; dcterms:title \"State\" ] ] .\n"
			+ "<" + R + "#table> a sr:Table-Visualization ; dcterms:identifier \"table\" .\n"
			+ "<" + R + "#bar> a sr:BarChart-Visualization ; dcterms:identifier \"bar\" ; sr:barChartSubType \"Stacked\" ;\n"
			+ "  sr:measure [ sr:reportQueryVariable \"count\" ; sr:dataItemPosition \"1\" ; sr:color \"#f00\" ] ,\n"
			+ "             [ sr:reportQueryVariable \"total\" ; sr:dataItemPosition \"0\" ; sr:color \"#0f0\" ] .\n"
			+ "<" + R + "#item-0> a sr:ReportQueryDataItem ; sr:reportQueryVariable \"state\" ; sr:dataItemPosition \"1\" .\n"
			+ "<" + R + "#item-1> a sr:ReportQueryDataItem ; sr:reportQueryVariable \"id\" ; sr:dataItemPosition \"0\" ;\n"
			+ "  dcterms:title \"Identifier\" .\n";

	@Test
	public void visualizationsComeFromTheReportModel() {
		ReportDefinitionBean bean = new ReportDefinitionBean(TTL, R);
		assertEquals(4, bean.getIndex());
		assertEquals("http://host/rs/query/2", bean.getReportQueryURL());
		// The default visualization is the bar chart, whose simple type is reported as graph.
		assertEquals("graph", bean.getDefaultVisualizationSimpleType());
		assertTrue(bean.hasChartVisualization());
		ReportVisualizationBean bar = bean.getReportVisualization("bar");
		assertEquals("BarChart-Visualization", bar.getKind());
		assertEquals("Stacked", bar.getBarChartSubType());
		// Measures are sorted by dataItemPosition, total at 0 before count at 1, and the colours
		// follow the same order.
		assertEquals(Arrays.asList("total", "count"), bar.getMeasureVariables());
		assertEquals(Arrays.asList("#0f0", "#f00"), bar.getColors());
		assertEquals("Table-Visualization", bean.getReportVisualization("table").getKind());
		// an unknown id falls back to the default visualization
		assertEquals("bar", bean.getReportVisualization("nope").getID());
	}

	@Test
	public void drillDownsBelongToTheirVisualization() {
		ReportDefinitionBean bean = new ReportDefinitionBean(TTL, R);
		// Drill-downs are matched by their visualizationId; the first argument is passed as null.
		ReportDefinitionBean.DrillDownInfo info = bean.getDrillDownInfos(null, "bar");
		assertNotNull(info);
		assertEquals("http://host/rs/reportdefinition/9", info.getDefaultSubReportURL());
		ReportDefinitionBean.DrillDownDataItem item = info.getDataItem("state");
		assertEquals("State", item.displayVarLabel);
		// The constraint is kept as the literal text of a JSON array, unescaped once by the Turtle
		// parser.
		assertEquals("[\"New\"]", item.valueConstraint);
		// The table visualization has no drill-down, so the lookup gives null.
		assertNull(bean.getDrillDownInfos(null, "table"));
	}

	@Test
	public void dataItemsOrderAndRelabelTheQueryColumns() {
		ReportDefinitionBean bean = new ReportDefinitionBean(TTL, R);
		// The query has three variables, only two of which have data items in the report.
		QueryBean query = new QueryBean("SELECT ?state ?id ?extra WHERE {}", null, 2, "q", "", "u");
		query.setDataTypes(Arrays.asList(new VariableBean("state", "xsd:string", "State", 0),
				new VariableBean("id", "xsd:string", "ID", 1), new VariableBean("extra", "xsd:string", "Extra", 2)));
		// Only variables named by data items are returned, sorted by dataItemPosition: id at 0,
		// state at 1; extra is dropped.
		List<VariableBean> vars = bean.getDataTypes(query);
		assertEquals(2, vars.size());
		assertEquals("id", vars.get(0).getName());
		// A data item title replaces the query's label, so ID becomes Identifier, while state has
		// no title and keeps the query label.
		assertEquals("Identifier", vars.get(0).getLabel());
		assertEquals("State", vars.get(1).getLabel());
		// With these flags all three query variables come back, including extra, which has no data
		// item.
		assertEquals(3, bean.getDataTypes(query, true, false).size());
		assertEquals(Arrays.asList("id", "state"), bean.getReportVariables());
	}

	@Test
	public void renamingMovesTheReportAndItsFragments() {
		ReportDefinitionBean bean = new ReportDefinitionBean(TTL, R);
		// The rename returns true and moves the fragment resources with the report, so the index
		// becomes 12 and the bar chart settings are still found.
		assertTrue(bean.replaceReportDefinitionURL("http://host/rs/reportdefinition/12"));
		assertEquals(12, bean.getIndex());
		assertEquals("Stacked", bean.getReportVisualization("bar").getBarChartSubType());
		// No triple refers to a fragment of the old URI any more.
		assertFalse(bean.getNTriples().contains(R + "#"));
	}

	@Test
	public void missingTitleOrQueryMakesTheModelInvalid() {
		// Without reportQuery the model is invalid, and getMissingInformation names the missing
		// predicate by its URI.
		ReportDefinitionBean bean = new ReportDefinitionBean(TTL.replace("sr:reportQuery <http://host/rs/query/2> ;", ""), R);
		assertFalse(bean.hasValidModel(false, null));
		assertEquals(SparqlReporting.reportQuery.getURI(), bean.getMissingInformation());
		// Text that is not Turtle does not make the constructor throw; the parse error is kept on
		// the bean instead.
		ReportDefinitionBean broken = new ReportDefinitionBean("this is not turtle", R);
		assertNotNull(broken.getLastParseErrorException());
	}

	@Test
	public void relativeDatesCountBackFromToday() {
		// The expected value is computed the same way, two months back from the current date, so
		// the test holds on any day.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -2);
		String expected = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(cal.getTime());
		assertEquals(expected, ReportDefinitionBean.getAbsoluteTime("2", "Months Ago", "is"));
		// With an empty unit the value is already an absolute date and comes back unchanged.
		assertEquals("2020-01-31", ReportDefinitionBean.getAbsoluteTime("2020-01-31", "", "is"));
	}
}

/*
 * Checks how UIResultTable post-processes rows given as HTML. Grouping blanks cells that repeat
 * the row above, highlight conditions add background colours to cells or whole rows, text
 * conditions wrap content in a coloured span, and untouched rows are written back exactly. Output
 * is compared as whole strings, so tests build rows with row and read them back with html.
 */
package com.ibm.team.integration.reporting.ui.queryresult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class UIResultTableTest {

	private static String row(String... cells) {
		// Each cell already has a style, so added colours are appended after a semicolon. A cell
		// without a style gets a new single-quoted style attribute, as the last test shows.
		StringBuilder sb = new StringBuilder("<tr data-values=\"x\">");
		for (String cell : cells) {
			sb.append("<td style=\"width:10%\" data-varname=\"v\">").append(cell).append("</td>");
		}
		return sb.append("</tr>").toString();
	}

	private static UIResultTable table(String... rows) {
		UIResultTable table = new UIResultTable();
		for (String r : rows) {
			table.getRows().add(new UIResultTable.HtmlRow(r));
		}
		return table;
	}

	private static String html(UIResultTable table) {
		StringBuffer sb = new StringBuffer();
		table.outputHtmlText(sb);
		return sb.toString();
	}

	@Test
	public void groupingEmptiesCellsRepeatingTheRowAboveWithinTheGroupHierarchy() {
		UIResultTable table = table(row("A", "x", "1"), row("A", "x", "2"), row("A", "y", "3"), row("B", "y", "4"));
		// The first argument is the sorted column, -1 for none, and the second lists the grouped
		// columns outer first. Row 2 repeats A and x, so both are blanked. Row 3 changes x to y,
		// so only A is blanked. Row 4 changes A to B, so its y stays, since a change in an outer
		// column restarts the inner one.
		table.buildColumnGroups(-1, new int[] { 0, 1 });
		String expected = row("A", "x", "1") + row("", "", "2") + row("", "y", "3") + row("B", "y", "4");
		assertEquals(expected, html(table));
	}

	@Test
	public void groupingIsSkippedWhenAColumnIsSorted() {
		UIResultTable table = table(row("A", "1"), row("A", "2"));
		// Column 1 is sorted, which turns grouping off completely.
		table.buildColumnGroups(1, new int[] { 0 });
		assertEquals(row("A", "1") + row("A", "2"), html(table));
	}

	@Test
	public void unchangedRowsAreWrittenAsGiven() {
		String r = "<tr><td>a &amp; b</td><td class='numberCell'>12</td></tr>";
		UIResultTable table = table(r);
		// With no conditions, the entity "&amp;" and the single quotes survive unchanged.
		table.processHighlightConditions(Collections.<UIResultTable.HighlightCondition> emptyList(), Locale.ENGLISH);
		assertEquals(r, html(table));
	}

	@Test
	public void numericConditionComparesLocalizedNumbers() {
		HighlightColor red = new HighlightColor(255, 0, 0, 1f);
		UIResultTable.HighlightCondition condition = new UIResultTable.HighlightCondition(1, "Count", "1000", "greater than", null, red,
				"cell", 0, "xsd:integer", true);
		UIResultTable table = table(row("a", "1,500"), row("b", "999"));
		// With US parsing, "1,500" reads as 1500 and exceeds 1000, while 999 does not, so exactly
		// one cell is coloured.
		table.processHighlightConditions(Arrays.asList(condition), Locale.US);
		String out = html(table);
		assertTrue(out, out.contains("<td style=\"width:10%;background-color:rgb(255,0,0);\" data-varname=\"v\">1,500</td>"));
		// Splitting with limit -1 keeps trailing pieces, so the piece count minus one is the
		// number of occurrences.
		assertEquals(1, out.split("background-color", -1).length - 1);
	}

	@Test
	public void rowConditionsLayerByOrderAndTextConditionsWrapTheContent() {
		HighlightColor blue = new HighlightColor(0, 0, 255, 1f);
		HighlightColor halfRed = new HighlightColor(255, 0, 0, 0.5f);
		HighlightColor green = new HighlightColor(0, 128, 0, 1f);
		// Order 1 is below order 0, so the half transparent red of order 0 is mixed over blue.
		List<UIResultTable.HighlightCondition> conditions = Arrays.asList(
				new UIResultTable.HighlightCondition(0, "State", "open", "is", null, halfRed, "row", 0, "xsd:string", false),
				new UIResultTable.HighlightCondition(0, "State", "OP", "starts with", null, blue, "row", 1, "xsd:string", false),
				new UIResultTable.HighlightCondition(1, "Owner", "bob", "contains", green, null, "text", 2, "xsd:string", false));
		// Half red over blue mixes each channel half and half: red 255 times 0.5 is 127, and blue
		// 0 plus 255 times 0.5 is 127, giving rgb(127,0,127) on every cell of the row. "starts
		// with OP" and the owner "contains" test both match whatever the case, and the text
		// condition wraps the owner cell in a green span.
		UIResultTable table = table(row("open", "Bobby"), row("closed", "alice"));
		table.processHighlightConditions(conditions, Locale.ENGLISH);
		String out = html(table);
		String mixed = "background-color:rgb(127,0,127);";
		assertTrue(out, out.startsWith("<tr data-values=\"x\"><td style=\"width:10%;" + mixed + "\" data-varname=\"v\">open</td>"
				+ "<td style=\"width:10%;" + mixed + "\" data-varname=\"v\"><span style='color:rgb(0,128,0);'>Bobby</span></td></tr>"));
		// The second row meets no condition and stays as built.
		assertTrue(out, out.endsWith(row("closed", "alice")));
	}

	@Test
	public void emptyValueMatchesEmptyCellsForIsAndCellsWithoutStyleGetOne() {
		HighlightColor grey = new HighlightColor(128, 128, 128, 1f);
		UIResultTable.HighlightCondition condition = new UIResultTable.HighlightCondition(0, "Owner", "", "is", grey, null, "cell", 0,
				"xsd:string", false);
		UIResultTable table = table("<tr><td></td></tr>", "<tr><td>x</td></tr>");
		table.processHighlightConditions(Arrays.asList(condition), Locale.ENGLISH);
		// An empty value with "is" matches only the empty cell. Its text colour lands on the td
		// itself as a new style attribute, and the "x" cell is left alone.
		assertEquals("<tr><td style='color:rgb(128,128,128);'></td></tr><tr><td>x</td></tr>", html(table));
	}
}

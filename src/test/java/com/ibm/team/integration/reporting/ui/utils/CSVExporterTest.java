/*
 * Checks that CSVExporter writes a query result as CSV, using only plain objects and no server.
 * The static helpers build a QueryBean from variables, result rows from alternating key and value
 * strings, and an IQueryResults proxy over those rows; ExcelExporterTest reuses all three. The
 * proxy answers only iterator(), so the exporters under test may do nothing with the results but
 * iterate them.
 */
package com.ibm.team.integration.reporting.ui.utils;

import static org.junit.Assert.assertEquals;

import com.ibm.team.integration.reporting.data.query.IQueryResults;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

public class CSVExporterTest {

	static QueryBean query(VariableBean... variables) {
		// The title "Open defects" is what ExcelExporterTest expects in place of its title
		// placeholder.
		QueryBean query = new QueryBean(null, null, 7, "Open defects", "", null, null);
		query.setDataTypes(new ArrayList<VariableBean>(Arrays.asList(variables)));
		return query;
	}

	/**
	 * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException at
	 * pairs[i + 1], and no arguments give the empty row.
	 */
	static Map<String, String> values(String... pairs) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	static IQueryResults results(Map<String, String>... rows) {
		final List<QueryResultsEntry> entries = new ArrayList<QueryResultsEntry>();
		for (Map<String, String> row : rows) {
			entries.add(new QueryResultsEntry(row));
		}
		// Every method other than iterator returns null; a method with a primitive return type
		// would throw NullPointerException on unboxing.
		return (IQueryResults) Proxy.newProxyInstance(CSVExporterTest.class.getClassLoader(), new Class<?>[] { IQueryResults.class },
				(proxy, method, args) -> "iterator".equals(method.getName()) ? entries.iterator() : null);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void resultIsWrittenAsCsvWithMergedColumnsAndQuotedText() throws Exception {
		// ownerUri shares the label "Owner" with owner, which is what merges it into that column
		// and leaves three header fields for four variables.
		QueryBean query = query(new VariableBean("id", "xsd:integer", "ID", 0), new VariableBean("title", "xsd:string", "Title", 1),
				new VariableBean("owner", "xsd:string", "Owner", 2), new VariableBean("ownerUri", "xsd:anyURI", "Owner", 3));
		IQueryResults results = results(values("id", "1234", "title", "Say \"hi\"", "owner", "bob", "ownerUri", "u"),
				values(), values("id", "5", "owner", "ann"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new CSVExporter(Locale.US).export(query, results, out);
		// Rows end with the platform line separator, so the expected text is built from it instead
		// of a fixed "\n".
		String nl = System.getProperty("line.separator");
		// The empty entry is dropped; the merged Owner URI is appended to the Owner cell; a missing
		// title leaves an empty field; the grouped integer is written as a plain number.
		String expected = "\"ID\",\"Title\",\"Owner\"" + nl + "1234,\"Say \"\"hi\"\"\",\"bob\"\"u\"" + nl + "5,,\"ann\"" + nl;
		assertEquals(expected, out.toString("UTF-8"));
	}
}

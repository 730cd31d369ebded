/*
 * Builds a minimal workbook zip in memory, hands it to ExcelExporter through a proxied
 * ServletContext at the static template path, and reads the parts back from the directory that
 * createExcel returns. The sheet and shared strings are then checked for the filled title
 * placeholder, the headers, the merged column, the dropped repeated row, inline numbers and the
 * first column's width, and the core properties for the user name. The cells helper turns the
 * sheet XML into a compact string, so that check does not depend on the order of attributes.
 */
package com.ibm.team.integration.reporting.ui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.integration.reporting.data.query.IQueryResults;
import com.ibm.team.integration.reporting.model.beans.QueryBean;
import com.ibm.team.integration.reporting.model.beans.VariableBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;

import org.junit.Test;

/**
 * Fills a minimal workbook template, served as the static workbook template, with a result.
 */
public class ExcelExporterTest {

	/**
	 * Namespace of the sheet, shared strings and styles parts.
	 */
	private static final String NS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main";
	/** Excel's row height extension; a workbook sheet declares it on its root, and the exporter writes rows with it. */
	private static final String X14AC = "http://schemas.microsoft.com/office/spreadsheetml/2009/9/ac";

	/**
	 * In the template, A1 of sheet2 refers to shared string 0, the %QueryTitle% placeholder, with
	 * style 2; row 2 holds the number 9, which the test later expects to be gone. core.xml holds
	 * %UserName%.
	 */
	private static byte[] template() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			String[][] files = {
					{ "xl/worksheets/sheet2.xml", "<worksheet xmlns=\"" + NS + "\" xmlns:x14ac=\"" + X14AC + "\"><sheetData><row r=\"1\" spans=\"1:1\"><c r=\"A1\" s=\"2\" t=\"s\"><v>0</v></c></row>"
							+ "<row r=\"2\"><c r=\"A2\"><v>9</v></c></row></sheetData></worksheet>" },
					{ "xl/sharedStrings.xml", "<sst xmlns=\"" + NS + "\" count=\"1\" uniqueCount=\"1\"><si><t>%QueryTitle%</t></si></sst>" },
					{ "xl/styles.xml", "<styleSheet xmlns=\"" + NS + "\"><numFmts count=\"0\"/><cellXfs count=\"1\"><xf numFmtId=\"0\"/></cellXfs></styleSheet>" },
					{ "docProps/core.xml", "<cp:coreProperties xmlns:cp=\"urn:cp\" xmlns:dc=\"urn:dc\"><dc:creator>%UserName%</dc:creator></cp:coreProperties>" } };
			for (String[] file : files) {
				zip.putNextEntry(new ZipEntry(file[0]));
				zip.write(file[1].getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		// Read only after try-with-resources has closed the zip, since the closing write completes
		// the archive.
		return bytes.toByteArray();
	}

	/** The cells of a sheet in order, as "reference type value", whatever the order of their attributes. */
	private static String cells(String sheet) {
		StringBuilder cells = new StringBuilder();
		// Only cells with a direct <v> child are matched; the attribute text is searched again for
		// r and t, and a cell without t gives an empty middle field.
		Matcher cell = Pattern.compile("<c ([^>]*)><v>([^<]*)</v></c>").matcher(sheet);
		while (cell.find()) {
			// The word boundary keeps r= from matching the tail of a longer attribute name.
			Matcher r = Pattern.compile("\\br=\"([^\"]*)\"").matcher(cell.group(1));
			Matcher t = Pattern.compile("\\bt=\"([^\"]*)\"").matcher(cell.group(1));
			cells.append(cells.length() == 0 ? "" : " ").append(r.find() ? r.group(1) : "").append(' ')
					.append(t.find() ? t.group(1) : "").append(' ').append(cell.group(2));
		}
		return cells.toString();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void resultIsWrittenIntoTheWorkbookSheetAndSharedStrings() throws Exception {
		final byte[] template = template();
		// Only getResourceAsStream for exactly this path gets a stream, a new one on each call;
		// any other path or method gets null.
		ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ServletContext.class },
				(proxy, method, args) -> "getResourceAsStream".equals(method.getName()) && "/WEB-INF/templates/ExcelWorkbook_static.xlsx".equals(args[0])
						? new ByteArrayInputStream(template) : null);
		// owner and ownerMail share the label "Owner", so they merge into one column, as "bob,
		// b@x".
		QueryBean query = CSVExporterTest.query(new VariableBean("title", "xsd:string", "Title", 0),
				new VariableBean("owner", "xsd:string", "Owner", 1), new VariableBean("ownerMail", "xsd:string", "Owner", 2),
				new VariableBean("count", "xsd:integer", "Count", 3));
		// The first two rows are identical, so the exporter drops one of them; the third row's
		// empty owner leaves only "c@x" in the merged cell.
		IQueryResults results = CSVExporterTest.results(
				CSVExporterTest.values("title", "A &amp; B", "owner", "bob", "ownerMail", "b@x", "count", "12"),
				CSVExporterTest.values("title", "A &amp; B", "owner", "bob", "ownerMail", "b@x", "count", "12"),
				CSVExporterTest.values("title", "C", "owner", "", "ownerMail", "c@x", "count", "3"));

		// The returned File is a directory of the unpacked parts, and the user name argument
		// replaces %UserName% in core.xml.
		File workbook = new ExcelExporter().createExcel(query, Locale.US, results, false, null, null, "Bob Smith", context);

		String sheet = new String(Files.readAllBytes(new File(workbook, "xl/worksheets/sheet2.xml").toPath()), StandardCharsets.UTF_8);
		String strings = new String(Files.readAllBytes(new File(workbook, "xl/sharedStrings.xml").toPath()), StandardCharsets.UTF_8);
		String core = new String(Files.readAllBytes(new File(workbook, "docProps/core.xml").toPath()), StandardCharsets.UTF_8);

		// The title placeholder became the query title; headers, then text cells follow it.
		assertTrue(strings, strings.contains("<si><t>Open defects</t></si><si><t>Title</t></si><si><t>Owner</t></si><si><t>Count</t></si>"
				+ "<si><t>A &amp; B</t></si><si><t>bob, b@x</t></si><si><t>C</t></si><si><t>c@x</t></si>"));
		// Header row with three columns, the repeated row dropped, numbers inline, template rows gone.
		// width of the first column: its longest text, 5 characters, plus 2, times 1.2
		assertTrue(sheet, sheet.matches(".*<cols><col( (min=\"1\"|max=\"1\"|width=\"8\"|customWidth=\"1\")){4}></col>.*"));
		// Traced: A2 s 4 points at "A &amp; B", B2 s 5 at "bob, b@x" and C2 n 12 holds the count
		// inline; row 3 follows because the repeated row is gone.
		assertEquals("A1 s 1 B1 s 2 C1 s 3 A2 s 4 B2 s 5 C2 n 12 A3 s 6 B3 s 7 C3 n 3", cells(sheet));
		// The title cell keeps the template's style 2.
		assertTrue(sheet, sheet.contains("<c r=\"A1\" s=\"2\" t=\"s\">"));
		// With three rows in the result, a row 4 would mean the duplicate was written.
		assertEquals(-1, sheet.indexOf("r=\"4\""));
		assertEquals(-1, sheet.indexOf("<v>9</v>"));
		assertTrue(core, core.contains(">Bob Smith<"));
	}
}

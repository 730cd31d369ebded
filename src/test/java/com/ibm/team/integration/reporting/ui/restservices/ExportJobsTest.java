package com.ibm.team.integration.reporting.ui.restservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.integration.reporting.JobsServer;
import com.ibm.team.integration.reporting.ui.utils.ViewQueryUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Exports of a report's results (ExportService) through the README start: the report is made with the query
 * builder over a data warehouse in Derby's network server, so no query engine is needed.
 */
public class ExportJobsTest {

	private static JobsServer server;
	private static String export;

	@BeforeClass
	public static void start() throws Exception {
		server = JobsServer.startJts("rsjobs-export", "support.db.derby=true");
		export = "reportdefinition/" + server.warehouseReport("Work items") + "/export/";
	}

	@AfterClass
	public static void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	private static JobsServer.Response download(String type, String extension) throws Exception {
		JobsServer.Response r = server.get(export + type, JobsServer.USER);
		assertEquals(r.toString(), 200, r.status);
		assertTrue(r.header("Content-Disposition"), r.header("Content-Disposition").contains("filename=\"Work_items." + extension + "\""));
		return r;
	}

	/** The entries of a zip and their text. */
	static Map<String, String> unzip(byte[] zip) throws Exception {
		Map<String, String> entries = new LinkedHashMap<String, String>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}

	/** The report the query builder made runs its SQL on the warehouse: the rows in the builder's order. */
	@Test
	public void csv() throws Exception {
		assertEquals("\"ID\",\"Summary\"\n101,\"Crash on start\"\n102,\"Slow search\"", download("csv", "csv").body().trim().replace("\r", ""));
	}

	/** The static and the live workbook are the templates of WEB-INF/templates filled with the rows. */
	@Test
	public void excelWorkbooks() throws Exception {
		for (String[] kind : new String[][] { { "static", "xlsx" }, { "live", "xlsm" } }) {
			Map<String, String> workbook = unzip(download("excel/" + kind[0], kind[1]).bytes);
			assertTrue(workbook.keySet().toString(), workbook.containsKey("xl/worksheets/sheet2.xml"));
			String strings = workbook.get("xl/sharedStrings.xml");
			assertTrue(strings, strings.contains("Summary") && strings.contains("Crash on start") && strings.contains("Slow search"));
		}
	}

	@Test
	public void rdfPage() throws Exception {
		JobsServer.Response page = server.get(export + "rdf", JobsServer.USER);
		assertEquals(page.toString(), 200, page.status);
		assertTrue(page.body(), page.body().contains("Work items"));
	}

	/** The chart scripts run in Rhino on d3 from its webjar; Batik writes the SVG as a PNG. */
	@Test
	public void chartImages() throws Exception {
		BufferedImage png = ImageIO.read(new ByteArrayInputStream(download("image/png", "png").bytes));
		assertTrue(png != null && png.getWidth() > 0 && png.getHeight() > 0);
		String svg = download("image/svg", "svg").body();
		assertTrue(svg, svg.contains("<svg") && svg.contains("http://www.w3.org/2000/svg"));
		// the landing page's thumbnail of a chart report, drawn by the same scripts
		JobsServer.Response thumb = server.get("reports/thumb?type=barchart", JobsServer.USER);
		assertEquals(thumb.toString(), 200, thumb.status);
		BufferedImage small = ImageIO.read(new ByteArrayInputStream(thumb.bytes));
		assertTrue(thumb.toString(), small != null && small.getWidth() == 200 && small.getHeight() == 100);
	}

	/** A thumbnail asked for with a sort value of the request's own is drawn, but not kept in the image cache. */
	@Test
	public void thumbnailOfAnotherSortIsNotKept() throws Exception {
		Field cache = ViewQueryUtil.class.getDeclaredField("thumbnailImages");
		cache.setAccessible(true);
		Map<?, ?> thumbnails = (Map<?, ?>) cache.get(null);
		int kept = thumbnails.size();
		JobsServer.Response thumb = server.get("reports/thumb?type=barchart&sort=byName", JobsServer.USER);
		assertEquals(thumb.toString(), 200, thumb.status);
		assertEquals(kept, thumbnails.size());
	}

	/** The document generator's template (.dta, a zip) and specification (.dsx) for the report's data service; its schema link. */
	@Test
	public void documentTemplateAndSpecification() throws Exception {
		Map<String, String> template = unzip(download("rpe/dta", "dta").bytes);
		assertTrue(template.keySet().toString(), template.containsKey("template.xml"));
		assertTrue(template.get("template.xml"), template.get("template.xml").contains("Summary"));
		String specification = download("rpe/dsx", "dsx").body();
		assertTrue(specification, specification.contains("<documentSpecification") && specification.contains("Work_items.dta")
				&& specification.contains("/dataservice"));
		// the schema link of the export page
		java.util.regex.Matcher xsd = java.util.regex.Pattern.compile("queryXSD</th><td>([^<]+)<")
				.matcher(server.get(export + "rpe", JobsServer.USER).body());
		assertTrue(xsd.find());
		JobsServer.Response schema = server.get(xsd.group(1), JobsServer.USER);
		assertTrue(schema.body(), schema.body().contains("<xsd:schema"));
	}

	/**
	 * A report with a bar chart: its view and its query's view draw the chart as a PNG, and a document generated
	 * with the graphical layout holds that image.
	 */
	@Test
	public void chartReport() throws Exception {
		int n = server.warehouseReport("Chart items");
		String report = server.base + "reportdefinition/" + n, sr = "http://jazz.net/ns/reporting/sparqlreporting#";
		String turtle = server.get(report, JobsServer.USER, "Accept", "text/turtle").body() + "<" + report + "> <" + sr
				+ "reportVisualization> <" + report + "#bar> .\n<" + report + "#bar> a <" + sr + "BarChart-Visualization> ; <" + sr
				+ "categoryVariable> \"name\" .\n";
		assertEquals(200, server.call("PUT", report, JobsServer.USER, "text/turtle", turtle).status);
		for (String view : new String[] { report + "/view?imgType=png", "query/" + n + "/view?report=" + n + "&imgType=png" }) {
			JobsServer.Response png = server.get(view, JobsServer.USER);
			assertEquals(png.toString(), "image/png", png.header("Content-Type"));
			assertTrue(ImageIO.read(new ByteArrayInputStream(png.bytes)).getWidth() > 0);
		}
		JobsServer.Response document = server.get(report + "/export/rpe/docgenExec?report=" + n
				+ "&docgenUniqueId=8&FontSize=10&outputFormat=html&templateFormat=graph", JobsServer.USER);
		String html = unzip(document.bytes).values().iterator().next();
		assertTrue(html, html.contains("<img src=\"data:image/png;base64,"));
	}

	/**
	 * A document generated in the web app (the document generator stand-in reads the report's data service), and
	 * its progress in the same session.
	 */
	@Test
	public void documentGeneration() throws Exception {
		JobsServer.Response document = download("rpe/docgenExec?docgenUniqueId=7&FontSize=10&outputFormat=html&templateFormat=table", "zip");
		Map<String, String> files = unzip(document.bytes);
		assertEquals(files.keySet().toString(), 1, files.size());
		String html = files.values().iterator().next();
		assertTrue(html, html.contains("Crash on start") && html.contains("Slow search"));
		String session = document.header("Set-Cookie").split(";")[0];
		String progress = server.get(export + "rpe/docgenProgress?docgenUniqueId=7", JobsServer.USER, "Cookie", session).body();
		assertTrue(progress, progress.contains("\"status\":\"Completed\""));
	}
}

/*
 * Round-trips a report definition through the export zip and the import side without a server:
 * ExportActionHandler writes the zip to memory, it is unpacked into a temporary folder,
 * ImportActionHandler reads the reports model back, and ReportDefinitionImportHelper with SR_Utils
 * turns one report's Turtle into a new bean. The checks cover how language-tagged titles are split
 * between the plain reports Turtle and per-locale properties files, and how the query's title
 * travels with the report as its query name. Query Turtle is handed to the exporter as a map from
 * query URI to text.
 */
package com.ibm.team.integration.reporting.model.exportimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.team.integration.reporting.model.beans.ReportDefinitionBean;
import com.ibm.team.integration.reporting.model.utils.SR_Utils;
import com.ibm.team.integration.reporting.model.vocabulary.SparqlReporting;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import java.io.ByteArrayInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExportImportTest {

	/**
	 * A temporary folder per test, deleted afterwards by JUnit.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String REPORT = "http://host/rs/reportdefinition/7";
	private static final String QUERY = "http://host/rs/query/3";

	/**
	 * Titles in English and German on both the report and its parameter, so the export has
	 * translations to split off.
	 */
	private static final String REPORT_TTL = "@prefix sr: <" + SparqlReporting.NS + "> .\n"
			+ "@prefix dcterms: <http://purl.org/dc/terms/> .\n"
			+ "<" + REPORT + "> a sr:ReportDefinition ;\n"
			+ "  dcterms:title \"Open defects\"@en , \"Offene Fehler\"@de ;\n"
			+ "  dcterms:description \"All open defects\" ;\n"
			+ "  sr:reportQuery <" + QUERY + "> ;\n"
			+ "  sr:reportParameter <" + REPORT + "#reportparameter-0> .\n"
			+ "<" + REPORT + "#reportparameter-0> a sr:ReportParameter ;\n"
			+ "  sr:reportQueryVariable \"state\" ;\n"
			+ "  dcterms:title \"State\"@en , \"Status\"@de .\n";

	/**
	 * The query as Turtle; its dcterms:title becomes the report's query name on export.
	 */
	private static final String QUERY_TTL = "@prefix gw: <http://jazz.net/ns/reporting/gateway#> .\n"
			+ "@prefix dcterms: <http://purl.org/dc/terms/> .\n"
			+ "<" + QUERY + "> a gw:Query ; dcterms:title \"Defects query\" ;\n"
			+ "  gw:sparqlQuery \"SELECT ?s WHERE { ?s ?p ?o }\" .\n";

	/** Writes the export zip of the report and unzips it into a folder. */
	private File exportAndUnzip(ReportDefinitionBean report) throws Exception {
		// Exports with the query title Defects query.
		return exportAndUnzip(report, QUERY_TTL);
	}

	/**
	 * The folder name import is fixed and newFolder fails if it exists, so this can run only once
	 * per test.
	 */
	private File exportAndUnzip(ReportDefinitionBean report, String queryTtl) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The map supplies the query Turtle by query URI, so the exporter can read the query title
		// without fetching it.
		ExportActionHandler.writeReportZip(out, Collections.singletonList(report),
				Collections.singletonMap(QUERY, queryTtl));
		File folder = tmp.newFolder("import");
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
		// Entry names may contain directories, so the parent folders are created before each file
		// is written.
		for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
			File f = new File(folder, e.getName());
			f.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(f);
			byte[] buf = new byte[4096];
			// read returns -1 at the end of the current entry, which the n > 0 test stops on.
			for (int n = zip.read(buf); n > 0; n = zip.read(buf)) {
				fos.write(buf, 0, n);
			}
			fos.close();
		}
		return folder;
	}

	@Test
	public void exportedReportImportsWithItsTranslationsAndQueryName() throws Exception {
		File folder = exportAndUnzip(new ReportDefinitionBean(REPORT_TTL, REPORT));

		// The German translations go into a properties file under a folder named for the locale.
		assertTrue(new File(folder, "properties/de/reports.properties").isFile());
		Model exported = ImportActionHandler.readReportsModel(folder);
		// reports.ttl keeps one plain title per resource; the translations are in the properties
		for (Statement s : exported.listStatements(null, DCTerms.title, (String) null).toList()) {
			// Every title left in the exported model carries no language tag.
			assertEquals("", s.getObject().asLiteral().getLanguage());
		}
		// The report carries its query's title as reportQueryName.
		assertTrue(exported.contains(exported.getResource(REPORT), SparqlReporting.reportQueryName, "Defects query"));

		// getReportTurtles splits the model into one Turtle text per report, keyed by report URI;
		// here there is exactly one.
		Map<String, String> turtles = ImportActionHandler.getReportTurtles(exported);
		assertEquals(Collections.singleton(REPORT), turtles.keySet());

		ReportDefinitionImportHelper helper = new ReportDefinitionImportHelper(new HashMap<String, String>(), false);
		// Loads the locale properties that sit beside REPORTS_FILE, so the import can restore the
		// titles per language.
		helper.buildImportedLocaleData(folder, ExportActionHandler.REPORTS_FILE);
		Map<String, String[]> params = new HashMap<String, String[]>();
		params.put("turtle", new String[] { turtles.get(REPORT) });
		// The report Turtle is passed as the turtle parameter, the way a request would carry it,
		// together with the creator URI.
		ReportDefinitionBean imported = SR_Utils.paramToReportDefinitionBean(params, -1, "http://host/jts/users/bob", null, helper);

		// The imported report keeps the URI it was exported with.
		assertEquals(REPORT, imported.getReportDefinitionURL());
		imported.setLocale("de");
		// setLocale picks which translation getTitle returns.
		assertEquals("Offene Fehler", imported.getTitle());
		imported.setLocale("en");
		assertEquals("Open defects", imported.getTitle());
		assertEquals("All open defects", imported.getDescription());
		assertEquals(1, imported.getReportParameters().size());
		assertEquals(QUERY, imported.getReportQueryURL());
		// The creator is the user passed to the import, not one taken from the exported Turtle.
		assertEquals("http://host/jts/users/bob", imported.getCreator());
	}

	@Test
	public void queryNameIsThePlainTitleOfATranslatedQuery() throws Exception {
		// The query title now has one untagged value among three tagged ones, and it is not listed
		// first.
		String queryTtl = QUERY_TTL.replace("\"Defects query\"",
				"\"Fehlerabfrage\"@de , \"Defects query\" , \"Requete de defauts\"@fr , \"Consulta de defectos\"@es");
		Model exported = ImportActionHandler.readReportsModel(exportAndUnzip(new ReportDefinitionBean(REPORT_TTL, REPORT), queryTtl));
		// The untagged title is chosen as the query name, whatever its place in the list.
		assertEquals("Defects query", exported.getResource(REPORT).getProperty(SparqlReporting.reportQueryName).getString());
		// The query resource is also in the exported model, with its untagged title.
		assertTrue(exported.contains(exported.getResource(QUERY), DCTerms.title, "Defects query"));
	}

	@Test
	public void reportWithoutTranslationsWritesNoPropertiesAndKeepsItsTitle() throws Exception {
		String ttl = REPORT_TTL.replace("\"Open defects\"@en , \"Offene Fehler\"@de", "\"Open defects\"")
				.replace("\"State\"@en , \"Status\"@de", "\"State\"");
		File folder = exportAndUnzip(new ReportDefinitionBean(ttl, REPORT));
		// Without tagged literals no properties folder is written at all.
		assertFalse(new File(folder, "properties").exists());
		Model exported = ImportActionHandler.readReportsModel(folder);
		assertTrue(exported.contains(exported.getResource(REPORT), DCTerms.title, "Open defects"));
		// The reports file still exists and is not empty.
		assertTrue(Files.size(new File(folder, ExportActionHandler.REPORTS_FILE).toPath()) > 0);
	}
}

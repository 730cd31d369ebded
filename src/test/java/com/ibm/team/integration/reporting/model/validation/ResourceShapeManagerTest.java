/*
 * Loads a Turtle file of OSLC resource shapes into ResourceShapeManager and checks the answers it
 * gives per property: cardinality from oslc:occurs, membership in oslc:allowedValue and
 * conformance to oslc:valueType. The properties and values come from a separate Jena model, so
 * lookups go by property URI and not by model. One shape with three properties covers each occurs
 * kind and three value types.
 */
package com.ibm.team.integration.reporting.model.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.vocabulary.DCTerms;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceShapeManagerTest {

	/**
	 * TemporaryFolder gives each test a fresh folder and deletes it afterwards, so the shape file
	 * never outlives the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String SR = "http://jazz.net/ns/reporting/sparqlreporting#";

	/**
	 * Title must occur exactly once as a string. Required is zero or one boolean, limited to
	 * "true" and "false". ReportQuery is one or more resources.
	 */
	private static final String SHAPES = "@prefix oslc: <http://open-services.net/ns/core#> .\n"
			+ "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"
			+ "<urn:shape> a oslc:ResourceShape ; oslc:describes <" + SR + "ReportParameter> ;\n"
			+ "  oslc:property [ oslc:propertyDefinition <http://purl.org/dc/terms/title> ; oslc:occurs oslc:Exactly-one ;\n"
			+ "                  oslc:valueType xsd:string ] ,\n"
			+ "                [ oslc:propertyDefinition <" + SR + "required> ; oslc:occurs oslc:Zero-or-one ;\n"
			+ "                  oslc:valueType xsd:boolean ; oslc:allowedValue \"true\" , \"false\" ] ,\n"
			+ "                [ oslc:propertyDefinition <" + SR + "reportQuery> ; oslc:occurs oslc:One-or-many ;\n"
			+ "                  oslc:valueType oslc:Resource ] .\n";

	@Test
	public void shapesAnswerOccursAllowedValuesAndTypes() throws Exception {
		File f = tmp.newFile("shapes.ttl");
		Files.write(f.toPath(), SHAPES.getBytes(StandardCharsets.UTF_8));
		ResourceShapeManager m = new ResourceShapeManager(f.getAbsolutePath(), "TURTLE");
		Model data = ModelFactory.createDefaultModel();
		Property required = data.createProperty(SR, "required");
		Property query = data.createProperty(SR, "reportQuery");

		assertEquals(1, m.getShapeResources().size());
		// The three blank-node property entries all hang off the one shape resource.
		assertEquals(3, m.getProperties(m.getShapeResources().iterator().next()).size());
		assertTrue(m.isExactlyOne(DCTerms.title));
		assertTrue(m.isZeroOrOne(required));
		assertTrue(m.isOneOrMany(query));
		// Each property answers true only for its own occurs kind.
		assertFalse(m.isExactlyOne(required));

		// Allowed values are compared against plain literals by their text.
		assertTrue(m.valueIsAllowed(required, data.createLiteral("true")));
		assertFalse(m.valueIsAllowed(required, data.createLiteral("maybe")));
		assertTrue(m.valueIsValidType(required, data.createLiteral("false")));
		// An untyped literal is checked against the boolean type by its text, so "maybe" fails
		// while "false" passes.
		assertFalse(m.valueIsValidType(required, data.createLiteral("maybe")));
		assertTrue(m.valueIsValidType(query, data.createResource("http://host/query/1")));
		// A resource-typed property rejects a literal even when its text is a URI.
		assertFalse(m.valueIsValidType(query, data.createLiteral("http://host/query/1")));
		// A language-tagged literal still counts as a string.
		assertTrue(m.valueIsValidType(DCTerms.title, data.createLiteral("Titel", "de")));
	}
}

/*
 * Loads a small set of OSLC resource shapes written in Turtle into a Jena model and wraps it in a
 * LocalSparqlMetamodelType, which setUp rebuilds before each test. buildShapesMetaModel registers
 * a metamodel map with that type and adds an LqeMetaModel for SHAPES_NS. The tests then read back
 * ontologies, types and properties through the metamodel API.
 */
package com.ibm.team.integration.reporting.metamodel.internal.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.data.query.QueryResultsEntry;
import com.ibm.team.integration.reporting.metamodel.internal.model.lqe.LqeMetaModel;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * A metamodel built from a small set of OSLC resource shapes, through the metamodel queries of the
 * web app: shape namespaces become metamodels, shapes become types, and the property
 * descriptions of a shape become its properties.
 */
public class MetaModelShapesTest {

	/**
	 * Shapes whose URIs start with this namespace belong to the shapes metamodel; the TestCase
	 * shape lies outside it.
	 */
	static final String SHAPES_NS = "https://rm.example/rm/types/";

	/**
	 * Feature and Story are shapes in SHAPES_NS, and TestCase is in another namespace. Feature has
	 * four property descriptions: priority with a title, risk without one, parent as a link with
	 * range Feature, and internal marked hidden.
	 */
	static final String SHAPES = "@prefix oslc: <http://open-services.net/ns/core#> .\n"
			+ "@prefix dcterms: <http://purl.org/dc/terms/> .\n"
			+ "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"
			+ "@prefix s: <" + SHAPES_NS + "> .\n"
			+ "@prefix rm: <http://open-services.net/ns/rm#> .\n"
			+ "s:Feature a oslc:ResourceShape ; dcterms:title \"Feature\"@en ; oslc:describes rm:Requirement ;\n"
			+ "  oslc:property s:Feature_priority, s:Feature_risk, s:Feature_parent, s:Feature_internal .\n"
			+ "s:Feature_priority a oslc:Property ; oslc:name \"priority\" ; dcterms:title \"Priority\"@en ;\n"
			+ "  oslc:propertyDefinition <https://rm.example/rm/attr/priority> ; oslc:valueType xsd:string .\n"
			+ "s:Feature_risk a oslc:Property ; oslc:name \"risk\" ;\n"
			+ "  oslc:propertyDefinition <https://rm.example/rm/attr/risk> ; oslc:valueType xsd:integer .\n"
			+ "s:Feature_parent a oslc:Property ; oslc:name \"parent\" ; dcterms:title \"Parent\"@en ;\n"
			+ "  oslc:propertyDefinition <https://rm.example/rm/link/parent> ; oslc:valueType oslc:Resource ; oslc:range s:Feature .\n"
			+ "s:Feature_internal a oslc:Property ; oslc:name \"internal\" ; dcterms:title \"Internal\"@en ; oslc:hidden true ;\n"
			+ "  oslc:propertyDefinition <https://rm.example/rm/attr/internal> ; oslc:valueType xsd:string .\n"
			+ "s:Story a oslc:ResourceShape ; dcterms:title \"Story\"@en ; oslc:describes rm:Requirement .\n"
			// a shape in another namespace is another metamodel
			+ "<https://qm.example/qm/oslc_qm/shapes/TestCase> a oslc:ResourceShape ; dcterms:title \"Test Case\"@en .\n";

	private LocalSparqlMetamodelType metamodelType;

	@Before
	public void setUp() {
		Model data = ModelFactory.createDefaultModel();
		// A null base URI is enough because every URI in the text is absolute or prefixed.
		data.read(new StringReader(SHAPES), null, "TURTLE");
		metamodelType = new LocalSparqlMetamodelType(data);
	}

	/**
	 * One service instance is passed wherever the metamodel API asks for a service.
	 */
	static final BaseRestService SERVICE = new BaseRestService();

	/**
	 * As the manager does: the data source's metamodels are registered with its metamodel type,
	 * and the shapes metamodel is added to them.
	 */
	static LqeMetaModel buildShapesMetaModel(MetamodelType metamodelType) {
		Map<String, IMetaModel> metaModels = new HashMap<String, IMetaModel>();
		metamodelType.setMetaModels(metaModels, new MetaModelManager.PrefixMaps());
		// The name "DNG Resource Shapes" and prefix "dng_shapes" are the values that
		// shapeNamespacesOfKnownContributorsAreNamed expects back from queryOntologies.
		LqeMetaModel metaModel = new LqeMetaModel(metamodelType, SHAPES_NS, "DNG Resource Shapes", IMetaModel.MetaModelKind.LQE_ResourceShape, null, null, "dng_shapes", SERVICE);
		// The map is keyed by the metamodel's URI, here SHAPES_NS.
		metaModels.put(metaModel.getURI(), metaModel);
		return metaModel;
	}

	@Test
	public void shapeNamespacesOfKnownContributorsAreNamed() {
		List<QueryResultsEntry> ontologies = metamodelType.queryOntologies(IMetaModel.MetaModelKind.LQE_ResourceShape, SERVICE);
		// Two namespaces hold shapes, SHAPES_NS and the qm namespace of TestCase, so two
		// ontologies come back.
		assertEquals(2, ontologies.size());
		QueryResultsEntry rm = null;
		for (QueryResultsEntry ontology : ontologies) {
			// The entry is picked by URI; if none matches, rm stays null and the next assert
			// fails.
			if (SHAPES_NS.equals(ontology.get(MetamodelType.ONTOLOGY_URI_VAR))) {
				rm = ontology;
			}
		}
		assertNotNull(rm);
		assertEquals("DNG Resource Shapes", rm.get(MetamodelType.ONTOLOGY_NAME_VAR));
		assertEquals("dng_shapes", rm.get(MetamodelType.ONTOLOGY_PREFIX_VAR));
	}

	@Test
	public void factoryMetaModelHasTheRevisionAskedFor() {
		// The revision given to the factory, "r2", must come back unchanged.
		MetaModel metaModel = (MetaModel) MetaDataFactory.newMetaModel(metamodelType, SHAPES_NS, "shapes", "r2", null, null);
		assertEquals("r2", metaModel.getRevision());
	}

	@Test
	public void firstListWithHiddenPropertiesHasThemAll() {
		IMetaType feature = buildShapesMetaModel(metamodelType).getTypeByURI(SHAPES_NS + "Feature");
		// Passing true includes hidden properties, so Feature lists all four, internal among them.
		assertEquals(4, feature.getProperties(SERVICE, true).size());
	}

	@Test
	public void shapesOfTheNamespaceBecomeTypes() {
		LqeMetaModel metaModel = buildShapesMetaModel(metamodelType);
		// Only Feature and Story count; TestCase is in another namespace.
		assertEquals(2, metaModel.getTypes().size());
		IMetaType feature = metaModel.getTypeByURI(SHAPES_NS + "Feature");
		assertNotNull(feature);
		assertEquals("Feature", feature.getDisplayName(Locale.ENGLISH));
		assertNotNull(metaModel.getTypeByURI(SHAPES_NS + "Story"));
		assertNull(metaModel.getTypeByURI("https://qm.example/qm/oslc_qm/shapes/TestCase"));
	}

	@Test
	public void propertyDescriptionsBecomePropertiesOfTheirShape() {
		LqeMetaModel metaModel = buildShapesMetaModel(metamodelType);
		IMetaType feature = metaModel.getTypeByURI(SHAPES_NS + "Feature");

		// the property definition, not the description node, names the property
		IMetaProperty priority = feature.getProperty("https://rm.example/rm/attr/priority", SERVICE);
		assertNotNull(priority);
		assertEquals("Priority", priority.getDisplayName(Locale.ENGLISH));
		assertTrue(priority.isAttribute());

		// without a title the display name comes from oslc:name
		IMetaProperty risk = feature.getProperty("https://rm.example/rm/attr/risk", SERVICE);
		// risk has no dcterms:title, so its oslc:name "risk" is shown with a capital first letter,
		// as "Risk".
		assertEquals("Risk", risk.getDisplayName(Locale.ENGLISH));

		IMetaProperty parent = feature.getProperty("https://rm.example/rm/link/parent", SERVICE);
		// parent has valueType oslc:Resource, so it is a link rather than an attribute, and its
		// type URI is its range s:Feature.
		assertFalse(parent.isAttribute());
		assertEquals(SHAPES_NS + "Feature", parent.getTypeURI());

		// a hidden property stays out of the visible properties
		assertNull(feature.getProperty("https://rm.example/rm/attr/internal", SERVICE));
		// Confirms that the properties were read through the query named ShapeProperties.
		assertTrue(metamodelType.queryNames.contains("ShapeProperties"));
	}
}

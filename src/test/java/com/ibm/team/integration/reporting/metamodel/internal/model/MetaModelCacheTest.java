/*
 * Checks that a metamodel written by MetaModelCache can be restored without querying its data
 * source, and that a cache file with a different version attribute is refused. Before each test,
 * writeCache builds the shapes metamodel from MetaModelShapesTest over a Turtle-loaded model,
 * loads every type's properties so they are part of what is written, and writes the cache into a
 * per-test temporary folder. Each test then reads that file into a fresh LocalSparqlMetamodelType
 * backed by an empty model, so whatever it finds can only have come from the file.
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
import com.ibm.team.integration.reporting.metamodel.internal.model.lqe.LqeMetaModel;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The metamodel cache: a metamodel written to disk is read back with its types and properties,
 * and a cache written by an incompatible version is ignored.
 */
public class MetaModelCacheTest {

	/**
	 * JUnit creates and deletes this folder around each test, so every test starts with its own
	 * freshly written cache file.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Path of the cache written in writeCache; both tests read it, and the version test rewrites
	 * it first.
	 */
	private File cacheFile;

	@Before
	public void writeCache() throws Exception {
		Model data = ModelFactory.createDefaultModel();
		// The shapes are parsed as Turtle with no base URI, so every resource in SHAPES must be
		// absolute or prefixed.
		data.read(new StringReader(MetaModelShapesTest.SHAPES), null, "TURTLE");
		MetamodelType metamodelType = new LocalSparqlMetamodelType(data);
		LqeMetaModel metaModel = MetaModelShapesTest.buildShapesMetaModel(metamodelType);
		for (IMetaType type : metaModel.getTypes()) {
			type.getProperties(MetaModelShapesTest.SERVICE); // loads the properties, which are cached with their type
		}

		// The file name is fixed, but the folder is new for each test, so tests never see each
		// other's cache.
		cacheFile = new File(folder.getRoot(), "cache.xml");
		// writeToDisk reports success as a boolean; the length check below also makes sure the
		// call did not succeed while writing nothing.
		assertTrue(new MetaModelCache(metamodelType, cacheFile.getPath()).writeToDisk());
		assertTrue(cacheFile.length() > 0);
	}

	@Test
	public void cachedMetaModelIsReadBackWithItsTypesAndProperties() {
		// An empty data model, so any type or property found below must come from the cache file,
		// not from a query.
		MetamodelType readType = new LocalSparqlMetamodelType(ModelFactory.createDefaultModel());
		MetaModelCache cache = new MetaModelCache(readType, cacheFile.getPath());
		// For a file with a matching version, both readFromDisk and usingCachedData must be true.
		assertTrue(cache.readFromDisk(true));
		assertTrue(cache.usingCachedData());

		// The metamodel is keyed by its namespace URI, the key under which buildShapesMetaModel
		// registered it before writing.
		IMetaModel metaModel = readType.getMetaModels().get(MetaModelShapesTest.SHAPES_NS);
		assertNotNull(metaModel);
		// Two types, Feature and Story; the TestCase shape lies in another namespace and so was
		// never part of this metamodel.
		assertEquals(2, metaModel.getTypes().size());
		IMetaType feature = metaModel.getTypeByURI(MetaModelShapesTest.SHAPES_NS + "Feature");
		assertEquals("Feature", feature.getDisplayName(Locale.ENGLISH));
		IMetaProperty priority = feature.getProperty("https://rm.example/rm/attr/priority", MetaModelShapesTest.SERVICE);
		assertNotNull(priority);
		assertEquals("Priority", priority.getDisplayName(Locale.ENGLISH));
		IMetaProperty parent = feature.getProperty("https://rm.example/rm/link/parent", MetaModelShapesTest.SERVICE);
		// The link kind survives the round trip: parent has value type oslc:Resource, so it is
		// read back as a non-attribute.
		assertFalse(parent.isAttribute());
		// nothing was queried: the (empty) data source was not asked
		assertTrue(((LocalSparqlMetamodelType) readType).queryNames.isEmpty());
	}

	@Test
	public void cacheOfAnotherVersionIsIgnored() throws Exception {
		String xml = new String(Files.readAllBytes(cacheFile.toPath()), StandardCharsets.UTF_8);
		// Only the first version attribute is replaced, with a different value, leaving the rest
		// of the XML as written.
		xml = xml.replaceFirst("version=\"[^\"]*\"", "version=\"0.0-1\"");
		Files.write(cacheFile.toPath(), xml.getBytes(StandardCharsets.UTF_8));

		MetamodelType readType = new LocalSparqlMetamodelType(ModelFactory.createDefaultModel());
		MetaModelCache cache = new MetaModelCache(readType, cacheFile.getPath());
		// A rejected cache returns false and registers nothing, so getMetaModels stays null rather
		// than becoming an empty map.
		assertFalse(cache.readFromDisk(false));
		assertFalse(cache.usingCachedData());
		assertNull(readType.getMetaModels());
	}
}

/*
 * Tests the transformers that turn legacy RDF config entries into the current stored form. Each
 * transformer maps a legacy key with transformKey and, with transformValue, reads the entry's
 * serialized Jena model from a stream and returns the new value's bytes. The value is then parsed
 * by the matching current type (Version, UserPreferences, VocabularyManifestJsonEntity). The tests
 * build legacy entities, serialize their models with bytes, and compare what comes out.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;
import com.ibm.team.jis.lqe.config.pojo.UserPreferences;
import com.ibm.team.jis.lqe.config.pojo.UserPreferencesKey;
import com.ibm.team.jis.lqe.config.pojo.Version;
import com.ibm.team.jis.lqe.maintenance.upgrade.IVersion;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.AbstractEntity;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.AppConfigEntity;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.DataVersionEntity;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.UserEntity;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.VocabularyEntity;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.VocabularyJsonEntity;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.VocabularyManifestJsonEntity;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.VocabularyMapField;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;

import org.junit.Test;

public class LegacyTransformersTest {

	/**
	 * Transformers read the legacy value as a stream, so the model is serialized once and wrapped.
	 */
	private static ByteArrayInputStream bytes(Model model) {
		return new ByteArrayInputStream(ModelUtil.serializeModel(model));
	}

	@Test
	public void legacyReleaseVersionBecomesTheStoredVersion() throws Exception {
		// The legacy entity holds release and milestone only; the resulting Version must have an
		// empty build.
		DataVersionEntity legacy = new DataVersionEntity();
		legacy.setRelease("1.0.4");
		legacy.setMilestone("S8");
		String key = IVersion.TYPE;
		VersionTransformer t = new VersionTransformer();
		// The node id and store name arguments are not checked by any of these assertions.
		assertEquals(IVersion.KEY, t.transformKey("n1", "lqe.config", key));
		Version version = new Version(t.transformValue("n1", "lqe.config", key, bytes(legacy.getModel())));
		assertEquals(new Version("1.0.4", "S8", ""), version);
	}

	@Test(expected = TransformException.class)
	public void entriesOfAnotherTypeAreRefused() throws Exception {
		// The key names another entry type, so the version transformer throws TransformException
		// instead of converting it.
		new VersionTransformer().transformValue("n1", "lqe.config", "appconfig", bytes(new DataVersionEntity().getModel()));
	}

	@Test
	public void legacyUserBecomesPreferencesUnderTheUserKey() throws Exception {
		UserEntity user = new UserEntity("bob");
		user.setIgnoreList(new HashSet<String>(Collections.singleton("https://h/trs")));
		// The legacy key carries the user id as a quoted parameter; transformKey must pull out bob
		// and build the new per-user key from it.
		String key = "userpreferences; userId=\"bob\"";
		UserPreferencesTransformer t = new UserPreferencesTransformer();
		assertEquals(new UserPreferencesKey("bob").toString(), t.transformKey("n1", "p", key));
		// The ignore list must survive the move from the RDF entity to the preferences bytes.
		UserPreferences prefs = new UserPreferences(t.transformValue("n1", "p", key, bytes(user.getModel())));
		assertTrue(prefs.isInIgnoreList("https://h/trs"));
	}

	@Test
	public void mapFieldsSurviveSerialization() throws Exception {
		AppConfigEntity entity = new AppConfigEntity();
		Map<String, String> props = new HashMap<String, String>();
		props.put("jts.consumerKey", "k");
		// A key with #, ? and a space checks that map entries are encoded so such characters
		// survive the RDF round trip.
		props.put("lqe.url#with?odd chars", "v");
		entity.setProperties(props);
		// Serializing and deserializing the model checks the stored form, not just the object in
		// memory.
		AppConfigEntity read = new AppConfigEntity(ModelUtil.deserializeModel(ModelUtil.serializeModel(entity.getModel())));
		assertEquals(props, read.getProperties());
		props.remove("jts.consumerKey");
		// Setting a smaller map must replace the stored entries, not merge them, so the removed
		// key is gone when read back.
		read.setProperties(props);
		assertEquals(props, read.getProperties());
	}

	@Test
	public void namespaceManifestBecomesTheJsonManifest() throws Exception {
		// Builds the legacy manifest by hand: a blank resource typed as the manifest entity,
		// holding one vocabulary keyed by namespace URI under VocabTransformer.VOCABULARIES.
		Model model = ModelFactory.createDefaultModel();
		Resource manifest = model.createResource();
		manifest.addProperty(RDF.type, AbstractEntity.VocabularyManifestEntity);
		VocabularyEntity vocab = new VocabularyEntity(manifest);
		vocab.setTitle("Core");
		vocab.setLocalPath("/vocab/oslc-core.xml");
		Map<String, VocabularyEntity> map = new HashMap<String, VocabularyEntity>();
		map.put("http://open-services.net/ns/core#", vocab);
		new VocabularyMapField(manifest, AbstractEntity.VocabularyManifestEntity, VocabTransformer.VOCABULARIES).set(map);

		VocabTransformer t = new VocabTransformer();
		// The legacy namespacemanifest key maps to the JSON manifest's fixed key.
		assertEquals(VocabularyManifestJsonEntity.KEY, t.transformKey("n1", "p", "namespacemanifest"));
		VocabularyManifestJsonEntity json = new VocabularyManifestJsonEntity(t.transformValue("n1", "p", "namespacemanifest", bytes(model)));
		assertEquals(1, json.getVocabularies().size());
		// The namespace URI, used as the map key in the legacy model, becomes the uri field of the
		// JSON vocabulary.
		VocabularyJsonEntity v = json.getVocabularies().iterator().next();
		assertEquals("http://open-services.net/ns/core#", v.getUri());
		assertEquals("Core", v.getTitle());
		assertEquals("/vocab/oslc-core.xml", v.getLocalPath());
	}
}

/*
 * Converts the legacy namespace manifest during upgrade. transformKey maps every key of type TYPE
 * to the single VocabularyManifestJsonEntity.KEY. transformValue parses the RDF value, finds every
 * resource typed as a vocabulary manifest, reads each one's VOCABULARIES map of URI to vocabulary,
 * and flattens all the entries into one set that is serialised as the new JSON manifest. Parse and
 * serialisation failures all surface as TransformException.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.transformer;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.AbstractEntity;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.VocabularyEntity;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.VocabularyJsonEntity;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.VocabularyManifestJsonEntity;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.fields.VocabularyMapField;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.wink.json4j.JSONException;

/**
 * Transforms the legacy RDF namespace manifest (a map of vocabulary URI to title and local path)
 * into the JSON VocabularyManifestJsonEntity stored under its KEY, which VocabDbHandler reads.
 */
public class VocabTransformer extends AbstractKeyValueTransformer {

	/**
	 * Legacy key type that LegacyKeys.checkType compares against; it is package-visible so other
	 * code in this package can use the same value.
	 */
	static final String TYPE = "namespacemanifest"; //$NON-NLS-1$

	/**
	 * Field name under which each manifest resource holds its vocabulary map.
	 */
	static final String VOCABULARIES = "vocabularies"; //$NON-NLS-1$

	@Override
	public String transformKey(String nodeId, String patternName, String key) throws TransformException {
		LegacyKeys.checkType(key, TYPE);
		return VocabularyManifestJsonEntity.KEY;
	}

	@Override
	public byte[] transformValue(String nodeId, String patternName, String key, ByteArrayInputStream value) throws TransformException {
		LegacyKeys.checkType(key, TYPE);
		try {
			Model model = ModelUtil.deserializeModel(value);
			// There may be several manifest resources in one model; all of them are merged. A
			// model with none yields a manifest with an empty set.
			List<Resource> manifests = model.listResourcesWithProperty(RDF.type, AbstractEntity.VocabularyManifestEntity).toList();
			// A HashSet collapses entries that VocabularyJsonEntity's equals treats as the same,
			// and it keeps no order, so the written manifest lists vocabularies in no fixed order.
			Set<VocabularyJsonEntity> vocabs = new HashSet<VocabularyJsonEntity>();
			for (Resource manifest : manifests) {
				VocabularyMapField field = new VocabularyMapField(manifest, AbstractEntity.VocabularyManifestEntity, VOCABULARIES);
				for (Map.Entry<String, VocabularyEntity> e : field.get().entrySet()) {
					// The map key is the vocabulary URI; only the title and local path of each
					// entry are carried over.
					vocabs.add(new VocabularyJsonEntity(e.getKey(), e.getValue().getTitle(), e.getValue().getLocalPath()));
				}
			}
			return new VocabularyManifestJsonEntity(vocabs).toBytes();
		} catch (JenaException e) {
			throw new TransformException(e);
		} catch (IllegalStateException e) {
			throw new TransformException(e);
		} catch (JSONException e) {
			throw new TransformException(e);
		}
	}
}

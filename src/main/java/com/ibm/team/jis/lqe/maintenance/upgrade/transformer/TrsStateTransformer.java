/*
 * Converts a legacy TRS state. transformKey keeps only the trsUrl parameter of the legacy key.
 * transformValue copies four flags and the last processed change from the parsed RDF model into a
 * TrsStateCore and serialises it. Both methods check the key type first.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.transformer;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.shared.JenaException;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;
import com.ibm.team.jis.lqe.config.pojo.TrsStateCore;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.TRSStateEntity;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;

import org.apache.wink.json4j.JSONException;

/**
 * Transforms a legacy RDF TRS state into a TrsStateCore stored under trsState; trsUrl (the node
 * id is added by a later step). The flags and the last processed change are carried over.
 */
public class TrsStateTransformer extends AbstractKeyValueTransformer {

	static final String TYPE = "trsState"; //$NON-NLS-1$

	@Override
	public String transformKey(String nodeId, String patternName, String key) throws TransformException {
		LegacyKeys.checkType(key, TYPE);
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("trsUrl", StorageKeyFactory.getParamFromKey(key, "trsUrl")); //$NON-NLS-1$ //$NON-NLS-2$
		// Other parameters of the legacy key are dropped, and the type is written as TYPE whatever
		// its case in the legacy key. For example, TRSSTATE with trsUrl=T becomes trsState with
		// trsUrl=T.
		return StorageKeyFactory.createStorageKey(TYPE, params);
	}

	@Override
	public byte[] transformValue(String nodeId, String patternName, String key, ByteArrayInputStream value) throws TransformException {
		LegacyKeys.checkType(key, TYPE);
		try {
			Model model = ModelUtil.deserializeModel(value);
			TRSStateEntity entity = new TRSStateEntity(model);
			TrsStateCore state = new TrsStateCore();
			state.setPaused(entity.isPaused());
			state.setChangeLogProcessingInProgress(entity.isChangeLogProcessingInProgress());
			state.setInitialIndexingRequired(entity.isInitialIndexingRequired());
			// The entity's replay-skipped flag is stored as the retry-skipped flag.
			state.setRetrySkippedRequested(entity.isReplaySkippedRequested());
			state.setLastProcessed(entity.getLastProcessed());
			return state.toBytes();
		} catch (JenaException e) {
			// JenaException and IllegalStateException from parsing or reading, and JSONException
			// from serialising, all become TransformException.
			throw new TransformException(e);
		} catch (IllegalStateException e) {
			throw new TransformException(e);
		} catch (JSONException e) {
			throw new TransformException(e);
		}
	}
}

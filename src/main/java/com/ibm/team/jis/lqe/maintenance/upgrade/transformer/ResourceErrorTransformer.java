/*
 * Converts legacy resource errors. transformKey rebuilds the storage key under the member error
 * type. transformValue parses the legacy RDF model, copies six fields into a ResourceError and
 * serialises it. Both methods check the legacy key type first, since either can be called on its
 * own.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.transformer;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.shared.JenaException;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;
import com.ibm.team.jis.lqe.config.pojo.ResourceError;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.ResourceErrorEntity;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;

import org.apache.wink.json4j.JSONException;

/**
 * Transforms a legacy RDF resource error into a ResourceError stored as a member error of type
 * "error" under membererror; trsUrl, errorType, resourceUrl (the node id is added by a later
 * step).
 */
public class ResourceErrorTransformer extends AbstractKeyValueTransformer {

	static final String TYPE = "resourceerror"; //$NON-NLS-1$

	@Override
	public String transformKey(String nodeId, String patternName, String key) throws TransformException {
		LegacyKeys.checkType(key, TYPE);
		// LinkedHashMap keeps the parameter order trsUrl, errorType, resourceUrl in the new key.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("trsUrl", StorageKeyFactory.getParamFromKey(key, "trsUrl")); //$NON-NLS-1$ //$NON-NLS-2$
		params.put("errorType", "error"); //$NON-NLS-1$ //$NON-NLS-2$
		String resourceUrl = StorageKeyFactory.getParamFromKey(key, "resourceUrl"); //$NON-NLS-1$
		// Example: a legacy key with trsUrl=T and url=U but no resourceUrl gives a membererror key
		// with trsUrl=T, errorType=error, resourceUrl=U.
		params.put("resourceUrl", resourceUrl != null ? resourceUrl : StorageKeyFactory.getParamFromKey(key, "url")); //$NON-NLS-1$ //$NON-NLS-2$
		return StorageKeyFactory.createStorageKey("membererror", params); //$NON-NLS-1$
	}

	@Override
	public byte[] transformValue(String nodeId, String patternName, String key, ByteArrayInputStream value) throws TransformException {
		LegacyKeys.checkType(key, TYPE);
		try {
			Model model = ModelUtil.deserializeModel(value);
			ResourceErrorEntity entity = new ResourceErrorEntity(model);
			ResourceError error = new ResourceError();
			error.setUrl(entity.getUrl());
			error.setStatusCode(entity.getStatusCode());
			error.setDescription(entity.getDescription());
			error.setErrorId(entity.getErrorID());
			error.setAfterRetries(entity.getAfterRetries());
			error.setTimestamp(entity.getTimestamp());
			// The returned bytes are the ResourceError's own serialisation, not RDF.
			return error.toBytes();
		} catch (JenaException e) {
			throw new TransformException(e);
		} catch (IllegalStateException e) {
			throw new TransformException(e);
		} catch (JSONException e) {
			throw new TransformException(e);
		}
	}
}

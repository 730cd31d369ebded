/*
 * Converts a legacy TRS description. The RDF model is parsed into a TRSDescriptionEntity, its
 * settings are copied into a TrsConfig, and that config's bytes become the new value. The key type
 * is checked against TrsConfigKey.TYPE before parsing.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.transformer;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.shared.JenaException;
import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;
import com.ibm.team.jis.lqe.config.pojo.TrsConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.TRSDescriptionEntity;

import java.io.ByteArrayInputStream;

import org.apache.wink.json4j.JSONException;

/**
 * Transforms a legacy RDF TRS description into a TrsConfig. The key is kept.
 */
public class TrsDescriptionTransformer extends AbstractKeyValueTransformer {

	@Override
	public byte[] transformValue(String nodeId, String patternName, String key, ByteArrayInputStream value) throws TransformException {
		LegacyKeys.checkType(key, TrsConfigKey.TYPE);
		try {
			Model model = ModelUtil.deserializeModel(value);
			TRSDescriptionEntity entity = new TRSDescriptionEntity(model);
			TrsConfig config = new TrsConfig();
			config.setUrl(entity.getUrl());
			config.setLabel(entity.getLabel());
			config.setMaxThreadsBaseFetch(entity.getMaxThreadsBase());
			config.setMaxThreadsChangeLog(entity.getMaxThreadsChangeLog());
			// The refresh rate is copied only when present, so an absent one leaves TrsConfig's
			// own value; the long is unboxed here.
			if (entity.getRefreshRate() != null) {
				config.setRefreshRate(entity.getRefreshRate().longValue());
			}
			// Empty auth properties and empty retry params are likewise not set.
			if (!entity.getAuthProperties().isEmpty()) {
				config.setAuthProperties(entity.getAuthProperties());
			}
			if (!entity.getRetryParams().isEmpty()) {
				config.setRetryParams(entity.getRetryParams());
			}
			// The error type arrays are always copied, through toInts.
			config.setRetryableErrorTypes(toInts(entity.getRetryableErrorTypes()));
			config.setSkippableErrorTypes(toInts(entity.getSkippableErrorTypes()));
			config.setSkipAll(entity.isSkipAll());
			config.setContinueWithUpdate(entity.isContinueWithUpdate());
			return config.toBytes();
		} catch (JenaException e) {
			throw new TransformException(e);
		} catch (IllegalStateException e) {
			throw new TransformException(e);
		} catch (JSONException e) {
			throw new TransformException(e);
		}
	}

	/**
	 * Unboxes each element in order; for example, {3, 5} gives [3, 5]. The array and every element
	 * must be non-null.
	 */
	private static int[] toInts(Integer[] values) {
		int[] result = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i].intValue();
		}
		return result;
	}
}

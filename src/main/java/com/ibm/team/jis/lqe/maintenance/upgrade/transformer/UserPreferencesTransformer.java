/*
 * Converts one legacy user entry during upgrade: transformKey maps the legacy key to the new key
 * for the same user, and transformValue parses the entry's RDF and copies only its ignore list
 * into a UserPreferences that is written as bytes. Both methods check the key's type first, so
 * keys of another type never reach the parsing code.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.transformer;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.shared.JenaException;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;
import com.ibm.team.jis.lqe.config.pojo.IUserPreferences;
import com.ibm.team.jis.lqe.config.pojo.UserPreferences;
import com.ibm.team.jis.lqe.config.pojo.UserPreferencesKey;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.UserEntity;

import java.io.ByteArrayInputStream;

import org.apache.wink.json4j.JSONException;

/**
 * Transforms a legacy RDF user entry into UserPreferences (its ignore list), stored under the
 * UserPreferencesKey of the user.
 */
public class UserPreferencesTransformer extends AbstractKeyValueTransformer {

	@Override
	public String transformKey(String nodeId, String patternName, String key) throws TransformException {
		// The type is checked on both methods, so a mismatched key is rejected whichever of the
		// two the caller invokes first.
		LegacyKeys.checkType(key, IUserPreferences.TYPE);
		String userId = StorageKeyFactory.getParamFromKey(key, "userId"); //$NON-NLS-1$
		// A key without a userId parameter is passed through unchanged instead of producing a key
		// with no user in it.
		return userId == null ? key : new UserPreferencesKey(userId).toString();
	}

	@Override
	public byte[] transformValue(String nodeId, String patternName, String key, ByteArrayInputStream value) throws TransformException {
		LegacyKeys.checkType(key, IUserPreferences.TYPE);
		try {
			// The stream is read here, so each value can be transformed only once.
			Model model = ModelUtil.deserializeModel(value);
			UserEntity entity = new UserEntity(model);
			UserPreferences prefs = new UserPreferences();
			// The entries are added in the order the legacy entity returns them; every other
			// legacy user data is dropped.
			for (String trsUri : entity.getIgnoreList()) {
				prefs.addToIgnoreList(trsUri);
			}
			return prefs.toBytes();
		} catch (JenaException e) {
			throw new TransformException(e);
		} catch (IllegalStateException e) {
			throw new TransformException(e);
		} catch (JSONException e) {
			throw new TransformException(e);
		}
	}
}

/*
 * Converts a legacy access-token entry to the new schema. The key's type must be accesstoken and
 * the key must carry a user id. The value is then parsed as an RDF model, and the token and secret
 * are read through AccessTokenEntity. An AccessToken built from them is serialized to bytes. The
 * key itself passes through unchanged via the inherited transformKey, and Jena or JSON failures
 * are rethrown as TransformException.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.transformer;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.shared.JenaException;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;
import com.ibm.team.jis.lqe.config.pojo.AccessToken;
import com.ibm.team.jis.lqe.config.pojo.AccessTokenKey;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.AccessTokenEntity;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.ByteArrayInputStream;
import java.text.MessageFormat;

import org.apache.wink.json4j.JSONException;

public class AccessTokenTransformer extends AbstractKeyValueTransformer {

	@Override
	public byte[] transformValue(String nodeId, String patternName, String key, ByteArrayInputStream value) throws TransformException {

		try {
			String type = StorageKeyFactory.getTypeFromKey(key);
			// The null test comes first, so a key with no recognizable type fails with the
			// localized key error rather than a NullPointerException.
			if (type == null || !type.equals("accesstoken")) {
				throw new TransformException(MessageFormat.format(Messages.getServerString("AccessTokenTransformer.error.key"), key));
			}
			
			// get the access token information
			AccessTokenKey atk = AccessTokenKey.fromKey(key);
			// The user id is only validated here and is not copied into the new AccessToken.
			if (atk.getUserId() == null) {
				throw new TransformException(MessageFormat.format(Messages.getServerString("AccessTokenTransformer.error.user"), key));
			}
			
			// capture the old values in a legacy mapping entity
			Model model = ModelUtil.deserializeModel(value);
			AccessTokenEntity entity = new AccessTokenEntity(model);
			
			// and move those values over to new or converted schema where needed
			AccessToken accessToken = new AccessToken(entity.getToken(), entity.getSecret());
			return accessToken.toBytes();
		
		} catch (JenaException e) {
			throw new TransformException(e);
		} catch (JSONException e) {
			throw new TransformException(e);
		}
	}

}

/*
 * Converts a legacy notification-config entry into the new NotificationConfig format. After
 * checking that the key's type is notificationconfig, it parses the value as an RDF model and
 * reads the categories and recipients through NotificationConfigEntity. Each category is split
 * into a pair of strings, and both the pairs and the recipients are set on a fresh
 * NotificationConfig, which is then serialized. The key is kept unchanged.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.transformer;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.shared.JenaException;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;
import com.ibm.team.jis.lqe.config.pojo.NotificationConfig;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.NotificationConfigEntity;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.ByteArrayInputStream;
import java.text.MessageFormat;

import org.apache.wink.json4j.JSONException;

/**
 * Transforms the legacy NotificationConfig format into the new NotificationConfig format.
 *
 */
public class NotificationConfigTransformer extends AbstractKeyValueTransformer {

	@Override
	public byte[] transformValue(String nodeId, String patternName, String key, ByteArrayInputStream value) throws TransformException {
		try {
			String type = StorageKeyFactory.getTypeFromKey(key);
			if (type == null || !type.equals("notificationconfig")) {
				throw new TransformException(MessageFormat.format(Messages.getServerString("NotificationsTransformer.error.key"), key));
			}
			
			// capture the old values in a legacy mapping entity
			Model model = ModelUtil.deserializeModel(value);
			
			// and move those values over to new or converted schema where needed
			NotificationConfigEntity entity = new NotificationConfigEntity(model);
			
			NotificationConfig notif = new NotificationConfig();
			for (String notification : entity.getCategories() ) {
				// Each category must contain a colon. The first two colon-separated pieces become
				// the two arguments of addNotification, so "x:y" gives ("x", "y"), while "x:y:z"
				// also gives ("x", "y").
				String[] n = notification.split(":");
				notif.addNotification(n[0], n[1]);
			}
			notif.setRecipients(entity.getRecipients());
			return notif.toBytes();
		} catch (JenaException e) {
			throw new TransformException(e);
		} catch (JSONException e) {
			throw new TransformException(e);
		}
	}
}

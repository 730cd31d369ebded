/*
 * Converts a legacy backup-config entry into the new BackupConfig format. It first checks that the
 * key's type is backupconfig, then parses the value as an RDF model and reads the schedule
 * settings through BackupConfigEntity. Those settings, together with the caller's nodeId, build a
 * BackupConfig that is serialized to bytes. The key is kept as is through the inherited
 * transformKey, and Jena or JSON errors become TransformException.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.transformer;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.shared.JenaException;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;
import com.ibm.team.jis.lqe.config.pojo.BackupConfig;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.BackupConfigEntity;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.ByteArrayInputStream;
import java.text.MessageFormat;

import org.apache.wink.json4j.JSONException;

/**
 * Transforms the legacy BackupConfig format into the new BackupConfig format.
 * 
 */
public class BackupConfigTransformer extends AbstractKeyValueTransformer {

	@Override
	public byte[] transformValue(String nodeId, String patternName, String key, ByteArrayInputStream value) throws TransformException {
		try {
			String type = StorageKeyFactory.getTypeFromKey(key);
			// Checking for null before equals turns a key with no type into the localized error
			// instead of a NullPointerException.
			if (type == null || !type.equals("backupconfig")) {
				throw new TransformException(MessageFormat.format(Messages.getServerString("BackupConfigTransformer.error.key"), key));
			}

			// capture the old values in a legacy mapping entity
			Model model = ModelUtil.deserializeModel(value);

			BackupConfigEntity entity = new BackupConfigEntity(model);


			// and move those values over to new or converted schema where needed
			String path = entity.getBackupDirectoryPath();
			// Arguments run: node id, enabled flag, hour, minute, the seven days Sunday to
			// Saturday, directory path, then the compression flag. A null legacy path is stored as
			// an empty string.
			BackupConfig config = new BackupConfig(nodeId, entity.getEnabled(), entity.getHour(), entity.getMinute(), entity.getSunday(), entity.getMonday(), entity.getTuesday(),
					entity.getWednesday(), entity.getThursday(), entity.getFriday(), entity.getSaturday(), path != null ? path : "", entity.getCompressed());

			return config.toBytes();
		} catch (JenaException e) {
			throw new TransformException(e);
		} catch (JSONException e) {
			throw new TransformException(e);
		}
	}
}

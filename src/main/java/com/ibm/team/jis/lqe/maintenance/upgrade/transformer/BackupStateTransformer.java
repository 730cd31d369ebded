/*
 * Converts a legacy backup-state entry into the new BackupState format. After checking that the
 * key's type is backupstate, it parses the value as an RDF model and reads the old fields through
 * BackupStateEntity. It then builds a BackupState tagged with the caller's nodeId and serializes
 * it. The key is kept unchanged, and Jena or JSON errors are rethrown as TransformException.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.transformer;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.shared.JenaException;
import com.ibm.team.integration.lqe.lib.backup.BackupActivity;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;
import com.ibm.team.jis.lqe.config.pojo.BackupState;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.BackupStateEntity;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.ByteArrayInputStream;
import java.text.MessageFormat;

import org.apache.wink.json4j.JSONException;

/**
 * Transforms the legacy BackupState format into the new BackupState format.
 * 
 */
public class BackupStateTransformer extends AbstractKeyValueTransformer {

	@Override
	public byte[] transformValue(String nodeId, String patternName, String key, ByteArrayInputStream value) throws TransformException {
		try {
			String type = StorageKeyFactory.getTypeFromKey(key);
			if (type == null || !type.equals("backupstate")) {
				throw new TransformException(MessageFormat.format(Messages.getServerString("BackupStateTransformer.error.key"), key));
			}
			
			// capture the old values in a legacy mapping entity
			Model model = ModelUtil.deserializeModel(value);
			
			// and move those values over to new or converted schema where needed
			BackupStateEntity entity = new BackupStateEntity(model);
			String loc = entity.getLastLocation();
			// The two legacy flags, running and preparing, are folded into a single BackupActivity
			// value.
			BackupActivity activity = BackupActivity.convertFromBooleans(entity.isRunning(), entity.isPreparing());
			// A null last location becomes an empty string. The fourth and fifth arguments are
			// fixed to null and false for every converted entry.
			BackupState state = new BackupState(activity, entity.getLastStartTime(), loc != null ? loc : "", null, false, nodeId);
			
			return state.toBytes();
		} catch (JenaException e) {
			throw new TransformException(e);
		} catch (JSONException e) {
			throw new TransformException(e);
		}
	}
}

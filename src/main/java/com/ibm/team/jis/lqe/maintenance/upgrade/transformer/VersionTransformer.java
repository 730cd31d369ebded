/*
 * Converts the single legacy data-version entry during upgrade: every legacy key of the version
 * type maps to the fixed IVersion.KEY, and the RDF value is read into a DataVersionEntity whose
 * release, milestone and build id become a Version serialised to bytes.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.transformer;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.shared.JenaException;
import com.ibm.team.integration.lqe.lib.model.util.ModelUtil;
import com.ibm.team.jis.lqe.config.pojo.Version;
import com.ibm.team.jis.lqe.maintenance.upgrade.IVersion;
import com.ibm.team.jis.lqe.maintenance.upgrade.legacy.config.entities.DataVersionEntity;

import java.io.ByteArrayInputStream;

import org.apache.wink.json4j.JSONException;

/**
 * Transforms the legacy RDF release version entry into the Version stored under IVersion.KEY.
 * Absent parts become "".
 */
public class VersionTransformer extends AbstractKeyValueTransformer {

	@Override
	public String transformKey(String nodeId, String patternName, String key) throws TransformException {
		LegacyKeys.checkType(key, IVersion.TYPE);
		// Each matching legacy key yields the same target key, so more than one legacy version
		// entry would write to one slot.
		return IVersion.KEY;
	}

	@Override
	public byte[] transformValue(String nodeId, String patternName, String key, ByteArrayInputStream value) throws TransformException {
		LegacyKeys.checkType(key, IVersion.TYPE);
		try {
			Model model = ModelUtil.deserializeModel(value);
			DataVersionEntity entity = new DataVersionEntity(model);
			// Each part goes through nn, so a missing part is stored as an empty string; for
			// example, a release and build id with no milestone give a Version with milestone "".
			return new Version(nn(entity.getRelease()), nn(entity.getMilestone()), nn(entity.getBuildId())).toBytes();
		} catch (JenaException e) {
			throw new TransformException(e);
		} catch (IllegalStateException e) {
			throw new TransformException(e);
		} catch (JSONException e) {
			throw new TransformException(e);
		}
	}

	/**
	 * Maps null to "" and leaves any other string, including blanks, unchanged.
	 */
	private static String nn(String s) {
		return s == null ? "" : s; //$NON-NLS-1$
	}
}

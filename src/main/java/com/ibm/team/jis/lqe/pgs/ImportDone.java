/*
 * Runnable that clears the "lqe.pgs.import" flag in the file configuration and saves it. A save
 * failure is only logged, so the stored file may still hold the old value.
 */
package com.ibm.team.jis.lqe.pgs;

import com.ibm.team.integration.lqe.lib.utils.config.ILqeFileConfiguration;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImportDone implements Runnable {

	private static final Log logger = LogFactory.getLog(ImportDone.class);

	private final ILqeFileConfiguration fileConfig;
	
	public ImportDone(ILqeFileConfiguration fileConfig) {
		// Rejecting null here means run can rely on fileConfig being set.
		if(fileConfig == null) {
			throw new IllegalArgumentException("fileconfig can not be null");
		}
		this.fileConfig = fileConfig;
	}

	public void run() {
		fileConfig.setProperty("lqe.pgs.import", false);
		try {
			fileConfig.save();
		} catch (ConfigurationException e) {
			logger.error("Failed to clear import property after successful import", e);
		}
	}

}

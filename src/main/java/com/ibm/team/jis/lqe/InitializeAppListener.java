/*
 * Runs application startup whenever a watched store entry is added or updated. It marks
 * initialization in progress, sets up authentication and clears the config-mode flag in the file
 * configuration. Then it either starts an upgrade when the stored data version needs one, or
 * imports release settings and starts services. Only the full-initialization path disables the
 * listener; the upgrade and failure paths leave it active, so the next event runs the whole
 * sequence again.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreChangeListener;
import com.ibm.team.integration.lqe.lib.utils.config.ILqeFileConfiguration;
import com.ibm.team.jis.lqe.maintenance.upgrade.IVersion;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeUtil;
import com.ibm.team.jis.lqe.maintenance.upgrade.VersionUtil;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.Constants;
import com.ibm.team.jis.lqe.util.SCUtil;

import java.text.MessageFormat;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InitializeAppListener implements IKVStoreChangeListener {
	
	private static final Log logger = LogFactory.getLog(InitializeAppListener.class);
	
	private final ServletContext sc;
	/**
	 * Becomes true only after services start, and from then on every event returns at once.
	 */
	private boolean disabled = false;
	
	public InitializeAppListener(ServletContext sc) {
		this.sc = sc;
	}

	@Override
	public void added(KeyValuePair added) {
		updated(added);
	}

	@Override
	public void removed(String keyRemoved) { }

	@Override
	public void updated(KeyValuePair updated) {
		// No key filter: any added or updated entry triggers an attempt.
		logger.trace("Inbound auth config change detected");
		if (disabled) {
			return;
		}
		
		try {
			logger.trace("Attempting app initialization");
			sc.setAttribute("lqe.appState", Constants.AppState.INIT_IN_PROGRESS);
			AppInitializer.initializeAuth(sc);
			
			ILqeFileConfiguration fileConfig = (ILqeFileConfiguration) sc.getAttribute("lqe.fileconfig");
			// The flag is written and saved only when it is currently true, so repeat runs do not
			// rewrite the file.
			if (fileConfig.getBoolean("lqe.configMode", false)) {
				fileConfig.setProperty("lqe.configMode", false);
				fileConfig.save();
			}
			
			IVersion dataVersion = VersionUtil.getVersionFromStore(SCUtil.lookupStoreByName(sc, StoreIdFactory.Config));
			// On the upgrade path the state becomes UPGRADE_MODE, and the controller from
			// startUpgrade is stored in the context; services are not started yet.
			if (UpgradeUtil.requiresUpgrade(dataVersion)) {
				sc.setAttribute("lqe.appState", Constants.AppState.UPGRADE_MODE);
				logger.warn(MessageFormat.format(Messages.getServerString("LQServletContextListener.upgrademode"), SCUtil.getProductShortName(sc)));
				IVersion appVersion = (IVersion)sc.getAttribute("lqe.appVersion");
				sc.setAttribute("lqe.upgradeController", 
						UpgradeUtil.startUpgrade(dataVersion, appVersion, sc));
			}
			else {
				AppInitializer.importSettingsFromReleaseConfig(sc);
				AppInitializer.initializeServices(sc);
				this.disabled = true;
				logger.trace("App initialization was successful, disabling the app initialization listener");
			}
		}
		catch (Exception e) {
			logger.error(MessageFormat.format(Messages.getServerString("servletcontext.failure"), SCUtil.getProductShortName(sc)), e);
			sc.setAttribute("lqe.appState", Constants.AppState.INIT_FAILED);
		}
	}
}

/*
 * Handles a POST that registers a JTS with this application. It reads single-valued parameters
 * from the request body and checks the sent jtsVersion against the release stored under
 * lqe.appVersion by the context listener. A failed check gets a conflict error and nothing is
 * stored. Otherwise the inbound auth parameters go into temporary properties of the file
 * configuration when no JDBC data source exists yet, or into the config key-value store and the
 * TRS OAuth setup when one does. Every failure reaches the container as an IOException.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.foundation.version.JtsVersionCheckInternal;
import com.ibm.team.integration.lqe.lib.foundation.version.ProductElementDescriptor;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.utils.config.ILqeFileConfiguration;
import com.ibm.team.jis.lqe.auth.inbound.AuthConfigHelper;
import com.ibm.team.jis.lqe.config.pojo.InboundAuthConfig;
import com.ibm.team.jis.lqe.http.HttpErrorWriter;
import com.ibm.team.jis.lqe.http.HttpRequestUtil;
import com.ibm.team.jis.lqe.maintenance.upgrade.IVersion;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JtsRegistrationServlet extends AbstractServlet {
	private static final Log logger = LogFactory.getLog(JtsRegistrationServlet.class.getName());

	private static final long serialVersionUID = 1L;

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// Parameters are parsed from the body stream, not the URL query string, so a caller must
		// send them as the POST payload.
		Map<String, String> params = HttpRequestUtil.getSingleValueQueryParams(request.getInputStream());
		ServletContext sc = getServletContext();

		try {
			// Check whether this is a version of JTS that we can communicate with
			IVersion appVersion = (IVersion) sc.getAttribute("lqe.appVersion");
			// appVersion is null if the context listener failed before publishing it, and the null
			// release is passed on to both version helpers.
			String appVersionString = (appVersion == null) ? null : appVersion.getRelease();
			String jtsVersionString = params.get("jtsVersion");
			String requiredJtsVersionRange = ProductElementDescriptor.formatRequiredJtsVersions(appVersionString);

			if (jtsVersionString == null)
				jtsVersionString = "3.0.0";  // No version was sent -- assume an old JTS client

			// A null result means the versions are compatible; any other value is the message sent
			// back with the conflict.
			String versionCheckError = JtsVersionCheckInternal.checkValidJtsVersion(jtsVersionString, appVersionString, requiredJtsVersionRange);
			if (versionCheckError != null) {
				HttpErrorWriter.conflict(request, response, versionCheckError);
				return;
			}

			// This attribute stays null while the application is in configuration mode, because
			// the context listener returns before AppInitializer runs when no database is
			// configured.
			DataSource ds = (DataSource) sc.getAttribute("lqe.jdbcDataSource");

			if (ds == null) {
				// The file configuration attribute may itself be null when lqe.properties did not
				// exist at startup; it is passed on unchecked.
				AuthConfigHelper.setTempAuthProperties((ILqeFileConfiguration) sc.getAttribute("lqe.fileconfig"), params);
			} else {
				IKeyValueStore<ConfigStoreId> lqeStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
				InboundAuthConfig inboundAuthConfig = ConfigUtil.getInboundAuthConfig(SCUtil.lookupReaderByName(sc, StoreIdFactory.Config));
				// The configuration is saved first; the TRS step below then gets the same config
				// object, parameters and store.
				AuthConfigHelper.saveConfig(inboundAuthConfig, params, lqeStore);

				// Update the OAuth setup in TRS as well, if needed
				AuthConfigHelper.reconfigureTrsOAuthIfNecessary(inboundAuthConfig, params, lqeStore);
			}

			// 200 is set only after every step above succeeded.
			response.setStatus(HttpServletResponse.SC_OK);
		} catch (ConfigurationException e) {
			// Only configuration errors are logged here; all other exceptions are wrapped without
			// logging.
			logger.error(Messages.getServerString("JtsRegistrationServlet.err"), e);
			throw new IOException(e);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	protected String[] getAllowedMethods() {
		// POST is the only method listed, matching doPost as the only handler overridden here.
		return new String[] {"POST"};
	}
}

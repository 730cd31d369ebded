/*
 * Exposes the upgrade process to values held as servlet-context attributes and to settings parsed
 * from the configuration key-value store, and finishes application startup once the upgrade is
 * done. Most getters either cast a context attribute or build a config object through ConfigUtil
 * from the config-store reader, which they look up again on every call. upgradeCompleted first
 * checks the stored data version. It then applies any pending temporary auth properties and either
 * starts the services or switches the app into configuration mode.
 */
package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.dataset.IDatasetProviderConfig;
import com.ibm.team.integration.lqe.lib.dataset.query.IQueryConfig;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.indexer.IIndexerConfig;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.utils.config.ILqeFileConfiguration;
import com.ibm.team.jis.lqe.auth.inbound.AuthConfigHelper;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;
import com.ibm.team.jis.lqe.config.pojo.InboundAuthConfig;
import com.ibm.team.jis.lqe.config.props.TableNames;
import com.ibm.team.jis.lqe.discovery.IDiscoveryHelper;
import com.ibm.team.jis.lqe.discovery.jts.JtsDiscoveryHelper;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IVersion;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeUtil;
import com.ibm.team.jis.lqe.maintenance.upgrade.VersionUtil;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.Constants;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.ServletContext;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpgradeAccessor implements IUpgradeAccessor {

	private final static Log logger = LogFactory.getLog(UpgradeAccessor.class);
	/**
	 * All state lives in the servlet context, and the accessor caches nothing, so each getter
	 * reflects the attribute as it stands at call time.
	 */
	private final ServletContext sc;

	public UpgradeAccessor(ServletContext sc) {
		// Every method dereferences the context, so a null one is rejected here rather than
		// failing later.
		if (sc == null) {
			throw new IllegalArgumentException("sc must not be null");
		}
		this.sc = sc;
	}

	@Override
	public String getNodeId() {
		return (String) this.sc.getAttribute("lqe.node.id");
	}

	@Override
	public IAppConfig getAppConfig() {
		try {
			// Any exception from the lookup or parsing is wrapped in an unchecked
			// IllegalStateException, so callers of the interface handle no checked exceptions; the
			// next four getters follow the same pattern.
			return ConfigUtil.getAppConfig(SCUtil.lookupReaderByName(this.sc, StoreIdFactory.Config));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public IInboundAuthConfig getInboundAuthConfig() {
		try {
			return ConfigUtil.getInboundAuthConfig(SCUtil.lookupReaderByName(this.sc, StoreIdFactory.Config));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public IIndexerConfig getIndexerConfig() {
		try {
			return ConfigUtil.getIndexerConfig(SCUtil.lookupReaderByName(this.sc, StoreIdFactory.Config));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public IDatasetProviderConfig getDatasetProviderConfig() {
		try {
			return ConfigUtil.getDatasetProviderConfig(SCUtil.lookupReaderByName(this.sc, StoreIdFactory.Config));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public IQueryConfig getQueryConfig() {
		try {
			return ConfigUtil.getQueryConfig(SCUtil.lookupReaderByName(this.sc, StoreIdFactory.Config));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Map<String, IHttpContextFactory> getHttpContextFactoryMap() {
		// Returns the map stored in the context itself, so changes made through it are seen by
		// every other reader of that attribute.
		return (Map<String, IHttpContextFactory>) this.sc.getAttribute("lqe.httpContextFactoryMap");
	}

	@Override
	public File getAppDataDirectory() {
		return (File) this.sc.getAttribute("lqe.appDataDirectory");
	}

	@Override
	public DataSource getJDBCDataSource() {
		return (DataSource) this.sc.getAttribute("lqe.jdbcDataSource");
	}

	@Override
	public <S extends IKeyValueStoreId> IKVStoreReader<S> findReader(S name) {
		return SCUtil.lookupReaderByName(this.sc, name);
	}
	
	@Override
	public <S extends IKeyValueStoreId> IKeyValueStore<S> findStore(S name) {
		return SCUtil.lookupStoreByName(this.sc, name);
	}

	@Override
	public Collection<IKVStoreReader<?>> getReaders() {
		@SuppressWarnings("unchecked")
		final Map<String, IKVStoreReader<?>> configs = (Map<String, IKVStoreReader<?>>) this.sc.getAttribute("lqe.kv.readers");
		// values() is a view backed by the context's map, so readers added or removed later show
		// up in the returned collection.
		return configs.values();
	}

	@Override
	public TableNames getTableNames() {
		return (TableNames) this.sc.getAttribute("lqe.tableNames");
	}
	
	@Override
	public IDiscoveryHelper getDiscoveryHelper() {
		// A helper registered in the context wins; only when none is there is one built from the
		// inbound auth settings.
		IDiscoveryHelper dh = (IDiscoveryHelper) this.sc.getAttribute("lqe.discoveryHelper");
		if (dh == null){
			IInboundAuthConfig inboundAuthConfig = this.getInboundAuthConfig();
			// With no auth config or no auth type, dh stays null and null is returned.
			if (inboundAuthConfig != null && inboundAuthConfig.get(IInboundAuthConfig.LQE_AUTH_TYPE) != null){
				IInboundAuthConfig.AuthType authType = inboundAuthConfig.get(IInboundAuthConfig.LQE_AUTH_TYPE);
				String jtsDiscovery = null;
				// JTS and JSA read the discovery URL from different keys; any other auth type
				// leaves jtsDiscovery null, so no helper is built.
				switch ( authType ) {
				case JTS:
					jtsDiscovery = inboundAuthConfig.get(IInboundAuthConfig.JTS_DISCOVERY_SERVICE);
					break;
				case JSA:
					jtsDiscovery = inboundAuthConfig.get(IInboundAuthConfig.JSA_JTS_DISCOVERY_SERVICE);
					break;
				default:
					break;
				}
				if (jtsDiscovery != null){
					// The new helper is not stored back into the context, so each call without a
					// registered helper builds a fresh one.
					dh = new JtsDiscoveryHelper(jtsDiscovery);
				}
			}
		}
		return dh;
	}

	@Override
	public void upgradeCompleted() {

		try {
			IVersion dataVersion = VersionUtil.getVersionFromStore(SCUtil.lookupStoreByName(this.sc, StoreIdFactory.Config));
			// If the stored data still needs upgrading, the method returns without starting
			// services and leaves the app state untouched.
			if (UpgradeUtil.requiresUpgrade(dataVersion)) {
				// This should never happen
				logger.error(Messages.getServerString("UpgradServlet.invalidUpgrade")); //$NON-NLS-1$
				return;
			}
			ILqeFileConfiguration fileConfig = (ILqeFileConfiguration) this.sc.getAttribute("lqe.fileconfig");
			// Config mode defaults to false both when there is no file configuration and when the
			// property is absent.
			boolean configMode = fileConfig == null? false : fileConfig.getBoolean("lqe.configMode", false);
			@SuppressWarnings("unchecked")
			Map<String, IKVStoreReader<?>> readers = (Map<String, IKVStoreReader<?>>) this.sc.getAttribute("lqe.kv.readers");
			IKVStoreReader<ConfigStoreId> lqeConfigReader = (IKVStoreReader<ConfigStoreId>) readers.get(StoreIdFactory.Config);
			IKeyValueStore<ConfigStoreId> lqeStore = SCUtil.lookupStoreByName(this.sc, StoreIdFactory.Config);
			InboundAuthConfig inboundAuthConfig = ConfigUtil.getInboundAuthConfig(lqeConfigReader);
			// Temporary auth properties are applied once: OAuth is reconfigured if needed and the
			// values are saved to the config store. Only then are they removed from the file
			// config, so a failed save jumps to the catch with the properties still in place.
			Map<String, String> tempAuthParams = AuthConfigHelper.getTempAuthProperties(fileConfig);
			if (!tempAuthParams.isEmpty()) {
				AuthConfigHelper.reconfigureTrsOAuthIfNecessary(inboundAuthConfig, tempAuthParams, lqeStore);
				AuthConfigHelper.saveConfig(inboundAuthConfig, tempAuthParams, lqeStore);
				AuthConfigHelper.removeTempAuthProperties(fileConfig);
			}
			// Services start only outside config mode and with auth configured. Otherwise the app
			// enters CONFIGURATION_MODE, and a listener on the inbound auth key is registered with
			// the context so that a later auth change can trigger initialization.
			if (!configMode && AuthConfigHelper.isAuthConfigured(inboundAuthConfig)) {
				AppInitializer.initializeServices(this.sc);
			} else {
				this.sc.setAttribute("lqe.appState", Constants.AppState.CONFIGURATION_MODE);
				logger.trace("Registering app initialization listener"); //$NON-NLS-1$
				lqeConfigReader.registerListener(InboundAuthConfig.KEY, new InitializeAppListener(this.sc));
			}
		} catch (Exception e) {
			// Failures are logged and recorded as INIT_FAILED rather than rethrown, so the caller
			// always sees a normal return.
			this.sc.setAttribute("lqe.appState", Constants.AppState.INIT_FAILED);
			logger.error(Messages.getServerString("UpgradeAccessor.startup.err"), e); //$NON-NLS-1$
		}
	}

	@Override
	public boolean isLinkIndexProvider() {
		return ConfigUtil.isLinkIndexProvider(this.sc);
	}

	@Override
	public String getContextPath() {
		return this.sc.getContextPath();
	}

	@Override
	public ILqeFileConfiguration getDbConfig() {
		return (ILqeFileConfiguration) this.sc.getAttribute("lqe.jdbcDataSourceConfig");
	}

	@Override
	public AtomicBoolean getReadyToMigrate() {
		// Returns the shared flag object itself, so a caller sees updates made by whoever else
		// holds it.
		return (AtomicBoolean) this.sc.getAttribute("lqe.servletContextInitDone");
	}

}

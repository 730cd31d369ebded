package com.ibm.team.jis.lqe.maintenance.upgrade;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.nodeutils.pojo.HeartbeatKey;
import com.ibm.team.integration.lqe.lib.utils.error.ExceptionUtil;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.UpgradeAccessor;
import com.ibm.team.jis.lqe.config.pojo.IAppConfig;
import com.ibm.team.jis.lqe.config.pojo.Version;
import com.ibm.team.jis.lqe.config.utils.LQEFileConfigurationBuilder;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.Constants;
import com.ibm.team.jis.lqe.util.NodeUtil;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Convenience class used to provide utilities for upgrading LQE persisted data and configuration for Jazz
 * application and integrations
 */
public class UpgradeUtil {

    private final static Log _logger = LogFactory.getLog(UpgradeUtil.class);
    /**
     * Looked for directly under each root first, then under root/contextroot.
     */
    private static final String CONFIG_DESCRIPTOR_FILENAME = "upgrade.properties";

    /**
     * Loads properties for use during the upgrade process from a config file. This allows environment
     * specific settings to adjust upgrade processing tasks.
     * 
     * The search order for the config file begins with the location designated by the LQE config file
     * location system properties. If not found, then the JAZZ_HOME system property is search.
     * 
     * The search paths used are root, root/contextpath
     * 
     * @param contextpath
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static Properties loadUpgradeProperties(String contextpath) throws FileNotFoundException, IOException {
        Properties p = null;
        String contextroot = contextpath;
        if(null != contextpath &&
           0 < contextpath.length() &&
           contextpath.startsWith("/")) {
            // Drops one leading slash for the subfolder name, e.g. "/lqe" becomes "lqe".
            contextroot = contextpath.substring(1);
        }

        // try the lqe config location system property
        String sysPropertyName = String.format( "%s.config.location",
            contextpath.startsWith("/") ? contextpath.substring(1) : contextpath );
        // e.g. context path "/lqe" reads "lqe.config.location". contextpath must not be null on
        // this path.
        String sysProperty = System.getProperty( sysPropertyName );
        if ( sysProperty != null && sysProperty.length() > 0 )
        {
            // loadFromPath parses the value as a URL, so it needs a scheme such as file:.
            p = loadFromPath( sysProperty, contextroot, CONFIG_DESCRIPTOR_FILENAME);
            if (p != null) {
                return p;
            }
        }

        // try the jazz root location system property
        String jazzHome = System.getProperty( "JAZZ_HOME" );
        // JAZZ_HOME is tried only when the config location gave no file. Its value is also parsed
        // as a URL.
        if ( jazzHome != null && jazzHome.length() > 0 )
        {
            p = loadFromPath( jazzHome, contextroot, CONFIG_DESCRIPTOR_FILENAME);
            if (p != null) {
                return p;
            }
        }

        // if neither system property specified, then nothing to do
        if ( (sysProperty == null || sysProperty.length() == 0)
            && (jazzHome == null || jazzHome.length() == 0) )
        {
            // Logged only when neither property is set. A property that is set but yields no file
            // is logged inside loadFromPath.
            _logger.debug( MessageFormat.format( "System properties {0} or {1} not found", sysPropertyName, "JAZZ_HOME" ) );
        }

        // Returns empty Properties rather than null, because UpgradeController.start rejects null
        // props.
        p = new Properties();
        return p;
    }

    /**
     * Flattens the handlers in key iteration order. A null map gives an empty list, and every map
     * value must be non-null for addAll.
     */
    public static List<IUpgradeHandler> getAllHandlers(Map<IVersion, List<IUpgradeHandler>> map) {

        List<IUpgradeHandler> handlers = new ArrayList<IUpgradeHandler>();

        if (map != null) {
            for (Iterator<?> i = map.keySet().iterator(); i.hasNext();) {
                IVersion currentVersion = (IVersion) i.next();
                handlers.addAll(map.get(currentVersion));
            }
            return handlers;
        } else {
            return handlers;
        }
    }

    /**
     * Search for the config file and load the properties
     * 
     * Search paths used:
     * 
     * root
     * 
     * root/contextpath
     * 
     * @param root
     * @param context_id
     * @param filename
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     */
    private static Properties loadFromPath(String root, String context_id, String filename) throws FileNotFoundException, IOException {

        // try the root directory
        try
        {
            // A root without a valid URL form throws MalformedURLException. That is caught below
            // and returns null, so the caller tries the next location.
            File folder = LQEFileConfigurationBuilder.getFileFromLocation( new URL( root ) );
            // Treated as a missing path; returning null lets the caller move on.
            if ( folder == null )
            {
                _logger.warn( MessageFormat.format( "Path {0} does not exist", root ) );
                return null;
            }
            else
            {
                _logger.debug( MessageFormat.format( "Searching path {0}", root ) );
            }

            // try directly in the root directory
            File file = new File( folder, filename );
            _logger.debug( MessageFormat.format( "Trying {0}", file.getAbsolutePath() ) );
            // A file directly in the root takes precedence over one in the context subfolder.
            if ( file.exists() )
            {
                Properties p = new Properties();
                // An IOException while reading propagates to the caller instead of falling back to
                // the next location.
                p.load( new FileReader( file ) );
                return p;
            }

            // try under the contextroot folder
            folder = new File( folder, context_id );
            file = new File( folder, filename );
            _logger.debug( MessageFormat.format( "Trying {0}", file.getAbsolutePath() ) );
            if ( file.exists() )
            {
                Properties p = new Properties();
                p.load( new FileReader( file ) );
                return p;
            }
        }
        catch ( MalformedURLException e )
        {
            // just in case the sys property starts with the scheme prefix but has
            // the rest of the path invalid
            _logger.warn( MessageFormat.format( Messages.getServerString( "UpgradeUtil.loadFailed" ), root ), e );
            return null;
        }

        // no config files found
        _logger.debug( MessageFormat.format( Messages.getServerString( "UpgradeUtil.noConfigFiles" ), root ) );
        // Null tells the caller to try the next location or fall back to empty properties.
        return null;
    }
    
    /**
     * Gets the upgrade status including error information for presentation in
     * the UI
     * 
     * @param appState
     * @param upgrade
     * @param request
     * @return
     */
    public static JSONObject getUpgradeStatus(Constants.AppState appState, UpgradeController upgrade, HttpServletRequest request) {
        JSONObject status = new JSONObject();
        
        try {
            // No controller or no monitor means no upgrade has started, and the response carries
            // started false.
            if (upgrade != null) {
                IMonitor monitor = upgrade.getStatus();
                if (monitor != null) {
                    status.put("title", monitor.getTitle());
                    status.put("message", monitor.getMessage());
                    // total and worked let the client compute progress, e.g. 30 of 120 is 25%.
                    status.put("total", monitor.getTotal());
                    status.put("worked", monitor.getWorked());

                    Throwable error = monitor.getError();
                    status.put("error", (error != null) ? ExceptionUtil.exceptionToMessage(error) : null);

                    status.put("started", true);
                    return status;
                }
            }

            status.put("started", false);
            // appState must not be null here.
            if(appState.equals(Constants.AppState.INIT_FAILED)) {
                status.put("error", Messages.getClientString("UpgradeUtil.startFailed", request));
            }

            return status;
        } catch (JSONException e) {
            // this should never happen
            throw new IllegalStateException(e);
        }
    }

    /**
     * Determines whether this indexer needs to have a data migration performed on the cached data or
     * configuration
     * 
     * @param currentVersion
     * @return
     */
    public static boolean requiresUpgrade(IVersion currentVersion) {

        if (currentVersion == null) {
            throw new IllegalArgumentException("currentVersion can not be null");
        }

        _logger.debug(MessageFormat.format("Check if {0} {1} {2} needs to be upgraded.", currentVersion.getRelease(),
                currentVersion.getMilestone(), currentVersion.getBuildId()));

        // The decision rests only on whether the factory returns handlers for currentVersion.
        // UpgradeTask uses the same call and rejects an empty map.
        Map<IVersion, List<IUpgradeHandler>> handlers = UpgradeHandlerFactory.createHandlers(currentVersion);

        // make sure there are handlers available
        if (handlers.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares the application version with the version of the stored data and fails if the stored data is
     * newer than the application.
     * 
     * @param configKVStore
     * @param appVersion
     * @param defaultVersion
     * @throws KeyValueStoreException
     * @throws JSONException
     * @throws UpgradeException
     */
    public static void requiresAppUpgrade(IKeyValueStore<ConfigStoreId> configKVStore, IVersion appVersion, IVersion defaultVersion)
            throws KeyValueStoreException, JSONException, UpgradeException {

        if (configKVStore == null) {
            throw new IllegalArgumentException("configKVStore can not be null");
        }

        if (appVersion == null) {
            throw new IllegalArgumentException("appVersion can not be null");
        }

        if (defaultVersion == null) {
            throw new IllegalArgumentException("defaultVersion can not be null");
        }

        IVersion dataVersion = null;
        try {
            // get version from storage
            KeyValuePair kvp = configKVStore.get(IVersion.KEY);
            // A missing version entry means a new instance, which takes defaultVersion instead.
            dataVersion = new Version(kvp.value);
        } catch (KeyNotFoundException e) {
            // if this is a new instance then use the default version
            dataVersion = defaultVersion;
        }

        // compare with app version
        if (new VersionComparator().compare(appVersion, dataVersion) < 0) {
            // version is too old
            throw new UpgradeException(MessageFormat.format(Messages.getServerString("UpgradeUtil.app"),
                    VersionUtil.toDisplayString(appVersion), VersionUtil.toDisplayString(dataVersion)));
        }
    }

    /**
     * Checks whether this node can start upgrade
     * 
     * @param ourNodeID
     * @param configKVStore
     * @param interval
     * @param limit
     * @throws IOException
     * @throws JSONException
     */
    public static boolean canNodeStartUpgrade(String ourNodeID, IKeyValueStore<ConfigStoreId> configKVStore, int interval, int limit ) throws IOException, JSONException {

        if (ourNodeID == null || ourNodeID.isEmpty()) {
            throw new IllegalArgumentException("nodeId can not be null");
        }

        if (configKVStore == null) {
            throw new IllegalArgumentException("configKVStore can not be null");
        }

        // A node counts as live while its heartbeat is younger than interval*(limit+1), compared
        // in milliseconds. For example, interval 30000 and limit 2 give 90000. The product is int
        // arithmetic, so it must fit in an int.
        int threshold = interval * (limit + 1);
        
        // find registered nodes
        long localTime = System.currentTimeMillis();
        for (String nodeId : NodeUtil.getNodesFromStorage(configKVStore).keySet()) {
            // Our own node and the entry named PropertyGraph never block an upgrade.
            if ( nodeId.equals(ourNodeID) || nodeId.equals("PropertyGraph") ) {
                continue;
            }

            // if node is heartbeating, then don't start upgrade
            try {
                KeyValuePair targetNodeKvp = configKVStore.get ( new HeartbeatKey(nodeId).toString() );
                long targetNodeTime = targetNodeKvp.timestamp.getTime();
                long diff = (localTime - targetNodeTime);
                // A heartbeat at least threshold old marks the node as gone. A node with no
                // heartbeat entry is skipped the same way.
                if ( diff >= threshold ) {
                    continue; // treated as non-existing, so continue
                } else {
                    // One live node is enough to refuse.
                    return false;
                }
            } catch (KeyNotFoundException e) {
                continue;
            }
        }
        
        // Also true when no other node is registered.
        return true;
    }

    /**
     * Starts an upgrade to the app and/or integrations
     * 
     * @throws Exception
     */
    public static UpgradeController startUpgrade(IVersion dataVersion, IVersion appVersion, ServletContext sc) throws Exception {

        // retrieve heartbeat interval and limit from configuration store
        IAppConfig appConfig = ConfigUtil.getAppConfig(SCUtil.lookupReaderByName(sc, StoreIdFactory.Config));

        // skip upgrade if there are other nodes that are active. An active node is defined as one that still
        // heartbeating to the configuration store.
        if (!canNodeStartUpgrade((String) sc.getAttribute("lqe.node.id"), SCUtil.lookupStoreByName(sc, StoreIdFactory.Config), 
                    appConfig.get(IAppConfig.LQE_HEARTBEAT_INTERVAL).intValue(),
                    appConfig.get(IAppConfig.LQE_HEARTBEAT_LIMIT).intValue())) {
            // cease initialization
            _logger.error(Messages.getServerString("UpgradeUtil.startFailed"));
            // Refusal is signalled by null rather than an exception, so callers must check for it.
            return null;
        }

        // A new controller per call, since each controller can start only once.
        UpgradeController upgrade = new UpgradeController();
        Properties props = loadUpgradeProperties(sc.getContextPath());
        // The stored data version is the starting point and the application version the target.
        upgrade.start(dataVersion, appVersion, props, new UpgradeAccessor(sc));
        return upgrade;
    }
}

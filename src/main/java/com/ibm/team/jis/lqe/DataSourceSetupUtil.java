package com.ibm.team.jis.lqe;

import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.httpcontext.oauth.impl.OAuthProviderProperties;
import com.ibm.team.integration.lqe.lib.indexer.NodeOperation;
import com.ibm.team.integration.lqe.lib.indexer.Operation;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupPermissions;
import com.ibm.team.integration.lqe.lib.resourcegroups.IResourceGroupPermissionsStore;
import com.ibm.team.integration.lqe.lib.resourcegroups.RGUtil;
import com.ibm.team.integration.lqe.lib.resourcegroups.ResourceGroupException;
import com.ibm.team.integration.lqe.lib.resourcegroups.ResourceGroupPermissions;
import com.ibm.team.integration.lqe.lib.resourcegroups.ResourceNotFoundException;
import com.ibm.team.integration.lqe.lib.resourcegroups.ResourceVersionConflictException;
import com.ibm.team.integration.lqe.lib.trsparser.INodeOperation;
import com.ibm.team.integration.lqe.lib.trsparser.IOperation;
import com.ibm.team.integration.lqe.lib.utils.props.SynchronizedProperty;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.discovery.IDiscoveryHelper;
import com.ibm.team.jis.lqe.discovery.TRSProvider;
import com.ibm.team.jis.lqe.discovery.jts.JtsDiscoveryHelper;
import com.ibm.team.jis.lqe.discovery.jts.JtsFriendsHelper;
import com.ibm.team.jis.lqe.indexer.TrsDescription;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.rest.DataSourceConfigUtil;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;
import com.ibm.team.jis.lqe.web.LQEUtil;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * The server-side logic for creating & auto-registering "preferred" data sources.
 */
public class DataSourceSetupUtil
{
    static private final Log logger = LogFactory.getLog(DataSourceSetupUtil.class);

    /*
     * Indicates that a new data source's initial operation should be to sync the full history of resources.
     */
    private static String INITIAL_INDEXING = "INITIAL_INDEXING";

    /**
     * Register preferred data sources from the context.
     * @return the number of newly registered preferred data sources
     */
    public static int registerPreferredDataSources(ServletContext sc, IKeyValueStore<ConfigStoreId> lqeConfigStore, boolean pause)
            throws JSONException, IOException
    {
        if (sc == null) throw new IllegalArgumentException("servlet context cannot be null or empty"); //$NON-NLS-1$
        IDiscoveryHelper dh = (IDiscoveryHelper) sc.getAttribute("lqe.discoveryHelper"); //$NON-NLS-1$
        if (dh != null) {
            // Returns 0 when no discovery helper is registered in the context.
            return registerTrsProviders(sc, lqeConfigStore, dh, dh.getPreferredTrackedResourceSetProviders(), pause);
        }
        return 0;
    }

    /**
     * Register missing preferred data sources from the context.
     */
    public static void registerMissingPreferredDataSources(ServletContext sc, IKeyValueStore<ConfigStoreId> lqeConfigStore)
            throws JSONException, IOException
    {
        if (sc == null) throw new IllegalArgumentException("servlet context cannot be null or empty"); //$NON-NLS-1$
        if (lqeConfigStore == null) throw new IllegalArgumentException("lqeConfigStore cannot be null or empty"); //$NON-NLS-1$

        final IInboundAuthConfig inboundAuthConfig = ConfigUtil.getInboundAuthConfig(SCUtil.lookupReaderByName(sc, StoreIdFactory.Config)); 
        if (inboundAuthConfig == null) throw new IllegalStateException("inboundAuthConfig cannot be null"); //$NON-NLS-1$

        final IInboundAuthConfig.AuthType authType = inboundAuthConfig.get(IInboundAuthConfig.LQE_AUTH_TYPE);
        // With container auth this returns before any of the other attributes are checked, so
        // their absence does not throw in that case.
        if (IInboundAuthConfig.AuthType.CONTAINER == authType) return; // no missing preferred data sources are registered for container auth

        IDiscoveryHelper dh = (IDiscoveryHelper) sc.getAttribute("lqe.discoveryHelper"); //$NON-NLS-1$
        if (dh == null) throw new IllegalStateException("IDiscoveryHelper cannot be null"); //$NON-NLS-1$

        @SuppressWarnings("unchecked")
        Map<String, IHttpContextFactory> httpContextFactoryMap = ((Map<String, IHttpContextFactory>) sc.getAttribute("lqe.httpContextFactoryMap")); //$NON-NLS-1$
        if (httpContextFactoryMap == null) throw new IllegalStateException("httpContextFactoryMap cannot be null"); //$NON-NLS-1$
    
        IHttpContextFactory jtsHttpContextFactory = httpContextFactoryMap.get("lqe.httpcontextmap.jts"); //$NON-NLS-1$
        if (jtsHttpContextFactory == null) throw new IllegalStateException("jtsHttpContextFactory cannot be null"); //$NON-NLS-1$

        final String jtsRootUrl = inboundAuthConfig.get(IInboundAuthConfig.JTS_ROOT_URL);
        if (jtsRootUrl == null || jtsRootUrl.isEmpty()) throw new IllegalStateException("jtsRootUrl cannot be null or empty"); //$NON-NLS-1$

        final JtsFriendsHelper jtsFriendsHelper = new JtsFriendsHelper(jtsRootUrl, jtsHttpContextFactory);

        final String nodeId = (String) sc.getAttribute("lqe.node.id"); //$NON-NLS-1$
        if (nodeId == null || nodeId.isEmpty()) throw new IllegalStateException("nodeId cannot be null or empty"); //$NON-NLS-1$

        final IResourceGroupPermissionsStore rgpStore = (IResourceGroupPermissionsStore) sc.getAttribute("lqe.rgpStore"); //$NON-NLS-1$
        if (rgpStore == null) throw new IllegalStateException("rgpStore cannot be null"); //$NON-NLS-1$

        // Every config entry whose key matches the trsUrl pattern is treated as a registered data
        // source.
        List<KeyValuePair> kvps = lqeConfigStore.find("%trsUrl%", null, null); //$NON-NLS-1$

        // Collect the already registered data sources, keyed by TRS url
        Map<String, TrsDescription> trsDescs = new HashMap<String, TrsDescription>(kvps.size());
        for (KeyValuePair kvp : kvps) {
            TrsConfigKey key = TrsConfigKey.fromKey(kvp.key);
            trsDescs.put(key.getTrsUrl(), new TrsDescription(nodeId, new TrsConfig(kvp.value)));
        }

        Map<String, TRSProvider> trsProviders = dh.getPreferredTrackedResourceSetProviders();
        // If no preferred providers are discovered, the store is left unchanged.
        if (trsProviders.isEmpty()) return; // nothing to register

        // A preferred provider is missing if no registered data source has its type
        List<TRSProvider> trsToAdd = new ArrayList<TRSProvider>(trsProviders.size());
        for (String url : trsProviders.keySet()) {

            TRSProvider trs = trsProviders.get(url);
            String type = trs.getType();

            boolean hasTrs = false;
            // A preferred provider counts as present when any registered data source has the same
            // type, even under a different URL. So a type is only registered here if no data
            // source of that type exists.
            for (TrsDescription desc : trsDescs.values()) {
                if (type.equals(desc.getType())) {
                    hasTrs = true;
                    break;
                }
            }

            if (!hasTrs) trsToAdd.add(trs);

        }

        // Now try to register the missing ones
        for (TRSProvider trs : trsToAdd) {

            String trsUrl = register(lqeConfigStore, inboundAuthConfig, dh, jtsFriendsHelper, trs, false, nodeId);
            // Only data sources whose URL ends in "trsUsers" are made public; the others keep
            // whatever permissions the resource-group store gives them.
            if (trsUrl != null && trsUrl.endsWith("trsUsers")) { //$NON-NLS-1$
                makePublic(rgpStore, trsUrl);
            }

        }
    }

    /**
     * Register specific data sources from the context.
     * @return the number of newly registered specific data sources
     */
    public static int registerSpecificDataSources(ServletContext sc, IKeyValueStore<ConfigStoreId> lqeConfigStore, List<String> trsUrls, boolean pause)
            throws IOException, JSONException
    {
        if (sc == null) {
            throw new IllegalArgumentException("Argument 'sc' must not be null!"); //$NON-NLS-1$
        }
        IDiscoveryHelper dh = (IDiscoveryHelper) sc.getAttribute("lqe.discoveryHelper"); //$NON-NLS-1$
        if (dh != null) {
            Map<String, TRSProvider> trsProviders = dh.getTrackedResourceSetProviders();

            // Iterate and remove unwanted ones
            Iterator<String> i = trsProviders.keySet().iterator();
            // Keeps only providers whose URL is in trsUrls; an empty list leaves none, and 0 is
            // returned.
            while (i.hasNext()) {
                String url = i.next();
                if (!trsUrls.contains(url)) i.remove();
            }

            return registerTrsProviders(sc, lqeConfigStore, dh, trsProviders, pause);
        }
        return 0;
    }

    /**
     * Add the specified TRS url to the set of public resources.
     */
    public static void makePublic(IResourceGroupPermissionsStore rgpStore, String trsUrl) {
        if (trsUrl == null || trsUrl.isEmpty()) throw new IllegalArgumentException("trs url cannot be null or empty"); //$NON-NLS-1$
        if (rgpStore == null) throw new IllegalArgumentException("rgpStore cannot be null or empty"); //$NON-NLS-1$

        IResourceGroupPermissions rgpCurrent = null;

        try {
            rgpCurrent = rgpStore.getPermissions(trsUrl, false);
        } catch (ResourceNotFoundException e) {
            // A resource with no permissions yet starts from the default permissions, so a newly
            // registered URL can still be made public.
            rgpCurrent = RGUtil.getDefaultPermissions(trsUrl);
        } catch (ResourceGroupException e) {
            // Ignoring this --- cannot proceed with setting permissions for this resource
            logger.warn(MessageFormat.format(Messages.getServerString("DataSourceSetupUtil.trs"), trsUrl), e); //$NON-NLS-1$
            return;
        }

        try {

            // Apply permission updates
            JSONObject jsonEntity       = rgpCurrent.toJSON(null); // No JSON config
            JSONArray  groups           = jsonEntity.optJSONArray("authorizedUserGroupIDs", new JSONArray()); //$NON-NLS-1$

            // The group id is appended to the groups already authorized; existing entries are
            // kept.
            groups.add("588cf039-77bd-35b0-a8d5-1d1fab3f513d"); // hardcoded group id that grants public access //$NON-NLS-1$

            jsonEntity.put("authorizedUserGroupIDs", groups); //$NON-NLS-1$

            // The version read above is passed with the update, so a change made in between raises
            // ResourceVersionConflictException, which is logged and skipped.
            IResourceGroupPermissions rgpUpdate = new ResourceGroupPermissions(jsonEntity, rgpCurrent.getVersion());

            // Update the store
            rgpStore.setPermissions(trsUrl, rgpUpdate.getInheritPermissions(), rgpUpdate.getAuthorizedUsers(), rgpUpdate.getAuthorizedUserGroupIDs(), rgpCurrent.getVersion());

        } catch (JSONException je) {
            // Ignoring this --- cannot proceed with setting permissions for this resource
            logger.warn(MessageFormat.format(Messages.getServerString("DataSourceSetupUtil.trs"), trsUrl), je); //$NON-NLS-1$
        } catch (ResourceVersionConflictException e) {
            // Ignoring this --- cannot proceed with setting permissions for this resource
            logger.warn(MessageFormat.format(Messages.getServerString("DataSourceSetupUtil.trs"), trsUrl), e); //$NON-NLS-1$
        } catch (ResourceGroupException e) {
            // Ignoring this --- cannot proceed with setting permissions for this resource
            logger.warn(MessageFormat.format(Messages.getServerString("DataSourceSetupUtil.trs"), trsUrl), e); //$NON-NLS-1$
        }
    }

    /**
     * Builds a TrsConfig from a request body without storing it. The passed JSON is changed in
     * place: trimmed url, authProperties, requestedGlobalOperation.
     */
    public static TrsConfig createNewDataSource(ServletContext sc, JSONObject json)
            throws JSONException, IOException, KeyNotFoundException
    {
        TrsConfig trsConfig = null;
        String url = null;
        IKeyValueStore<ConfigStoreId> lqeConfigStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);

        // validate the JSON
        TrsConfig.validateJSON(json, false /*deep*/);

        // The trimmed URL is written back, so the stored config and the discovery lookup below
        // both use it. new URL throws MalformedURLException, an IOException, on bad syntax.
        url = (String) json.get("url"); //$NON-NLS-1$
        // remove leading or trailing spaces for specified url
        url = url.trim();
        json.put("url", url); //$NON-NLS-1$
        new URL(url); //catches url parsing issues

        JSONObject authProps = json.optJSONObject("authProperties"); //$NON-NLS-1$
        // When only a top-level authType is given, it is copied into a new authProperties object.
        if (authProps == null){
            //then the auth type was likely specified at the top level
            String authType = json.optString("authType"); //$NON-NLS-1$
            if (authType != null) {
                authProps = new JSONObject();
                authProps.put("authType", authType); //$NON-NLS-1$
                json.put("authProperties", authProps); //$NON-NLS-1$
            }
        }

        // For jts-preconfigured auth the remaining auth properties are filled in from the JTS
        // friends list.
        if (authProps != null && "jts-preconfigured".equals(authProps.optString("authType"))) { //$NON-NLS-1$ //$NON-NLS-2$
            @SuppressWarnings("unchecked")
            Map<String, IHttpContextFactory> httpContextFactoryMap =
                    ((Map<String, IHttpContextFactory>) sc.getAttribute("lqe.httpContextFactoryMap")); //$NON-NLS-1$
            IHttpContextFactory jtsHttpContextFactory = httpContextFactoryMap.get("lqe.httpcontextmap.jts"); //$NON-NLS-1$
            IInboundAuthConfig inboundAuthConfig = ConfigUtil.getInboundAuthConfig(SCUtil.lookupReaderByName(sc, StoreIdFactory.Config));
            DataSourceConfigUtil.populateAuthProperties(json, lqeConfigStore, new JtsFriendsHelper(inboundAuthConfig.get(IInboundAuthConfig.JTS_ROOT_URL), jtsHttpContextFactory));
        }

        // In order to specify the the newly registered tracked resource set should kick off an initial index operation,
        // we must have a requestedGlobalOperation with an INITIAL_INDEXING type. If it has not been specified, or
        // is not an INITIAL_INDEXING operation, add the setting.
        JSONObject opJson = json.optJSONObject("requestedGlobalOperation"); //$NON-NLS-1$
        // An INITIAL_INDEXING request that is already present is kept and only gets a fresh
        // uniqueId. Any other requested operation is replaced.
        if (opJson != null && opJson.containsKey("type") && DataSourceSetupUtil.INITIAL_INDEXING.equals(opJson.opt("type"))) { //$NON-NLS-1$ //$NON-NLS-2$
            opJson.put("uniqueId", UUID.randomUUID().toString()); //$NON-NLS-1$
        } else {
            opJson = new JSONObject();
            opJson.put("uniqueId", UUID.randomUUID().toString()); //$NON-NLS-1$
            opJson.put("type", DataSourceSetupUtil.INITIAL_INDEXING); //$NON-NLS-1$
            json.put("requestedGlobalOperation", opJson); //$NON-NLS-1$
        }

        // validate the requested target refresh rate
        DataSourceConfigUtil.validateRefreshRate(json, sc);

        // construct the TrsConfig
        trsConfig = new TrsConfig(json.toString().getBytes(Consts.UTF_8));

        // get type and title from the discovery helper if they have not been explicitly set:
        if (trsConfig.getType() == null || trsConfig.getTitle() == null) {
            IDiscoveryHelper dh = (IDiscoveryHelper) sc.getAttribute("lqe.discoveryHelper"); //$NON-NLS-1$
            if (dh != null) {
                Map<String, TRSProvider> discoveredProviderMap = new HashMap<String, TRSProvider>(dh.getTrackedResourceSetProviders());
                // The lookup needs an exact match with the trimmed URL.
                TRSProvider provider = discoveredProviderMap.get(url);
                if (provider != null) {
                    if (provider.getOriginalType() != null) {
                        trsConfig.setType(provider.getOriginalType());
                    }
                    if (provider.getOriginalTitle() != null) {
                        trsConfig.setTitle(provider.getOriginalTitle());
                    }
                }
            }
        }

        return trsConfig;
    }

    /**
     * Registers each provider that has no stored config yet, and returns how many were newly
     * stored. Providers already present are skipped, not counted.
     */
    private static int registerTrsProviders(ServletContext sc, IKeyValueStore<ConfigStoreId> lqeConfigStore, IDiscoveryHelper dh, Map<String, TRSProvider> trsProviders, boolean pause)
            throws IOException, JSONException
    {
        int count = 0;

        if (sc == null) throw new IllegalArgumentException("servlet context cannot be null or empty"); //$NON-NLS-1$
        if (lqeConfigStore == null) throw new IllegalArgumentException("lqeConfigStore cannot be null or empty"); //$NON-NLS-1$

        @SuppressWarnings("unchecked")
        Map<String, IHttpContextFactory> httpContextFactoryMap =
                ((Map<String, IHttpContextFactory>)sc.getAttribute("lqe.httpContextFactoryMap")); //$NON-NLS-1$

        IInboundAuthConfig inboundAuthConfig = ConfigUtil.getInboundAuthConfig(SCUtil.lookupReaderByName(sc, StoreIdFactory.Config));

        IHttpContextFactory jtsHttpContextFactory = (httpContextFactoryMap == null) ? null : httpContextFactoryMap.get("lqe.httpcontextmap.jts"); //$NON-NLS-1$
        String jtsRootUrl = inboundAuthConfig.get(IInboundAuthConfig.JTS_ROOT_URL);
        JtsFriendsHelper jtsFriendsHelper = (jtsHttpContextFactory == null || jtsRootUrl == null) ? null : new JtsFriendsHelper(jtsRootUrl, jtsHttpContextFactory);
        String nodeId = (String) sc.getAttribute("lqe.node.id"); //$NON-NLS-1$
        IResourceGroupPermissionsStore rgpStore = (IResourceGroupPermissionsStore)sc.getAttribute("lqe.rgpStore"); //$NON-NLS-1$

        // Without a JTS http context factory or a JTS root URL nothing is registered and 0 is
        // returned, with no exception.
        if (jtsFriendsHelper == null || trsProviders.isEmpty()) return count; // nothing to register

        for (String url : trsProviders.keySet()) {
            String trsUrl = register(lqeConfigStore, inboundAuthConfig, dh, jtsFriendsHelper, trsProviders.get(url), pause, nodeId);
            if (trsUrl != null) {
                count++;
                if (trsUrl.endsWith("trsUsers")) { //$NON-NLS-1$
                    makePublic(rgpStore, trsUrl);
                }
            }
        }

        return count;
    }

    private static String register(IKeyValueStore<ConfigStoreId> lqeConfigStore, IInboundAuthConfig inboundAuthConfig, IDiscoveryHelper dh,
            JtsFriendsHelper jtsFriendsHelper, TRSProvider trsProvider, boolean pause, String nodeId)
                    throws IOException, JSONException
    {
        // return null if the TRS is already registered
        try {
            // An existing config key means the TRS is already registered, so null is returned and
            // the caller does not count it. If another writer adds the same key between this check
            // and the add below, the add throws KeyAlreadyExistsException and null is returned as
            // well.
            lqeConfigStore.get(new TrsConfigKey(trsProvider.getTrsUrl()).toString());
            return null;
        } catch (KeyNotFoundException e) {
            // proceed with registering the missing data source
        }

        String dataSourceUrl = trsProvider.getTrsUrl();
        Map<String, String> authProps = getAuthPropsFromJson(inboundAuthConfig, dh, jtsFriendsHelper, dataSourceUrl);

        TrsConfig trsDesc = new TrsConfig();
        trsDesc.setUrl(dataSourceUrl);
        trsDesc.setLabel(trsProvider.getTitle());
        trsDesc.setHasDefaultLabel(true);
        trsDesc.setAuthProperties(authProps);
        trsDesc.setAclUrl(trsProvider.getAclUrl());
        trsDesc.setType(trsProvider.getOriginalType());
        trsDesc.setTitle(trsProvider.getOriginalTitle());

        // Every newly registered source asks for a full initial index.
        trsDesc.setRequestedOperation(new Operation(IOperation.OpType.INITIAL_INDEXING, null));

        if (trsProvider.getDiagnosticUrl() != null) {
            trsDesc.setDiagnosticUrl(new SynchronizedProperty<String>(trsProvider.getDiagnosticUrl(), true)); // Mark as a default
        }

        // Set pause operation for this node
        if (pause) {
            // Pausing applies only to this node, through a node operation with its own random id.
            trsDesc.setRequestedNodeOperation(nodeId, new NodeOperation(UUID.randomUUID().toString(), INodeOperation.NodeOpType.PAUSE_INDEXING));
        }

        try {

            lqeConfigStore.add(new TrsConfigKey(dataSourceUrl).toString(), trsDesc.toBytes());

            return dataSourceUrl;

        } catch (KeyAlreadyExistsException e) {

            // Losing the race to another writer is logged, and the source is reported as not newly
            // registered.
            logger.error("", e); //$NON-NLS-1$

        }

        return null;
    }

    /**
     * Builds the auth properties stored with a new data source, based on the LQE auth type in the
     * inbound config.
     */
    private static Map<String, String> getAuthPropsFromJson(IInboundAuthConfig inboundAuthConfig, IDiscoveryHelper dh,
            JtsFriendsHelper jtsFriendsHelper, String dataSourceUrl)
                    throws IOException, JSONException
    {
        Map<String, String> props = new HashMap<String, String>();

        // Only JTS and JSA auth types give auth properties; any other type throws below. The
        // container-auth early return in registerMissingPreferredDataSources keeps that path from
        // reaching here.
        if (IInboundAuthConfig.AuthType.JTS == inboundAuthConfig.get(IInboundAuthConfig.LQE_AUTH_TYPE)) {
            props.put("authType", "jts-preconfigured"); //$NON-NLS-1$ //$NON-NLS-2$

            // We ultimately apply the data source's OAuth handshake params, from the JTS FriendsHelper instead of the JIS -- only applying CKey and CSec.
            JtsDiscoveryHelper jdh = (JtsDiscoveryHelper) dh;
            Map<String, String> fhAuthProps = jtsFriendsHelper.getAuthPropertiesForTrs(dataSourceUrl);
            if (fhAuthProps != null) {
                final OAuthProviderProperties provider = jdh.getOAuthProviderProperties();

                // If the FriendsHelper entry uses the JIS OAuth provider, set the Consumer Key and Secret from the JIS config.
                if (provider.userAuthorizationURL.equals(fhAuthProps.get("oAuth.userAuthorizationURL"))) { //$NON-NLS-1$
                    fhAuthProps.put("oAuth.consumerKey", inboundAuthConfig.get(IInboundAuthConfig.JTS_CONSUMER_KEY)); //$NON-NLS-1$
                    fhAuthProps.put("oAuth.consumerSecret", inboundAuthConfig.get(IInboundAuthConfig.JTS_CONSUMER_SECRET)); //$NON-NLS-1$
                }

                props.putAll(fhAuthProps);
            } else {

                // We fallback to the JIS config here if no Auth Props were returned for the TRS url, but now also apply the rewrite property to route via the Jts proxy
                props.putAll(getJtsOAuthProps(inboundAuthConfig, jdh));

                // The proxy rewrite pattern is added only when auth for this URL is not delegated
                // to JTS.
                if (!LQEUtil.isAuthDelegatedToJTS(jdh, props, dataSourceUrl)) {
                    props.put("rewrite-pattern", LQEUtil.getJtsProxyRewritePattern(jdh)); //$NON-NLS-1$
                }

            }

        } else if (IInboundAuthConfig.AuthType.JSA == inboundAuthConfig.get(IInboundAuthConfig.LQE_AUTH_TYPE)) {
            //no special auth properties need to be set for this type of data 
            //source, so just record that it is jsa using preconfigured settings
            props.put("authType", "jsa-sso"); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            throw new IllegalStateException("Unknown application auth type in config: " + inboundAuthConfig.get(IInboundAuthConfig.LQE_AUTH_TYPE)); //$NON-NLS-1$
        }

        return props;
    }

    /**
     * This method returns the global JTS OAuth creds from the JIS config
     *
     * @return Map of JTS OAuth properties
     */
    private static Map<String, String> getJtsOAuthProps(IInboundAuthConfig inboundAuthConfig, JtsDiscoveryHelper jtsDiscoveryHelper)
            throws IOException, JSONException
    {
        // Combines the JIS consumer key and secret with the OAuth endpoint URLs of the JTS
        // discovery helper.
        Map<String, String> oauth = new HashMap<String, String>();

        oauth.put("oAuth.consumerKey", inboundAuthConfig.get(IInboundAuthConfig.JTS_CONSUMER_KEY)); //$NON-NLS-1$
        oauth.put("oAuth.consumerSecret", inboundAuthConfig.get(IInboundAuthConfig.JTS_CONSUMER_SECRET)); //$NON-NLS-1$

        OAuthProviderProperties provider = jtsDiscoveryHelper.getOAuthProviderProperties();
        oauth.put("oAuth.requestTokenURL", provider.requestTokenURL); //$NON-NLS-1$
        oauth.put("oAuth.userAuthorizationURL", provider.userAuthorizationURL); //$NON-NLS-1$
        oauth.put("oAuth.accessTokenURL", provider.accessTokenURL); //$NON-NLS-1$

        return oauth;
    }
}

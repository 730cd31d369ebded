/*
 * Gathers static helpers for the inbound auth configuration. They check whether a JTS, JSA or
 * container setup is complete, decide admin status and ownership from a principal, turn request
 * parameters into a config stored under InboundAuthConfig.KEY, and rewrite stored TRS entries
 * whose credentials follow the old config. Over HTTP to the configured root URL they assign
 * licenses once, remembered by a marker key in the config store, and fetch group-to-role mappings,
 * throwing RetryException so callers can try again. Temporary auth values live encrypted in the
 * file configuration under the JTS prefix, and the set, get and remove helpers share that naming
 * scheme.
 */
package com.ibm.team.jis.lqe.auth.inbound;

import com.ibm.team.integration.auth.sdk.IJsaPrincipal;
import com.ibm.team.integration.lqe.lib.health.HealthMetricType;
import com.ibm.team.integration.lqe.lib.httpcontext.HttpContextConstants;
import com.ibm.team.integration.lqe.lib.httpcontext.IHttpContextFactory;
import com.ibm.team.integration.lqe.lib.jdbc.crypto.Encrypter;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.MetricsStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;
import com.ibm.team.integration.lqe.lib.utils.XmlUtil;
import com.ibm.team.integration.lqe.lib.utils.config.ILqeFileConfiguration;
import com.ibm.team.jis.lqe.config.pojo.InboundAuthConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.http.HttpClientManager;
import com.ibm.team.jis.lqe.maintenance.RetryException;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.util.SCUtil;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.servlet.ServletContext;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.wink.json4j.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Helper that contains common code related to updating and removing auth config.
 */
@SuppressWarnings("restriction")
public class AuthConfigHelper {

    private static Log logger = LogFactory.getLog(AuthConfigHelper.class);

    /**
     * JAZZ_ADMINS
     */
    public static final String JAZZ_ADMINS = "JazzAdmins";

    /**
     * Check if LQE is configured to allow a JTS or JSA authenticated user to become
     * an administrator.
     * @param inboundAuthConfig the auth configuration
     * @return true if JTS or JSA is configured, else false
     */
    public static boolean isAuthConfigured(IInboundAuthConfig inboundAuthConfig) {
        // A null or unrecognised auth type matches none of the branches below and ends in false.
        final IInboundAuthConfig.AuthType authType = inboundAuthConfig.get(IInboundAuthConfig.LQE_AUTH_TYPE);

        if( IInboundAuthConfig.AuthType.JTS == authType ) {
            // JTS counts as configured only when all five values are non-null and non-empty; a
            // single empty consumer secret is enough to return false.
            if( isEmpty(inboundAuthConfig.get(IInboundAuthConfig.JTS_CONSUMER_KEY)) ||
                isEmpty(inboundAuthConfig.get(IInboundAuthConfig.JTS_CONSUMER_SECRET)) ||
                isEmpty(inboundAuthConfig.get(IInboundAuthConfig.JTS_DISCOVERY_SERVICE)) ||
                isEmpty(inboundAuthConfig.get(IInboundAuthConfig.JTS_ROOT_SERVICES)) ||
                isEmpty(inboundAuthConfig.get(IInboundAuthConfig.JTS_ROOT_URL)) ) {
                return false;
            }

            return true;
        }

        if( IInboundAuthConfig.AuthType.JSA == authType ) {
            // JSA needs only client id, secret and auth server URL to be non-empty.
            if( isEmpty(inboundAuthConfig.get(IInboundAuthConfig.JSA_CLIENT_ID)) ||
                isEmpty(inboundAuthConfig.get(IInboundAuthConfig.JSA_SECRET)) ||
                isEmpty(inboundAuthConfig.get(IInboundAuthConfig.JSA_AUTHSERVER_URL)) ) {
                return false;
            }

            return true;
        }

        // Container auth needs no stored values, so the type alone is enough.
        if( IInboundAuthConfig.AuthType.CONTAINER == authType ) {
            return true;
        }

        return false;
    }

    /**
     * Null and the zero-length string are treated alike; a string of spaces counts as filled.
     */
    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Admin status comes from the principal's own type: a JSA principal must be in the JazzAdmins
     * role, an IExtendedPrincipal answers for itself, and any other principal, or null, is not an
     * admin.
     */
    public static boolean isAdmin(Principal principal) {
        if (principal == null) {
            return false;
        }
        if( principal instanceof IJsaPrincipal ) {
            return ((IJsaPrincipal) principal).isUserInRole(JAZZ_ADMINS);
        } else if( principal instanceof IExtendedPrincipal ) {
            return ((IExtendedPrincipal) principal).isAdmin();
        }
        return false;
    }

    /**
     * Grants access when the principal is an admin or its name equals userName exactly, case
     * included; a null or empty userName is refused even for admins because that check comes
     * first.
     */
    public static boolean isUser(Principal userToCheck, String userName) {
        if( userToCheck == null || userName == null || userName.isEmpty() ) {
            return false;
        }

        if( isAdmin(userToCheck) ) {
            return true;
        }

        return userName.equals(userToCheck.getName());
    }
    
    /**
     * Finds who ran a query by searching metric keys for its uuid and reading the user parameter
     * out of a matching key; store failures are logged and reported as null, like no match.
     */
    public static String getQueryUser(IKeyValueStore<MetricsStoreId> store, String queryUuid) {
        if( store == null ) {
            throw new IllegalArgumentException("store can not be null");
        }
        if( queryUuid == null || queryUuid.isEmpty() ){
            throw new IllegalArgumentException("uuid can not be empty or null");
        }
        
        //  Create prefix
        final LinkedHashMap<String, String> params =  new LinkedHashMap<String, String>();
        params.put("nodeId", "%");
        params.put("partition", "%");
        params.put("queryId", "%");
        params.put("uuid", queryUuid);
        
        final String keyPrefix = StorageKeyFactory.createStorageKey(
                HealthMetricType.query.name(), params) + "%";
        
        try {
            final List<String> keys = store.findKeys(keyPrefix);
            // No matching key means nothing is recorded for that uuid, reported as null.
            if( keys.isEmpty() ) {
                return null;
            }
            
            //  Take the first key and pull out the user
            final String key = keys.get(0);
            // Only the first match is read; any further matches are ignored.
            return StorageKeyFactory.getParamFromKey(key, "user");
        }
        catch (KeyValueStoreException e) {
            logger.error("", e);
            return null;
        }
    }

    /**
     * Finds TRS instances that are configured to use JTS and have the same consumer key as the supplied old (current) inboundAuthConfig
     * and updates that TRS instance to be configured to use the key/secret provided in params.
     * @param inboundAuthConfig the existing configuration
     * @param params config parameters
     * @param lqeConfigStore the config store
     */
    public static void reconfigureTrsOAuthIfNecessary( IInboundAuthConfig inboundAuthConfig, Map<String,String> params,
            IKeyValueStore<ConfigStoreId> lqeConfigStore ) {
        // Runs only when the current config is JTS and the new rooturl param equals the current
        // root URL exactly; a different root or a missing current consumer key leaves TRS entries
        // untouched.
        if( inboundAuthConfig.get( IInboundAuthConfig.LQE_AUTH_TYPE) == IInboundAuthConfig.AuthType.JTS ) {
            // check to see if we have anything that points to the same root url
            final String curRoot = inboundAuthConfig.get( IInboundAuthConfig.JTS_ROOT_URL );
            if( curRoot == null || !curRoot.equals( params.get("rooturl") ) ) {
                return;
            }

            final String curKey = inboundAuthConfig.get( IInboundAuthConfig.JTS_CONSUMER_KEY );
            if( curKey == null ) {
                return;
            }
            try {
                final TrsConfigKey k = new TrsConfigKey("%");
                // Scans every stored TRS config; each whose consumer key equals the old key gets
                // the new key and secret from params and is written back under a key rebuilt from
                // its URL.
                for( KeyValuePair kvp : lqeConfigStore.find( k.toString(), null, null ) ) {
                    TrsConfig trs = new TrsConfig(kvp.value);
                    Map<String,String> oauth = trs.getAuthProperties();
                    if(curKey.equals(oauth.get("oAuth.consumerKey"))) {
                        // replace oAuth consumer key and secret
                        oauth.put("oAuth.consumerKey", params.get("key"));
                        oauth.put("oAuth.consumerSecret",  params.get("secret"));
                        trs.setAuthProperties(oauth);
                        lqeConfigStore.forceSet( new TrsConfigKey(trs.getUrl()).toString(), trs.toBytes() );
                    }
                }
            } catch( IOException e ) {
                // An IO or JSON failure stops the scan and is only logged, so entries already
                // rewritten stay changed and later ones are not visited.
                logger.error( Messages.getServerString("JtsRegistrationServlet.io"), e );
            } catch( JSONException e ) {
                logger.error( Messages.getServerString("JtsRegistrationServlet.json"), e );
            }
        }

        if( inboundAuthConfig.get( IInboundAuthConfig.LQE_AUTH_TYPE) == IInboundAuthConfig.AuthType.JSA) {
            // JSA/SSO was configured, so TRS instances using the preconfigured JTS consumer
            // are reconfigured to use JSA/SSO
            try {
                final TrsConfigKey k = new TrsConfigKey("%");
                for( KeyValuePair kvp : lqeConfigStore.find( k.toString(), null, null ) ) {
                    TrsConfig trs = new TrsConfig(kvp.value);
                    final Map<String, String> oauth = trs.getAuthProperties();
                    // Only entries with authType jts-preconfigured change, and their whole auth
                    // property map is replaced by one holding just authType jsa-sso, so any other
                    // auth properties they had are dropped.
                    if( "jts-preconfigured".equals(oauth.get("authType")) ) {
                        // this consumer is configured to use jts-preconfigured,
                        // but we configure it to use jsa-sso instead.
                        Map<String, String> jsa = new HashMap<String, String>(1);
                        jsa.put("authType", "jsa-sso");
                        trs.setAuthProperties(jsa);
                        lqeConfigStore.forceSet(new TrsConfigKey(trs.getUrl()).toString(), trs.toBytes());
                    }
                }
            } catch( IOException e ) {
                logger.error(Messages.getServerString("JtsRegistrationServlet.io"),e);
            } catch( JSONException e ) {
                logger.error(Messages.getServerString("JtsRegistrationServlet.json"),e);
            }
        }

    }

    /**
     * Clears all auth configuration.
     */
    public static void clearConfig(IKeyValueStore<ConfigStoreId> lqeStore) throws KeyValueStoreException, JSONException {
        // Deletes only the entry under InboundAuthConfig.KEY; TRS entries and temporary file
        // properties are left as they are.
        lqeStore.forceDelete(InboundAuthConfig.KEY);
    }

    /**
     * Stores the auth configuration based on the passed parameters.
     * @param inboundAuthConfig an auth configuration
     * @param params the parameters
     * @param lqeStore the config store
     */
    public static void saveConfig(IInboundAuthConfig inboundAuthConfig, Map<String, String> params, IKeyValueStore<ConfigStoreId> lqeStore )
            throws KeyValueStoreException, JSONException  {
        // populateConfig changes the passed config in place before it is serialized, so the
        // caller's object holds the new values even if the store write then fails.
        populateConfig(inboundAuthConfig, params);
        lqeStore.forceSet(InboundAuthConfig.KEY, inboundAuthConfig.toStorageBytes());
    }

    /**
     * Marker key whose presence means license assignment has already run; its stored value is
     * never read.
     */
    private static final String ASSIGN_LICENSES_KEY = StorageKeyFactory.createStorageKey("assignTrsLicenseComplete",null);
    /**
     * Prefix of the temporary auth properties in the file configuration.
     */
    private static final String AUTH_PREFIX = "JTS";
    /**
     * Runs at most once per store: the marker is written after any HTTP response, success or not,
     * and only a thrown exception leaves it unset so the caller can retry.
     */
    public static void assignLicenses(
            IInboundAuthConfig inboundAuthConfig,
            IKeyValueStore<ConfigStoreId> lqeConfigStore,
            IHttpContextFactory httpContextFactory ) throws RetryException {
        // Check to see if we've already assigned licenses.
        if( inboundAuthConfig == null || lqeConfigStore == null || httpContextFactory == null ) {
            return;
        }
        try {
            // Any value under the marker key means done; only KeyNotFoundException lets the method
            // continue, and other store errors skip the work without setting the marker.
            lqeConfigStore.get( ASSIGN_LICENSES_KEY );
            // we've already done this, so don't do it again.
            return;
        }
        catch( KeyNotFoundException e ) {
            // OK
        } catch (KeyValueStoreException e) {
            logger.error("",e);
            return;
        }

        // If we get here, then we haven't done this yet, so do it now.
        final IInboundAuthConfig.AuthType type = inboundAuthConfig.get(IInboundAuthConfig.LQE_AUTH_TYPE);
        // Container auth has no root URL to call, so licenses are not assigned.
        if( type.equals(IInboundAuthConfig.AuthType.CONTAINER) ) {
            return;
        }
        final String jtsUrl = inboundAuthConfig.get( IInboundAuthConfig.JTS_ROOT_URL );

        // populateConfig also stores rooturl for JSA, so JSA configs reach the HTTP call as well.
        if( jtsUrl == null ) {
            return;
        }

        // get users to assign
        final String licenseUrl = jtsUrl + "/service/com.ibm.team.repository.service.internal.ILicenseAdminRestService/assignLicenseMultiple";

        final HttpClient httpClient = HttpClientManager.getAdminHttpClient();

        final HttpPost post = new HttpPost(licenseUrl);
        post.addHeader("context", "application/x-www-form-urlencoded");
        post.addHeader("X-Jazz-CSRF-Prevent", "1");
        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        // Form body with two fixed user ids as a JSON array string and the license id to assign to
        // them.
        nameValuePairs.add(new BasicNameValuePair("jsonUserIds", "[\"lqe_user\",\"jts_user\"]") );
        nameValuePairs.add(new BasicNameValuePair("licenseId", "com.ibm.team.jis.trs.system" ) );

        HttpResponse response = null;
        try {
            // Creating the context inside the try means a failure there also becomes a
            // RetryException.
            final HttpContext context = httpContextFactory.createContext(HttpContextConstants.CLIENT_CREDS_USER);

            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            response = httpClient.execute(post,context);
            // A non-200 status is logged with the status and the response body, decoded with the
            // platform default charset, but is not retried.
            if( response.getStatusLine().getStatusCode() != 200 ) {
                logger.warn(Messages.getServerString("AuthConfigHelper.license"));
                logger.warn(MessageFormat.format(Messages.getServerString("AuthConfigHelper.license.explanation"),response.getStatusLine().getStatusCode()));
                logger.warn(Messages.getServerString("AuthConfigHelper.license.useraction"));
                final HttpEntity entity = response.getEntity();
                final InputStream stream = entity.getContent();
                logger.warn(IOUtils.toString(stream, Charset.defaultCharset()));
            }
            // We either succeeded or came across an unexpected error
            // not much else we can do, so store that we did this
            lqeConfigStore.forceSet(ASSIGN_LICENSES_KEY, Boolean.TRUE.toString().getBytes());
        }
        catch (Exception e) {
            // Any exception, including a failure to write the marker, is logged and turned into
            // RetryException.
            logger.warn(Messages.getServerString("AuthConfigHelper.license.retry"),e);
            throw new RetryException();
        }
        finally {
            // Consuming the entity drains and closes its stream so the connection can be reused; a
            // failure here is only logged and does not replace the result or exception.
            if( response != null && response.getEntity() != null ) {
                try {
                    EntityUtils.consume( response.getEntity() );
                } catch( IOException e ) {
                    logger.error("",e);
                }
            }
        }
    }

    /**
     * Given the config, returns a mapping of group names to role mappings.
     * @param inboundAuthConfig the config
     * @param httpContextFactory the  http context factory
     * @param sc the servlet context
     * @return a group role mapping
     */
    public static Map<String, String[]> getGroupRoleMapping(
            IInboundAuthConfig inboundAuthConfig,
            IHttpContextFactory httpContextFactory, ServletContext sc) throws RetryException {

        // Missing inputs or no root URL give an empty, immutable map rather than an error.
        if( inboundAuthConfig == null || httpContextFactory == null ) {
            return Collections.emptyMap();
        }

        final String jtsUrl = inboundAuthConfig.get( IInboundAuthConfig.JTS_ROOT_URL );

        if( jtsUrl == null ) {
            return Collections.emptyMap();
        }

        // Get external ldap configuration
        final String licenseUrl = jtsUrl + "/service/com.ibm.team.repository.service.internal.IExternalUserRegistryRestService/externalUserRegistryConfiguration";

        final HttpClient httpClient = HttpClientManager.getAdminHttpClient();

        final HttpGet get = new HttpGet(licenseUrl);
        get.addHeader("X-Jazz-CSRF-Prevent", "1");

        HttpResponse response = null;
        try {
            final HttpContext context = httpContextFactory.createContext(HttpContextConstants.CLIENT_CREDS_USER);

            response = httpClient.execute(get,context);
            // A non-200 status is logged with the product name, status and body and ends in
            // RetryException rather than an empty map.
            if( response.getStatusLine().getStatusCode() != 200 ) {
                logger.warn(MessageFormat.format(Messages.getServerString("AuthConfigHelper.ldap"), SCUtil.getProductShortName(sc), response.getStatusLine().getStatusCode()));
                final HttpEntity entity = response.getEntity();
                final InputStream stream = entity.getContent();
                logger.warn(IOUtils.toString(stream, Charset.defaultCharset()));
                throw new RetryException();
            }
            final HttpEntity entity = response.getEntity();
            // The body is parsed while the response is still open; finally then drains whatever is
            // left.
            return getGroupRoleMapping(entity.getContent());
        }
        catch (Exception e) {
            logger.warn(MessageFormat.format(Messages.getServerString("AuthConfigHelper.ldapException"), SCUtil.getProductShortName(sc)),e);
            throw new RetryException();
        }
        finally {
            if( response != null && response.getEntity() != null ) {
                try {
                    EntityUtils.consume( response.getEntity() );
                } catch( IOException e ) {
                    logger.error("",e);
                }
            }
        }
    }

    /**
     * Parses XML such as groupToRoleMapping holding groupName devs and two roles elements r1 and
     * r2 into the entry devs -> [r1, r2].
     */
    static Map<String, String[]> getGroupRoleMapping(InputStream stream) throws ParserConfigurationException, SAXException, IOException {
        Map<String, String[]> map = new HashMap<String, String[]>();

        Document doc = XmlUtil.parse(stream);

        // getElementsByTagName searches all descendants, so nested elements with these names are
        // counted too.
        NodeList groupNodes = doc.getElementsByTagName("groupToRoleMapping");
        for( int i = 0; i < groupNodes.getLength(); i++ ) {
            Element groupElem = (Element) groupNodes.item(i);

            NodeList names = groupElem.getElementsByTagName("groupName");
            // A mapping is kept only with exactly one groupName and at least one roles element;
            // otherwise it is skipped without notice.
            if( names.getLength() == 1 ) {
                String name = names.item(0).getTextContent();

                NodeList rolesNodes = groupElem.getElementsByTagName("roles");

                int numRoles = rolesNodes.getLength();
                if( numRoles > 0 ) {
                    String[] roles = new String[numRoles];
                    for( int j = 0; j < numRoles; j++ ) {
                        roles[j] = rolesNodes.item(j).getTextContent();
                    }

                    // A later mapping with the same group name replaces the earlier one.
                    map.put(name, roles);
                }
            }
        }

        return map;
    }

    public static void populateConfig(IInboundAuthConfig inboundAuthConfig, Map<String, String> params ) {
        // The presence of authServerUrl alone selects JSA; otherwise the same key and secret
        // params become JTS consumer values, and absent params are set as null.
        if( params.containsKey("authServerUrl") ) {
            // JSA
            inboundAuthConfig.set(IInboundAuthConfig.LQE_AUTH_TYPE, IInboundAuthConfig.AuthType.JSA);
            inboundAuthConfig.set(IInboundAuthConfig.JSA_AUTHSERVER_URL, params.get("authServerUrl"));
            // In JSA mode key and secret become client id and secret.
            inboundAuthConfig.set(IInboundAuthConfig.JSA_CLIENT_ID, params.get("key"));
            inboundAuthConfig.set(IInboundAuthConfig.JSA_SECRET, params.get("secret"));

            // JSA has its own discovery service setting but shares root services and root URL with
            // JTS, and that root URL is what assignLicenses and getGroupRoleMapping read.
            inboundAuthConfig.set(IInboundAuthConfig.JSA_JTS_DISCOVERY_SERVICE, params.get("discoveryService"));
            inboundAuthConfig.set(IInboundAuthConfig.JTS_ROOT_SERVICES, params.get("rootservices"));
            inboundAuthConfig.set(IInboundAuthConfig.JTS_ROOT_URL, params.get("rooturl"));
        } else {
            // JTS
            inboundAuthConfig.set(IInboundAuthConfig.LQE_AUTH_TYPE, IInboundAuthConfig.AuthType.JTS);
            inboundAuthConfig.set(IInboundAuthConfig.JTS_CONSUMER_KEY, params.get("key"));
            inboundAuthConfig.set(IInboundAuthConfig.JTS_CONSUMER_SECRET, params.get("secret"));
            inboundAuthConfig.set(IInboundAuthConfig.JTS_DISCOVERY_SERVICE, params.get("discoveryService"));
            inboundAuthConfig.set(IInboundAuthConfig.JTS_ROOT_SERVICES, params.get("rootservices"));
            inboundAuthConfig.set(IInboundAuthConfig.JTS_ROOT_URL, params.get("rooturl"));
        }
    }

    /**
     * Returns JTS temp auth properties from the passed in configuration.
     * @param fileConfig Lqe file config
     * @return the decrypted temporary auth properties
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws UnsupportedEncodingException
     */
    public static Map<String, String> getTempAuthProperties(ILqeFileConfiguration fileConfig) throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        if( fileConfig == null ) {
            return Collections.emptyMap();
        }
        // Yields the file config keys under the JTS prefix.
        final Iterator<?> itr = fileConfig.getKeys(AUTH_PREFIX);

        Map<String, String> map = new HashMap<String, String>(10);
        while( itr.hasNext() ) {
            String key = (String) itr.next();

            // Strips the prefix and its separator, so JTS.key becomes key, reversing
            // setTempAuthProperties.
            String originalKey = key.substring(AUTH_PREFIX.length() + 1);

            // Each value is decrypted; one value that fails to decrypt throws and no map is
            // returned.
            map.put(originalKey, Encrypter.decrypt(fileConfig.getString(key)));
        }

        return map;
    }

    /**
     * Removes the temp auth properties.
     */
    public static void removeTempAuthProperties(ILqeFileConfiguration fileConfig) {
        if( fileConfig == null ) {
            return;
        }
        // first, make a copy of the keys
        List<String> keys = new ArrayList<String>(10);

        final Iterator<?> itr = fileConfig.getKeys(AUTH_PREFIX);
        while( itr.hasNext() ) {
            String key = (String) itr.next();
            keys.add(key);
        }

        // Clearing in a second pass keeps the key iterator from being used while properties are
        // removed.
        for( String key : keys ) {
            fileConfig.clearProperty(key);
        }
        try {
            // A save failure is only logged, so the properties are gone in memory but may remain
            // in the file.
            fileConfig.save();
        } catch (ConfigurationException e) {
            logger.warn(Messages.getServerString("AuthConfigHelper.tmp.warn"), e);
        }
    }

    /**
     * Set the temporary auth properties.
     * @param map the properties to encrypt and store
     * @throws ConfigurationException
     * @throws UnsupportedEncodingException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public static void setTempAuthProperties( ILqeFileConfiguration fileConfig, Map<String, String> map ) throws ConfigurationException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
        if( fileConfig == null ) {
            return;
        }

        for( String key : map.keySet() ) {
            // Each map key k is stored as JTS.k with an encrypted value, which
            // getTempAuthProperties reverses.
            String newKey = AUTH_PREFIX + '.' + key;

            fileConfig.setProperty(newKey, Encrypter.encrypt(map.get(key)));
        }
        // The file is saved once after all properties are set; an encryption failure midway leaves
        // earlier properties set in memory but unsaved.
        fileConfig.save();
    }

    /**
     * Returns true if the config is encrypted and we can't decrypt it.
     * @param lqeConfigReader the config store reader
     * @return true if decrypting the inbound auth config failed
     */
    public static boolean isEncryptionProblem( IKVStoreReader<ConfigStoreId> lqeConfigReader ) {
        // Only a JSONException caused by BadPaddingException counts as an encryption problem; any
        // other JSONException, or a successful read, returns false.
        try {
            ConfigUtil.getInboundAuthConfig(lqeConfigReader);
        } catch (JSONException e) {
            Throwable cause = e.getCause();
            if( cause != null && cause instanceof BadPaddingException ) {
                return true;
            }
        }

        return false;
    }
}

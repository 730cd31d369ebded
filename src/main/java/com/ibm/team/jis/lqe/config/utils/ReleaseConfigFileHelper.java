/*
 * Copies settings from a flat key/value configuration into the config store, one section per key
 * prefix, and can write inbound auth and query settings back to a file. Each section's keys are
 * gathered into a JSON object, their names are checked against the allowed set, and the JSON is
 * turned into a config object whose byte form is added to the store. A section with no keys is
 * skipped and nothing is stored for it. importApplicationSettings and importInboundAuthConfig run
 * under one shared static lock. Parse and validation failures are rethrown as JSONException with a
 * localized message, and store failures as ReleaseConfigException.
 */
package com.ibm.team.jis.lqe.config.utils;

import com.ibm.team.integration.lqe.lib.indexer.Operation;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.trsparser.IOperation;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.integration.lqe.lib.utils.config.ILqeFileConfiguration;
import com.ibm.team.integration.lqe.lib.utils.config.ThreadSafeFileConfiguration;
import com.ibm.team.jis.lqe.auth.inbound.IInboundAuthConfig;
import com.ibm.team.jis.lqe.config.pojo.AppConfig;
import com.ibm.team.jis.lqe.config.pojo.BackupConfig;
import com.ibm.team.jis.lqe.config.pojo.DatasetProviderConfig;
import com.ibm.team.jis.lqe.config.pojo.InboundAuthConfig;
import com.ibm.team.jis.lqe.config.pojo.IndexerConfig;
import com.ibm.team.jis.lqe.config.pojo.NotificationConfig;
import com.ibm.team.jis.lqe.config.pojo.PgsConfig;
import com.ibm.team.jis.lqe.config.pojo.QueryConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfig;
import com.ibm.team.jis.lqe.config.pojo.TrsConfigKey;
import com.ibm.team.jis.lqe.config.props.ConfigPropertyFactory;
import com.ibm.team.jis.lqe.config.props.PropertiesConfigType;
import com.ibm.team.jis.lqe.nls.Messages;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.http.Consts;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Static-only helper: the lock below is its only state, and each method gets everything else from
 * its arguments.
 */
public class ReleaseConfigFileHelper {
    
    /**
     * Each prefix is passed to Configuration.getKeys(prefix), which matches the prefix itself and
     * keys of the form prefix.something. The collected keys keep their full dotted names, such as
     * query.x.
     */
    private static final String APP_CONFIG_PREFIX = "app";
    
    public static final String INBOUND_AUTH_CONFIG_PREFIX = "authProvider";
    
    public static final String QUERY_CONFIG_PREFIX = "query";
    
    public static final String PGS_CONFIG_PREFIX = "pgs";
    
    public static final String BACKUP_CONFIG_PREFIX = "backup";
    
    public static final String DATASET_PROVIDER_CONFIG_PREFIX = "dataset.provider";
    
    public static final String INDEXER_CONFIG_PREFIX = "indexer";
    
    public static final String NOTIFICATION_CONFIG_PREFIX = "notification";
    
    /**
     * TRS keys are expected as trs.<name>.<property>; the middle segment groups properties that
     * belong to one TRS entry.
     */
    public static final String TRS_DESCRIPTIOM_PREFIX = "trs";
    
    /**
     * Shared by both import methods, so in this JVM an auth import and an application-settings
     * import never write to the store at the same time. exportReleaseConfigFile does not take it.
     */
    private static Object configLock = new Object();

    /**
     * Import the application settings found in the configuration parameter
     * @param appFileConfiguration Configuration from the app config file
     * @param sc Servlet Context
     * @param store Config Store
     * @param nodeId Node identifier for the data node
     * @throws JSONException if the input is not well formed
     * @throws ReleaseConfigException if we encounter issues during the import
     */
    public static void importApplicationSettings(Configuration appFileConfiguration,
                                                 ServletContext sc,
                                                 IKeyValueStore<ConfigStoreId> store,
                                                 String nodeId)
        throws JSONException, ReleaseConfigException {
        // nodeId is not checked here; it is read only when a backup section is present and has no
        // backup.nodeid key.
        if (appFileConfiguration == null) {
            throw new IllegalArgumentException("File Configuration cannot be null");
        }
        if (sc == null) {
            throw new IllegalArgumentException("Servlet context cannot be null");
        }
        if (store == null) {
            throw new IllegalArgumentException("Config store cannot be null");
        }
        
        // Sections are written in this fixed order. If one throws, the sections before it stay in
        // the store and the ones after it are never read.
        synchronized(configLock) {
            setQueryConfig(appFileConfiguration, store);
            setAppConfig(appFileConfiguration, store);
            setPgsConfig(appFileConfiguration, store);
            setBackupConfig(appFileConfiguration, store, nodeId);
            setDatasetProviderConfig(appFileConfiguration, store);
            setIndexerConfig(appFileConfiguration, store);
            setNotificationConfig(appFileConfiguration, store);
            setTrsDescription(appFileConfiguration, sc, store);
        }
    }
    
    /**
     * Import the inbound auth config settings from the configuration into the store. 
     * @param appFileConfiguration Configuration read from the config file
     * @param store Config store
     * @throws JSONException if the input is not well formed
     * @throws ReleaseConfigException if we encounter issues during the import
     */
    public static void importInboundAuthConfig(Configuration appFileConfiguration,
                                               IKeyValueStore<ConfigStoreId> store)
        throws JSONException, ReleaseConfigException {
        // No null checks are made on the arguments here, unlike importApplicationSettings.
        synchronized(configLock) {
            JSONObject inboundAuthConfigJSON = createJSONObjectFromConfig(appFileConfiguration, INBOUND_AUTH_CONFIG_PREFIX);
            InboundAuthConfig inboundAuthConfig = null;
            // An empty result means the file has no authProvider keys; the method then returns
            // without storing or throwing.
            if (!inboundAuthConfigJSON.isEmpty()) {
                try {
                    ConfigUtil.validateJSONKeys(inboundAuthConfigJSON, ConfigPropertyFactory.FACTORY.getAllowed(PropertiesConfigType.AUTH), false);
                    //Validate the values here. use the Inbound Auth Config to do the validation
                    inboundAuthConfig = new InboundAuthConfig(inboundAuthConfigJSON.toString().getBytes(Consts.UTF_8));
                    validateInboundAuthConfig(inboundAuthConfig);
                }
                catch(JSONException e) {
                    // Only the message of the original exception is kept, inside the localized
                    // text; the original exception is not attached as a cause.
                    throw new JSONException(MessageFormat.format(Messages.getServerString("ReleaseConfigHelper.error"), e.getMessage()));
                }
                try {
                    // A KeyAlreadyExistsException, meaning an entry is already stored under this
                    // key, fails the import with the generic error instead of replacing that
                    // entry.
                    store.add(InboundAuthConfig.KEY, inboundAuthConfig.toStorageBytes());
                } catch (KeyValueStoreException e) {
                    throw new ReleaseConfigException(Messages.getServerString("ReleaseConfigHelper.error.storage"));
                } catch (KeyAlreadyExistsException e) {
                    throw new ReleaseConfigException(Messages.getServerString("ReleaseConfigHelper.error.other"));
                }  
            }
        }
    }

    /**
     * Splits the trs keys into one JSON object per TRS name, then validates, builds and stores a
     * TrsConfig for each. Each one is stored under a key made from its URL.
     */
    private static void setTrsDescription(Configuration appFileConfiguration, ServletContext sc, IKeyValueStore<ConfigStoreId> store)
        throws JSONException, ReleaseConfigException {
        TrsConfig trsConfig = null;
        JSONObject trsDescriptionJson = createJSONObjectFromConfig(appFileConfiguration, TRS_DESCRIPTIOM_PREFIX);
        Map<String, JSONObject> trsMap = new HashMap<String, JSONObject>();
        if (!trsDescriptionJson.isEmpty()) {
            try {
                Iterator<?> iterator = trsDescriptionJson.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    // Example: "trs.main.url" splits into trs, main and url. A key with fewer than
                    // three segments, such as "trs.main" or "trs" on its own, is rejected.
                    String[] splitKey = key.split("\\.");
                    if (splitKey.length < 3) throw new JSONException(MessageFormat.format(Messages.getServerString("JSONKey.validation.error"), key));
                    String trsKey = splitKey[1];
                    // The first key seen for a TRS name creates that name's JSON object; later
                    // keys with the same name add to it.
                    if (!trsMap.containsKey(trsKey)) trsMap.put(trsKey, new JSONObject());
                    
                    // Skips the prefix, the name and both dots. For "trs.main.url" that is 3 + 4 +
                    // 2 = 9 characters, which leaves "url". Longer names keep their inner dots, so
                    // "trs.main.a.b" gives "a.b".
                    String actualKey = key.substring(trsKey.length() + TRS_DESCRIPTIOM_PREFIX.length() + 2);
                    trsMap.get(trsKey).put(actualKey, trsDescriptionJson.get(key));                 
                }
                
                // The groups come out of a HashMap, so their order is unspecified. If one group
                // fails, the groups handled before it are already stored.
                iterator = trsMap.keySet().iterator();
                while (iterator.hasNext()) {
                    String trs = (String) iterator.next();
                    TrsConfig.validateJSON(trsMap.get(trs), false);
                    // The servlet context is passed in so auth properties can be added to the
                    // group's JSON before the TrsConfig is built from it.
                    ConfigUtil.populateAuthProperties(trsMap.get(trs), sc);
                    trsConfig = new TrsConfig(trsMap.get(trs).toString().getBytes(Consts.UTF_8));
                    // Each imported TRS is stored with an INITIAL_INDEXING operation already set
                    // as its requested operation.
                    trsConfig.setRequestedOperation(new Operation(IOperation.OpType.INITIAL_INDEXING, null));
                    // Two groups with the same URL map to the same store key, so the second add
                    // raises KeyAlreadyExistsException and becomes a ReleaseConfigException.
                    store.add(new TrsConfigKey(trsConfig.getUrl()).toString(), trsConfig.toBytes());
                }
                
            }
            catch(JSONException e) {
                throw new JSONException(MessageFormat.format(Messages.getServerString("ReleaseConfigHelper.error"), e.getMessage()));
            }
            catch (KeyValueStoreException e) {
                throw new ReleaseConfigException(Messages.getServerString("ReleaseConfigHelper.error.storage"));
            } catch (KeyAlreadyExistsException e) {
                throw new ReleaseConfigException(Messages.getServerString("ReleaseConfigHelper.error.other"));
            } catch (KeyNotFoundException e) {
                throw new ReleaseConfigException(Messages.getServerString("ReleaseConfigHelper.error.other"));
            }
           
        }
    }

    /**
     * Validates the notification keys, turns a recipients value given as text into a JSON array,
     * then stores the resulting NotificationConfig.
     */
    private static void setNotificationConfig(Configuration appFileConfiguration, IKeyValueStore<ConfigStoreId> store)
        throws JSONException, ReleaseConfigException {
        NotificationConfig notificationConfig = null;
        JSONObject notificationConfigJSON = createJSONObjectFromConfig(appFileConfiguration, NOTIFICATION_CONFIG_PREFIX);
        if (!notificationConfigJSON.isEmpty()) {
            try {
                // Validation runs on the raw JSON, before the recipients value is rewritten.
                NotificationConfig.validateJSON(notificationConfigJSON, false);
                if (notificationConfigJSON.containsKey("notification.recipients")){
                    Object recipients = notificationConfigJSON.get("notification.recipients");
                    // Only a String value is rewritten; any other type the configuration returned
                    // is left as it is.
                    if (recipients instanceof String) {
                        // The text is wrapped in brackets and parsed, so a value such as "a","b"
                        // becomes a two-element array. Text that is not a valid array body once
                        // bracketed fails to parse, and the catch below rethrows it as a localized
                        // JSONException.
                        notificationConfigJSON.put("notification.recipients", new JSONArray(new String("[" + recipients.toString() + "]")));
                    }
                }
                notificationConfig = new NotificationConfig(notificationConfigJSON.toString().getBytes(Consts.UTF_8));
            }
            catch (JSONException e) {
                throw new JSONException(MessageFormat.format(Messages.getServerString("ReleaseConfigHelper.error"), e.getMessage()));
            }
            try {
                // Unlike most sections, which are stored with toStorageBytes, this config is
                // stored with toBytes.
                store.add(NotificationConfig.KEY, notificationConfig.toBytes());
            } catch (KeyValueStoreException e) {
                throw new ReleaseConfigException(Messages.getServerString("ReleaseConfigHelper.error.storage"));
            } catch (KeyAlreadyExistsException e) {
                throw new ReleaseConfigException(Messages.getServerString("ReleaseConfigHelper.error.other"));
            }
        }
    }

    /**
     * Follows the common section pattern: collect the indexer keys, check them against the INDEXER
     * allowed set, build an IndexerConfig, and add it under IndexerConfig.KEY.
     */
    private static void setIndexerConfig(Configuration appFileConfiguration, IKeyValueStore<ConfigStoreId> store)
        throws JSONException, ReleaseConfigException {
        IndexerConfig indexerConfig = null;
        JSONObject indexerConfigJSON = createJSONObjectFromConfig(appFileConfiguration, INDEXER_CONFIG_PREFIX);
        if (!indexerConfigJSON.isEmpty()) {
            try {
                ConfigUtil.validateJSONKeys(indexerConfigJSON, ConfigPropertyFactory.FACTORY.getAllowed(PropertiesConfigType.INDEXER), false);
                //Validate the values here. use the IndexerConfig to do the validation
                indexerConfig = new IndexerConfig(indexerConfigJSON.toString().getBytes(Consts.UTF_8));
            }
            catch(JSONException e) {
                throw new JSONException(MessageFormat.format(Messages.getServerString("ReleaseConfigHelper.error"), 
                        e.getMessage()));
            }
            try {
                // indexerConfig is non-null here, because a failed build exits through the catch
                // above.
                store.add(IndexerConfig.KEY, indexerConfig.toStorageBytes());
            } catch (KeyValueStoreException e) {
                throw new ReleaseConfigException(Messages.getServerString("ReleaseConfigHelper.error.storage"));
            } catch (KeyAlreadyExistsException e) {
                throw new ReleaseConfigException(Messages.getServerString("ReleaseConfigHelper.error.other"));
            }
        }
    }

    /**
     * Same pattern for the dataset.provider section, checked against the DATASET allowed set. Keys
     * must start with the two-segment prefix dataset.provider.
     */
    private static void setDatasetProviderConfig(Configuration appFileConfiguration, IKeyValueStore<ConfigStoreId> store)
        throws JSONException, ReleaseConfigException {
        DatasetProviderConfig datasetProviderConfig = null;
        JSONObject datasetProviderConfigJSON = createJSONObjectFromConfig(appFileConfiguration, DATASET_PROVIDER_CONFIG_PREFIX);
        if (!datasetProviderConfigJSON.isEmpty()) {
            try {
                ConfigUtil.validateJSONKeys(datasetProviderConfigJSON, ConfigPropertyFactory.FACTORY.getAllowed(PropertiesConfigType.DATASET), false);
                //Validate the values here. use the DatasetProviderConfig to do the validation
                datasetProviderConfig = new DatasetProviderConfig(datasetProviderConfigJSON.toString().getBytes(Consts.UTF_8));
            }
            catch(JSONException e) {
                throw new JSONException(MessageFormat.format(Messages.getServerString("ReleaseConfigHelper.error"), 
                        e.getMessage()));
            }
            try {
                store.add(DatasetProviderConfig.KEY, datasetProviderConfig.toStorageBytes());
            } catch (KeyValueStoreException e) {
                throw new ReleaseConfigException(Messages.getServerString("ReleaseConfigHelper.error.storage"));
            } catch (KeyAlreadyExistsException e) {
                throw new ReleaseConfigException(Messages.getServerString("ReleaseConfigHelper.error.other"));
            }
        }
    }

    /**
     * Fills in the node id when the backup section leaves it out, then validates and stores the
     * BackupConfig.
     */
    private static void setBackupConfig(Configuration appFileConfiguration, IKeyValueStore<ConfigStoreId> store, String nodeId)
        throws JSONException, ReleaseConfigException {
        BackupConfig backupConfig = null;
        JSONObject backupConfigJSON = createJSONObjectFromConfig(appFileConfiguration, BACKUP_CONFIG_PREFIX);
        if (!backupConfigJSON.isEmpty()) {
            try {
                // An explicit backup.nodeid in the file takes precedence over the nodeId argument.
                // Only when the key is missing is the argument's value written in.
                if (!backupConfigJSON.containsKey("backup.nodeid")) {
                    backupConfigJSON.put("backup.nodeid", nodeId.toString());
                }
                // Validation runs after the node id is filled in, so the node id value is present
                // in the JSON it checks. This is the only section whose validation is passed true
                // rather than false.
                BackupConfig.validateJSON(backupConfigJSON, true);
                backupConfig = new BackupConfig(backupConfigJSON.toString().getBytes(Consts.UTF_8));
            }
            catch(JSONException e) {
                throw new JSONException(MessageFormat.format(Messages.getServerString("ReleaseConfigHelper.error"), 
                        e.getMessage()));
            }
            
            try {
                store.add(BackupConfig.KEY, backupConfig.toBytes());
            } catch (KeyValueStoreException e) {
                throw new ReleaseConfigException(Messages.getServerString("ReleaseConfigHelper.error.storage"));
            } catch (KeyAlreadyExistsException e) {
                throw new ReleaseConfigException(Messages.getServerString("ReleaseConfigHelper.error.other"));
            }
        }
    }

    /**
     * Same pattern for the app section, checked against the APP allowed set and stored under
     * AppConfig.KEY.
     */
    private static void setAppConfig(Configuration appFileConfiguration, IKeyValueStore<ConfigStoreId> store)
        throws JSONException, ReleaseConfigException {
        JSONObject appConfigJSON = createJSONObjectFromConfig(appFileConfiguration, APP_CONFIG_PREFIX);
        AppConfig appConfig = null;
        if (!appConfigJSON.isEmpty()) {
            try {
                ConfigUtil.validateJSONKeys(appConfigJSON, ConfigPropertyFactory.FACTORY.getAllowed(PropertiesConfigType.APP), false);
                //Validate the values here. use the AppConfig to do the validation
                appConfig = new AppConfig(appConfigJSON.toString().getBytes(Consts.UTF_8));
            }
            catch(JSONException e) {
                throw new JSONException(MessageFormat.format(Messages.getServerString("ReleaseConfigHelper.error"), 
                        e.getMessage()));
            }
            try {
                store.add(AppConfig.KEY, appConfig.toStorageBytes());
            } catch (KeyValueStoreException e) {
                throw new ReleaseConfigException(Messages.getServerString("ReleaseConfigHelper.error.storage"));
            } catch (KeyAlreadyExistsException e) {
                throw new ReleaseConfigException(Messages.getServerString("ReleaseConfigHelper.error.other"));
            }
        }

    }

    /**
     * Same pattern for the query section. It runs first in importApplicationSettings, so an
     * invalid query section stops the import before anything is stored.
     */
    private static void setQueryConfig(Configuration appFileConfiguration, IKeyValueStore<ConfigStoreId> store)
        throws JSONException, ReleaseConfigException {
        JSONObject queryConfigJSON = createJSONObjectFromConfig(appFileConfiguration, QUERY_CONFIG_PREFIX);
        QueryConfig queryConfig = null;
        if (!queryConfigJSON.isEmpty()) {
            try {
                //Check file for extra keys
                ConfigUtil.validateJSONKeys(queryConfigJSON, ConfigPropertyFactory.FACTORY.getAllowed(PropertiesConfigType.QUERY), false);
                //Validate the values here. use the QueryConfig to do the validation
                queryConfig = new QueryConfig(queryConfigJSON.toString().getBytes(Consts.UTF_8));
            }
            catch(JSONException e) {
                throw new JSONException(MessageFormat.format(Messages.getServerString("ReleaseConfigHelper.error"), 
                        e.getMessage()));
            }
            try {
                store.add(QueryConfig.KEY, queryConfig.toStorageBytes());
            } catch (KeyValueStoreException e) {
                throw new ReleaseConfigException(Messages.getServerString("ReleaseConfigHelper.error.storage"));
            } catch (KeyAlreadyExistsException e) {
                throw new ReleaseConfigException(Messages.getServerString("ReleaseConfigHelper.error.other"));
            }
        }
    }

    /**
     * Same pattern for the pgs section, checked against the PGS allowed set and stored under
     * PgsConfig.KEY.
     */
    private static void setPgsConfig(Configuration appFileConfiguration, IKeyValueStore<ConfigStoreId> store)
    
        throws JSONException, ReleaseConfigException {
        JSONObject pgsConfigJSON = createJSONObjectFromConfig(appFileConfiguration, PGS_CONFIG_PREFIX);
        PgsConfig pgsConfig = null;
        if (!pgsConfigJSON.isEmpty()) {
            try {
                ConfigUtil.validateJSONKeys(pgsConfigJSON, ConfigPropertyFactory.FACTORY.getAllowed(PropertiesConfigType.PGS), false);
                //Validate the values here. use the PgsConfig to do the validation
                pgsConfig = new PgsConfig(pgsConfigJSON.toString().getBytes(Consts.UTF_8));
            }
            catch(JSONException e) {
                throw new JSONException(MessageFormat.format(Messages.getServerString("ReleaseConfigHelper.error"), 
                        e.getMessage()));
            }
            try {
                store.add(PgsConfig.KEY, pgsConfig.toStorageBytes());
            } catch (KeyValueStoreException e) {
                throw new ReleaseConfigException(Messages.getServerString("ReleaseConfigHelper.error.storage"));
            } catch (KeyAlreadyExistsException e) {
                throw new ReleaseConfigException(Messages.getServerString("ReleaseConfigHelper.error.other"));
            }
        }
    }

    /*
     * Collects all properties whose keys start with the given prefix into a JSON object.
     */
    private static JSONObject createJSONObjectFromConfig(Configuration appFileConfig, String configName) {
        JSONObject jsonConfig = new JSONObject();
        // Returns matching keys with their full names, so the resulting JSON keys still carry the
        // section prefix that the allowed-key sets are checked against.
        Iterator<?> iterator = appFileConfig.getKeys(configName);
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            try {
                // The raw property value is stored as it is, whether it is a String or another
                // type the configuration returned. If put fails, the stack trace is printed and
                // that key is left out of the result.
                jsonConfig.put(key, appFileConfig.getProperty(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonConfig;
    }

    /**
     * Writes the inbound auth and query settings, including default values, into the given
     * properties file. Either config may be null, in which case it is skipped. If both are null,
     * the file is saved with no properties set by this method.
     */
    public static void exportReleaseConfigFile(InboundAuthConfig inboundAuthConfig, QueryConfig queryConfig, File file) {
        ILqeFileConfiguration fileConfig;
        try {
            fileConfig = new ThreadSafeFileConfiguration(file);
            List<JSONObject> jsonConfigs = new ArrayList<JSONObject>();
            if (inboundAuthConfig != null) {
                // The defaults-included bytes are parsed back into JSON so that each setting can
                // be copied as a separate property.
                jsonConfigs.add(new LqeJsonObject(new ByteArrayInputStream(inboundAuthConfig.toBytesWithDefaults())));
            }
            if (queryConfig != null) {
                jsonConfigs.add(new LqeJsonObject(new ByteArrayInputStream(queryConfig.toBytesWithDefaults())));
            }
            // Auth keys are set first and query keys second, so a key found in both ends up with
            // the query value.
            for (JSONObject jsonObject : jsonConfigs) {
                Iterator<?> keys = jsonObject.keySet().iterator();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    fileConfig.setProperty(key, jsonObject.get(key));
                }
            }
            // Nothing is written to the file until save runs, after every key has been set.
            fileConfig.save();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }
    }

    //Checks that the settings required by the configured auth type are present
    public static void validateInboundAuthConfig(IInboundAuthConfig inboundAuthConfig) 
        throws JSONException {
        // A missing auth type always fails, with the same message used for an incomplete JTS
        // setup.
        IInboundAuthConfig.AuthType authType = inboundAuthConfig.get(IInboundAuthConfig.LQE_AUTH_TYPE);
        if (authType == null) {
            throw new JSONException(Messages.getServerString("AppConfigServlet.invalidJtsConfiguration"));
        }
        else if (IInboundAuthConfig.AuthType.JTS == authType) {
            String key = inboundAuthConfig.get(IInboundAuthConfig.JTS_CONSUMER_KEY);
            String secret = inboundAuthConfig.get(IInboundAuthConfig.JTS_CONSUMER_SECRET);
            String service = inboundAuthConfig.get(IInboundAuthConfig.JTS_DISCOVERY_SERVICE);
            String root = inboundAuthConfig.get(IInboundAuthConfig.JTS_ROOT_SERVICES);
            String url = inboundAuthConfig.get(IInboundAuthConfig.JTS_ROOT_URL);
            // JTS needs all five values to be non-null and non-empty. Any single missing one fails
            // the check.
            if (key == null || key.isEmpty() || 
                secret == null || secret.isEmpty() ||
                service == null || service.isEmpty() ||
                root == null || root.isEmpty() ||
                url == null || url.isEmpty()) {
                throw new JSONException(Messages.getServerString("AppConfigServlet.invalidJtsConfiguration"));
            }
        }
        else if (IInboundAuthConfig.AuthType.JSA == authType) {
            String dis = inboundAuthConfig.get(IInboundAuthConfig.JSA_AUTHSERVER_URL);
            String client = inboundAuthConfig.get(IInboundAuthConfig.JSA_CLIENT_ID);
            String secret = inboundAuthConfig.get(IInboundAuthConfig.JSA_SECRET);
            // JSA fails only when the auth server URL is missing while both the client id and the
            // secret are set. Other cases pass; for example, all three empty is accepted.
            if ((dis == null || dis.isEmpty()) && 
                (!(client == null || client.isEmpty())) && 
                (!(secret == null || secret.isEmpty()))){
                    throw new JSONException(Messages.getServerString("AppConfigServlet.invalidJsaRegistryUrl"));
            }
        }
        else if (IInboundAuthConfig.AuthType.CONTAINER == authType) {
            //Nothing to check for container authentication
        }
    }
}

/*
 * Replaces the deployment's encryption key with a newly generated one and re-encrypts the stored
 * secrets under it. It first reveals the database password and the LDAP auth passwords under the
 * current key, keeping the clear values in memory. It then moves lqe.key aside to a timestamped
 * backup, writes a fresh CustomerKeys to lqe.key and installs it in AesEncrypter.CUSTOMER_KEYS.
 * Finally it re-encrypts the database password, re-obscures the collected LDAP passwords and
 * encrypts two inbound-auth secrets. The order is required: every secret must be read before the
 * key changes, or it could no longer be decrypted.
 */
package com.ibm.team.jis.lqe.maintenance.upgrade.handler;

import com.ibm.team.integration.lqe.lib.jdbc.crypto.AesEncrypter;
import com.ibm.team.integration.lqe.lib.jdbc.crypto.CustomerKeys;
import com.ibm.team.integration.lqe.lib.jdbc.crypto.Encrypter;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.usergroup.ObscuredValue;
import com.ibm.team.integration.lqe.lib.usergroup.StorageKey;
import com.ibm.team.integration.lqe.lib.usergroup.UserGroupConstants;
import com.ibm.team.integration.lqe.lib.usergroup.UserGroupUtil;
import com.ibm.team.integration.lqe.lib.utils.LqeJsonObject;
import com.ibm.team.integration.lqe.lib.utils.config.ILqeFileConfiguration;
import com.ibm.team.integration.lqe.lib.utils.task.IMonitor;
import com.ibm.team.jis.lqe.config.pojo.InboundAuthConfig;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeAccessor;
import com.ibm.team.jis.lqe.maintenance.upgrade.IUpgradeHandler;
import com.ibm.team.jis.lqe.maintenance.upgrade.UpgradeException;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class CustomerKeysHandler implements IUpgradeHandler
{
    private static final Log logger = LogFactory.getLog(CustomerKeysHandler.class.getName());

    @Override
    public int getTotalWorkUnits()
    {
        // A single unit, which doUpgrade reports on both normal exits: the early return when no
        // inbound auth config exists, and the end of the method.
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doUpgrade(Properties upgradeProperties, IUpgradeAccessor provider, IMonitor monitor) throws UpgradeException
    {
        monitor.setTitle("Upgrading security keys");

        logger.debug("Starting encryption migration.");
        // Decrypt db.password.
        ILqeFileConfiguration dbConfig = provider.getDbConfig();
        if (dbConfig == null)
        {
            // Checked before anything is decrypted or moved, so a missing config leaves the key
            // file and the stores unchanged.
            throw new UpgradeException();
        }
        logger.debug("Decrypting db password using legacy key");
        // The isEncrypted guard keeps an already plain password from being decrypted.
        if (dbConfig.containsKey("db.password") && Encrypter.isEncrypted(dbConfig, "db.password")) //$NON-NLS-1$ //$NON-NLS-2$
        {
            Encrypter.decryptPassword(dbConfig, "db.password"); //$NON-NLS-1$
            logger.debug("Decrypted password for migration with legacy key.");
        }
        logger.debug("Decrypting ldap settings using legacy key");
        // Decrypt ldapSettings prior to encrypting lqe.key file with new
        // key
        Map<String, JSONObject> metadata = new HashMap<String, JSONObject>();
        IKeyValueStore<ConfigStoreId> kvStore = provider.findStore(StoreIdFactory.Config);
        List<KeyValuePair> groupData;
        try
        {
            // The "%" after the USER_GROUP key type matches every user-group entry in the config
            // store.
            groupData = kvStore.find(StorageKey.KeyType.USER_GROUP + "%", null, null); //$NON-NLS-1$

            for (KeyValuePair kvp : groupData)
            {
                JSONObject jsonGroup = new LqeJsonObject(new ByteArrayInputStream(kvp.value));
                // Only LDAP-backed groups that carry an authPassword are collected; every other
                // group is left as stored.
                if (UserGroupUtil.isLdapResource(jsonGroup))
                {
                    if (jsonGroup.containsKey("authPassword")) //$NON-NLS-1$
                    {
                        ObscuredValue value = new ObscuredValue(jsonGroup.getString("authPassword")); //$NON-NLS-1$
                        // getClear() reveals the password under the current key. The clear JSON is
                        // held only in the metadata map until it is re-obscured after the key
                        // switch.
                        jsonGroup.put("authPassword", value.getClear()); //$NON-NLS-1$
                        // The write-back key is rebuilt from the JSON id, not taken from kvp.key;
                        // trim turns a null id into "".
                        StorageKey groupKey = new StorageKey(StorageKey.KeyType.USER_GROUP, trim(jsonGroup.getString("id"))); //$NON-NLS-1$
                        metadata.put(groupKey.toString(), jsonGroup);
                    }
                }
            }
            // LDAP connection entries are collected the same way, but without the LDAP-resource
            // check that groups go through.
            groupData = kvStore.find(StorageKey.KeyType.LDAP_CONNECTION + "%", null, null); //$NON-NLS-1$
            for (KeyValuePair kvp : groupData)
            {
                JSONObject jsonGroup = new LqeJsonObject(new ByteArrayInputStream(kvp.value));
                if (jsonGroup.containsKey("authPassword")) //$NON-NLS-1$
                {
                    ObscuredValue value = new ObscuredValue(jsonGroup.getString("authPassword")); //$NON-NLS-1$
                    jsonGroup.put("authPassword", value.getClear()); //$NON-NLS-1$
                    StorageKey connKey = new StorageKey(StorageKey.KeyType.LDAP_CONNECTION, trim(jsonGroup.getString("id"))); //$NON-NLS-1$
                    // The map is keyed by storage key string, so a later entry with the same key
                    // replaces an earlier one.
                    metadata.put(connKey.toString(), jsonGroup);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure while collecting happens before lqe.key is moved, so the current key is
            // still in place.
            throw new UpgradeException(e);
        }

        // Now back up the file
        File keyFile = new File(provider.getAppDataDirectory(), "lqe.key"); //$NON-NLS-1$
        // With no existing key file, nothing is backed up and the new key is simply written at
        // this path.
        if (keyFile.isFile())
        {
            String timestamp = Long.toString(System.currentTimeMillis());
            // The backup name is "lqe.key." followed by the current time in milliseconds.
            File backupFile = new File(provider.getAppDataDirectory(), "lqe.key." + timestamp); //$NON-NLS-1$
            try
            {
                // FileUtils.moveFile refuses an existing destination, and that IOException also
                // stops the upgrade.
                FileUtils.moveFile(keyFile, backupFile);
                logger.debug("Backing up lqe.key file.");
            }
            catch (IOException e)
            {
                throw new UpgradeException(e);
            }
        }
        // Create a new key
        CustomerKeys keys = new CustomerKeys();
        logger.debug("Created new key with a unique key for this deployment.");
        try
        {
            // Save this new key to the lqe.key file.
            keys.save(keyFile);
            logger.debug("Saved new key in lqe.key file.");
        }
        catch (IOException e1)
        {
            // By this point the old key file has already been moved to its backup name.
            throw new UpgradeException(e1);
        }
        // Use the new key for the current thread.
        AesEncrypter.CUSTOMER_KEYS.set(keys);

        logger.debug("Encrypting db password using new key");
        // Only a plain password is encrypted. This covers one decrypted above as well as one that
        // was stored unencrypted, so it never gets encrypted twice.
        if (dbConfig.containsKey("db.password") && !Encrypter.isEncrypted(dbConfig, "db.password")) //$NON-NLS-1$ //$NON-NLS-2$
        {
            // Now encrypt the db.password and save it.
            Encrypter.encryptPassword(dbConfig, "db.password"); //$NON-NLS-1$
            logger.debug("Encrypted password for migration with new key.");
            try
            {
                // Writes the newly encrypted password back to the database config file.
                dbConfig.save();
                logger.debug("Saved dbconnection.properties with password encrypted with new key.");
            }
            catch (ConfigurationException e1)
            {
                throw new UpgradeException(e1);
            }
        }
        logger.debug("Encrypting ldap settings using new key");
        // Each collected entry has its clear authPassword obscured again, now under the new key,
        // and is written over its storage key.
        for (String key : metadata.keySet())
        {
            JSONObject json = metadata.get(key);
            try
            {
                ObscuredValue value = new ObscuredValue(json.getString("authPassword")); //$NON-NLS-1$
                json.put("authPassword", value.getObscured()); //$NON-NLS-1$
                // forceSet takes no version, unlike the versioned set used for the inbound auth
                // config below.
                kvStore.forceSet(key, (json.toString(false).getBytes(UTF_8)));
            }
            catch (KeyValueStoreException e)
            {
                throw new UpgradeException(e);
            }
            catch (JSONException e)
            {
                throw new UpgradeException(e);
            }
        }
        logger.debug("Encrypting jts settings using new key");

        KeyValuePair kvPair = null;
        try
        {
            kvPair = kvStore.get(InboundAuthConfig.KEY);
        }
        catch (KeyValueStoreException e)
        {
            throw new UpgradeException(e);
        }
        catch (KeyNotFoundException e)
        {
            // Nothing to do.
            monitor.worked();
            return;
        }

        try
        {
            if (kvPair != null)
            {
                JSONObject jsonObj = new LqeJsonObject(new ByteArrayInputStream(kvPair.value));
                if (jsonObj.containsKey("authProvider.jts.OAuthConsumerSecret")) //$NON-NLS-1$
                {
                    // Each secret is encrypted only if its property is present, using the value as
                    // currently stored.
                    jsonObj.put("authProvider.jts.OAuthConsumerSecret", //$NON-NLS-1$
                                Encrypter.encrypt(jsonObj.getString("authProvider.jts.OAuthConsumerSecret"))); //$NON-NLS-1$
                }
                if (jsonObj.containsKey("authProvider.jsa.authServerClientSecret")) //$NON-NLS-1$
                {
                    jsonObj.put("authProvider.jsa.authServerClientSecret", //$NON-NLS-1$
                                Encrypter.encrypt(jsonObj.getString("authProvider.jsa.authServerClientSecret"))); //$NON-NLS-1$
                }
                // Passing kvPair.version makes the write fail with VersionMismatchException if the
                // entry changed after the get above.
                kvStore.set(InboundAuthConfig.KEY, jsonObj.toString(false).getBytes(), kvPair.version);
            }
        }
        catch (JSONException e)
        {
            throw new UpgradeException(Messages.getServerString("KVStoreJsonValueHandler.error.serialization"), e); //$NON-NLS-1$
        }
        catch (KeyValueStoreException e)
        {
            throw new UpgradeException(Messages.getServerString("KVStoreJsonValueHandler.error.storage"), e); //$NON-NLS-1$
        }
        catch (KeyNotFoundException e)
        {
            throw new UpgradeException(Messages.getServerString("KVStoreJsonValueHandler.error.other"), e); //$NON-NLS-1$
        }
        catch (VersionMismatchException e)
        {
            throw new UpgradeException(Messages.getServerString("KVStoreJsonValueHandler.error.other"), e); //$NON-NLS-1$
        }
        catch (UnsupportedEncodingException e)
        {
            throw new UpgradeException(e);
        }
        catch (IllegalBlockSizeException e)
        {
            throw new UpgradeException(e);
        }
        catch (BadPaddingException e)
        {
            throw new UpgradeException(e);
        }

        logger.debug("Finished encryption migration");
        monitor.worked();
    }

    /**
     * Maps null to "" and strips surrounding whitespace, e.g. " ldap1 " gives "ldap1".
     */
    static String trim(String s)
    {
        return (s == null) ? "" : s.trim();
    }

    /**
     * The charset used to serialize the re-obscured LDAP JSON before it is stored.
     */
    private static final Charset UTF_8 = UserGroupConstants.CHARSET_UTF8;
}

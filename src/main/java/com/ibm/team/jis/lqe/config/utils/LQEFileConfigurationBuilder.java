/*
 * Locates, validates, creates and loads properties-file configurations and log4j settings for a
 * web context. Every lookup reads two system properties that hold URLs. The first is
 * "<context>.config.location", with one leading slash removed from the context path, and the
 * second is JAZZ_HOME; the first location that yields a result wins. Each URL becomes a File
 * through getFileFromLocation. That directory is searched for the file directly under it and then
 * under a subdirectory named after the context, and a found file is loaded through loadConfig
 * while holding configLock. Calling initConfigLocationIfNotSet before the lookups makes sure the
 * context property is set when neither property was, by writing the current directory's URL into
 * it.
 */
package com.ibm.team.jis.lqe.config.utils;

import com.ibm.team.integration.lqe.lib.utils.config.ILqeFileConfiguration;
import com.ibm.team.integration.lqe.lib.utils.config.ThreadSafeFileConfiguration;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.LogManager;

/**
 * All members are static, so the two lock objects below are shared by every thread that uses this
 * class.
 */
public class LQEFileConfigurationBuilder {

    private static final Log _logger = LogFactory.getLog(LQEFileConfigurationBuilder.class.getName());

    /**
     * Format for the per-context property name: context "ldx" gives "ldx.config.location". Its
     * value must parse as a URL, such as a file: URL.
     */
    public final static String LQE_CONFIG_LOC_PROP_NAME_FMT = "%s.config.location";

    /**
     * Name of a system property, not an environment variable, read with System.getProperty as the
     * fallback location.
     */
    public final static String JAZZ_HOME = "JAZZ_HOME";

    /**
     * Default file name for buildLQEConfiguration, and the file initConfigLocationIfNotSet
     * requires in the ldx context's directory.
     */
    private final static String CONFIG_DESCRIPTOR_FILENAME = "lqe.properties";
    /**
     * Looked up by configureLogging in the same two locations as the configurations.
     */
    private final static String LOG4J_FILENAME = "log4j.properties";
    public final static String LQE_RELEASE_CONFIG_FILENAME = "lqe.releaseconfig.properties";

    /**
     * Held around each loadConfig call made by the lookup methods, so those loads run one at a
     * time. loadConfig itself takes no lock, so direct callers are not serialized.
     */
    private static Object configLock = new Object();
    /**
     * Serializes the renames done by renameConfigFile.
     */
    private static Object renameLock = new Object();

    /**
     * Bootstrap method that verifies the configuration location. If neither the context specific
     * system property nor <code>JAZZ_HOME</code> is set, the current directory is used as the
     * configuration location.
     *
     * @param contextPath The context path, which is used as part of the system property
     * @throws IllegalArgumentException
     *             - if a configured location points to a file instead of a directory, or if the
     *             <code>lqe.properties</code> file is missing for the ldx context
     */
    public static void initConfigLocationIfNotSet(String contextPath) {
        // One leading slash is removed, so "/ldx" and "ldx" both map to the property
        // "ldx.config.location".
        String context = contextPath.startsWith("/") ? contextPath.substring(1) : contextPath;

        String propertyName = String.format(LQEFileConfigurationBuilder.LQE_CONFIG_LOC_PROP_NAME_FMT, context);
        String lqeconfig = System.getProperty(propertyName);
        if (lqeconfig != null) {
            // A value that is not a valid URL gives null here, so neither check below runs and the
            // method returns without error.
            File file = LQEFileConfigurationBuilder.getFileFromLocation(lqeconfig);

            // Only an existing regular file is rejected; a location that does not exist at all
            // passes.
            if (file != null && file.isFile()) {
                String m = MessageFormat.format(Messages.getServerString("LQEFileConfigurationBuilder.err.dir"),
                        propertyName, lqeconfig);
                _logger.error(m);
                throw new IllegalArgumentException(m);
            }
            // Make sure the lqe.properties file exists
            if (file != null && file.isDirectory() && context.toLowerCase().equals("ldx")) {
                File props = new File(file, CONFIG_DESCRIPTOR_FILENAME);
                if (!props.isFile()) {
                   String m = MessageFormat.format(Messages.getServerString("LQEFileConfigurationBuilder.err.file"),
                            propertyName, CONFIG_DESCRIPTOR_FILENAME);
                   _logger.error(m);
                   throw new IllegalArgumentException(m);
                }
            }
            // A set context property takes precedence, and JAZZ_HOME is not examined even if it is
            // also set.
            return;
        }

        String jazzconfig = System.getProperty(LQEFileConfigurationBuilder.JAZZ_HOME);
        if (jazzconfig != null) {
            File file = LQEFileConfigurationBuilder.getFileFromLocation(jazzconfig);
            if (file != null && file.isFile()) {
                String m = MessageFormat.format(Messages.getServerString("LQEFileConfigurationBuilder.err.dir"),
                        LQEFileConfigurationBuilder.JAZZ_HOME, jazzconfig);
                _logger.error(m);
                throw new IllegalArgumentException(m);
            }

            // JAZZ_HOME is only checked for not being a file, with no lqe.properties requirement,
            // and the context property stays unset in this case.
            return;
        }

        // Neither config location is defined. We'll just use the current directory...
        File cwd = new File(".");
        // This value must be a legitimate URL
        System.setProperty(propertyName, cwd.toURI().toString());
    }

    /**
     * Searches the same locations as {@link #getFileFromPath(String, String, String)}, but can also create the file
     * if it cannot be found.
     *
     * @param contextpath
     *            - the context path
     * @param filename
     *            - the filename to search for (defaults to <code>lqe.properties</code> if null or empty)
     * @param createIfNotFound
     *            - whether to create the file if not found.
     * @return the loaded configuration, or null when not found and not created
     * @throws IllegalArgumentException
     *             - if contextpath is null or empty
     */
    public static ILqeFileConfiguration buildLQEConfiguration(String contextpath, String filename, boolean createIfNotFound) {
        // Unlike buildReleaseConfiguration, which maps a null context to "" and looks up
        // ".config.location", this method rejects a null or empty context.
        if (contextpath == null || contextpath.isEmpty()) {
            throw new IllegalArgumentException("contextpath can not be null or empty");
        }

        String name = filename;
        if (name == null || name.length() == 0) {
            name = CONFIG_DESCRIPTOR_FILENAME;
        }

        // contextroot and context below are computed the same way; contextroot names the
        // subdirectory searched and context builds the property name.
        String contextroot = contextpath;
        if (contextroot.length() > 0 && contextroot.startsWith("/")) {
            contextroot = contextroot.substring(1);
        }

        // Sanitize context
        String context = contextpath.startsWith("/") ? contextpath.substring(1) : contextpath;
        String propertyName = String.format(LQE_CONFIG_LOC_PROP_NAME_FMT, context);

        ILqeFileConfiguration config = null;
        // Order of attempts: load from the context location, then load from JAZZ_HOME, then, only
        // if createIfNotFound, create in the context location and then in JAZZ_HOME. The first
        // non-null configuration is returned.
        String lqeconfig = System.getProperty(propertyName);
        if (lqeconfig != null && lqeconfig.length() > 0) {
            // Null here means the file is missing in both searched places, the URL is malformed,
            // or the file failed to parse. All three cases fall through to JAZZ_HOME.
            config = loadConfigFromPath(lqeconfig, contextroot, name);
            if (config != null) {
                return config;
            }
            _logger.debug(MessageFormat.format("File {0} not found at path {1}. Moving on", name, lqeconfig));
        }

        String jazzconfig = System.getProperty(JAZZ_HOME);
        if (jazzconfig != null && jazzconfig.length() > 0) {
            config = loadConfigFromPath(jazzconfig, contextroot, name);
            if (config != null) {
                return config;
            }
            _logger.debug(MessageFormat.format("File {0} not found at path {1}", name, jazzconfig));

        }
        _logger.debug(MessageFormat.format("{0} was not found.", propertyName));

        // Creation is tried only after both loads failed, so an existing file under JAZZ_HOME is
        // loaded rather than a new empty file being created under the context location.
        if (createIfNotFound) {
            if (lqeconfig != null && lqeconfig.length() > 0) {
                config = createConfigFromPath(lqeconfig, contextroot, name);
                if (config != null) {
                    return config;
                }
                _logger.warn(MessageFormat.format(Messages.getServerString("LQEFileConfigBuilder.createConfigFromLocationFailed"),
                        lqeconfig));
            }
            if (jazzconfig != null && jazzconfig.length() > 0) {
                config = createConfigFromPath(jazzconfig, contextroot, name);
                if (config != null) {
                    return config;
                }
                _logger.warn(MessageFormat.format(Messages.getServerString("LQEFileConfigBuilder.createConfigFromLocationFailed"),
                        jazzconfig));
            }
        }

        // Missing properties are logged as an error only when both are unset or empty. A failed
        // search or creation with a property set ends in the debug and warn messages above and a
        // null return.
        if ((lqeconfig == null || lqeconfig.length() == 0 ) && ( jazzconfig == null || jazzconfig.length() == 0 ) ) {
			_logger.error(MessageFormat.format(Messages.getServerString("LQEFileConfiguration.systemProperty.notFound"), propertyName, JAZZ_HOME)); //$NON-NLS-1$
		}

        return null;
    }

    /**
     * Creates <code>&lt;FILENAME&gt;</code> in <code>&lt;CONTEXT&gt;</code> under the path location, or directly
     * in the path location if the <code>&lt;CONTEXT&gt;</code> directory does not exist.
     *
     * @return the ILqeFileConfiguration for the creation, or null if it could not be created
     */
    private static ILqeFileConfiguration createConfigFromPath(String root, String context, String filename) {
        try {
            // new URL throws MalformedURLException for a value without a known protocol, such as
            // the bare path "/srv/conf". That is logged below and gives null.
            File file = LQEFileConfigurationBuilder.getFileFromLocation(new URL(root));
            if (file == null) {
                // Requested path does not exist
                _logger.warn(MessageFormat.format(
                        Messages.getServerString("LQEFileConfiguration.pathDoesNotExist"), root)); //$NON-NLS-1$
                return null;
            }

            // Prefers root/context, falls back to root itself when the context subdirectory is
            // missing, and gives up when root is missing too. Example: root file:/srv/conf,
            // context ldx and name lqe.properties create /srv/conf/ldx/lqe.properties if
            // /srv/conf/ldx exists, else /srv/conf/lqe.properties.
            File location = new File(file, context);
            if (!location.exists()) {
                location = file;
            }
            if (!location.exists()) {
                return null;
            }
            location = new File(location, filename);

            // createNewFile does nothing and returns false when the file already exists, so an
            // existing file is loaded unchanged. An I/O failure goes to the IOException handler
            // and gives null.
            location.createNewFile();
            synchronized (configLock) {
                return loadConfig(location);
            }
        } catch (MalformedURLException e) {
            _logger.warn(MessageFormat.format(Messages.getServerString("LQEFileConfigBuilder.loadConfigFailed"),
                    root), e);
        } catch (IOException e) {
            _logger.warn(MessageFormat.format(Messages.getServerString("LQEFileConfigBuilder.loadConfigFailed"),
                    root), e);
        }
        return null;
    }

    /**
     * Searches path location for <code>&lt;FILENAME&gt;</code> and
     * <code>&lt;CONTEXT&gt;/&lt;FILENAME&gt;</code>.
     */
    private static ILqeFileConfiguration loadConfigFromPath(String root, String context, String filename) {
        try {
            // The search order is the reverse of createConfigFromPath's preference: root/filename
            // is tried before root/context/filename, so a file at the root shadows one in the
            // context subdirectory.
            File file = LQEFileConfigurationBuilder.getFileFromLocation(new URL(root));
            if (file == null) {
                // Requested path does not exist
                _logger.warn(MessageFormat.format(
                        Messages.getServerString("LQEFileConfiguration.pathDoesNotExist"), root)); //$NON-NLS-1$
                return null;
            }

            _logger.debug(MessageFormat.format("Searching path {0}", root));
            File location = new File(file, filename);
            _logger.debug(MessageFormat.format("Trying {0}", location.getAbsolutePath()));

            if (location.exists()) { // exists at <SOURCE>/<filename>
                // loadConfig returns null on a parse error, and that null is returned at once
                // without trying the context subdirectory.
                synchronized (configLock) {
                    return loadConfig(location);
                }
            } else { // check at <SOURCE>/<context>/<filename>
                location = new File(file, context);
                location = new File(location, filename);
                _logger.debug(MessageFormat.format("Trying {0}", location.getAbsolutePath()));

                if (location.exists()) {
                    synchronized (configLock) {
                        return loadConfig(location);
                    }
                }
            }
        } catch (MalformedURLException e) {
            _logger.warn(MessageFormat.format(Messages.getServerString("LQEFileConfigBuilder.loadConfigFailed"),
                    root), e);
            return null;
        }

        _logger.debug(MessageFormat.format(
                Messages.getServerString("LQEFileConfigBuilder.noConfigFiles"), filename, root));
        return null;
    }

    /**
     * Looks up the release configuration with the same two-location search as
     * buildLQEConfiguration. It never creates a file and logs nothing when both properties are
     * missing. A null context becomes "", giving the property ".config.location".
     */
    public static ILqeFileConfiguration buildReleaseConfiguration(String contextpath, String filename) {
        String name = filename;
        if (name == null || name.length() == 0) {
            name = LQE_RELEASE_CONFIG_FILENAME;
        }

        if (contextpath == null) {
            contextpath = "";
        }

        String contextroot = contextpath;
        if (contextroot != null && contextroot.length() > 0 && contextroot.startsWith("/")) {
            contextroot = contextroot.substring(1);
        }

        // Sanitize context
        String context = contextpath.startsWith("/") ? contextpath.substring(1) : contextpath;
        String propertyName = String.format(LQE_CONFIG_LOC_PROP_NAME_FMT, context);

        ILqeFileConfiguration config = null;
        // A malformed URL, a missing file or a parse error in the context location all fall
        // through to JAZZ_HOME, as in buildLQEConfiguration.
        String lqeconfig = System.getProperty(propertyName);
        if (lqeconfig != null && lqeconfig.length() > 0) {
            config = loadConfigFromPath(lqeconfig, contextroot, name);
            if (config != null) {
                return config;
            }
        }

        String jazzconfig = System.getProperty(JAZZ_HOME);
        if (jazzconfig != null && jazzconfig.length() > 0) {
            config = loadConfigFromPath(jazzconfig, contextroot, name);
            if (config != null) {
                return config;
            }
        }

        return null;
    }

    /**
     * Renames an existing configuration file to a unique name.
     *
     * @param contextPath
     *            - the context path
     * @param fileName
     *            - the filename to search for
     */
    public static void renameConfigFile(String contextPath, String fileName) {
        // Sanitize context
        String context = contextPath.startsWith("/") ? contextPath.substring(1) : contextPath;
        // The file is renamed in at most one location: the context location if the file is found
        // there, otherwise JAZZ_HOME.
        String propertyName = String.format(LQE_CONFIG_LOC_PROP_NAME_FMT, context);
        File configLocation = null;

        try {
            String lqeconfig = System.getProperty(propertyName);
            if (lqeconfig != null && lqeconfig.length() > 0) {
                // A malformed context URL throws here and is caught below, so JAZZ_HOME is not
                // tried in that case.
                configLocation = getFileFromLocation(new URL(lqeconfig));
                if (configLocation == null) {
                    // Requested path does not exist
                    _logger.warn(MessageFormat.format(Messages.getServerString("LQEFileConfiguration.pathDoesNotExist"), lqeconfig));
                    return;
                }
            }

            // As when loading, JAZZ_HOME is used only when the context location does not hold the file.
            String jazzconfig = System.getProperty(JAZZ_HOME);
            // getFileFromPath runs only when configLocation is non-null, so lqeconfig is set
            // there. It searches lqeconfig/fileName and then lqeconfig/context/fileName.
            if ((configLocation == null || getFileFromPath(lqeconfig, context, fileName) == null)
                    && jazzconfig != null && jazzconfig.length() > 0) {
                configLocation = getFileFromLocation(new URL(jazzconfig));
                if (configLocation == null) {
                    // Requested path does not exist
                    _logger.warn(MessageFormat.format(Messages.getServerString("LQEFileConfiguration.pathDoesNotExist"), jazzconfig));
                    return;
                }
            }

            if ((lqeconfig == null || lqeconfig.length() == 0 ) && ( jazzconfig == null || jazzconfig.length() == 0 ) ) {
                _logger.error(MessageFormat.format(Messages.getServerString("LQEFileConfiguration.systemProperty.notFound"), propertyName, JAZZ_HOME)); //$NON-NLS-1$
                return;
            }

            if (configLocation != null){
                _logger.info(MessageFormat.format(Messages.getServerString("LQEFileConfigBuilder.searching"),
                        configLocation));
                // Same order as loadConfigFromPath: location/fileName first, then
                // location/contextPath/fileName. Here contextPath is passed as given, leading
                // slash included, rather than the stripped context.
                File fileLocation = new File(configLocation, fileName);
                _logger.info(MessageFormat.format(Messages.getServerString("LQEFileConfigBuilder.trying"),
                        fileLocation.getAbsolutePath()));

                if (!fileLocation.exists()) { // check at <SOURCE>/<context>/<fileName>
                    fileLocation = new File(configLocation, contextPath);
                    fileLocation = new File(fileLocation, fileName);
                    _logger.info(MessageFormat.format(Messages.getServerString("LQEFileConfigBuilder.trying"),
                            fileLocation.getAbsolutePath()));

                    if (fileLocation.exists()) {
                        // Only one of the two candidates is renamed, and a file missing in both
                        // places is ignored without any message.
                        synchronized (renameLock) {
                            rename(fileLocation);
                        }
                    }
                } else {
                    synchronized (renameLock) {
                        rename(fileLocation);
                    }

                }
            }
        } catch (MalformedURLException e) {
            // A malformed JAZZ_HOME URL also lands here. The message reports configLocation, which
            // may still be null at that point.
            _logger.warn(MessageFormat.format(Messages.getServerString("LQEFileConfigBuilder.loadConfigFailed"),
                    configLocation), e);
        } catch (Exception e) {
            // Any other failure, including one escaping rename, is only printed to standard error
            // and not rethrown.
            e.printStackTrace();
            return;
        }
    }

    /**
     * Add the current timestamp to the filename indicated and rename it.
     * Used by #renameConfigFile
     *
     * @param originalFileLocation
     *            - the file that shall be renamed
     * */
    private static void rename(File originalFileLocation) {
        // The new name keeps only the second dot-separated part of the old name behind a fixed
        // "lqe." prefix. "lqe.releaseconfig.properties" becomes "lqe.releaseconfig-T.properties"
        // and "lqe.properties" becomes "lqe.properties-T.properties", with T being
        // System.currentTimeMillis(). A name without a dot makes split return one element, and
        // index 1 throws ArrayIndexOutOfBoundsException to the caller.
        String newFileName = (new StringBuilder("lqe.")).append(originalFileLocation.getName().split("\\.")[1]).
                append("-").append(System.currentTimeMillis()).append(".properties").toString();

        File newFile = new File(originalFileLocation.getParent(),
                newFileName);
        try {
            // A name clash is only printed, and the rename below is still attempted.
            if ( newFile.exists() ) {
                Exception e = new Exception(Messages.getServerString("LQEFileConfiguration.error.fileAlreadyExists"));
                throw e;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            // renameTo reports failure by returning false. That is turned into a printed stack
            // trace, so callers are not told whether the file moved.
            boolean success = originalFileLocation.renameTo(newFile);
            if ( !success ) {
                Exception e = new Exception(Messages.getServerString("LQEFileConfiguration.error.renameFailed"));
                throw e;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any string that is not a valid URL, including a plain file path without a protocol, yields
     * null instead of an exception.
     */
    public static File getFileFromLocation(String location) {
        try {
            return getFileFromLocation(new URL(location));
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static File getFileFromLocation(URL location) {
        // URL.getFile keeps percent escapes, so file:/srv/conf%20dir gives the literal path
        // "/srv/conf%20dir", which does not exist. The toURI route decodes it to "/srv/conf dir".
        File file = new File(location.getFile());
        if (!file.exists()) {
            // Next try a more advanced URI mechanism to load the file
            try {
                // new File(URI) throws IllegalArgumentException, uncaught here, for a URI that is
                // not an absolute, hierarchical file: URI without authority, query or fragment.
                // Its result is not checked for existence, so a non-null return may name a missing
                // path; null means only a URI syntax error.
                file = new File(location.toURI());
            } catch (URISyntaxException e) {
                _logger.error(
                        Messages.getServerString("LQEFileConfiguration.error.invalidURI"), e); //$NON-NLS-1$
                return null;
            }
        }

        return file;
    }

    /**
     * Builds a ThreadSafeFileConfiguration over the given file. A ConfigurationException is logged
     * as a warning and turned into null, so lookup callers see a parse failure the same way as a
     * missing file.
     */
    public static ILqeFileConfiguration loadConfig(File location) {
        try {
            _logger.info(MessageFormat.format(Messages.getServerString("LQEFileConfigBuilder.loading"),
                    location.getAbsolutePath()));
            return new ThreadSafeFileConfiguration(location);
        } catch (ConfigurationException e) {
            _logger.warn(MessageFormat.format(
                    Messages.getServerString("LQEFileConfigBuilder.loadConfigFailed"),
                    location.getAbsolutePath()), e);
            return null;
        }
    }

    /**
     * Same search as loadConfigFromPath, root/filename and then root/context/filename. It returns
     * the absolute path of the first existing candidate instead of loading it, and null when
     * neither exists or root is not a valid URL.
     */
    public static String getFileFromPath(String root, String context, String filename) {
        try {
            File file = LQEFileConfigurationBuilder.getFileFromLocation(new URL(root));
            if (file == null) {
                // Requested path does not exist
                _logger.warn(MessageFormat.format(
                        Messages.getServerString("LQEFileConfiguration.pathDoesNotExist"), root)); //$NON-NLS-1$
                return null;
            }

            _logger.info(MessageFormat.format(Messages.getServerString("LQEFileConfigBuilder.searching"),
                    root));
            File location = new File(file, filename);
            _logger.info(MessageFormat.format(Messages.getServerString("LQEFileConfigBuilder.trying"),
                    location.getAbsolutePath()));

            if (location.exists()) { // exists at <SOURCE>/<filename>
                // Here the lock covers only building the path string; no file is read while it is
                // held.
                synchronized (configLock) {
                    return location.getAbsolutePath();
                }
            } else { // check at <SOURCE>/<context>/<filename>
                location = new File(file, context);
                location = new File(location, filename);
                _logger.info(MessageFormat.format(Messages.getServerString("LQEFileConfigBuilder.trying"),
                        location.getAbsolutePath()));

                if (location.exists()) {
                    synchronized (configLock) {
                        return location.getAbsolutePath();
                    }
                }
            }
        } catch (MalformedURLException e) {
            _logger.warn(MessageFormat.format(Messages.getServerString("LQEFileConfigBuilder.loadConfigFailed"),
                    root), e);
            return null;
        }

        _logger.debug(MessageFormat.format(
                Messages.getServerString("LQEFileConfigBuilder.noConfigFiles"), filename, root));
        return null;
    }

    private static boolean configureLog4j(String loggingPropFile) {
        try {
            // PropertyConfigurator is located by name and its static configure(String) is invoked
            // reflectively. A missing class, a missing method or any exception from configuring is
            // caught, logged and reported as false.
            Class<?> loggingConfigClass = Class.forName("org.apache.log4j.PropertyConfigurator"); //$NON-NLS-1$
            Method m = loggingConfigClass.getDeclaredMethod("configure", String.class); //$NON-NLS-1$
            m.invoke(null, loggingPropFile);
            return true;
        } catch (Exception e) {
            _logger.error(MessageFormat.format(
                    Messages.getServerString("LQEFileConfigurationBuilder.loadFailed"), loggingPropFile), //$NON-NLS-1$
                    e);
            return false;
        }
    }

    public static void configureLogging( String contextpath ) {
        // A null contextpath passes this check but then fails on startsWith below with a
        // NullPointerException.
        String contextroot = contextpath;
        if ( contextroot != null && contextroot.length() > 0 && contextroot.startsWith( "/" ) ) {
            contextroot = contextroot.substring( 1 );
        }

        // Sanitize context
        String context = contextroot.startsWith("/") ? contextroot.substring(1) : contextroot;
        // Up to two leading slashes are removed for the property name: "//ldx" gives contextroot
        // "/ldx" and context "ldx", whereas the other methods strip only one.
        String propertyName = String.format( LQEFileConfigurationBuilder.LQE_CONFIG_LOC_PROP_NAME_FMT, context );
        String lqeconfig = System.getProperty( propertyName );

        String jazzconfig = System.getProperty( JAZZ_HOME );

        // log4j.properties is taken from the context location first. If it is not found there, or
        // configuring from it returns false, the JAZZ_HOME copy is tried and its outcome ignored.
        // Nothing happens when neither property is set.
        if ( lqeconfig != null && lqeconfig.length() > 0 ) {
            String log4j = getFileFromPath( lqeconfig, contextroot, LQEFileConfigurationBuilder.LOG4J_FILENAME );
            if (log4j != null && configureLog4j(log4j)) {
                return;
            }
        }

        if ( jazzconfig != null && jazzconfig.length() > 0 ) {
            String log4j = getFileFromPath(jazzconfig, contextroot, LQEFileConfigurationBuilder.LOG4J_FILENAME);
            if (log4j != null) {
                configureLog4j(log4j);
            }
        }
    }

    public static void shutdownLogging() {
        // Shuts down log4j through LogManager, which closes its appenders.
        LogManager.shutdown();
    }

    /**
     * Copies each key with its raw value from getProperty, so a multi-valued key is stored as a
     * list object rather than a string, and Properties.getProperty returns null for it. A null
     * configuration gives null, and an empty one gives an empty Properties.
     */
    public static Properties toProperties(Configuration fileConfig) {
        Properties props = null;
        if( fileConfig != null ){
            props = new Properties();
            Iterator<?> iterator = fileConfig.getKeys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next(); // get key
                props.put(key, fileConfig.getProperty(key));
            }
            return props;
        }
        return props;
    }

}

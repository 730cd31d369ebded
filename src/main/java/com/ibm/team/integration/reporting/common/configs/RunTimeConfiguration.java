package com.ibm.team.integration.reporting.common.configs;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The configuration class for run time configurations
 */
public class RunTimeConfiguration {

    // the singleton instance
    private static RunTimeConfiguration      instance = null;

    /**
     * Only this object's monitor is used, through synchronized. Its read and write locks are not
     * used.
     */
    private static ReadWriteLock             _lock    = new ReentrantReadWriteLock(true);

    // optional connection and socket timeouts (in seconds)
    public static final String               CONNECTION_TIMEOUT_KEY = "connectionTimeout";
    public static final String               SOCKET_TIMEOUT_KEY     = "socketTimeout";

    private Properties                       configProps     = new Properties();

    private static final Log                 _logger         = LogFactory.getLog(RunTimeConfiguration.class.getName());


    /**
     * Prevents instantiation.
     */
    private RunTimeConfiguration() {
    }

    /**
     * @return The single instance of this class.
     */
    public static RunTimeConfiguration getInstance() {
        // Creation happens under the lock so that concurrent callers share one instance.
        synchronized (_lock) {
            if (instance == null) {
                instance = new RunTimeConfiguration();
            }
        }
        return instance;
    }
    
    /**
     * Loads the run time properties from the given file.
     * 
     * @param configFile
     *            The configuration file to load.
     * @throws IOException 
     */
    public void loadProperties(String configFile) throws IOException {
        synchronized (_lock) {
            FileInputStream in = null;
            try{
                in = new FileInputStream(configFile);
                // Loading adds to the existing properties. Keys in a later file override earlier
                // values, and other keys are kept.
                configProps.load(in);
            }finally{
                if (in != null) {
                    // The stream is closed even if load throws, and the IOException still
                    // propagates.
                    in.close();
                }	
            }
        }
     }
    
    
    /**
     * Gets the connection timeout (msec)
     * @return the timeout (msec), or -1 if not configured
     */
    public int getConnectionTimeout() {
        // This read takes no lock. Properties is a Hashtable, whose getProperty is synchronized.
        String connectionTimeoutStr = configProps.getProperty(CONNECTION_TIMEOUT_KEY);
        if( connectionTimeoutStr != null) {
            // The value is in seconds, e.g. "30" gives 30000 ms. A non-numeric value throws
            // NumberFormatException.
            return Integer.parseInt(connectionTimeoutStr) * 1000;                
        }
        
        return -1;
    }
    
    /**
     * Gets the socket timeout (msec)
     * @return the timeout (msec), or -1 if not configured
     */
    public int getSocketTimeout() {
        String connectionTimeoutStr = configProps.getProperty(SOCKET_TIMEOUT_KEY);
        if( connectionTimeoutStr != null) {
            // Same conversion as the connection timeout, e.g. "60" gives 60000 ms.
            return Integer.parseInt(connectionTimeoutStr) * 1000;                
        }
        
        return -1;
    }

}

package com.ibm.team.jfs.app.distributed;

import com.ibm.team.jfs.app.distributed.internal.members.nls.Messages;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Works out this server's node id and the cluster flag, both from JVM system properties.
 */
public class NodeIdUtil {
    
    private static final String IS_IN_CLUSTER_SYS_PROPERTY = "com.ibm.team.repository.service.internal.distributed.isInCluster"; //$NON-NLS-1$
    private static final String NODE_ID_SYSTEM_PROPERTY = "com.ibm.team.repository.cluster.nodeId"; //$NON-NLS-1$

    /**
     * If there is an explicit node id specified, use that as the node id.
     * Otherwise, use the host name or IP address (if one can be determined).
     * Otherwise, use a place holder value.
     * 
     * @return the human-readable node id for this server.
     */
    public static String getHumanReadableNodeId() {
        // An explicit node id always takes precedence over anything discovered from the network.
        String nid = getNodeIdSystemProperty();
        if (nid != null) {
            return nid;
        }
        
        // Loopback names are skipped, so the lookup falls through rather than reporting
        // "localhost" as the node id.
        nid = getHostnameOrIpAddressSimple();
        if (nid != null) {
            return nid;
        }
        
        nid = getHostnameOrIpAddressFromInterfaces();
        if (nid != null) {
            return nid;
        }

        return Messages.getServerString("CacheService.UnnamedNode");
    }


    /**
     * Get node id from system property.
     * @return node id from system property if it's set; null otherwise.
     */
    public static String getNodeIdSystemProperty() {
        return System.getProperty(NODE_ID_SYSTEM_PROPERTY);
    }
    
    /**
     * Gets the local hostname or IP address, if one is readily available.
     * @return local hostname or IP address or null.
     */
    private static String getHostnameOrIpAddressSimple() {
        InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            return null;
        }
        String potentialName = inetAddress.getHostName();
        if (isLocalhost(potentialName)) {
            return null;
        }

        return potentialName;
    }
    
    /**
     * Gets the hostname or IP address of an interface.  It prefers the hostname, if available,
     * otherwise, it uses the string form of the IP address.
     * @return the first hostname or IP address in sorted order, or null if none was found.
     */
    private static String getHostnameOrIpAddressFromInterfaces() {
        // Addresses that resolve to no name are kept apart from real host names. A host name is
        // always preferred over a bare address.
        List<String> inetStrings = new ArrayList<String>(2);
        List<String> hostnames = new ArrayList<String>(2);
        Enumeration<NetworkInterface> interfaces;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            return null;
        }
        while (interfaces.hasMoreElements()) {
          NetworkInterface nInterface = interfaces.nextElement();
          Enumeration<InetAddress> inetAddresses = nInterface.getInetAddresses();
          while (inetAddresses.hasMoreElements()) {
              InetAddress inetAddress = inetAddresses.nextElement();
              String hostname = inetAddress.getHostName();
              if (isLocalhost(hostname)) {
                  continue;
              }
              String inetString = inetAddress.getHostAddress();
              // getHostName returns the textual address when no name can be resolved. Equality
              // therefore means the address has no name.
              if (inetString.equals(hostname)) {
                  inetStrings.add(inetString);
              }
              else {
                  hostnames.add(hostname);
              }
          }
        }
        if (hostnames.isEmpty()) {
            if (inetStrings.isEmpty()) {
                return null;
            }
            Collections.sort(inetStrings);
            return inetStrings.get(0);
        }
        // Sorting makes the choice independent of interface enumeration order. For example,
        // ["node-b", "node-a"] yields "node-a".
        Collections.sort(hostnames);
        return hostnames.get(0);
    }
    
    private static boolean isLocalhost(String name) {
        if (name.startsWith("localhost") || name.equals("127.0.0.1")) {
            return true;
        }
        return false;
    }

    public static boolean isClusteringEnabled() {
        // Boolean.getBoolean is true only if the property equals "true", ignoring case. An unset
        // property gives false.
        return Boolean.getBoolean(IS_IN_CLUSTER_SYS_PROPERTY);
    }
    
    /**
     * This sets a JVM-wide property, so it affects every caller in the process.
     */
    public static void setInCluster(boolean isInCluster) {
        System.setProperty(IS_IN_CLUSTER_SYS_PROPERTY, Boolean.toString(isInCluster));
    }

}

package com.ibm.team.jis.lqe.util;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyAlreadyExistsException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyNotFoundException;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.VersionMismatchException;
import com.ibm.team.integration.lqe.lib.kvstore.id.ConfigStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.id.StoreIdFactory;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.nodeutils.INode;
import com.ibm.team.integration.lqe.lib.nodeutils.pojo.Node;
import com.ibm.team.integration.lqe.lib.nodeutils.pojo.NodeKey;
import com.ibm.team.integration.lqe.lib.utils.config.ILqeFileConfiguration;
import com.ibm.team.jis.lqe.config.utils.LQEFileConfigurationBuilder;
import com.ibm.team.jis.lqe.nls.Messages;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.ServletContext;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Node utils
 */
public class NodeUtil {

  public static final Log logger = LogFactory.getLog(NodeUtil.class);


  /**
   * If a node id is found in file config, 1) clear the property, and 2) return its value.
   * 
   * @param sc servlet context
   * @return node id as the value of lqe.node.id in the file config of the servlet context, or null if there is no node id property
   * @throws ConfigurationException
   */
  private static String updateNodeIdInFileConfig(ServletContext sc) throws ConfigurationException {
    // Moves a node id out of the servlet context's main file config. It returns the value and
    // removes it there, so only the dedicated "lqe.node.id" file carries it afterwards. It
    // requires the "lqe.fileconfig" attribute; without it an IllegalStateException is thrown. It
    // returns null when the property is absent.
    if (sc == null) {
      throw new IllegalArgumentException("Servlet context can not be null");
    }
    
    // fileConfig should be available in the servlet context
    ILqeFileConfiguration fileConfig = (ILqeFileConfiguration) sc.getAttribute("lqe.fileconfig");
    
    if (fileConfig == null) {
      throw new IllegalStateException("Failed to find the fileConfig in the servlet context.");
    }
    
    // check whether the file config has a node id field
    if (fileConfig.containsKey("lqe.node.id")) {
      String id = fileConfig.getString("lqe.node.id");
      fileConfig.clearProperty("lqe.node.id");
      
      // Persist the removal before returning, so the main file config no longer holds the id.
      fileConfig.save();
      return id;
    } else {
      // node id property does not exists
      return null;
    }
  }

  /**
   * Restore the given node id into the lqe.node.id property of the file config and the servlet context.
   * 
   * @param sc servlet context
   * @param nodeId node id of an existing node from backup data
   * @throws ConfigurationException
   */
  public static void restoreNodeId(ServletContext sc, String nodeId) throws ConfigurationException {
    // Writes an id taken from backup data. The order is: drop any id left in the main file config,
    // publish it to the servlet context, then write it to the dedicated file.
    if (sc == null) {
      throw new IllegalArgumentException("Servlet context can not be null");
    }
    
    if (nodeId == null || nodeId.isEmpty()) {
      throw new IllegalArgumentException("nodeId context can not be null or empty");
    }
    
    ILqeFileConfiguration fileConfig = LQEFileConfigurationBuilder.buildLQEConfiguration(sc.getContextPath(), "lqe.node.id", true);
    
    if (fileConfig == null) {
      throw new IllegalStateException("Failed to find the file, lqe.node.id");
    }

    // clear node id from the servlet context's file config, if the node id property exists there.
    updateNodeIdInFileConfig(sc);
    
    sc.setAttribute("lqe.node.id", nodeId);
    
    fileConfig.setProperty("lqe.node.id", nodeId);
    // cleanup for node name, node.name is not used.
    fileConfig.clearProperty("lqe.node.name");
    fileConfig.save();
  }

  /**
   * Determine the node id and node name and make sure a node entry exists in the config store.
   * 
   * The node id is taken from the file config if present, otherwise a random UUID is used.
   * The node name is taken from the file config if present, otherwise the host name (with a
   * numeric suffix if another node already uses it), otherwise the node id.
   * 
   * @param sc servlet context
   * @throws ConfigurationException
   * @throws KeyValueStoreException
   */
  public static void setupNodeId(ServletContext sc)
      throws ConfigurationException, KeyValueStoreException, JSONException, KeyAlreadyExistsException {

    // Node id precedence is: dedicated file, then the value moved out of the main file config,
    // then a random UUID. An existing store entry keeps its stored name. The computed name is used
    // only when the entry is created.
    if (sc == null) {
      throw new IllegalArgumentException("Servlet context can not be null");
    }
    
    ILqeFileConfiguration fileConfig = LQEFileConfigurationBuilder.buildLQEConfiguration(sc.getContextPath(), "lqe.node.id", true);
    
    if (fileConfig == null) {
      throw new IllegalStateException("Failed to find the file, lqe.node.id");
    }
    
    IKeyValueStore<ConfigStoreId>configKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
    
    if (configKVStore == null) {
      throw new IllegalStateException("configKVStore can not be null");
    }
    
    // This runs before the dedicated-file check so the old property is cleared even when the
    // dedicated file wins. It also makes the "lqe.fileconfig" attribute a precondition of this
    // method.
    String nodeId = updateNodeIdInFileConfig(sc);

    // use node id from the file config, if one exists
    if (fileConfig.containsKey("lqe.node.id")) {
      nodeId = fileConfig.getString("lqe.node.id");
      logger.debug("Using node id, " + nodeId);
    }
    
    // if node id is not found from file config, then use a random one.
    if (nodeId == null || nodeId.isEmpty()) {
      nodeId = UUID.randomUUID().toString();
      logger.debug("Using default node id, " + nodeId);
    }
    
    // getNodeIndexing later reads the node id from this attribute.
    sc.setAttribute("lqe.node.id", nodeId);
    
    String name = null;
    // use node name, if one exists
    if (fileConfig.containsKey("lqe.node.name")) {
      name = fileConfig.getString("lqe.node.name");
      logger.debug("Using node name, " + name);
    }
    
    // If node name is not defined in the file config, try the hostname, appending '-<n>' if an existing node already uses it.
    // If no hostname is available either, use the node id as the node name.
    
    if (name == null || name.isEmpty()) {
      try {
        name = InetAddress.getLocalHost().getHostName();
        // Make sure no other node entry uses this name
        Set<String> existingNames = new HashSet<String>();
        
        // collect existing node names
        Map<String, INode> nodes = getNodesFromStorage(configKVStore);
        for (INode n: nodes.values()) {
          existingNames.add(n.getName());
        }
        if (existingNames.contains(name)) {
          int i; 
          // This ends because the set of existing names is finite.
          for (i = 1; existingNames.contains(String.format("%s-%d", name, i)); i++) { 
              // increase i until we find an unused name
          }
          name = String.format("%s-%d", name, i);
        }
      }
      catch (UnknownHostException e) {
        // hostname not available
        name = null;
      }
      
      // just use node id. 
      if (name == null || name.isEmpty()) {
        name = nodeId;
      }
    } 
    
    try {
      NodeKey nodeKey = new NodeKey(nodeId);
      String key = nodeKey.toString();
      KeyValuePair kvp = null;
      
      try {
        // An existing entry is kept as is, except for the timezone.
        kvp = configKVStore.get(key);
        // node id exists
        logger.debug("Node entry exists with key, " + key);
        Node node = new Node(kvp.value);
        
        // This is the JVM default timezone, checked on every start. forceSet writes without a
        // version check.
        String tz = new GregorianCalendar().getTimeZone().getID();
        if (!tz.equals(node.getTimezoneId())) {
          // Correct existing node entries with a missing or different timezone ID.
          logger.debug("Node entry has a missing or incorrect timezone id. Correcting the node entry.");
          node.setTimezoneId(tz);
          configKVStore.forceSet(nodeKey.toString(), node.toBytes());
        }
      } catch (KeyNotFoundException e) {
        // add fails with KeyAlreadyExistsException if another process created the key since the
        // get above. That case is logged and rethrown.
        Node node = new Node(name);
                
        configKVStore.add(nodeKey.toString(), node.toBytes());
        logger.debug("Added new node entry with key, " + key);
      }
    } catch (KeyValueStoreException e) {
      logger.error(Messages.getServerString("NodeUtil.error.db"), e);
      throw e;
    } catch (JSONException e) {
      logger.error(Messages.getServerString("NodeUtil.error.json"), e);
      throw e;
    } catch (KeyAlreadyExistsException e) {
      logger.error(Messages.getServerString("NodeUtil.error.create"), e);
      throw e;
    }

    // This is reached only if the store step succeeded. If it throws, a freshly generated UUID is
    // not saved and the next start generates another.
    fileConfig.setProperty("lqe.node.id", nodeId);
    // cleanup for node name, node.name is not used.
    fileConfig.clearProperty("lqe.node.name");
    fileConfig.save();

  }


  /**
   * The update is version-checked. If the entry is missing or its version changed after the read,
   * nothing is written and no exception is thrown. A null nodeId gives IllegalStateException.
   */
  public static void setNodeIndexing(IKeyValueStore<ConfigStoreId> configKVStore,String nodeId, boolean isIndexing) throws KeyValueStoreException, JSONException {
    if (configKVStore == null) {
      throw new IllegalStateException("configKVStore can not be null");
    }
    
    if (nodeId == null) {
      throw new IllegalStateException("nodeId can not be null");
    }

    
    try {
      NodeKey nodeKey = new NodeKey(nodeId);
      String key = nodeKey.toString();
      KeyValuePair kvp = null;

      kvp = configKVStore.get(key);
      Node node = new Node(kvp.value);
      node.setIndexing(isIndexing);
      // This succeeds only if the stored version still equals the one read above.
      configKVStore.set(key, node.toBytes(),kvp.version); 

     } catch (KeyValueStoreException e) {
      logger.error(Messages.getServerString("NodeUtil.error.db"), e);
      throw e;
    } catch (JSONException e) {
      logger.error(Messages.getServerString("NodeUtil.error.json"), e);
      throw e;
    } catch (KeyNotFoundException e2) {
      // do nothing
    } catch (VersionMismatchException e1) {
      // do nothing
    }
  }


	  /**
	   * This is the same version-checked update as setNodeIndexing, but for the pgs flag. Missing
	   * entries and version conflicts are silently skipped.
	   */
	  public static void setNodePgsIndexing(IKeyValueStore<ConfigStoreId> configKVStore,String nodeId, boolean isIndexing) throws KeyValueStoreException, JSONException {
	    if (configKVStore == null) {
	      throw new IllegalStateException("configKVStore can not be null");
	    }
	    
	    if (nodeId == null) {
	      throw new IllegalStateException("nodeId can not be null");
	    }

	    
	    try {
	      NodeKey nodeKey = new NodeKey(nodeId);
	      String key = nodeKey.toString();
	      KeyValuePair kvp = null;

	      kvp = configKVStore.get(key);
	      Node node = new Node(kvp.value);
	      node.setPgsIndexing(isIndexing);
	      configKVStore.set(key, node.toBytes(),kvp.version); 

	     } catch (KeyValueStoreException e) {
	      logger.error(Messages.getServerString("NodeUtil.error.db"), e);
	      throw e;
	    } catch (JSONException e) {
	      logger.error(Messages.getServerString("NodeUtil.error.json"), e);
	      throw e;
	    } catch (KeyNotFoundException e2) {
	      // do nothing
	    } catch (VersionMismatchException e1) {
	      // do nothing
	    }
	  }



	
  /**
   * Ensures the fixed "PropertyGraph" entry exists, named "Property Graph" with indexing off.
   * Repeated or concurrent calls are harmless because an existing key is left untouched.
   */
  public static void setupPgsNodeId(IKeyValueStore<ConfigStoreId> configKVStore) throws KeyValueStoreException, JSONException {


    if (configKVStore == null) {
      throw new IllegalStateException("configKVStore can not be null");
    }
    
    
    try {
      NodeKey nodeKey = new NodeKey("PropertyGraph");
      String key = nodeKey.toString();
      KeyValuePair kvp = null;
      
      try {

        kvp = configKVStore.get(key);
        // node id exists. nothing to do
        logger.debug("Node entry exists with key, " + key);
      } catch (KeyNotFoundException e) {
    	  Node node = new Node("Property Graph");
    	  node.setIndexing(false);
          
          configKVStore.add(nodeKey.toString(), node.toBytes());
          logger.debug("Added new node entry with key, " + key);
      }
    } catch (KeyValueStoreException e) {
      logger.error(Messages.getServerString("NodeUtil.error.db"), e);
      throw e;
    } catch (JSONException e) {
      logger.error(Messages.getServerString("NodeUtil.error.json"), e);
      throw e;
    } catch (KeyAlreadyExistsException e) {
      // entry already exists, nothing to do
    }

  }
  
  /**
   * Get a node name using a nodeId 
   * @param lqeConfigReader A reader from the Config store 
   * @param nodeId The ID of the node you want to get the name of
   * @return Node name if found or node ID if not found.  
   */
  public static String getNodeName(IKVStoreReader<ConfigStoreId> lqeConfigReader, String nodeId) {
    // The reader signals a missing key with null, where IKeyValueStore throws
    // KeyNotFoundException. Only a stored name is HTML-escaped. A missing entry or unreadable JSON
    // returns the node id as given.
    if (lqeConfigReader == null) {
      throw new IllegalArgumentException("lqeConfigReader can not be null");
    }
    
    if (nodeId == null || nodeId.isEmpty()) {
      throw new IllegalArgumentException("nodeId can not be null or empty");
    }

    NodeKey nodeKey = new NodeKey(nodeId);
    KeyValuePair kvp = lqeConfigReader.get(nodeKey.toString());

    try {
      if (kvp == null) {
        return nodeId;
      }

      return StringEscapeUtils.escapeHtml4(new Node(kvp.value).getName());
    }
    catch (JSONException e) {
      logger.error("An internal error occured while deserializing node metadata for node id, " + nodeId, e);
    }
    
    return nodeId;
  }

  public static Map<String, INode> getPgsNodes(IKVStoreReader<ConfigStoreId> lqeConfigReader) throws JSONException {
	    if (lqeConfigReader == null) {
	      throw new IllegalArgumentException("lqeConfigReader can not be null");
	    }
	    
	    Map<String, INode> nodes = new HashMap<String, INode>();
	    
	    // Only the "PropertyGraph" entry passes the filter below, so the map has at most one
	    // element.
	    List<KeyValuePair> kvps = lqeConfigReader.find("node%");
	    for (KeyValuePair kvp : kvps) {
	      NodeKey nodeKey = NodeKey.fromKey(kvp.key);
	      
	      if (!nodeKey.getNodeId().equals("PropertyGraph")) continue;
	      INode node = new Node(kvp.value);
	      nodes.put(nodeKey.getNodeId(), node);
	    }    

	    return nodes;
	  }


  /**
   * Every entry matching "node%" except the "PropertyGraph" entry.
   */
  public static Map<String, INode> getLqeNodes(IKVStoreReader<ConfigStoreId> lqeConfigReader) throws JSONException {
    if (lqeConfigReader == null) {
      throw new IllegalArgumentException("lqeConfigReader can not be null");
    }
    
    Map<String, INode> nodes = new HashMap<String, INode>();
    
    List<KeyValuePair> kvps = lqeConfigReader.find("node%");
    for (KeyValuePair kvp : kvps) {
      NodeKey nodeKey = NodeKey.fromKey(kvp.key);
      
      if (nodeKey.getNodeId().equals("PropertyGraph")) continue;
      INode node = new Node(kvp.value);
      nodes.put(nodeKey.getNodeId(), node);
    }    

    return nodes;
  }
  
  /**
   * Every entry matching "node%", including "PropertyGraph", keyed by node id.
   */
  public static Map<String, INode> getNodes(IKVStoreReader<ConfigStoreId> lqeConfigReader) throws JSONException {
    if (lqeConfigReader == null) {
      throw new IllegalArgumentException("lqeConfigReader can not be null");
    }
    
    Map<String, INode> nodes = new HashMap<String, INode>();
    
    List<KeyValuePair> kvps = lqeConfigReader.find("node%");
    for (KeyValuePair kvp : kvps) {
      NodeKey nodeKey = NodeKey.fromKey(kvp.key);
      
      INode node = new Node(kvp.value);
      nodes.put(nodeKey.getNodeId(), node);
    }    

    return nodes;
  }
  
  /**
   * Get details about one specific node
   * @param lqeConfigReader A reader from the Config store 
   * @param nodeId The ID of the node to retrieve
   * @return Node object or null if the node is not found
   * @throws JSONException
   */
  public static INode getNode(IKVStoreReader<ConfigStoreId> lqeConfigReader, String nodeId) throws JSONException {
    if (lqeConfigReader == null) {
      throw new IllegalArgumentException("lqeConfigReader can not be null");
    }
    
    if (nodeId == null || nodeId.isEmpty()) {
      throw new IllegalArgumentException("nodeId can not be null or empty");
    }

    
    // Reader lookups return null for a missing key, which is passed on as null.
    KeyValuePair kvp = lqeConfigReader.get(new NodeKey(nodeId).toString());
    
    if (kvp == null) {
      return null;
    }

    // de-serialize node metadata
    return new Node(kvp.value);
  }
  /**
   * Get details about one specific node
   * @param lqeConfigStore A store from the Config store 
   * @param nodeId The ID of the node to retrieve
   * @return Node object or null if the node is not found
   * @throws KeyValueStoreException 
   * @throws JSONException
   */
  public static INode getNode(IKeyValueStore<ConfigStoreId> lqeConfigStore, String nodeId) throws KeyValueStoreException, JSONException {
    if (lqeConfigStore == null) {
      throw new IllegalArgumentException("lqeConfigStore can not be null");
    }
    
    if (nodeId == null || nodeId.isEmpty()) {
      throw new IllegalArgumentException("nodeId can not be null or empty");
    }

    KeyValuePair kvp;
    try {
      // The store throws for a missing key; it is mapped to null to match the reader overload.
      kvp = lqeConfigStore.get(new NodeKey(nodeId).toString());
    } catch (KeyNotFoundException e) {
      return null;
    }

    // de-serialize node metadata
    return new Node(kvp.value);
  }
  
  /**
   * This is the store-backed equivalent of getLqeNodes, excluding "PropertyGraph".
   */
  public static Map<String, INode> getLqeNodesFromStorage(IKeyValueStore<ConfigStoreId> lqeConfigStore) throws JSONException, KeyValueStoreException {
    if (lqeConfigStore == null) {
      throw new IllegalArgumentException("lqeConfigReader can not be null");
    }
    Map<String, INode> nodes = new HashMap<String, INode>();
    List<KeyValuePair> kvps = lqeConfigStore.find("node%", null, null);
    for (KeyValuePair kvp : kvps) {        
      NodeKey nodeKey = NodeKey.fromKey(kvp.key);
      if (nodeKey.getNodeId().equals("PropertyGraph")) continue;
      INode node = new Node(kvp.value);
      nodes.put(nodeKey.getNodeId(), node);
    }
    
    
    return nodes;
  }
  
  /**
   * This is the store-backed equivalent of getNodes, including "PropertyGraph"; setupNodeId uses
   * it to find names already taken.
   */
  public static Map<String, INode> getNodesFromStorage(IKeyValueStore<ConfigStoreId> lqeConfigStore) throws JSONException, KeyValueStoreException {
    if (lqeConfigStore == null) {
      throw new IllegalArgumentException("lqeConfigReader can not be null");
    }
    Map<String, INode> nodes = new HashMap<String, INode>();
    List<KeyValuePair> kvps = lqeConfigStore.find("node%", null, null);
    for (KeyValuePair kvp : kvps) {        
      NodeKey nodeKey = NodeKey.fromKey(kvp.key);
      INode node = new Node(kvp.value);
      nodes.put(nodeKey.getNodeId(), node);
    }
    
    
    return nodes;
  }


  /**
   * 
   * @param nodes map of INode objects with their names
   * @return sorted String array of node ids 
   */
  public static String[] getSortedNodeIds(final Map<String, INode>nodes) {
    // Every key must map to a node with a non-null name. Ids are sorted by name, and by id when
    // names are equal, so the order is stable. Example: {b:"x", a:"x", c:"w"} gives [c, a, b].
    String[] ids = nodes.keySet().toArray(new String[nodes.size()]);
    Arrays.sort(ids, new Comparator<String>() {
      @Override
      public int compare(String s1, String s2) {
        INode node1 = nodes.get(s1);
        INode node2 = nodes.get(s2);
        
        if(node1.getName().equals(node2.getName())) {
          return s1.compareTo(s2);
        }
        
        return node1.getName().compareTo(node2.getName());
      }
    });
    
    return ids;
  }

  
  /**
   * The "Property Graph" entry is included; entries are ordered as in getSortedNodeIds.
   */
  public static JSONArray getNodesAsJson(IKeyValueStore<ConfigStoreId> lqeConfigStore) throws JSONException, IOException {
    if (lqeConfigStore == null) {
      throw new IllegalArgumentException("lqeConfigReader can not be null");
    }
    
    Map<String, INode>nodes = getNodesFromStorage(lqeConfigStore);
    
    String[] nodeIds = getSortedNodeIds(nodes);
    
    JSONArray allNodesJson = new JSONArray();
    for(String nodeId : nodeIds) {
      JSONObject nodeStatusJson = new JSONObject();
      nodeStatusJson.put("nodeId", nodeId);
      nodeStatusJson.put("nodeName", nodes.get(nodeId).getName());
      allNodesJson.add(nodeStatusJson);
    }
    return allNodesJson;
  }

  /**
   * This never throws for store or JSON errors; it logs them. The result then keeps the defaults
   * pgs=false, tdb=true, as it also does when the node entry is missing.
   */
  public static JSONObject getNodeIndexing(ServletContext sc) {

	 if (sc == null) {
	      throw new IllegalArgumentException("Servlet context can not be null");
	    }
	  IKeyValueStore<ConfigStoreId>configKVStore = SCUtil.lookupStoreByName(sc, StoreIdFactory.Config);
	    
	    if (configKVStore == null) {
	      throw new IllegalStateException("configKVStore can not be null");
	    }
	  
	 JSONObject json = new JSONObject();
	  
	  try {
		  json.put("pgs", false);
		  json.put("tdb", true);
		 
		   // get the node id from the servlet context
		   String nodeId = (String)sc.getAttribute("lqe.node.id");
		  
	      NodeKey nodeKey = new NodeKey(nodeId);
	      String key = nodeKey.toString();
	      KeyValuePair kvp = null;

	      kvp = configKVStore.get(key);
			Node node = new Node(kvp.value);
			json.put("tdb", node.isIndexing());
		    json.put("pgs", node.isPgsIndexing());
	    } catch (KeyValueStoreException e) {
	      logger.error("",e);
	    } catch (JSONException e) {
	      logger.error("",e);
	    } catch (KeyNotFoundException e2) {
	      logger.error("",e2);
	    }
	   
	     return json;
	  }
  

}

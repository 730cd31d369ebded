package com.ibm.team.jis.lqe.util;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.jis.lqe.web.ConfigUtil;

import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Access to per-application objects kept as servlet context attributes.
 */
public class SCUtil {
  
  /**
   * Get the product display name, e.g. IBM Engineering Lifecycle Query Engine, or IBM Engineering Link Index Provider.
   * @param sc ServletContext
   * @return String to use as the full product name
   */
  public static String getProductName(ServletContext sc) {
    // The product wording depends only on ConfigUtil.isLinkIndexProvider; the three getters stay
    // consistent with each other.
    return ConfigUtil.isLinkIndexProvider(sc)
      ? "IBM Engineering Link Index Provider"
      : "IBM Engineering Lifecycle Query Engine";
  }

  /**
   * Get the product short display name, e.g. Lifecycle Query Engine, or Link Index Provider.
   * @param sc ServletContext
   * @return String to use as the short product name
   */
  public static String getProductShortName(ServletContext sc) {
    return ConfigUtil.isLinkIndexProvider(sc)
      ? "Link Index Provider"
      : "Lifecycle Query Engine";
  }

  /**
   * Get the product abbreviation, e.g. LQE or LDX.
   * @param sc ServletContext
   * @return String to use as the product name abbreviation
   */
  public static String getProductAbbreviation(ServletContext sc) {
    return ConfigUtil.isLinkIndexProvider(sc)
      ? "LDX"
      : "LQE";
  }

  /**
   * Returns null rather than throwing when storeId is null, "lqe.kv.stores" is unset, or no store
   * is registered for the id. Callers check for null.
   */
  public static <S extends IKeyValueStoreId> IKeyValueStore<S> 
  lookupStoreByName(ServletContext sc, S storeId) {
    
    if (sc == null) {
      throw new IllegalArgumentException("sc must not be null");
    }
    if (storeId == null) {
      return null;
    }
    @SuppressWarnings("unchecked")
    Map<IKeyValueStoreId, IKeyValueStore<?>> configs =
      (Map<IKeyValueStoreId, IKeyValueStore<?>>) sc.getAttribute("lqe.kv.stores");
    
    if ( (configs != null) && (configs.containsKey(storeId)) ) {
      // This cast is unchecked. A store registered under a different id type fails later, at the
      // caller, with ClassCastException.
      return (IKeyValueStore<S>) configs.get(storeId);
    }
    else {
      return null;
    }
  }

  /**
   * This mirrors lookupStoreByName for the "lqe.kv.readers" attribute, with the same null results.
   */
  public static <S extends IKeyValueStoreId> IKVStoreReader<S> 
  lookupReaderByName(ServletContext sc, S storeId) {
    
    if (sc == null) {
      throw new IllegalArgumentException("sc must not be null");
    }
    if (storeId == null) {
      return null;
    }
    @SuppressWarnings("unchecked")
    Map<IKeyValueStoreId, IKVStoreReader<?>> configs =
      (Map<IKeyValueStoreId, IKVStoreReader<?>>) sc.getAttribute("lqe.kv.readers");
    
    if ( (configs != null) && (configs.containsKey(storeId)) ) {
      return (IKVStoreReader<S>) configs.get(storeId);
    }
    else {
      return null;
    }
  }

  /**
   * Does nothing when no readers are registered. The attribute is not removed, so
   * lookupReaderByName still returns the shut-down readers afterwards.
   */
  public static void shutdownReaders(ServletContext sc) {
    
    if (sc == null) {
      throw new IllegalArgumentException("sc must not be null");
    }

    @SuppressWarnings("unchecked")
    Map<IKeyValueStoreId, IKVStoreReader<? extends IKeyValueStoreId>> readers =
      (Map<IKeyValueStoreId, IKVStoreReader<? extends IKeyValueStoreId>>) sc.getAttribute("lqe.kv.readers");
    
    if (readers != null) {
      KVFactory.shutdownReaders(readers);
    }
  }

}

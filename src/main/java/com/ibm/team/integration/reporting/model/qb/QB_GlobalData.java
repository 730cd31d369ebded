package com.ibm.team.integration.reporting.model.qb;

import java.util.HashMap;
import java.util.Map;

/**
 * Container for pre-resolved objects used during model/query creation and
 * generation.
 */
public class QB_GlobalData
{
  // Stored objects, keyed by their class
  private final Map<Class<?>, Object> dataMap;

  public QB_GlobalData()
  {
    this.dataMap = new HashMap<Class<?>, Object>();
  }

  public <T> void put(Class<T> key, T data)
  {
    // Holds one object per class key, so a later put for the same class replaces the earlier one.
    this.dataMap.put(key, data);
  }

  public <T> T get(Class<T> key)
  {
    // An absent key returns null. A stored value of the wrong type fails the cast.
    return key.cast(this.dataMap.get(key));
  }
}

/*
 * Builds JMX ObjectNames for MBeans: the isLdx flag picks the ldx or lqe domain, and MessageFormat
 * places the domain, the type and an optional name into "domain:type=…[,name=…]". Any malformed
 * result is rethrown unchecked.
 */
package com.ibm.team.jis.lqe.util;

import java.text.MessageFormat;

import javax.management.ObjectName;

/**
 *  Instances of this class are used to create {@link ObjectName}s for MBeans registered with the 
 *  platform {@link javax.management.MBeanServer}.
 */
public class ObjectNameFactory 
{
  public static final String LQE_DOMAIN = "com.ibm.team.jis.lqe";
  public static final String LDX_DOMAIN = "com.ibm.team.jis.ldx";
  public static final String INDEXING_AGENT_METRICS = "IndexingAgentMetrics";
  public static final String TYPE = "type";
  public static final String URL = "url";
  
  /**
   * Placeholders are {0} domain, {1} type and {2} name; for example ("IndexingAgentMetrics",
   * false) yields "com.ibm.team.jis.lqe:type=IndexingAgentMetrics".
   */
  private static final String OBJECT_NAME_FORMAT1 = "{0}:type={1}";
  private static final String OBJECT_NAME_FORMAT2 = "{0}:type={1},name={2}";
  
  public static ObjectName createObjectName(String type, boolean isLdx)
  {
    if (type == null) 
    {
      throw new IllegalArgumentException("type must not be null");
    }
    
    String objectName = MessageFormat.format(OBJECT_NAME_FORMAT1, isLdx ? LDX_DOMAIN : LQE_DOMAIN, type);
    
    try
    {
      return ObjectName.getInstance(objectName);
    }
    catch (Exception e)
    {
      // Values are inserted unquoted, so a type or name containing a comma or equals sign gives a
      // malformed name, which is reported here as IllegalArgumentException.
      throw new IllegalArgumentException(e);
    }    
  }

  public static ObjectName createObjectName(String type, String name, boolean isLdx) 
  {
    if (type == null) 
    {
      throw new IllegalArgumentException("type must not be null");
    }
    
    if (name == null)
    {
      throw new IllegalArgumentException("name must not be null");
    }
    
    String objectName = MessageFormat.format(OBJECT_NAME_FORMAT2, isLdx ? LDX_DOMAIN : LQE_DOMAIN, type, name);
    
    try
    {
      return ObjectName.getInstance(objectName);
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException(e);
    }    
  }
}

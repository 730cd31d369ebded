package com.ibm.team.integration.lqe.lib.health.nls;

import java.net.URL;

/**
 * Wraps a parent loader so that a resource which is absent under the requested name is searched
 * for under other names.
 */
class LocaleLookupClassLoader extends ClassLoader
{
  private final static String EN_PROPERTIES_SUFFIX = "_en.properties";
  private final static String PROPERTIES_SUFFIX = ".properties";
  
  /**
   * Changed after construction only when the cached wrapper had no prefix.
   */
  private String prefix = null;
  
  /**
   * Constructor
   * 
   * @param parent The real classloader to which all calls should be forwarded
   */
  LocaleLookupClassLoader(ClassLoader parent, String prefix)
  {
    super(parent);
    this.prefix = prefix;
  }
  
  public String getPrefix() {
    return prefix;
  }
  
  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  /**
   * Overrides the default implementation for retrieving resources
   * to force the English versions of the resources to be retrieved
   * when translated resources are not found.
   * 
   * {@inheritDoc}
   */
  @Override
  public java.net.URL getResource(String resName) {
    
    URL resource = null;
    
    // At most six lookups, stopping at the first hit: the name as given, then with "/" replaced by
    // ".", then the prefix followed by the dotted name. Each form is retried with "_en.properties"
    // replaced by ".properties".
    resource = super.getResource(resName);
    // The resource can not be found, try with the English version
    if(resource == null) {
      // Example: a/messages_en.properties is retried as a/messages.properties.
      String newResourceName = checkAndStripSuffix(resName, EN_PROPERTIES_SUFFIX, PROPERTIES_SUFFIX); 
      if(newResourceName != null){
        resource = super.getResource(newResourceName);
      }
    }
    
    // The resource can not be found
    if(resource == null){
      //Make the name with a . version
      String newResourceName = resName.replace('/', '.');
      resource = super.getResource(newResourceName);
      // The resource can not be found, try with the English version
      if(resource == null) {
        newResourceName = checkAndStripSuffix(newResourceName, EN_PROPERTIES_SUFFIX, PROPERTIES_SUFFIX); 
        if(newResourceName != null){
          resource = super.getResource(newResourceName);
        }
      }
    }
    
    // The resource can not be found; we are working with decorated names 
    if(resource == null && prefix != null){
      // Make the name with a . version and adding prefix at the beginning; e.g. __012.
      String newResourceName = prefix + resName.replace('/', '.');
      resource = super.getResource(newResourceName);
      // The resource can not be found, try with the English version
      if(resource == null) {
        newResourceName = checkAndStripSuffix(newResourceName, EN_PROPERTIES_SUFFIX, PROPERTIES_SUFFIX); 
        if(newResourceName != null){
          resource = super.getResource(newResourceName);
        }
      }
    }
    
    return resource;
    
  }
  
  /**
   * Returns null when the name does not end with checkSuffix, which skips that retry.
   */
  private String checkAndStripSuffix(String resName, String checkSuffix, String newSuffix){
    
    String newResourceName = null;
    if(resName != null && resName.endsWith(checkSuffix)){
      String withoutSuffix = resName.substring(0, resName.length()-checkSuffix.length());
      newResourceName = withoutSuffix + newSuffix;
    }
    
    return newResourceName;
  }
  
    
}

/*
 * Loads a class by name through the current thread's context class loader and creates an instance
 * with its no-argument constructor. A failure in either step is logged and yields null rather than
 * an exception, so callers must check the result.
 */
package com.ibm.team.integration.reporting.common.utils;

import org.apache.log4j.Logger;

public class ClassLoaderUtil { 
	   private static Logger logger = Logger.getLogger(ClassLoaderUtil.class.getName());        
       // static method to create instance of Class 
       public static Object createInstance(String className) { 
              Object instance = null;
              Class<?> clazz = null;
              try { 
                  clazz = Thread.currentThread().getContextClassLoader().loadClass(className); 
              } catch (Exception e) {
                  logger.error(e.toString());
              } 
              
              if (clazz != null){                        
                   try { 
                        instance = clazz.newInstance(); 
                   } catch (Exception e) {
                       logger.error(e.toString());
                   } 
              }
              return instance;
       } 
}

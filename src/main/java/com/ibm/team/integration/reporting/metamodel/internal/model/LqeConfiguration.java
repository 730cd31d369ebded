/*
 * Immutable value describing a configuration by URI, name, a required ConfigurationType, and a
 * project area URI and name that may be null, exposed through IConfiguration getters. Equality and
 * hashing use the URI alone, so instances sharing a URI are interchangeable as map keys even if
 * their name or type differ.
 */
package com.ibm.team.integration.reporting.metamodel.internal.model;

import com.ibm.team.integration.reporting.common.metamodel.ConfigurationType;
import com.ibm.team.integration.reporting.common.metamodel.IConfiguration;

public class LqeConfiguration implements IConfiguration 
{
   private final String uri;
   private final String name;
   private final ConfigurationType configurationType;
   private final String projectAreaUri;
   private final String projectAreaName;

   /**
    * The checks run in the order uri, name, configurationType, so when several are null the
    * NullPointerException message names the first of them.
    */
   public LqeConfiguration(String uri,String name,ConfigurationType configurationType,String projectAreaUri,String projectAreaName)
   {
      if(uri == null)
      {
         throw new NullPointerException("null uri");
      }
      if(name == null)
      {
         throw new NullPointerException("null name");
      }
      if(configurationType == null)
      {
         throw new NullPointerException("null configurationType");
      }
      this.uri = uri;
      this.name = name;
      this.configurationType = configurationType;
      this.projectAreaUri = projectAreaUri;
      this.projectAreaName = projectAreaName;
   }

   @Override
   public String getUri() {
      return this.uri;
   }

   @Override
   public String getName() {
      return this.name;
   }

   @Override
   public ConfigurationType getConfigurationType() {
      return this.configurationType;
   }

   @Override
   public String getProjectAreaUri()
   {
      return this.projectAreaUri;
   }

   @Override
   public String getProjectAreaName() {
      return this.projectAreaName;
   }

   @Override
   public boolean equals(Object other)
   {
      // Only LqeConfiguration instances, including subclasses, can match; an LqeComponent with the
      // same URI is not equal.
      if(other instanceof LqeConfiguration)
      {
         return this.uri.equals(((LqeConfiguration)other).getUri());
      }
      return false;
   }

   @Override
   public int hashCode()
   {
      return this.uri.hashCode();
   }

   @Override
   public String toString()
   {
      StringBuilder sb = new StringBuilder();
      sb.append(this.getClass().getSimpleName());
      // For uri "u1" and name "Main" this yields LqeConfiguration(u1,Main); the configuration type
      // and project area are left out.
      sb.append('(').append(this.uri).append(',').append(this.name).append(')');
      return sb.toString();
   }
   
}

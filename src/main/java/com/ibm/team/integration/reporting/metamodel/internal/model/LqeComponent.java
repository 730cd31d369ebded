/*
 * Immutable value holding a component's URI, name, project area URI and name (either may be null)
 * and a global flag, exposed through IComponent getters. Identity rests on the URI alone: equals
 * and hashCode compare only it, so two instances with the same URI but different names are equal
 * and collapse to one entry in hash sets or maps.
 */
package com.ibm.team.integration.reporting.metamodel.internal.model;

import com.ibm.team.integration.reporting.common.metamodel.IComponent;

public class LqeComponent implements IComponent
{

   private final String uri;

   private final String name;

   private final String projectAreaUri;

   private final String projectAreaName;

   private final boolean isGlobal;

   /**
    * uri must be non-null because equals and hashCode call methods on it; name is also required,
    * while both project area values are stored unchecked and may be null.
    */
   public LqeComponent(String uri, String name, String projectAreaUri, String projectAreaName, boolean isGlobal)
   {
      if (uri == null)
      {
         throw new NullPointerException("null uri");
      }
      if (name == null)
      {
         throw new NullPointerException("null name");
      }
      this.uri = uri;
      this.name = name;
      this.projectAreaUri = projectAreaUri;
      this.projectAreaName = projectAreaName;
      this.isGlobal = isGlobal;
   }

   @Override
   public String getUri()
   {
      return this.uri;
   }

   @Override
   public String getName()
   {
      return this.name;
   }

   @Override
   public String getProjectAreaUri()
   {
      return this.projectAreaUri;
   }

   @Override
   public String getProjectAreaName()
   {
      return this.projectAreaName;
   }

   @Override
   public boolean isGlobal()
   {
      return this.isGlobal;
   }

   @Override
   public boolean equals(Object other)
   {
      // Uses instanceof, so a subclass with the same URI also compares equal, but any other
      // IComponent implementation never does.
      if (other instanceof LqeComponent)
      {
         return this.uri.equals(((LqeComponent) other).getUri());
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
      sb.append('(').append(this.uri).append(',').append(this.name).append(')');
      return sb.toString();
   }

}

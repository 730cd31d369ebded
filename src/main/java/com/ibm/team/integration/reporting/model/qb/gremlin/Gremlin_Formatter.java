/*
 * Turns metamodel properties and short ids into Gremlin query text. Property ids that are not
 * references get a dot and a lowercase Java type name as a suffix. Prefixed short ids become a
 * prefix variable joined to a quoted local name. Each prefix seen this way is registered with the
 * main query held in the shared global data. URIs become double-quoted string literals.
 */
package com.ibm.team.integration.reporting.model.qb.gremlin;

import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.model.qb.QB_Formatter;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;
import com.ibm.team.integration.reporting.model.qb.QB_MainQuery;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Gremlin_Formatter extends QB_Formatter {

   /**
    * Keyed by XSD datatype URI, or by one of two fixed property ids. Several keys share a suffix:
    * xsd:int and xsd:integer both give "integer", and xsd:date and xsd:dateTime both give "date".
    * Locale.ENGLISH keeps the lowercasing independent of the default locale.
    */
   private final static Map<String, String> gremlinTypeSuffix;
   static {
      gremlinTypeSuffix = new HashMap<String, String>();
      gremlinTypeSuffix.put(XSD.xboolean.getURI(), Boolean.class.getSimpleName().toLowerCase(Locale.ENGLISH));
      gremlinTypeSuffix.put(XSD.date.getURI(), Date.class.getSimpleName().toLowerCase(Locale.ENGLISH));
      gremlinTypeSuffix.put(XSD.dateTime.getURI(), Date.class.getSimpleName().toLowerCase(Locale.ENGLISH));
      gremlinTypeSuffix.put(XSD.xdouble.getURI(), Double.class.getSimpleName().toLowerCase(Locale.ENGLISH));
      gremlinTypeSuffix.put(XSD.xfloat.getURI(), Float.class.getSimpleName().toLowerCase(Locale.ENGLISH));
      gremlinTypeSuffix.put(XSD.xint.getURI(), Integer.class.getSimpleName().toLowerCase(Locale.ENGLISH));
      gremlinTypeSuffix.put(XSD.integer.getURI(), Integer.class.getSimpleName().toLowerCase(Locale.ENGLISH));
      gremlinTypeSuffix.put(XSD.xlong.getURI(), Long.class.getSimpleName().toLowerCase(Locale.ENGLISH));
      gremlinTypeSuffix.put(XSD.xstring.getURI(), String.class.getSimpleName().toLowerCase(Locale.ENGLISH));

      // Properties that are not attributes are looked up by their own id, so these two ids get
      // ".string".
      gremlinTypeSuffix.put("merge:mergeShape", String.class.getSimpleName().toLowerCase(Locale.ENGLISH));
      gremlinTypeSuffix.put("rdf:type", String.class.getSimpleName().toLowerCase(Locale.ENGLISH));
   }

   public Gremlin_Formatter(QB_GlobalData globalData) {
      super(globalData);
   }

   @Override
   public boolean propertyIsReference(IMetaProperty property) {
      return super.propertyIsReference(property);
   }

   @Override
   public String getPropertyId(IMetaProperty property) {
      String propertyId = super.getPropertyId(property);

      if (!propertyIsReference(property)) {
         // Attributes are looked up by their datatype URI; all other properties are looked up by
         // their id.
         String key = property.isAttribute() ? property.getTypeURI() : propertyId;
         String attrType = gremlinTypeSuffix.get(key);

         // If it's unknown, just go with the base propertyId - there could be valid properties that we don't know about here
         if (attrType != null) {
            // For example, an attribute with id P and type xsd:long becomes "P.long".
            propertyId = propertyId + '.' + attrType;
         }
      }

      return propertyId;
   }

   @Override
   public String getTypeID(IMetaType type) {
      return super.getTypeID(type);
   }

   @Override
   public String formatID(String shortId) {
      String formattedId = shortId;
      
      // Only the first colon splits the id. A colon at index 0, or no colon at all, leaves the id
      // unchanged.
      int colon = shortId.indexOf(':');
      
      if (colon > 0) {
         // The prefix is recorded on the main query so that it can be declared ahead of the
         // traversal that uses it.
         QB_MainQuery mainQuery = getGlobalData(QB_MainQuery.class);
         
         String prefix = shortId.substring(0, colon);
         mainQuery.addPrefix(prefix);
         
         // For example, "dc:title" becomes dc+"title", a Gremlin string concatenation with the
         // prefix variable.
         formattedId = prefix + "+\"" + shortId.substring(colon + 1) + "\"";
      }
      
      return formattedId;
   }

   @Override
   public String formatURI(String uri) {
      return '"' + uri + '"';
   }

}

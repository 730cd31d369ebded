package com.ibm.team.integration.reporting.model.qb;

import com.hp.hpl.jena.sparql.vocabulary.FOAF;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.utils.SanitizeUtil;

/**
 * Abstraction for utilities for formatting queries.
 */
abstract public class QB_Formatter extends QB_Base
{
  public QB_Formatter(QB_GlobalData globalData)
  {
    super(globalData);
  }

  /**
   * @param property
   *          Property to check.
   * @return True if this property is a reference to something other than a
   *         literal, false otherwise.
   */
  public boolean propertyIsReference(IMetaProperty property)
  {
    // If the property is an attribute and not a tree or graph, then no
    // further links to get. Else there are links...
    IMetaProperty.EnumPropertyKind valueKind = property.getEnumPropertyKind();
    // Properties typed as FOAF Person are treated as dereferenceable, even when their declared
    // kind says otherwise.
    if (property.getTypeURI().equals(FOAF.Person.getURI()))
    {
      valueKind = IMetaProperty.EnumPropertyKind.DEREF_VALUES;
    }

    // Non-attributes are always references. Attributes count as references only when their kind is
    // DEREF_VALUES or DEREF_TREE_VALUES.
    boolean isReference =
            (!property.isAttribute() || (valueKind == IMetaProperty.EnumPropertyKind.DEREF_VALUES || (valueKind == IMetaProperty.EnumPropertyKind.DEREF_TREE_VALUES)));

    return isReference;
  }

  /**
   * @param property
   *          Property to get id for.
   * @return The short id with prefix for the passed in property, or null if no
   *         property was specified.
   */
  public String getPropertyId(IMetaProperty property)
  {
    // Trivial cases or cheet...
    String propertyId = (property != null) ? property.getShortID() : null;
    if (propertyId != null
            && ("http://open-services.net/ns/rm#validatedByTestPlan".equals(property.getURI())))
    {
      // Cuts the short id just before "TestPlan", e.g. "p:validatedByTestPlan" becomes
      // "p:validatedBy". The id is left unchanged when "TestPlan" is absent or at index 0.
      int index = propertyId.indexOf("TestPlan");
      if (index > 0)
      {
        propertyId = propertyId.substring(0, index);
      }
    }
    else if ("jrs:type".equals(propertyId))
    {
      // The owner must be an IMetaType. Owners with no super types map to oslc:instanceShape, and
      // all others map to rdf:type.
      IMetaType propertyOwner = (IMetaType) property.getOwner();
      if (propertyOwner.getAllSuperTypes().size() == 0)
      {
        propertyId = "oslc:instanceShape";
      }
      else
      {
        propertyId = "rdf:type";
      }
    }

    return propertyId;
  }

  /**
   * @param metaType
   *          Type to get id for.
   * @return The short id with prefix for the passed in type, or null if no
   *         type was specified.
   */
  public String getTypeID(IMetaType metaType)
  {
    // Trivial cases or cheet...
    String typeId = (metaType != null) ? metaType.getShortID() : null;

    // See if an LQE resource shape type (includes merged shapes)
    if (typeId != null
      && (metaType.getMetaModelKind() == IMetaModel.MetaModelKind.LQE_ResourceShape ||
          metaType.getMetaModelKind() == IMetaModel.MetaModelKind.LQE_MergedShape))
    {
      // Get meta-model for the type
      IMetaModel metaModel = metaType.getMetaModel();

      // Does the type start with the meta-model URI?
      String metaModelUri = metaModel.getURI();
      String typeUri = metaType.getURI();
      if (typeUri.startsWith(metaModelUri))
      {
        // Yes, so construct the prefix for the type
        String metaModelPrefix = typeId.substring(0, typeId.indexOf(":") + 1);
        // Remove the meta-model URI and replace it with the new prefix
        typeId = typeUri.replace(metaModelUri, metaModelPrefix); // short ID
      }
    }

    return typeId;
  }

  /**
   * @param shortId
   *          Short id to format.
   * @return The formatted id or uri.
   */
  public final String formatShortId(String shortId)
  {
    // Strings that match neither branch are returned unchanged. A null short id is not accepted.
    String formattedId = shortId;

    // This could be an ID or a URI - nothing can start with a colon, so an
    // index > 0 implies short id unless the string is an http URI.
    if (shortId.indexOf(':') > 0 && !shortId.startsWith("http"))
    {
      formattedId = formatID(shortId);
    }
    // If this is a URI, format it
    else if (shortId.startsWith("http"))
    {
      formattedId = formatURI(shortId);
    }

    return formattedId;
  }

  /**
   * Override this method to format the passed in short id.
   * 
   * @param shortId
   *          Short id to format.
   * @return The formatted id.
   */
  abstract public String formatID(String shortId);

  /**
   * Override this method to format the passed in a uri.
   * 
   * @param uri
   *          URI to format.
   * @return The formatted URI.
   */
  abstract public String formatURI(String uri);

  /**
   * Sanitizes a value for use in a SPARQL query.
   * 
   * @param value
   *          Value to sanitize.
   * @param valueType
   *          Kind of value being sanitized.
   * @return The sanitized value.
   */
  protected String sanitizeValue(String value, SanitizeUtil.SanitizeValueType valueType)
  {
    return SanitizeUtil.sanitizeSparqlValue(value, valueType);
  }
}

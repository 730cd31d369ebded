package com.ibm.team.integration.reporting.model.qb;

import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;

/**
 * A Query Builder abstraction for a link whose data is stored at an external
 * URI.
 */
abstract public class QB_ExternalUri extends QB_Expression
{
  private IMetaProperty property;
  private String externalUri;
  private QB_Variable variable;

  public QB_ExternalUri(QB_GlobalData globalData)
  {
    super(globalData);
  }

  public boolean initialize(IMetaProperty property, QB_Variable predicateListVar)
  {
    boolean initOK = false;
    // For properties whose value is not obtained indirectly, nothing is stored and false is
    // returned. The expression then stays uninitialized.
    if (property.obtainValueIndirectly())
    {
      this.property = property;
      this.variable = predicateListVar;

      // Chomp the _inv or _inv_out portion, if present.
      // Metamodel added it, but it's not part of the external URI.
      this.externalUri = property.getURI();
      if (this.externalUri.endsWith("_inv") || this.externalUri.endsWith("_inv_out"))
      {
        int marker = this.externalUri.lastIndexOf("_inv");
        this.externalUri = this.externalUri.substring(0, marker);
      }

      initOK = super.initialize(true);
    }

    return initOK;
  }


  @Override
  public boolean equals(Object obj)
  {
    // Same type?
    boolean isEqual = super.equals(obj);

    // External URI expressions are created for every property linking to
    // external URIs. So check the properties.
    if (isEqual)
    {
      QB_ExternalUri that = (QB_ExternalUri) obj;
      // Two external URI expressions are equal only for the same property bound to the same
      // predicate list variable.
      isEqual = this.property.equals(that.property) && this.variable.equals(that.variable);
    }

    return isEqual;
  }

  @Override
  public int hashCode()
  {
    // This uses the same two fields as equals, so equal instances hash alike.
    return this.property.hashCode() + this.variable.hashCode();
  }

  protected IMetaProperty getProperty()
  {
    return this.property;
  }

  protected String getExternalUri()
  {
    return this.externalUri;
  }

  public QB_Variable getPredicateListVar()
  {
    return this.variable;
  }

  @Override
  public String toString()
  {
    StringBuilder extra = new StringBuilder(super.toString());
    extra.append(this.variable.getRawName()).append(" = ");
    extra.append(this.property.getDisplayName(null));
    extra.append(" (<").append(this.externalUri).append(">)");

    return extra.toString();
  }
}

package com.ibm.team.integration.reporting.model.qb;

/**
 * A Query Builder generic "expression" abstraction. This is just a string to be
 * injected in a query as-is.
 */
public final class QB_GenericExpression extends QB_Expression
{
  private String value;

  public QB_GenericExpression(QB_GlobalData globalData)
  {
    super(globalData);
  }

  public boolean initialize(String text)
  {
    this.value = text;
    // Null text fails initialization. The class comment is turned off, so the text is emitted
    // exactly as given.
    if (this.value != null && super.initialize(false))
      return true;

    return false;
  }

  @Override
  public boolean equals(Object obj)
  {
    // Same type?
    boolean isEqual = super.equals(obj);

    // Generic expressions are completely defined by their string generation
    if (isEqual)
    {
      QB_GenericExpression that = (QB_GenericExpression) obj;
      // Generic expressions with the same text are equal.
      isEqual = this.value.equals(that.value);
    }

    return isEqual;
  }

  @Override
  public int hashCode()
  {
    // Based on the same field as equals.
    return this.value.hashCode();
  }

  @Override
  public void doGenerateQuery(StringBuilder query, int indent)
  {
    query.append(this.value);
  }

  public String getContent()
  {
    return value;
  }

  @Override
  public String toString()
  {
    return super.toString() + getContent();
  }
}

/*
 * Contract exposing an access context's identifier and type as strings.
 */
package com.ibm.team.integration.reporting.common.metamodel;

public interface IAccessContext
{
    String getId();

    String getType();
}

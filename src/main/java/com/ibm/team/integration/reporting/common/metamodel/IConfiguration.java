/*
 * Contract describing a configuration by URI, name, ConfigurationType and owning project area.
 */
package com.ibm.team.integration.reporting.common.metamodel;

public interface IConfiguration
{
    String getUri();

    String getName();

    ConfigurationType getConfigurationType();
    
    String getProjectAreaUri();

    String getProjectAreaName();
}

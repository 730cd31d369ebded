package com.ibm.team.integration.reporting.model.qb.sparql;

import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.model.qb.QB_Formatter;
import com.ibm.team.integration.reporting.model.qb.QB_GlobalData;
import com.ibm.team.integration.reporting.model.qb.QB_MainQuery;

/**
 * SPARQL-specific formatting of type IDs, prefixed IDs and URIs.
 */
public class Sparql_Formatter extends QB_Formatter
{
    /**
     * Construct a new instance
     * @param globalData
     */
    public Sparql_Formatter(QB_GlobalData globalData)
    {
        super(globalData);
    }

    /**
     * Return the identifier for a property
     * @param property
     * @return
     */
    @Override
    public String getPropertyId(IMetaProperty property)
    {
        return super.getPropertyId(property);
    }

    /**
     * Return the identifier for a type
     * @param type
     * @return
     */
    @Override
    public String getTypeID(IMetaType type)
    {
        // An ID containing '#', '.', '~' or ":-" is replaced by the type's full URI in angle
        // brackets instead of a prefixed name.
        String typeId = super.getTypeID(type);
        // check if we need to enclose the ID with < and >
        if (typeId.indexOf('#') >= 0 || typeId.indexOf('.') >= 0 || typeId.indexOf('~') >= 0 || typeId.indexOf(":-") >= 0) {
            typeId = new StringBuilder(String.valueOf('<')).append(type.getURI()).append('>').toString();
        }
        return typeId;
    }

    /**
     * Format a local ID, registering its prefix with the main query
     * @param shortId The property or type ID to be formatted
     * @return The formatted property or type ID
     */
    @Override
    public String formatID(String shortId)
    {
        // Only an ID with a non-empty prefix before its first colon registers that prefix with the
        // main query. The ID itself is returned unchanged.
        int colon = shortId.indexOf(':');
        if (colon > 0) 
        {
            QB_MainQuery mainQuery = getGlobalData(QB_MainQuery.class);
            String prefix = shortId.substring(0, colon);
            mainQuery.addPrefix(prefix);
        }
        return shortId;
    }

    @Override
    public String formatURI(String uri)
    {
        // The URI is wrapped in angle brackets without any escaping.
        return new StringBuilder(String.valueOf('<')).append(uri).append('>').toString();
    }
}

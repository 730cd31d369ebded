package com.ibm.team.integration.reporting.common.metamodel;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface IMetaModel extends IMetaData {
    
    enum MetaModelKind
    {
        Unknown,
        DW,
        LQE_RDF,
        LQE_MergedShape,
        LQE_ResourceShape,
        XSD,
        LQE_MetricShape,
    }

    String getReportingPath();

    /**
     * 
     * @param typeName
     *            the name of the type
     * @return the metatype that matches the given name.
     *          return null if the name does not match any type in the model.
     */
    IMetaType getTypeByName(String typeName);

    IMetaType getTypeByURI(String typeURI);

    List<IMetaType> getTypes();

    List<IMetaType> getTypes(boolean sort, Locale locale);
    
    IMetaType duplicateType(IMetaType theType, String uri, String identifier);

    Map<String, IMetaProperty> getPropertiesWithNoDomain();

    Map<String, String> getProjectAreaNameForUriMap();
    
    /**
     * Registers a URI-to-name pair that getProjectAreaName can later return.
     */
    void addProjectArea(String uri, String name);
    
    /**
     * EnumerationValue calls this for every decorated label and shows the URI when this returns
     * null.
     */
    String getProjectAreaName(String uri);
}

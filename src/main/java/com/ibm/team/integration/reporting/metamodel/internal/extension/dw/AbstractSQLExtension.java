/*
 * Supplies null or no-op defaults for every method of IMetamodelExtensionDefinition, so a concrete
 * SQL-side extension overrides only what it defines. It also keeps a class-wide list of ontology
 * URIs that isMetamodelHidden checks, and builds toString from the ontology URI and name.
 */
package com.ibm.team.integration.reporting.metamodel.internal.extension.dw;

import com.ibm.team.integration.reporting.common.metamodel.EnumerationValue;
import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.metamodel.internal.extension.IMetamodelExtensionDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class AbstractSQLExtension implements IMetamodelExtensionDefinition {

    /**
     * Static, so one list is shared by all subclasses and by the static isMetamodelHidden lookup.
     */
    private static List<String> hiddenMetamodels = new ArrayList<String>(5);


    public String getOntologyURI() {
        return null;
    };

    public String getMetaTypes() {
        return null;
    }

    public String getMetaProperties() {
        return null;
    }

    public String getOntologyName() {
        return null;
    };

    public List<EnumerationValue> getListOfPossibleValues() {
        return null;
    };

    /**
     * Empty body: by default an extension changes nothing in the given metamodels.
     */
    public void updateProgrammatically(Map<String,IMetaModel> metaModelMap, BaseRestService httpClient) {
    };

    public List<String> getHiddenTypes() {
        return null;
    }

    public List<String> getHiddenProperties(IMetaType metaType) {
        return null;
    }

    public void setUpPrefix(Map<String, String> uriToPrefixMap, Map<String, String> prefixToUriMap) {
    }

    /**
     * Matches by exact string equality against the shared list.
     */
    public static boolean isMetamodelHidden(String ontologyURI) {
        return hiddenMetamodels.contains(ontologyURI);
    }

    @Override
    public String toString() {
        // With the inherited defaults, a subclass named Foo prints Foo(ontologyUri=null,
        // ontologyName=null).
        return new StringBuilder(this.getClass().getSimpleName()).append("(ontologyUri=")
                                                                 .append(getOntologyURI())
                                                                 .append(", ontologyName=").append(getOntologyName())
                                                                 .append(')').toString();
    }
}

/*
 * Maps each abstract QB query-building class to the Gremlin class that writes its part of a
 * Gremlin query. The constructor fills a static table shared by all instances, and
 * getConcreteClass reads that table, returning null for a null or unregistered class.
 */
package com.ibm.team.integration.reporting.model.qb.gremlin;

import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.qb.QB_Attribute;
import com.ibm.team.integration.reporting.model.qb.QB_Bind;
import com.ibm.team.integration.reporting.model.qb.QB_CalcColumn;
import com.ibm.team.integration.reporting.model.qb.QB_Column;
import com.ibm.team.integration.reporting.model.qb.QB_CompoundAND;
import com.ibm.team.integration.reporting.model.qb.QB_CompoundOR;
import com.ibm.team.integration.reporting.model.qb.QB_Constant;
import com.ibm.team.integration.reporting.model.qb.QB_ExternalUri;
import com.ibm.team.integration.reporting.model.qb.QB_Factory;
import com.ibm.team.integration.reporting.model.qb.QB_Filter;
import com.ibm.team.integration.reporting.model.qb.QB_Formatter;
import com.ibm.team.integration.reporting.model.qb.QB_IfThenElse;
import com.ibm.team.integration.reporting.model.qb.QB_MainQuery;
import com.ibm.team.integration.reporting.model.qb.QB_ProjectScope;
import com.ibm.team.integration.reporting.model.qb.QB_Relationship;
import com.ibm.team.integration.reporting.model.qb.QB_Resource;
import com.ibm.team.integration.reporting.model.qb.QB_ResourceType;
import com.ibm.team.integration.reporting.model.qb.QB_ResourceUrl;
import com.ibm.team.integration.reporting.model.qb.QB_Variable;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory for elements that perform query writing functions. Thus we
 * supply a function to map from the abstract unparser model class to the
 * concrete one.
 *
 */
public class Gremlin_Factory extends QB_Factory {
    
    /**
     * Static, so every Gremlin_Factory reads and writes this one table; keys are the abstract QB_
     * classes and values are the Gremlin_ classes that stand in for them.
     */
    private static Map<Class<?>, Class<?>> GREMLIN_classes = new HashMap<Class<?>, Class<?>>();
    
    /**
     * Entries are put only after super(dataSource) returns; each later construction puts the same
     * eighteen pairs again, replacing equal values, so the table's contents do not change.
     */
    public Gremlin_Factory(EndpointBean dataSource) {
        super(dataSource);
        
        // Add here the mapping of concrete query writing classes.
        
        GREMLIN_classes.put(QB_Attribute.class, Gremlin_Attribute.class);
        GREMLIN_classes.put(QB_Bind.class, Gremlin_Bind.class);
        GREMLIN_classes.put(QB_CalcColumn.class, Gremlin_CalcColumn.class);
        GREMLIN_classes.put(QB_Column.class, Gremlin_Column.class);
        GREMLIN_classes.put(QB_CompoundAND.class, Gremlin_CompoundAND.class);
        GREMLIN_classes.put(QB_CompoundOR.class, Gremlin_CompoundOR.class);
        GREMLIN_classes.put(QB_Constant.class, Gremlin_Constant.class);
        // Gremlin_ExternalUri writes a list declaration and an owl sameAs lookup, picking the edge
        // or property form from the formatter.
        GREMLIN_classes.put(QB_ExternalUri.class, Gremlin_ExternalUri.class);
        GREMLIN_classes.put(QB_Filter.class, Gremlin_Filter.class);
        GREMLIN_classes.put(QB_Formatter.class, Gremlin_Formatter.class);
        GREMLIN_classes.put(QB_IfThenElse.class, Gremlin_IfThenElse.class);
        GREMLIN_classes.put(QB_MainQuery.class, Gremlin_MainQuery.class);
        GREMLIN_classes.put(QB_ProjectScope.class, Gremlin_ProjectScope.class);
        GREMLIN_classes.put(QB_Relationship.class, Gremlin_Relationship.class);
        GREMLIN_classes.put(QB_Resource.class, Gremlin_Resource.class);
        GREMLIN_classes.put(QB_ResourceType.class, Gremlin_ResourceType.class);
        GREMLIN_classes.put(QB_ResourceUrl.class, Gremlin_ResourceUrl.class);
        GREMLIN_classes.put(QB_Variable.class, Gremlin_Variable.class);
        
    }
    
    /**
     * Lookup uses the exact class as key, so a subclass of a registered QB_ class finds no entry;
     * null input or an unregistered class yields null rather than an exception.
     */
    @Override
    protected <T> Class<?> getConcreteClass(Class<T> abstractionClass) {
        Class<?> concreteClass = null;
        if (abstractionClass != null) {
            // For example, QB_Filter.class yields Gremlin_Filter.class.
            concreteClass = GREMLIN_classes.get(abstractionClass);
        } 
        return concreteClass;
    }
    
}

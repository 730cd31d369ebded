/*
 * Supplies the SPARQL flavour of the query-builder factory. It maps each abstract QB_ model type
 * to the Sparql_ subclass that generates SPARQL text for it, and answers the base factory's
 * concrete-class lookup from that map.
 */
package com.ibm.team.integration.reporting.model.qb.sparql;

import com.ibm.team.integration.reporting.model.beans.EndpointBean;
import com.ibm.team.integration.reporting.model.qb.QB_Attribute;
import com.ibm.team.integration.reporting.model.qb.QB_Bind;
import com.ibm.team.integration.reporting.model.qb.QB_CalcColumn;
import com.ibm.team.integration.reporting.model.qb.QB_Column;
import com.ibm.team.integration.reporting.model.qb.QB_CompoundAND;
import com.ibm.team.integration.reporting.model.qb.QB_CompoundOR;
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

public class Sparql_Factory extends QB_Factory {

	/**
	 * The map is static, so every instance shares one table. Each constructor call re-puts the
	 * same seventeen pairs; HashMap overwrites existing keys, so repeated construction leaves the
	 * same contents.
	 */
	private static Map<Class<?>, Class<?>> SPARQL_classes = new HashMap<Class<?>, Class<?>>(); 
	
	public Sparql_Factory(EndpointBean dataSource) {
		super(dataSource);
		// Keys are matched by exact class identity. A subclass of a mapped QB_ type that is not
		// itself listed finds no entry.
		SPARQL_classes.put(QB_Attribute.class, Sparql_Attribute.class);
		SPARQL_classes.put(QB_Bind.class, Sparql_Bind.class);
		SPARQL_classes.put(QB_CalcColumn.class, Sparql_CalcColumn.class);
		SPARQL_classes.put(QB_Column.class, Sparql_Column.class);
		SPARQL_classes.put(QB_CompoundAND.class, Sparql_CompoundAND.class);
		SPARQL_classes.put(QB_CompoundOR.class, Sparql_CompoundOR.class);
		SPARQL_classes.put(QB_ExternalUri.class, Sparql_ExternalUri.class);
		SPARQL_classes.put(QB_Filter.class, Sparql_Filter.class);
		SPARQL_classes.put(QB_Formatter.class, Sparql_Formatter.class);
		SPARQL_classes.put(QB_IfThenElse.class, Sparql_IfThenElse.class);
		SPARQL_classes.put(QB_MainQuery.class, Sparql_MainQuery.class);
		SPARQL_classes.put(QB_ProjectScope.class, Sparql_ProjectScope.class);
		SPARQL_classes.put(QB_Relationship.class, Sparql_Relationship.class);
		SPARQL_classes.put(QB_Resource.class, Sparql_Resource.class);
		SPARQL_classes.put(QB_ResourceType.class, Sparql_ResourceType.class);
		SPARQL_classes.put(QB_ResourceUrl.class, Sparql_ResourceUrl.class);
		SPARQL_classes.put(QB_Variable.class, Sparql_Variable.class);
	}
	
	@Override
	protected <T> Class<?> getConcreteClass(Class<T> abstractionClass) {
		Class<?> concreteClass = null;
		if (abstractionClass != null) {
			concreteClass = SPARQL_classes.get(abstractionClass);
		}
		return concreteClass;
	}
}

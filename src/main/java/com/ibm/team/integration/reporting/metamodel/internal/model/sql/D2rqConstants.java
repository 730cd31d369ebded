/*
 * Holds the fixed names used to read D2RQ mapping data: the prefix of every mapped name, the
 * mapping file path, the D2RQ and report-builder namespaces, and two D2RQ resource types. It also
 * holds the local names used as keys into each record's data map. The two resources are built in
 * the static block from the D2RQ namespace and their local names.
 */
package com.ibm.team.integration.reporting.metamodel.internal.model.sql;

import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.impl.ResourceImpl;

public class D2rqConstants {
	/**
	 * Prefix of mapped names; D2rqData strips its length plus one separator character to get a
	 * meta name.
	 */
	public final static String mapModelUri = "http://dwse";
	public final static String dwseMapFilePath = "WEB-INF/mappingFiles/dw-mapping.ttl";

	
	public final static String d2rq;
	public final static String jrs;


	public final static String nClassMap = "ClassMap";
	public final static Resource ClassMap;

	public final static String nPropertyBridge = "PropertyBridge";
	public final static Resource PropertyBridge;

	
	public final static String nbelongsToClassMap = "belongsToClassMap";

	public final static String nclassDefinitionLabel = "classDefinitionLabel";
	
	public final static String npropertyDefinitionLabel = "propertyDefinitionLabel";
	
	public final static String ncolumn = "column";
	public final static String nrefersToClassMap = "refersToClassMap";

	public final static String nmetricLabel = "metricLabel";
	public final static String ntable = "table";
	
	public final static String ndatatype = "datatype";
	public final static String npattern = "pattern";
	public final static String njoin = "join";
	
	public final static String nuriPattern = "uriPattern";
	public final static String nprimaryKey = "primaryKey";
	public final static String nmetaModel = "metaModel";
	
	public final static String nalias = "alias";
	public final static String sqlExpression = "sqlExpression";
	
	public final static String nlower = "lower";
	
	public final static String nEnumerationSqlExpression = "enumerationSqlExpression";
	public final static String nRelatedNameProperty = "relatedNameProperty";
	
	static {
		d2rq = "http://www.wiwiss.fu-berlin.de/suhl/bizer/D2RQ/0.1#";
		jrs = "http://jazz.net/jrs/reportbuilder/datawarehouse#";

		
		// Jena's ResourceImpl(namespace, localName) joins the two, so this is the D2RQ namespace
		// followed by "ClassMap".
		ClassMap =  new ResourceImpl(d2rq, nClassMap);
		PropertyBridge =  new ResourceImpl(d2rq, nPropertyBridge);
	}
}

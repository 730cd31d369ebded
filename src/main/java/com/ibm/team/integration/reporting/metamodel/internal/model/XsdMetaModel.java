package com.ibm.team.integration.reporting.metamodel.internal.model;

import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;

/**
 * Special case meta model builder for the namespace 'xsd' which contains primitive types
 */
public class XsdMetaModel extends MetaModel {

	private static final String XSD_Namepsace = "xsd";		//$NON-NLS-1$
	
	/**
	 * Construct an XSD metamodel
	 * @param metamodelType
	 * @param uri
	 */
	public XsdMetaModel(MetamodelType metamodelType, String uri) {
		// The prefix is fixed to "xsd" and the revision to "<live>", with no extension or REST
		// service.
		super(metamodelType, uri, XSD_Namepsace, IMetaModel.MetaModelKind.XSD, "<live>", null, null);
	}

	/**
	 * @see com.ibm.team.integration.reporting.metamodel.internal.model.MetaModel#createTypes(com.ibm.team.integration.reporting.common.restservices.BaseRestService)
	 */
	@Override
	protected void createTypes(BaseRestService restService) {
		// Each type URI is the model URI plus the local name. Several local names share one xs
		// name: dateTime maps to xs:date, int to xs:integer, and nonNegativeInteger to xs:long.
		createDataType("anyURI", "xs:anyURI"); //$NON-NLS-1$
		createDataType("boolean", "xs:boolean"); //$NON-NLS-1$
		createDataType("date", "xs:date"); //$NON-NLS-1$
		createDataType("dateTime", "xs:date"); //$NON-NLS-1$
		createDataType("double", "xs:double"); //$NON-NLS-1$
		createDataType("float", "xs:float"); //$NON-NLS-1$
		createDataType("integer", "xs:integer"); //$NON-NLS-1$
		createDataType("int", "xs:integer"); //$NON-NLS-1$
		createDataType("long", "xs:long"); //$NON-NLS-1$
		createDataType("nonNegativeInteger", "xs:long"); //$NON-NLS-1$
		createDataType("string", "xs:string"); //$NON-NLS-1$
   	}
	
	/**
	 * Create a new data type
	 * @param typeName
	 */
	private void createDataType(String typeName, String xsName) {
		String typeUri = getURI() + typeName;
		super.createType(typeUri, xsName);
	}

	/**
	 * This overrides the base initialization with a no-op.
	 */
	@Override
	public void initialize() {
	}

	/**
	 * @see com.ibm.team.integration.reporting.metamodel.internal.model.MetaModel#getTraceClass()
	 */
	@Override
	protected Class<?> getTraceClass() {
		// Traces under the MetaModel class, so logger settings for the base class also apply here.
		return MetaModel.class;
	}
	
}

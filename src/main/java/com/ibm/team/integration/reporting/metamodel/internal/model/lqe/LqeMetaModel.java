package com.ibm.team.integration.reporting.metamodel.internal.model.lqe;

import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.metamodel.internal.extension.MetaModelExt;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModel;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaProperty;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaType;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetamodelType;

import org.apache.log4j.Logger;

/**
 * Derived from MetaModel; creates LQE specific meta types and properties.
 */
public class LqeMetaModel extends MetaModel {


	/**
	 * Construct an LQE RDF meta model
	 * @param metamodelType is the type of the model such as 'rtc_cm'
	 * @param ontologyUri is the top level ontology of the model such as http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/
	 * @param name is the abbreviated name of the namespace such as 'rtc_cm'
	 * @param revision is the revision of the model
	 * @param metaModelExt is the extension that handles version variations and project association
	 * @param restService is the information for accessing the web service
	 * 
	 */
	public LqeMetaModel(MetamodelType metamodelType, String ontologyUri, String name, 
			String revision, MetaModelExt metaModelExt, BaseRestService restService) {
		// Defaults the kind to LQE_RDF and passes a null entity URI.
		this(metamodelType, ontologyUri, name, IMetaModel.MetaModelKind.LQE_RDF, revision, metaModelExt, null, restService);
	}

	/**
	 * Construct an LQE meta model of the given kind
	 * @param metamodelType is the type of the model such as 'rtc_cm'
	 * @param ontologyUri is the top level ontology of the model such as http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/
	 * @param name is the abbreviated name of the namespace such as 'rtc_cm'
	 * @param kind is the artifact source such as RDF, static merged shape, or dynamic merged shape
	 * @param revision is the revision of the model
	 * @param metaModelExt is the extension that handles version variations and project association
	 * @param entityUri the model prefix passed to the base meta model
	 * @param restService is the information for accessing the web service
	 * 
	 */
	public LqeMetaModel(MetamodelType metamodelType, String ontologyUri, String name, 
			IMetaModel.MetaModelKind kind, String revision, MetaModelExt metaModelExt, String entityUri, BaseRestService restService) {
		super(metamodelType, ontologyUri, name, kind, revision, metaModelExt, entityUri, restService);	
	}

	/**
	 * Create an LqeMetaType instance
	 * @param owner
	 * @param typeUri
	 * @param typeName
	 * @param rootUri
	 * @return the new meta type
	 */
	@Override
	protected MetaType doCreateMetaType(MetaModel owner, String typeUri, String typeName, String rootUri) {
		// This factory hook makes the base model create LqeMetaType instances. The owner argument
		// is ignored and this model is always used.
		return new LqeMetaType(this, typeUri, typeName, rootUri);
	}

	/**
	 * Create an LqeMetaProperty instance
	 * @param propertyUri the property URI
	 * @param propertyName the property name
	 * @param typeUri the display name
	 */
	@Override
	protected MetaProperty createPropertyWithNoDomain(String propertyUri, String propertyName, String typeUri) {
		// The trace check comes first so the argument list is only built when tracing is enabled.
		Logger traceLogger = getTraceLogger();
		if(traceLogger.isTraceEnabled()){
			 traceMethodEntry("createPropertyWithNoDomain", false, "propertyUri", propertyUri,  //$NON-NLS-1$//$NON-NLS-2$
					 "propertyName", propertyName, "displayName", typeUri); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// A property with no domain has no owning type, so the owner is null. The typeUri is
		// logged under the label "displayName".
		return new LqeMetaProperty(null, propertyUri, propertyName, typeUri);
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

/*
 * Extends meta-models built from resource shapes, keyed by the model URI with the model's
 * resource-shape prefix. For models whose required project types include RM, it contributes
 * inverse labels and self-referencing inverse property definitions for RM link types. Its update
 * runs the base update, then hides the model when the URI contains a listed fragment or, if
 * hideDMTypes() is true, a DM gensym fragment. It then adjusts types by URI. In QM models it hides
 * a configuration or component resource type, and in LQE models it hides Jazz Foundation types. In
 * RM models it copies the jrs type property from requirement supertypes.
 */
package com.ibm.team.integration.reporting.metamodel.internal.extension.lqe;

import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaProperty;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.common.vocabulary.JrsVocabulary;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaModel;
import com.ibm.team.integration.reporting.model.querybuilder.QueryBuilderConstants;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ResourceShapesExtension extends AbstractLQEExtension {

	/**
	 * Entries are matched as substrings of the ontology URI, not by equality. For example, any URI
	 * containing "/qm/oslc_config/resourceShapes/" anywhere is hidden.
	 */
	private static final Set<String> hiddenShapeModels = new HashSet<String>();
	/**
	 * Registered under AbstractLQEExtension's class, so the trace output below follows that
	 * logger's level.
	 */
	private static final Logger logger = Logger.getLogger(AbstractLQEExtension.class);
	
	static {
		hiddenShapeModels.add("/qm/oslc_config/resourceShapes/");
		hiddenShapeModels.add("gensym/qm/Configuration");
		hiddenShapeModels.add("http://jazz.net/ns/process/shapes/");
	}
	
	private String ontologyUri;
	private String ontologyPrefix;
	private MetaModel thisMetaModel;
	
	public ResourceShapesExtension(MetaModel metaModel) {
		this.ontologyUri = metaModel.getURI();
		this.ontologyPrefix = metaModel.getResourceShapePrefix();
		this.thisMetaModel = metaModel;
	}

	@Override
	public String getOntologyURI() {
		return this.ontologyUri;
	}

	@Override
	protected String getPrefix() {
		return ontologyPrefix;
	}	
	
	@Override
	public String getMetaProperties() {		
		// Inverse labels and inverse property definitions for RM link types
		String propertyTriples = null;
		// Without the RM project type the method returns null. Each link type gets two triples: an
		// inverse label, and an inverse property definition naming the link type itself.
		if ( thisMetaModel.getRequiredProjectTypes().contains(QueryBuilderConstants.PROJECT_TYPE_RM) ) {
			propertyTriples = 
				"<http://www.ibm.com/xmlns/rdm/types/ArtifactTermReferenceLink><http://open-services.net/ns/core#inverseLabel>'Artifact Term Reference' .\n" +
				"<http://www.ibm.com/xmlns/rdm/types/ArtifactTermReferenceLink><http://jazz.net/ns/jrs#inversePropertyDefinition><http://www.ibm.com/xmlns/rdm/types/ArtifactTermReferenceLink> .\n" +
				"<http://www.ibm.com/xmlns/rdm/types/Decomposition><http://open-services.net/ns/core#inverseLabel>'Decomposition' .\n" +
				"<http://www.ibm.com/xmlns/rdm/types/Decomposition><http://jazz.net/ns/jrs#inversePropertyDefinition><http://www.ibm.com/xmlns/rdm/types/Decomposition> .\n" +
				"<http://www.ibm.com/xmlns/rdm/types/Embedding><http://open-services.net/ns/core#inverseLabel>'Embedding' .\n" +
				"<http://www.ibm.com/xmlns/rdm/types/Embedding><http://jazz.net/ns/jrs#inversePropertyDefinition><http://www.ibm.com/xmlns/rdm/types/Embedding> .\n" +
				"<http://www.ibm.com/xmlns/rdm/types/Extraction><http://open-services.net/ns/core#inverseLabel>'Extraction' .\n" +
				"<http://www.ibm.com/xmlns/rdm/types/Extraction><http://jazz.net/ns/jrs#inversePropertyDefinition><http://www.ibm.com/xmlns/rdm/types/Extraction> .\n" +				
				"<http://www.ibm.com/xmlns/rdm/types/Link><http://open-services.net/ns/core#inverseLabel>'Link' .\n" +
				"<http://www.ibm.com/xmlns/rdm/types/Link><http://jazz.net/ns/jrs#inversePropertyDefinition><http://www.ibm.com/xmlns/rdm/types/Link> .\n" +
				"<http://www.ibm.com/xmlns/rdm/types/SynonymLink><http://open-services.net/ns/core#inverseLabel>'Synonym' .\n" +
				"<http://www.ibm.com/xmlns/rdm/types/SynonymLink><http://jazz.net/ns/jrs#inversePropertyDefinition><http://www.ibm.com/xmlns/rdm/types/SynonymLink> .\n" +				
				"<http://purl.org/dc/terms/references><http://open-services.net/ns/core#inverseLabel>'References' .\n" +
				"<http://purl.org/dc/terms/references><http://jazz.net/ns/jrs#inversePropertyDefinition><http://purl.org/dc/terms/references> .\n";
		}
		return propertyTriples;
	}
	
	@Override
	public void updateProgrammatically(Map<String, IMetaModel> metaModels, BaseRestService restService) {
		
		IMetaModel metaModel = metaModels.get(getOntologyURI());		
		super.updateProgrammatically(metaModels, restService);
		
		// Both hiding reasons set this flag. setHidden is called only when the flag is true, so
		// this method never un-hides a model.
		boolean hideMetaModel = false;
		// Hide the meta-model if it is in our list of models to hide
		for (String shapeModel : hiddenShapeModels) {
			if (getOntologyURI().indexOf(shapeModel) >= 0) {
				logger.trace(toString()+", hiding "+metaModel+" because it is in hiddenShapeModels="+hiddenShapeModels);
				hideMetaModel = true;
				break;
			}
		}
		
		// Hide DM models when DM types are to be hidden
		if ( this.hideDMTypes() ) {
			// Either spelling of the path matches: a plain slash or percent-encoded %2F.
			if ( getOntologyURI().indexOf("gensym/dm/") >= 0
					|| getOntologyURI().indexOf("gensym/dm%2F") >= 0 ) {
				logger.trace(toString()+", hiding "+metaModel+" because it is a DM ontology.");						
				hideMetaModel = true;
			}
		}
		
		if ( hideMetaModel ) {
			metaModel.setHidden(hideMetaModel);
		}
		
		String ontologyUri = getOntologyURI();
		if ( ontologyUri.indexOf("/gensym/qm") >= 0 ) {
			logger.trace(toString()+", Processing QM ontology "+ontologyUri+"...");
			for ( IMetaType metaType : metaModel.getTypes() ) {				
				// The "> 0" test ignores a match at position 0. The loop breaks after the first
				// hit, so at most one configuration or component type is hidden per model.
				if ( metaType.getURI().indexOf("/gensym/qm/Configuration%20Resource") > 0
					   || metaType.getURI().indexOf("/gensym/qm/Component%20Resource") > 0 ) {
					logger.trace("Hiding type "+metaType+" because it is a QM configuration or component resource");
					metaType.setPrimary(false);
					metaType.setHidden(true);
					break;
				}
			}
		}		
		
		if ( ontologyUri.indexOf("/gensym/ns%2Flqe") >= 0 ) {
			logger.trace(toString()+", Processing LQE ontology "+ontologyUri+"...");
			for ( IMetaType metaType : metaModel.getTypes() ) {				
				// There is no break here, so every type whose URI contains the Jazz Foundation
				// fragment is hidden and made non-primary.
				if ( metaType.getURI().indexOf("Vocabulary/Jazz%20Foundation") > 0 ) {
					logger.trace("Hiding type "+metaType+" because it is a Jazz Foundation resource");
					metaType.setPrimary(false);
					metaType.setHidden(true);
				}
			}
		}
		
		if ( getOntologyURI().indexOf("/gensym/rm") >= 0 ) {
			logger.trace(toString()+", Processing RM ontology "+ontologyUri+"...");
			for ( IMetaType metaType : metaModel.getTypes() ) {
				IMetaProperty typeProp = null;
				// Searches all supertypes for an oslc rm Requirement or RequirementCollection that
				// carries the jrs type property, and stops at the first one found. For example, a
				// type inheriting from Requirement with jrs:type receives that same property
				// object.
				for (IMetaType superType : metaType.getAllSuperTypes()) {
					if ( superType.getURI().equals("http://open-services.net/ns/rm#Requirement") ||
							superType.getURI().equals("http://open-services.net/ns/rm#RequirementCollection") )  {
						typeProp = superType.getProperty(JrsVocabulary.type.getURI(), null);
						if ( typeProp != null )
							break;
					}
				}
				if ( typeProp != null ) {
					if ( logger.isTraceEnabled() )
						logger.trace(toString() + ", creating property " + typeProp + " on type " + metaType + " because the type has superType requirement or requirement collection.");
					metaType.createProperty(typeProp, null);
				}
			}
		}
	}
	
}

/*
 * Adjusts the link validity vocabulary and the matching shape in the LQE merged shape model.
 * Without calling the base update, it hides the validity model and its ValidityStatus type, then
 * finds the link validity shape type. It sets that type's query RDF type, marks it as always
 * unversioned and never tied to project areas, makes status its default result property and hides
 * three properties. A missing model or type is logged as a warning and ends the update early, but
 * any hiding already done stays in effect.
 */
package com.ibm.team.integration.reporting.metamodel.internal.extension.lqe;

import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.metamodel.internal.model.lqe.LqeMetaModel;
import com.ibm.team.integration.reporting.metamodel.internal.model.lqe.LqeMetaType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LinkValidityExtension extends AbstractLQEExtension {
    private static final Logger logger = Logger.getLogger(LinkValidityExtension.class);
    
    public static final String VALIDITY_ONTOLOGY_URI = "http://jazz.net/ns/validity#"; //$NON-NLS-1$
    private static final String prefix = "ns_validity_"; //$NON-NLS-1$    

    /**
     * Namespace of the merged shape model. The two type URIs below append a percent-encoded shape
     * name to it, so a space becomes %20.
     */
    public static final String LQE_MERGED_SHAPE_ONTOLOGY_URI = "http://jazz.net/ns/lqe/merge/gensym/ns%2Flqe%23Vocabulary/";
    public static final String LINK_VALIDITY_TYPE_URI = LQE_MERGED_SHAPE_ONTOLOGY_URI + "Link%20validity%20resource%20shape";
    public static final String VALIDITY_PROFILE_TYPE_URI = LQE_MERGED_SHAPE_ONTOLOGY_URI + "Validity%20profile%20shape";

    private static final String dcterms = "http://purl.org/dc/terms/"; //$NON-NLS-1$
    private static final String linkValidityStatusTypeUri = (VALIDITY_ONTOLOGY_URI + "ValidityStatus");

    /**
     * Fixed-size list from Arrays.asList, read only by the loop that hides these properties on the
     * link validity shape.
     */
    private static final List<String> hiddenLinkValidityPropertUris = Arrays.asList(new String[] {
            dcterms + "type",
            VALIDITY_ONTOLOGY_URI + "validateSourceHash",
            VALIDITY_ONTOLOGY_URI + "validateTargetHash"
    });

    @Override
    public String getOntologyURI() {
        return VALIDITY_ONTOLOGY_URI; //$NON-NLS-1$
    }

    @Override
    protected String getPrefix() {
        return prefix;
    }
    
    @Override
    public void updateProgrammatically(Map<String, IMetaModel> metaModelForOntologyUri, BaseRestService service){
        // The cast expects the stored model to be an LqeMetaModel; any other IMetaModel
        // implementation would throw ClassCastException here.
        final LqeMetaModel linkValidityMetaModel = (LqeMetaModel) metaModelForOntologyUri.get(VALIDITY_ONTOLOGY_URI);
        if (linkValidityMetaModel == null) {
            logger.warn("No meta model for Link Validity vocabulary was found");
            return;
        }
        linkValidityMetaModel.setHidden(true);
        
        IMetaType linkValidityStatusMetaType =
                linkValidityMetaModel.getTypeByURI(linkValidityStatusTypeUri);
        // The status type is optional, and when it is absent the update still goes on to the
        // merged shape lookup.
        if (linkValidityStatusMetaType != null) {
            linkValidityStatusMetaType.setHidden(true);
        }

        final LqeMetaModel lqeMergedShapesModel = (LqeMetaModel) metaModelForOntologyUri.get(LQE_MERGED_SHAPE_ONTOLOGY_URI);
        if (lqeMergedShapesModel == null) {
            logger.warn("No meta model for LQE merged shapes was found");
            return;
        }
        
        final LqeMetaType linkValidityMetaType = (LqeMetaType) lqeMergedShapesModel.getTypeByURI(LINK_VALIDITY_TYPE_URI);
        if (linkValidityMetaType == null) {
            logger.warn("No meta type for link validity for LQE merged shapes was found");
            return;
        }
        
        linkValidityMetaType.setQueryRdfType("http://jazz.net/ns/validity#LinkValidity");
        linkValidityMetaType.setIsAlwaysUnversioned(true);
        linkValidityMetaType.setIsNeverAssociatedWithProjectAreas(true);
        
        // Replaces the default result properties with the single validity status property.
        linkValidityMetaType.setDefaultResultPropertyUris(Arrays.asList(new String[] {VALIDITY_ONTOLOGY_URI + "status"}));
        for (String propertyUri : hiddenLinkValidityPropertUris) {
            linkValidityMetaType.hideProperty(propertyUri);
        }
    }
    
}

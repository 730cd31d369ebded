package com.ibm.team.integration.reporting.metamodel.internal.extension.lqe;

import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.metamodel.IUIGroup;
import com.ibm.team.integration.reporting.metamodel.internal.extension.UIGroup;
import com.ibm.team.integration.reporting.model.beans.EndpointBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LQEUIGroups
{   
    /**
     * Groups together LQE metamodels.  The following groups are defined:
     * <ul>
     * <li>CM:  oslc_cm, oslc_cmx, oslc ontologies as well as any RTC resources, additionally any shapes
     * defined based upon the above types are added</li>
     * <li>QM:  oslc_qm, oslc_qmx, oslc ontologies as well as any RQM resources, additionally any shapes
     * defined based upon the above types are added</li>
     * <li>RM:  oslc_rm ontology, additionally any shapes defined based upon the the oslc_rm ontology types are 
     * added</li>
     * <li>AM:  oslc_am ontology, additionally any shapes defined based upon the the oslc_am ontology types are 
     * added</li>
     * </ul>
     * 
     * @param metaModels
     * @param dataSource
     */
    public static List<IUIGroup> getGroups(Map<String, IMetaModel> metaModels, EndpointBean dataSource)
    {
        List<IUIGroup> uiGroups = new ArrayList<IUIGroup>();
        
        // CM group
        List<IMetaModel> shapeModels = new ArrayList<IMetaModel>();
        // Pool of shape models. addShapeModelsToGroup removes what it claims, so CM claims first
        // and later groups only see what remains, except lqe_merged models, which stay in the
        // pool.
        for (IMetaModel metaModel : metaModels.values())
        {
            // We want LQE resource shapes, merged shapes and metric shapes
            if (metaModel.getMetaModelKind() == IMetaModel.MetaModelKind.LQE_ResourceShape || 
                metaModel.getMetaModelKind() == IMetaModel.MetaModelKind.LQE_MergedShape ||
                metaModel.getMetaModelKind() == IMetaModel.MetaModelKind.LQE_MetricShape)
            {              
                shapeModels.add(metaModel);
            }
        }
        
        UIGroup uiGroup = new LQEUIGroup("Metamodelgroup_CM"); //$NON-NLS-1$
        uiGroup.addMetaModelURI("http://open-services.net/ns/core#"); //$NON-NLS-1$
        uiGroup.addMetaModelURI("http://open-services.net/ns/cm#"); //$NON-NLS-1$
        uiGroup.addMetaModelURI("http://jazz.net/ns/scm#"); //$NON-NLS-1$
        uiGroup.addMetaModelURI("http://jazz.net/xmlns/prod/jazz/rtc/cm/1.0/"); //$NON-NLS-1$
        uiGroup.addMetaModelURI("http://jazz.net/ns/jazz#");  //$NON-NLS-1$
        uiGroup.addMetaModelURI("http://open-services.net/ns/pl#");  //$NON-NLS-1$
        // The metric namespace is added to CM, QM and RM, but not to AM.
        uiGroup.addMetaModelURI(LqeMetricsExtension.LQE_METRIC_NS);
        
        // add lqe shapes containing http://open-services.net/ns/cm# in uri
        addShapeModelsToGroup(uiGroup, shapeModels, "http://open-services.net/ns/cm#", "/cm/");
        // add lqe shapes containing http://jazz.net/ns/scm# in uri
        addShapeModelsToGroup(uiGroup, shapeModels, "http://jazz.net/ns/scm#");
        
        // Add the config meta model
        if ((dataSource.isConfigurationAware() == false) || (dataSource.getConfigurationUri() != null))
        { 
            // The config ontology is added only when the endpoint is not configuration aware or
            // has a configuration URI. A null ontology URI means only the URI patterns below can
            // match.
            uiGroup.addMetaModelURI("http://open-services.net/ns/config#"); //$NON-NLS-1$
            // add lqe shapes containing any of the below patterns in their uri
            addShapeModelsToGroup(uiGroup, shapeModels, null, "gc/type/artifact", "gensym/config/", "gensym/gc%2F");
        }
        
        uiGroups.add(uiGroup);

        // QM group
        uiGroup = new LQEUIGroup("Metamodelgroup_QM"); //$NON-NLS-1$
        uiGroup.addMetaModelURI("http://open-services.net/ns/qm#"); //$NON-NLS-1$
        uiGroup.addMetaModelURI("http://jazz.net/ns/qm/rqm#"); //$NON-NLS-1$
        uiGroup.addMetaModelURI(LqeMetricsExtension.LQE_METRIC_NS);
        addShapeModelsToGroup(uiGroup, shapeModels, "http://open-services.net/ns/qm#", "/qm/");
        uiGroups.add(uiGroup);

        // RM group
        uiGroup = new LQEUIGroup("Metamodelgroup_RM"); //$NON-NLS-1$
        uiGroup.addMetaModelURI("http://open-services.net/ns/rm#"); //$NON-NLS-1$
        uiGroup.addMetaModelURI(LqeMetricsExtension.LQE_METRIC_NS);
        addShapeModelsToGroup(uiGroup, shapeModels, "http://open-services.net/ns/rm#", "/rm/");
        uiGroups.add(uiGroup);
        
        // AM group
        uiGroup = new LQEUIGroup("Metamodelgroup_AM"); //$NON-NLS-1$
        uiGroup.addMetaModelURI("http://open-services.net/ns/am#"); //$NON-NLS-1$
        addShapeModelsToGroup(uiGroup, shapeModels, "http://open-services.net/ns/am#", "/am/", "/dm/");
        
        // Check to make sure group is not empty        
        List<IMetaType> types = uiGroup.getSortedTypes(metaModels, null);
        // Only AM is dropped when it has no types; CM, QM and RM are always returned, in that
        // order.
        if (types.size() > 0)
        {
            uiGroups.add(uiGroup);
        }
        
        return uiGroups;
    }
    
    /**
     * Add shape models to groups based upon their uri
     * @param uiGroup
     * @param shapeModels
     * @param uriPatterns
     */
    private static void addShapeModelsToGroup(UIGroup uiGroup,  List<IMetaModel> shapeModels, String oslcMetaModelUri, String... uriPatterns)
    {
        // Claims are collected first and removed afterwards, so shapeModels is not modified while
        // it is being iterated.
        Set<IMetaModel> shapeModelsToAdd = new HashSet<IMetaModel>();
        
        for (IMetaModel metaModel : shapeModels)
        {
            boolean metaModelAdded = false;
            for (String uriPattern : uriPatterns)
            {
                // A pattern found at index 0 does not count as a match.
                if (metaModel.getURI().indexOf(uriPattern) > 0)
                {
                    shapeModelsToAdd.add(metaModel);
                    metaModelAdded = true;
                    break;
                }
            }
            
            // Check the types of this metaModel and if any fit the above oslc type patterns then this should be added
            if (!metaModelAdded && oslcMetaModelUri != null)
            {
                Collection <IMetaType> types = metaModel.getTypes();
                // The first type with an ancestor in the ontology claims the whole model.
                for (IMetaType metaType : types)
                {
                    
                    // search the super types until we find this ontology uri
                    List<IMetaType> allSuperTypes = metaType.getAllSuperTypes();
                    for (IMetaType superType : allSuperTypes)
                    {
                        if (oslcMetaModelUri.equals(superType.getMetaModel().getURI()))
                        {
                            shapeModelsToAdd.add(metaModel);
                            metaModelAdded = true;
                            break;
                        }
                    }
                    if (metaModelAdded)
                    {
                        break;
                    }
                }
            }
        }
        
        // Add and remove shape models from the full list of shape models
        for (IMetaModel metaModel : shapeModelsToAdd)
        {
            // Hidden models are still claimed and taken out of the pool, but are not added to the
            // group.
            if (!metaModel.isHidden())
            {
                uiGroup.addMetaModelURI(metaModel.getURI());
            }
            // We shouldn't be removing the LQE gensym::merge extended metamodels since they may 
            // be added to several groups, otherwise the listing of attributes in the GUI may
            // not be complete. There's some logic through the code that picks up on this prefix
            boolean removeMergedLQEOntologies = 
                    !metaModel.getPrefix().equals("lqe_merged");
            if (removeMergedLQEOntologies)
            {
                shapeModels.remove(metaModel);
            }
        }        
    }
}

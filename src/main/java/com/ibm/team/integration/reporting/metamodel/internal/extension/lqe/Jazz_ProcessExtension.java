package com.ibm.team.integration.reporting.metamodel.internal.extension.lqe;

import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;
import com.ibm.team.integration.reporting.metamodel.internal.model.MetaProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Jazz_ProcessExtension extends AbstractLQEExtension
{

    @Override
    public String getOntologyURI()
    {
        return "http://jazz.net/ns/process#"; //$NON-NLS-1$
    }
    
    @Override
    public String getOntologyName()
    {
        return "Jazz Foundation Process Ontology"; //$NON-NLS-1$
    }

    @Override
    public String getMetaProperties()
    {
        // Each line is a subject-predicate-object statement ending in " ." that attaches an
        // oslc:inverseLabel to a process link, so the reverse of parentIteration reads 'Child
        // Iteration'.
        return "<http://jazz.net/ns/process#parentIteration><http://open-services.net/ns/core#inverseLabel>'Child Iteration' .\n"
                + "<http://jazz.net/ns/process#parentTeamArea><http://open-services.net/ns/core#inverseLabel>'Child Team Area' .\n"
                + "<http://jazz.net/ns/process#projectArea><http://open-services.net/ns/core#inverseLabel>'Project Area Related Resources' .\n"; //$NON-NLS-1$
    }
    
    @Override
    protected MetaProperty getIdentifierProperty()
    {
        return null;
    }

    @Override
    protected List<MetaProperty> getDefaultProperties()
    {
        List<MetaProperty> defProperties = super.getDefaultProperties();
        // Removes entries from the end so earlier indexes don't shift. With five entries, index 4
        // and then index 3 go, and indexes 0 to 2 remain; a list of three or fewer is returned
        // unchanged.
        for (int index = defProperties.size() - 1; index >= 3; index--)
        {
            defProperties.remove(index);
        }
        return defProperties;
    }
    
    @Override
    public void updateProgrammatically(Map<String, IMetaModel> metaModels, BaseRestService service) 
    {
        IMetaModel metaModel = metaModels.get(getOntologyURI());
        super.updateProgrammatically(metaModels, service);
        
        metaModel.setHidden(true);
    }
    
    @Override
    public List<String> getHiddenProperties(IMetaType metaType)
    {
        // Type=All
        List<String> result = new ArrayList<String>(2);
        // The metaType argument is ignored, so these two properties are hidden on every type in
        // the model.
        result.add("http://purl.org/dc/terms/identifier"); //$NON-NLS-1$
        result.add("http://purl.org/dc/terms/subject"); //$NON-NLS-1$
        return result;
    }

    @Override
    protected String getPrefix()
    {
        return "process"; //$NON-NLS-1$
    }
   
}

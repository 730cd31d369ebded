package com.ibm.team.integration.reporting.metamodel.internal.extension.lqe;

import com.ibm.team.integration.reporting.common.metamodel.IMetaModel;
import com.ibm.team.integration.reporting.common.metamodel.IMetaType;
import com.ibm.team.integration.reporting.common.restservices.BaseRestService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Jazz_CommonExtension extends AbstractLQEExtension
{

    @Override
    public String getOntologyURI()
    {
        return "http://jazz.net/ns/jazz#"; //$NON-NLS-1$
    }
    
    @Override
    public String getOntologyName()
    {
        return "Jazz Common Ontology"; //$NON-NLS-1$
    }
    
    @Override
    public void updateProgrammatically(Map<String, IMetaModel> metaModels, BaseRestService service) 
    {  
        // The model is looked up by this extension's own ontology URI before the base update runs,
        // and it is hidden only after that update returns.
        IMetaModel metaModel = metaModels.get(getOntologyURI());
        super.updateProgrammatically(metaModels, service);
        
        metaModel.setHidden(true); 
    }

    @Override
    public List<String> getHiddenProperties(IMetaType metaType)
    {
        // Starts empty and stays empty for every type except ESignature, so callers always get a
        // non-null list.
        List<String> result = new ArrayList<String>(2);
        
        // Type=http://jazz.net/ns/jazz#ESignature
        if (metaType.getURI().equals("http://jazz.net/ns/jazz#ESignature")) 
        {
            result.add("http://purl.org/dc/terms/identifier"); //$NON-NLS-1$
            result.add("http://purl.org/dc/terms/created"); //$NON-NLS-1$
            result.add("http://purl.org/dc/terms/creator"); //$NON-NLS-1$
            result.add("http://purl.org/dc/terms/description"); //$NON-NLS-1$
            result.add("http://purl.org/dc/terms/modified"); //$NON-NLS-1$
            result.add("http://purl.org/dc/terms/contributor"); //$NON-NLS-1$
            result.add("http://purl.org/dc/terms/subject"); //$NON-NLS-1$
            result.add("http://open-services.net/ns/core#shortTitle"); //$NON-NLS-1$
            result.add("http://purl.org/dc/terms/title"); //$NON-NLS-1$
        }        
        
        return result;
    }
    
    @Override
    public List<String> getHiddenTypes()
    {
        List<String> result = new ArrayList<String>(2);
        List<String> superHiddenTypes =
            super.getHiddenTypes();
        // The base list may be null, and then the result holds only the ESignature URI.
        if (superHiddenTypes != null)
        {
            result.addAll(superHiddenTypes);
        }
        
        // Type=http://jazz.net/ns/jazz#ESignature
        result.add("http://jazz.net/ns/jazz#ESignature");
        
        return result;
    }

    @Override
    protected String getPrefix()
    {
        return "jazz"; //$NON-NLS-1$
    }
   
}

package com.ibm.team.integration.lqe.lib.trsparser;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.integration.lqe.lib.httpclient.rdf.IModelResponseCallback;
import com.ibm.team.integration.lqe.lib.trsparser.util.TrsParserUtil;
import com.ibm.team.integration.lqe.lib.trsparser.vocabulary.ILDPVocabulary;

import org.apache.http.HttpResponse;

/**
 * An IModelResponseCallback whose sole responsibility is to add a next page RDF reference to the model if present in the response headers
 * 
 */
public class NextPageLinkHandler implements IModelResponseCallback
{
    public NextPageLinkHandler()
    {
    }

    public void invoke(HttpResponse response, Model model)
    {
        String pageUrl = TrsParserUtil.getNextPageUrlFromResponse(response);
        // Without a next-page header the model is left unchanged.
        if(pageUrl != null)
        {
            // The link hangs off a new blank node, not the page resource. Readers must find it by
            // ILDPVocabulary.NEXT_PAGE_PROPERTY, not by subject.
            Resource r = model.createResource();
            model.add(r, ILDPVocabulary.NEXT_PAGE_PROPERTY, model.createResource(pageUrl));
        }

    }
}

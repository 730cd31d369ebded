/*
 * A SparqlServlet whose global config scope is always "lqe.configScope.unversioned", and which
 * extends the inherited service description. It finds the service resource by its FTS endpoint
 * statement when isFTSEnabled is true, and otherwise by its SPARQL service-description endpoint
 * statement. It then links that resource to the unversioned scope individual through the
 * config#configuration property.
 */
package com.ibm.team.jis.lqe;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.team.integration.lqe.lib.trsparser.vocabulary.ILQEVocabulary;

import javax.servlet.http.HttpServletRequest;

public class UnversionedDataSparqlServlet extends SparqlServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected String getGlobalConfigScope(HttpServletRequest request) {
        return "lqe.configScope.unversioned";
    }

    @Override
    protected Model getServiceDescriptionModel(HttpServletRequest request) {
        Model m = super.getServiceDescriptionModel(request);
        StmtIterator i;
        if(isFTSEnabled()){
            i = m.listStatements((Resource)null,ILQEVocabulary.FTS_ENDPOINT_PROPERTY, (RDFNode)null);
        }else {
            i = m.listStatements((Resource)null,m.createProperty("http://www.w3.org/ns/sparql-service-description#endpoint"), (RDFNode)null);
        }
        // Only the first matching statement is used; when none exists the model is returned
        // unchanged.
        if(i.hasNext()){
            Statement s = i.next();
            Resource sdService = s.getSubject();

            m.add(sdService, m.createProperty("http://open-services.net/ns/config#configuration"), ILQEVocabulary.UNVERSIONED_SCOPE_INDIVIDUAL);
        }
        i.close();
        return m;
    }

}

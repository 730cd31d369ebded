/*
 * Builds an Artifact from a Jena graph by feeding each triple into it, deciding per triple whether
 * the object becomes a literal property or a resource link. At the end it stamps the artifact's
 * graph subject with a fresh random graphStateId. createArtifact drives the other two methods.
 * knownProperties, loaded once from WellKnownIndexes, decides how URI and blank objects are
 * stored.
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs;

import com.hp.hpl.jena.datatypes.DatatypeFormatException;
import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArtifactFactory {

    private final static Log log = LogFactory.getLog(PgsGraphStoreProvider.class);

    private final static Map<String, Class<?>> knownProperties = WellKnownIndexes.INSTANCE.getPropertyIndexes();

    static Artifact createArtifact(String graphUrl, Graph graph) throws DatasetProviderException {
        Artifact artifact = new Artifact();

        // Null arguments to find act as wildcards, so every triple in the graph is visited.
        Iterator<Triple> triples =  graph.find(null, null, null);
        while (triples.hasNext()) {
            Triple triple = triples.next();
            ArtifactFactory.addTriple(artifact, graphUrl, triple);
        }
        // Runs after all triples are added, so any graphStateId value that came from the graph
        // itself is replaced.
        setGraphStateId(artifact);
        return artifact;
    }

    static void addTriple(Artifact artifact, String graphUrl, Triple triple) {
        try {
            Node subjectNode = triple.getSubject();
            String subjectUrl = null;
            if (subjectNode.isURI()) {
                subjectUrl = subjectNode.getURI();
            } else if (subjectNode.isBlank()) {
                // A blank subject gets a URI from the artifact, keyed by the node's label. A
                // subject that is neither URI nor blank leaves subjectUrl null, and null is passed
                // on as it is.
                subjectUrl = artifact.getBlankUri(subjectNode.getBlankNodeLabel());
            }

            String predicateUrl = triple.getPredicate().getURI();

            Node objectNode = triple.getObject();
            // For a URI or blank object, a predicate in knownProperties stores the object as a
            // literal with no language; any other predicate stores it as a resource.
            if (objectNode.isURI()) { // may be an edge or a boolean/int property
                if (knownProperties.containsKey(predicateUrl)) { //TODO we are making assumptions about the well known fields
                    artifact.addLiteral(graphUrl, subjectUrl, predicateUrl, objectNode.getURI(), null);
                } else {
                    artifact.addResource(graphUrl, subjectUrl, predicateUrl, objectNode.getURI());
                }
            } else if (objectNode.isBlank()) {
                String blankUri = artifact.getBlankUri(objectNode.getBlankNodeLabel());
                if (knownProperties.containsKey(predicateUrl)) { //TODO we are making assumptions about the well known fields
                    artifact.addLiteral(graphUrl, subjectUrl, predicateUrl,blankUri, null);
                } else {
                    artifact.addResource(graphUrl, subjectUrl, predicateUrl, blankUri);
                }
            } else if (objectNode.isLiteral()) { // add as a literal property
                // getLiteralValue parses the lexical form by datatype and can throw
                // DatatypeFormatException. The catch below logs it and drops only that triple.
                artifact.addLiteral(graphUrl, subjectUrl, predicateUrl, objectNode.getLiteralValue(), objectNode.getLiteralLanguage());
            }
        } catch (DatatypeFormatException e) {
            log.error(e.getMessage(), e);
        }
    }

    static void setGraphStateId(Artifact artifact) {
        String graphUrl = artifact.getGraphUrl();
        if (graphUrl == null) {
            return;
        }
        // Clear any existing Graph State Ids so only the latest GraphStateId is remembered.
        Artifact.Subject sub = artifact.getSubject(graphUrl, graphUrl);
        if (sub != null) {
            // Only String-typed values on the subject whose URL equals the graph URL are cleared.
            Artifact.Predicate pred = sub.getPredicate("http://jazz.net/ns/lqe#graphStateId", String.class);
            if (pred != null) {
                for (Artifact.Value v : pred.getValues()) {
                    pred.removeValue(v.getObject(), v.getLanguage());
                }
            }
        }
        // A new random UUID is drawn on each call, so the id differs every time an artifact is
        // built, even from the same graph.
        artifact.addLiteral(graphUrl, graphUrl, "http://jazz.net/ns/lqe#graphStateId", UUID.randomUUID().toString(), null);
    }
}

/*
 * Loads a classpath RDF/XML resource once into a singleton listing which properties get graph
 * indexes. A triple whose subject is LQE_VP maps its predicate URI to the Java class named by its
 * literal object. A triple whose subject is LQE_EVP adds its predicate URI to the edge-property
 * combination set. All other triples and stream events are ignored, and the getters return
 * read-only views.
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.sparql.core.Quad;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jena.atlas.lib.Tuple;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.jena.riot.system.StreamRDF;

public class WellKnownIndexes {
	
	private static Log logger = LogFactory.getLog(WellKnownIndexes.class);
	
	private static final String LQE_VP = "http://jazz.net/ns/lqe#schemaVertexProperty";
	private static final String LQE_EVP = "http://jazz.net/ns/lqe#schemaEdgeVertexPropertyCombo";

	private final Map<String, Class<?>> propertyIndexes = new HashMap<>();
	private final Set<String> edgePropertyComboIndexes = new HashSet<>();

	/**
	 * Created during class initialisation, so the resource is parsed exactly once, before INSTANCE
	 * is first used.
	 */
	public static final WellKnownIndexes INSTANCE = new WellKnownIndexes();

	private WellKnownIndexes() {
		load();
	}

	public Map<String, Class<?>> getPropertyIndexes() {
		return Collections.unmodifiableMap(propertyIndexes);
	}
	
	public Set<String> getEdgePropertyComboIndexes() {
		return Collections.unmodifiableSet(edgePropertyComboIndexes);
	}

	private void load() {
		InputStream in = null;
		try {
			in = WellKnownIndexes.class.getResourceAsStream("indexes.rdf");
			RDFDataMgr.parse(new StreamRDF() {
				
				@Override
				public void base(String base) {					
				}
				
				@Override
				public void prefix(String prefix, String iri) {					
				}
				
				@Override
				public void triple(Triple triple) {
					String sub = triple.getSubject().getURI();
					if (sub.equals(LQE_VP)) {
						try {
							// The literal's value must be a fully qualified class name; an unknown
							// name is logged and that property is skipped.
							propertyIndexes.put(triple.getPredicate().getURI(), Class.forName(triple.getObject().getLiteral().getValue().toString()));
						} catch (ClassNotFoundException e) {
							logger.error(e.getMessage(), e);
						}
					} else if (sub.equals(LQE_EVP)) {
						edgePropertyComboIndexes.add(triple.getPredicate().getURI());
					}
				}
				
				@Override
				public void tuple(Tuple<Node> tuple) {					
				}
				
				@Override
				public void start() {					
				}
				
				@Override
				public void quad(Quad quad) {					
				}
				
				@Override
				public void finish() {					
				}
			}, in, Lang.RDFXML);
		} catch (Throwable e) {
			logger.error("", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error("", e);
				}
			}
		}
	}
}

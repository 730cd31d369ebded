/*
 * Reads an HTTP entity into a Jena model once and caches the result, choosing the parser syntax
 * from the entity's MIME type. Both getModel methods go through the synchronized one, so
 * concurrent callers share a single read.
 */
package com.ibm.team.jfs.app.resource.entity;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

/**
 * An HTTP entity holding RDF, read into a Jena model. The syntax follows the entity's content
 * type (Turtle, N-Triples or N3), RDF/XML when there is none or it is another type.
 */
public class RDFEntity {

	private final HttpEntity entity;
	private Model model;

	public RDFEntity(HttpEntity entity) {
		this.entity = entity;
	}

	/**
	 * @return the model read from the entity; it is read once, on the first call
	 * @throws IOException if the entity cannot be read or is not RDF in its syntax
	 */
	public Model getModel() throws IOException {
		return getModel(null);
	}

	/**
	 * @param baseUri the URI relative references are resolved against, or null
	 * @return the model read from the entity; it is read once, on the first call
	 * @throws IOException if the entity cannot be read or is not RDF in its syntax
	 */
	public synchronized Model getModel(String baseUri) throws IOException {
		// The model is cached after the first successful read, so the baseUri of any later call is
		// ignored. If reading fails, model stays null and the next call reads the entity again.
		if (model == null) {
			Model m = ModelFactory.createDefaultModel();
			// A null entity gives an empty model.
			if (entity != null) {
				InputStream in = entity.getContent();
				try {
					m.read(in, baseUri, language());
				} catch (RuntimeException e) {
					throw new IOException(e);
				} finally {
					in.close();
				}
			}
			model = m;
		}
		return model;
	}

	private String language() {
		// Only the MIME type counts, so a charset parameter is ignored. text/plain is read as
		// N-Triples.
		ContentType type = entity.getContentType() == null ? null : ContentType.get(entity);
		String mime = type == null ? "" : type.getMimeType(); //$NON-NLS-1$
		if ("text/turtle".equals(mime) || "application/x-turtle".equals(mime)) { //$NON-NLS-1$ //$NON-NLS-2$
			return "TURTLE"; //$NON-NLS-1$
		}
		if ("application/n-triples".equals(mime) || "text/plain".equals(mime) || "application/ntriples".equals(mime)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return "N-TRIPLE"; //$NON-NLS-1$
		}
		if ("text/n3".equals(mime)) { //$NON-NLS-1$
			return "N3"; //$NON-NLS-1$
		}
		return "RDF/XML"; //$NON-NLS-1$
	}
}

package com.ibm.team.integration.lqe.lib.model.util;

import com.hp.hpl.jena.query.ARQ;
import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.RDFVisitor;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.sparql.mgt.Explain;
import com.hp.hpl.jena.util.FileUtils;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.HashSet;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;

public class ModelUtil {
	/**
	 * Types without q weigh 1.0, so RDF/XML and JSON-LD rank above the Turtle variants (0.9),
	 * which rank above N-Triples (0.8).
	 */
	public static final String DEFAULT_RDF_ACCEPT_HEADER = "application/rdf+xml, " + //$NON-NLS-1$
			"text/turtle;q=0.9, application/turtle;q=0.9, application/x-turtle;q=0.9, " + //$NON-NLS-1$
			"application/n-triples;q=0.8," + //$NON-NLS-1$
			"application/ld+json"; //$NON-NLS-1$

	/**
	 * Deserialize a model from bytes of RDF, using the default language for
	 * deserialization.
	 * 
	 * @param bytes
	 *            the RDF bytes to convert into a deserialized model, must not
	 *            be null
	 * @return the deserialized model
	 */
	public static Model deserializeModel(byte[] bytes) throws JenaException {
		if (bytes == null) {
			throw new IllegalArgumentException("bytes must not be null"); //$NON-NLS-1$
		}
		final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		return deserializeModel(bais);
	}

	/**
	 * Deserialize a model from bytes of RDF, using the specified language for
	 * deserialization.
	 * 
	 * @param bytes
	 *            the RDF bytes to convert into a deserialized model, must not be
	 *            null
	 * @param contentType
	 *            the optional content type accept header (ie "text/turtle") to
	 *            indicate which language to use - may be null, which will
	 *            default to RDF/XML
	 * @return the deserialized model
	 */
	public static Model deserializeModel(byte[] bytes, String contentType) throws JenaException {
		if (bytes == null) {
			throw new IllegalArgumentException("bytes must not be null"); //$NON-NLS-1$
		}
		final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		return deserializeModel(bais, contentType);
	}

	/**
	 * Deserialize a model from InputStream, using the default language for
	 * deserialization.
	 * 
	 * @param inputStream
	 *            the InputStream to convert into a deserialized model, must not
	 *            be null
	 * @return {@link Model}
	 */
	public static Model deserializeModel(InputStream inputStream) throws JenaException {
		return deserializeModel(inputStream, null);
	}

	/**
	 * Deserialize a model from InputStream, using the specified language for
	 * deserialization.
	 * 
	 * @param inputStream
	 *            the InputStream to convert into a deserialized model, must not
	 *            be null
	 * @param contentType
	 *            the optional content type accept header (ie "text/turtle") to
	 *            indicate which language to use
	 * @return {@link Model}
	 * @throws IllegalArgumentException
	 *             if inputStream is null
	 */
	public static Model deserializeModel(InputStream inputStream, String contentType) throws JenaException {

		if (inputStream == null) {
			throw new IllegalArgumentException("InputStream must not be null"); //$NON-NLS-1$
		}

		final Model model = createDefaultModel();

		// Any parse failure is passed on to the caller. A null contentType makes Jena read
		// RDF/XML. There is no base URI, so relative URIs in the input are not resolved against one.
		model.read(inputStream, null, contentType);

		return model;

	}

	public static byte[] serializeModel(Model model) throws JenaException {
		return serializeModel(model, (String) null);
	}

	public static byte[] serializeModel(Model model, String contentType) throws JenaException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serializeModel(model, contentType, baos);
		return baos.toByteArray();
	}

	public static void serializeModel(Model model, OutputStream outputStream) throws JenaException {
		serializeModel(model, null, outputStream);
	}

	public static void serializeModel(Model model, String contentType, OutputStream outputStream)
			throws JenaException {
		if (model == null) {
			throw new IllegalArgumentException("model must not be null"); //$NON-NLS-1$
		}
		if (outputStream == null) {
			throw new IllegalArgumentException("OutputStream must not be null"); //$NON-NLS-1$
		}

		// Clear the prefix map since Jena keeps track of a bunch of stuff we
		// don't need (like unused namespace prefixes)
		for (final String prefix : new HashSet<String>(model.getNsPrefixMap().keySet())) {
			model.removeNsPrefix(prefix);
		}

		// write out the model in the requested language (RDF/XML when null)
		model.write(outputStream, contentType);
	}

	/**
	 * A path without a leading "/" is resolved against this class's package. The content is read
	 * as UTF-8, and a missing resource gives IllegalArgumentException.
	 */
	public static Model getLocalModel(String localModelPath, String baseUri) {
		final InputStream is = ModelUtil.class.getResourceAsStream(localModelPath);

		if (is == null) {
			throw new IllegalArgumentException("path not found: " + localModelPath); //$NON-NLS-1$
		}
		
		final String content;
		try {
			content = new BufferedReader(new InputStreamReader(is, "UTF-8")) //$NON-NLS-1$
			.lines().collect(Collectors.joining("\n")); //$NON-NLS-1$
		} catch (final UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}

		final Model localModel = ModelUtil.createDefaultModel();

		// The language is guessed from the file extension, falling back to RDF/XML. For example,
		// "vocab.ttl" is read as Turtle. baseUri resolves relative URIs in the content.
		localModel.read(new StringReader(content), baseUri, FileUtils.guessLang(localModelPath, "RDF/XML")); //$NON-NLS-1$

		return localModel;
	}

	/**
	 * Returns the string of the first literal, in iteration order, whose language tag is empty or
	 * starts with lang. For example, "en" matches "en" and "en-US". Returns null when nothing
	 * matches.
	 */
	public static String getProperty(Resource resource, Property symbol, String lang) {
		String title = null;

		StmtIterator iter = resource.listProperties(symbol);
		while (iter.hasNext()) {
			RDFNode objVal = iter.next().getObject();
			if (objVal != null && objVal.asLiteral() != null) {
				if (objVal.asLiteral().getLanguage() != null) {
					if (objVal.asLiteral().getLanguage().isEmpty() || objVal.asLiteral().getLanguage().startsWith(lang)) {
						title = objVal.asLiteral().getString();
						break;
					}
				}
			}
		}
		return title;
	}

	public static String getVocabularyTitle(Model vocabularyModel, String uri) {
		return getVocabularyTitle(vocabularyModel, uri, Locale.getDefault());
	}
	
	/**
	 * Only the first present property of dcterms:title, dc:title and rdfs:label is consulted. If
	 * it has no literal in a matching language, the result is null, and the next property is not
	 * tried.
	 */
	public static String getVocabularyTitle(Model vocabularyModel, String uri, Locale locale) {
		if (vocabularyModel == null) {
			throw new IllegalArgumentException("vocabulary must not be null"); //$NON-NLS-1$
		}
		if (uri == null) {
			throw new IllegalArgumentException("uri must not be null"); //$NON-NLS-1$
		}

		String lang = locale.getLanguage();
		final Resource vocabResource = vocabularyModel.createResource(uri);
		String title = null;
		if (vocabResource.hasProperty(DCTerms.title)) {
			title = getProperty(vocabResource, DCTerms.title, lang);
		} else if (vocabResource.hasProperty(DC.title)) {
			title = getProperty(vocabResource, DC.title, lang);
		} else if (vocabResource.hasProperty(RDFS.label)) {
			title = getProperty(vocabResource, RDFS.label, lang);
		}

		// if the vocab title is empty, then use the uri as the title
		if (title != null) {
			title = title.trim();
			if (title.equals("")) { //$NON-NLS-1$
				title = uri;
			}
		}
		return title;
	}
	
	/**
	 * The system class loader is the context loader only while Jena creates and fills the model.
	 * The finally block restores the caller's loader even when this throws.
	 */
	public static Model createModelCopy(Model toCopy) {
		final Model model;
		ClassLoader ctxClassloader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
			model = ModelFactory.createDefaultModel(); 
			model.add(toCopy);
		} finally {
			Thread.currentThread().setContextClassLoader(ctxClassloader);
		}

		return model;
	}
	
	/**
	 * This creates the model under the system class loader, as in createModelCopy, and restores
	 * the caller's context loader afterwards.
	 */
	public static Model createDefaultModel() {
		final Model model;
		ClassLoader ctxClassloader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
			model = ModelFactory.createDefaultModel(); 
		} finally {
			Thread.currentThread().setContextClassLoader(ctxClassloader);
		}

		return model;
	}
	
	public static void setExecutionLogging(Explain.InfoLevel infoLevel) {
		ClassLoader ctxClassloader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
			ARQ.setExecutionLogging(infoLevel);
		} finally {
			Thread.currentThread().setContextClassLoader(ctxClassloader);
		}
	}

	/**
	 * Each visit throws on bad syntax. URI.create rejects malformed URIs, and getValue fails on a
	 * lexical form invalid for its datatype. Blank nodes always pass.
	 */
	private static RDFVisitor NODE_VALIDATOR = new RDFVisitor() {
		@Override
		public Object visitURI(Resource r, String uri) {
			return URI.create(uri);
		}
		
		@Override
		public Object visitLiteral(Literal l) {
			// XML literals of the non-validating type are exempt, since their lexical form is kept
			// unparsed.
			if (l.getDatatype() instanceof NonValidatingXMLLiteralType) {
				return null;
			}
			return l.getValue();
		}
		
		@Override
		public Object visitBlank(Resource r, AnonId id) {
			return id;
		}
	};
	
	/**
	 * Validates the syntax of all elements in this model. Throws an exception
	 * if there is a failure.
	 */
	public static void validateSyntax(Model model) {
		if ( model == null )
			throw new IllegalArgumentException( "model == null" );
		
		StmtIterator stmts = model.listStatements();
		while( stmts.hasNext() ) {
			Statement stmt = stmts.next();
			
			stmt.getSubject().visitWith(NODE_VALIDATOR);

			stmt.getPredicate().visitWith(NODE_VALIDATOR);

			stmt.getObject().visitWith(NODE_VALIDATOR);
		}
	}

	/**
	 * Returns a model for which all triples with invalid syntax have been
	 * removed.
	 */
	public static Model cleanSyntax(Model model) {
		Model cleanModel = ModelFactory.createDefaultModel();

		if ( model == null )
			throw new IllegalArgumentException( "model == null" );

		StmtIterator stmts = model.listStatements();
		while( stmts.hasNext() ) {
			Statement stmt = stmts.next();
			try {
				stmt.getSubject().visitWith(NODE_VALIDATOR);
	
				stmt.getPredicate().visitWith(NODE_VALIDATOR);
	
				stmt.getObject().visitWith(NODE_VALIDATOR);
	
				cleanModel.add(stmt);
			} catch(Throwable e) {
				// Solve the issue by just losing the statement.
			}
		}

		return cleanModel;
	}

	/**
	 * Rewrites a model, standardizing its formatting in a loss-less-fashion.
	 * This might result in changing whitespace and use of entities, etc.
	 *  
	 * @param model The model to convert.
	 * @return The new model. 
	 */
	public static Model normalize(Model model) {
		StringWriter sw = new StringWriter();
		RDFDataMgr.write(sw, model, Lang.NTRIPLES);
		
		Model newModel = createDefaultModel();
		RDFDataMgr.read(newModel, new StringReader(sw.toString()), null, Lang.NTRIPLES);
		return newModel;
	}

}

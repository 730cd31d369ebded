/*
 * Turns an HTTP response into a Jena RDF model for one base URI, as an Apache HttpClient
 * ResponseHandler. handleResponse records the status, rejects responses that are ignore-flagged,
 * non-200, empty or of a non-RDF content type, reads the body, and optionally hands the raw text
 * to a delegate. It then parses with the format taken from the content type, truncates long
 * literals when the body exceeds a size threshold, calls the model callback, and records timing.
 * Each instance holds per-request state: the last status and reason, plus a start time the caller
 * sets beforehand.
 */
package com.ibm.team.integration.lqe.lib.httpclient.rdf;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.team.integration.lqe.lib.httpclient.IResponseDelegate;
import com.ibm.team.integration.lqe.lib.httpclient.error.HttpErrorHandler;
import com.ibm.team.integration.lqe.lib.httpclient.nls.Messages;
import com.ibm.team.integration.lqe.lib.utils.RunningStat;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFLanguages;

public class RDFModelResponseHandler implements ResponseHandler<Model> {
	
	private static Log _log = LogFactory.getLog(RDFModelResponseHandler.class);
	
	private static final String LF = System.getProperty("line.separator");
	
	private static final String HEADER_IGNORE_RESOURCE = "X-LQE-Ignore-Resource";
	
	private final Node base;
	private final IResponseDelegate delegate;
	private final IModelResponseCallback modelCallback;
	/**
	 * Both limits are read on every response, so their owner can change them between requests; a
	 * threshold of zero or less turns off the size check.
	 */
	private final AtomicInteger contentThresholdLength;
	private final AtomicInteger stringTruncationLength;
	private final RunningStat fetchStats;
	/**
	 * Stays null until setFetchStartTime is called; while it is null, no fetch duration is pushed
	 * or logged.
	 */
	private Long fetchStartTime = null;
	
	/**
	 * Assigned at the start of handleResponse before any check, so getStatusCode and
	 * getReasonPhrase also describe responses that end in an exception.
	 */
	private int _sc = 0;
	private String _reason = null;
	
	public RDFModelResponseHandler(final String uri) {
		this(uri, null, null, null, null, null);
	}
	
	public RDFModelResponseHandler(
			final String uri, 
			final IModelResponseCallback modelCallback) {
		this(uri, null, modelCallback, null, null, null);
	}
	
	public RDFModelResponseHandler(final String uri,
								   final IResponseDelegate delegate, 
								   final IModelResponseCallback modelCallback, 
								   final AtomicInteger contentThresholdLength,
								   final AtomicInteger stringTruncationLength,
								   final RunningStat fetchStats) {
		// The base node serves both as the parse base for relative URIs and as the URI quoted in
		// log and error messages.
		this.base = ResourceFactory.createResource(uri).asNode();
		this.delegate = delegate;
		this.modelCallback = modelCallback;
		this.contentThresholdLength = contentThresholdLength;
		this.stringTruncationLength = stringTruncationLength;
		this.fetchStats = fetchStats;
	}

	@Override
	public Model handleResponse(HttpResponse response)
			throws ClientProtocolException, IOException {
		// Taken before any reading, so the fetch duration excludes parsing and the parse duration
		// is measured from this point.
		final long fetchEndTime = System.currentTimeMillis();
		_sc = response.getStatusLine().getStatusCode();
		_reason = response.getStatusLine().getReasonPhrase();
		final Model model = RDFModelResponseHandler.createDefaultModel();
		final HttpEntity entity = response.getEntity();
		try {
			if (response.containsHeader(HEADER_IGNORE_RESOURCE)) {
				// Checked before the status, so the ignore header wins even on an error status.
				throw new IgnoredResourceException();
			}
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// Any status other than 200, including other 2xx codes such as 204, is passed to
				// HttpErrorHandler; processing continues only if that call returns.
				HttpErrorHandler.responseToException(response, null);
			}
			if (entity == null) {
				throw new InvalidRDFResourceException(MessageFormat.format("Missing RDF content for {0}", this.base.getURI()));
			}
			String rdfFormat = null;
			final ContentType contentType = ContentType.get(response.getEntity());
			if (contentType != null) {
				// Example: a "text/turtle" entity gives RIOT's Turtle name; "text/xml" is treated
				// as RDF/XML only when RIOT maps no language for it.
				final Lang lang = RDFLanguages.contentTypeToLang(contentType.getMimeType());
				if (lang != null) {
					rdfFormat = lang.getName();
				}
				else if (ContentType.TEXT_XML.getMimeType().equals(contentType.getMimeType())) {
					rdfFormat = Lang.RDFXML.getName();
				}
			}
			if (rdfFormat == null) {
				throw new ClientProtocolException(MessageFormat.format(Messages.getServerString("RDFModelResponseHandler.contentTypeMismatch"), (contentType != null) ? contentType : "unknown", this.base.getURI())); //$NON-NLS-1$
			}
			// UTF-8 is the fallback charset, used when the entity declares none.
			final String content = EntityUtils.toString(entity, Consts.UTF_8);
			// Example: with a threshold of 1000, a 1500-character body is over size; lengths count
			// UTF-16 chars, not bytes.
			final boolean overSizeThreshold = this.contentThresholdLength != null && this.contentThresholdLength.get() > 0 && content.length() > this.contentThresholdLength.get();
			if (overSizeThreshold) {
				_log.warn(MessageFormat.format(Messages.getServerString("RDFModelResponseHandler.contentSize"), 
						this.base.getURI(), 
						content.length(), 
						this.contentThresholdLength.get()));
			}
			if (this.delegate != null) {
				// The delegate sees the raw text before parsing, so it receives even content that
				// later fails to parse.
				this.delegate.delegate(content, this.base.getURI());
			}
			try {
				model.read(new StringReader(content), this.base.getURI(), rdfFormat);
				if (overSizeThreshold && this.stringTruncationLength != null) {
					// Replace statements whose literals exceed the truncation length with truncated copies
					final StmtIterator iter = model.listStatements();
					// Removals and additions are collected and applied after the iterator is
					// closed, not while iterating the model.
					final List<Statement> stmtsToRemove = new ArrayList<Statement>();
					final List<Statement> stmtsToAdd = new ArrayList<Statement>();
					while (iter.hasNext()) {
						final Statement s = iter.next();
						if (s.getObject().isLiteral()) {
							final Literal lit = s.getObject().asLiteral();
							if (lit.getLexicalForm().length() > this.stringTruncationLength.get()) {
								final String lang = lit.getLanguage();
								String value = lit.getLexicalForm();
								// Offsetting back one code point from index n+1 gives n, or n-1
								// when n falls inside a surrogate pair, so no pair is split.
								// Example: limit 5 on "abcdefg" gives "abcde".
								value = value.substring(0, value.offsetByCodePoints(this.stringTruncationLength.get() + 1, -1));
								// A language-tagged literal keeps its tag; any other literal keeps
								// its datatype.
								if (! lang.isEmpty()) {
									stmtsToAdd.add(model.createStatement(s.getSubject(), s.getPredicate(), value, lang));
								}
								else {
									stmtsToAdd.add(model.createStatement(s.getSubject(), s.getPredicate(), model.createTypedLiteral(value, lit.getDatatype())));
								}
								stmtsToRemove.add(s);
							}
						}
					}
					iter.close();
					model.remove(stmtsToRemove);
					model.add(stmtsToAdd);
				}
				if (this.modelCallback != null) {
					this.modelCallback.invoke(response, model);
				}
				// Parse time therefore also covers truncation and the model callback.
				final long fetchProcessingDone = System.currentTimeMillis();
				if (this.fetchStartTime != null) {
					if (this.fetchStats != null) {
						this.fetchStats.push(fetchEndTime - this.fetchStartTime);
					}
					if (_log.isTraceEnabled()) {
						_log.trace(MessageFormat.format("Elapsed time to fetch resource {0}: {1} milliseconds.", 
								this.base.getURI(),
								fetchEndTime - this.fetchStartTime));
					}
				}
				if (_log.isTraceEnabled()) {
					_log.trace(MessageFormat.format("Elapsed time to parse RDF response for resource {0}: {1} milliseconds.", 
							this.base.getURI(),
							fetchProcessingDone - fetchEndTime));
				}
			}
			catch (Exception e) {
				// Because && binds tighter, this is true when the message mentions "Interrupt" or
				// the thread is already interrupted; the flag is set again and a plain IOException
				// is thrown instead of InvalidRDFResourceException.
				if (e.getMessage() != null && e.getMessage().contains("Interrupt") || Thread.currentThread().isInterrupted()) {
					Thread.currentThread().interrupt();
					throw (IOException) new IOException().initCause(e);
				}
				_log.debug(MessageFormat.format("Unable to parse RDF for {0}: {1}", this.base.getURI(), content), e); //$NON-NLS-1$
				final String message = e.getMessage();
				// With no exception message, the whole response body goes into the error text;
				// otherwise the exception message is used.
				if (message == null) {
					throw new InvalidRDFResourceException(MessageFormat.format(Messages.getServerString("RDFModelResponseHandler.unknown"), this.base.getURI(), content), e); //$NON-NLS-1$
				}
				else {
					throw new InvalidRDFResourceException(MessageFormat.format(Messages.getServerString("RDFModelResponseHandler.error"), this.base.getURI(), message), e); //$NON-NLS-1$
				}
			}
			if (_log.isTraceEnabled()) {
				final StringWriter sw = new StringWriter();
				sw.write("Received graph <");
				sw.write(this.base.getURI());
				sw.write(">");
				sw.write(LF);
				model.write(sw, "TTL");
				_log.trace(sw.toString());
			}
		}
		finally {
			try {
				if (entity != null) {
					// Consuming in finally releases the connection on every path, and an
					// IOException here is ignored so it cannot replace an exception already in
					// flight.
					EntityUtils.consume(entity);
				}
			}
			catch (IOException e) {
				// Ignore...
			}
		}
		return model;
	}
	
	public int getStatusCode() {
		return _sc;
	}
	
	public String getReasonPhrase() {
		return _reason;
	}
	
	/**
	 * Call this before the request is executed; handleResponse subtracts this value from its own
	 * end time.
	 */
	public void setFetchStartTime(final long startTime) {
		this.fetchStartTime = startTime;
	}
	
	private static Model createDefaultModel() {
		final Model model;
		// Force the system class loader while creating the model so that the
		// context class loader does not influence which implementation is used.
		final ClassLoader ctxClassloader = Thread.currentThread().getContextClassLoader();
		try {
			Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
			model = ModelFactory.createDefaultModel();
		}
		finally {
			// Restored in finally so that a failure while creating the model still leaves the
			// caller's class loader in place.
			Thread.currentThread().setContextClassLoader(ctxClassloader);
		}
		
		return model;
	}

}

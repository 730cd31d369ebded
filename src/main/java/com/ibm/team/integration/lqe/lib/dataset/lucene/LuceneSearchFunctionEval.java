/*
 * Evaluates a SPARQL property function by running a Lucene full-text search. execEvaluated takes
 * the subject and object nodes and calls search, which turns the search text into an all-words
 * query through buildQuery. search then opens the index directory named in the query context and
 * filters the top documents by score and language. It rebuilds each document as an RDF literal
 * with toNode and de-duplicates the results. execEvaluated then turns each Hit into a binding, or
 * uses a constant subject as a filter. The index is opened and closed within each call, and all
 * results are collected before the iterator is returned.
 */
package com.ibm.team.integration.lqe.lib.dataset.lucene;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.TypeMapper;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.NodeFactory;
import com.hp.hpl.jena.query.QueryExecException;
import com.hp.hpl.jena.sparql.core.Var;
import com.hp.hpl.jena.sparql.engine.ExecutionContext;
import com.hp.hpl.jena.sparql.engine.QueryIterator;
import com.hp.hpl.jena.sparql.engine.binding.Binding;
import com.hp.hpl.jena.sparql.engine.binding.BindingFactory;
import com.hp.hpl.jena.sparql.engine.binding.BindingMap;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIterPlainWrapper;
import com.hp.hpl.jena.sparql.pfunction.PropFuncArg;
import com.hp.hpl.jena.sparql.pfunction.PropFuncArgType;
import com.hp.hpl.jena.sparql.pfunction.PropertyFunctionEval;
import com.hp.hpl.jena.sparql.util.Context;
import com.ibm.team.integration.lqe.lib.dataset.LuceneConstants;
import com.ibm.team.integration.lqe.lib.dataset.tdb.QueryContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * The property function fts:textMatch: <code>(?object ?score) fts:textMatch "words"</code> binds
 * ?object to each indexed literal that contains all the words, best match first, and ?score to
 * its relevance. The words go through the query analyzer of the query context, so they match the
 * way the literals were indexed; a language tag on the search text keeps only literals in that
 * language. The index directory, result limit and minimum score come from the query context
 * ({@link QueryContext}).
 */
public class LuceneSearchFunctionEval extends PropertyFunctionEval {

	public LuceneSearchFunctionEval() {
		// The subject may be a single node or a list of match and score. The object must be a
		// single node.
		super(PropFuncArgType.PF_ARG_EITHER, PropFuncArgType.PF_ARG_SINGLE);
	}

	@Override
	public QueryIterator execEvaluated(Binding binding, PropFuncArg argSubject, Node predicate, PropFuncArg argObject,
			ExecutionContext execCxt) {
		final Context context = execCxt.getContext();
		final Node text = argObject.getArg();
		// An unbound variable or a resource as the search text is rejected here.
		if (!text.isLiteral()) {
			throw new QueryExecException("fts:textMatch needs a literal search text"); //$NON-NLS-1$
		}

		final Node match;
		Node score = null;
		if (argSubject.isList()) {
			// An empty subject list still binds each hit, to a fresh variable named
			// LuceneConstants.VAR_OBJECT.
			match = argSubject.getArgListSize() > 0 ? argSubject.getArg(0) : Var.alloc(LuceneConstants.VAR_OBJECT);
			if (argSubject.getArgListSize() > 1) {
				score = argSubject.getArg(1);
			}
		} else {
			match = argSubject.getArg();
		}

		final List<Binding> results = new ArrayList<Binding>();
		for (Hit hit : search(context, text.getLiteralLexicalForm(), text.getLiteralLanguage())) {
			// A constant subject turns the search into a test: only hits equal to that literal
			// produce a row.
			if (!match.isVariable() && !match.equals(hit.node)) {
				continue;
			}
			// Each row extends the incoming binding, so variables already bound are kept.
			final BindingMap result = BindingFactory.create(binding);
			if (match.isVariable()) {
				result.add(Var.alloc(match), hit.node);
			}
			// A score is bound only when the second list element is a variable; a constant there
			// is ignored. A score of 0.75 becomes the literal "0.75" typed as xsd:float.
			if (score != null && score.isVariable()) {
				result.add(Var.alloc(score), NodeFactory.createLiteral(Float.toString(hit.score), null, XSDDatatype.XSDfloat));
			}
			results.add(result);
		}
		return new QueryIterPlainWrapper(results.iterator(), execCxt);
	}

	private static final class Hit {
		final Node node;
		final float score;

		Hit(Node node, float score) {
			this.node = node;
			this.score = score;
		}
	}

	/**
	 * The distinct literals that contain every analyzed word of the text, best first.
	 */
	static List<Hit> search(Context context, String text, String lang) {
		final File dir = QueryContext.getLuceneDirectory(context);
		final Analyzer analyzer = QueryContext.getLuceneQueryAnalyzer(context);
		final int maxBindings = QueryContext.getLuceneMaxBindings(context);
		final float minScore = QueryContext.getLuceneMinScore(context);
		final Sort sort = QueryContext.getLuceneQuerySort(context);

		final List<Hit> hits = new ArrayList<Hit>();
		try {
			final BooleanQuery query = buildQuery(analyzer, text);
			// When the analyzer leaves no tokens, for example text that is only punctuation, or
			// when no directory is configured, no rows are returned and the index is never opened.
			if (query == null || dir == null) {
				return hits;
			}
			final Directory directory = FSDirectory.open(dir.toPath());
			try {
				final DirectoryReader reader = DirectoryReader.open(directory);
				try {
					final IndexSearcher searcher = new IndexSearcher(reader);
					// maxBindings limits the documents fetched before the score, language and
					// duplicate filters run, so fewer than maxBindings rows may come back.
					final TopDocs top = (sort == null)
							? searcher.search(query, maxBindings)
							: searcher.search(query, maxBindings, sort, true, false);
					final Set<Node> seen = new LinkedHashSet<Node>();
					for (ScoreDoc sd : top.scoreDocs) {
						if (sd.score < minScore) {
							continue;
						}
						final Document doc = searcher.doc(sd.doc);
						final String docLang = doc.get(LuceneConstants.FIELD_LANG);
						// The language match ignores case. When a language is requested, documents
						// stored without one are dropped.
						if (lang != null && !lang.isEmpty() && !lang.equalsIgnoreCase(docLang)) {
							continue;
						}
						final Node node = toNode(doc.get(LuceneConstants.FIELD_LEX), docLang, doc.get(LuceneConstants.FIELD_DATATYPE));
						// The set keeps the first, best-placed occurrence of each literal with its
						// score.
						if (seen.add(node)) {
							hits.add(new Hit(node, sd.score));
						}
					}
				} finally {
					reader.close();
				}
			} finally {
				directory.close();
			}
		} catch (IndexNotFoundException e) {
			// nothing indexed yet
		} catch (IOException e) {
			// IndexNotFoundException is an IOException subclass, so it is caught first. An index
			// that does not exist yet gives no rows instead of an error.
			throw new QueryExecException(e);
		}
		return hits;
	}

	/**
	 * A query that requires every token the analyzer makes of the text; null when it makes none.
	 */
	static BooleanQuery buildQuery(Analyzer analyzer, String text) throws IOException {
		final BooleanQuery.Builder builder = new BooleanQuery.Builder();
		boolean any = false;
		// Analyzing under FIELD_LEX makes a per-field analyzer treat the search text like the
		// indexed literals.
		final TokenStream stream = analyzer.tokenStream(LuceneConstants.FIELD_LEX, text);
		try {
			final CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
			// The TokenStream contract requires reset before the first incrementToken and end
			// after the last one.
			stream.reset();
			while (stream.incrementToken()) {
				// Every token is a MUST clause. If the analyzer makes "Red cars" into red and car,
				// only documents containing both terms match.
				builder.add(new TermQuery(new Term(LuceneConstants.FIELD_LEX, term.toString())), BooleanClause.Occur.MUST);
				any = true;
			}
			stream.end();
		} finally {
			stream.close();
		}
		return any ? builder.build() : null;
	}

	private static Node toNode(String lex, String lang, String datatype) {
		// A typed literal gets no language tag; the language is used only for plain literals.
		if (datatype != null && !datatype.isEmpty()) {
			final RDFDatatype dtype = TypeMapper.getInstance().getSafeTypeByName(datatype);
			return NodeFactory.createLiteral(lex, null, dtype);
		}
		return NodeFactory.createLiteral(lex, lang, null);
	}
}

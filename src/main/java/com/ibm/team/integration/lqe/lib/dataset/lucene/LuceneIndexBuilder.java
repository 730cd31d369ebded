/*
 * Keeps a Lucene full-text index of string-like RDF literals, one document per literal, each
 * tagged with its graph name and a hash of the literal node. open() first clears a lock file left
 * by an unclean shutdown, then builds an IndexWriter over the index directory using an LQEAnalyzer
 * in indexing mode. Whole graphs are replaced through updateNamedModel, which deletes all of a
 * graph's documents and re-adds them; patches are applied line by line through updatePatch.
 * Changes stay buffered in the writer until flush or commit. updateNamedModel, updatePatch and
 * flush throw DatasetClosedException unless open() has succeeded, and close() releases the writer
 * and the lock file.
 */
package com.ibm.team.integration.lqe.lib.dataset.lucene;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.impl.XMLLiteralType;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.sparql.core.Quad;
import com.hp.hpl.jena.sparql.core.QuadAction;
import com.hp.hpl.jena.tdb.lib.NodeLib;
import com.ibm.team.integration.lqe.lib.dataset.DatasetProviderException;
import com.ibm.team.integration.lqe.lib.dataset.ILuceneIndexBuilder;
import com.ibm.team.integration.lqe.lib.dataset.nls.Messages;
import com.ibm.team.integration.lqe.lib.dataset.tdb.DatasetClosedException;
import com.ibm.team.integration.lqe.lib.dataset.tdb.DatasetStateException;
import com.ibm.team.integration.lqe.lib.dataset.util.DatasetConstants;
import com.ibm.team.integration.lqe.lib.dataset.util.LockFile;
import com.ibm.team.integration.lqe.lib.model.ITrsNamedModel;
import com.ibm.team.integration.lqe.lib.trspatch.PatchLine;
import com.ibm.team.integration.lqe.lib.trspatch.RDFPatchUtils;
import com.ibm.team.integration.lqe.lib.utils.RunningStat;
import com.ibm.team.integration.lqe.lib.utils.RunningStatTransactionManager;
import com.ibm.team.integration.lqe.lib.utils.RunningStatType;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.FSLockFactory;
import org.apache.lucene.store.MMapDirectory;
import org.apache.lucene.store.NIOFSDirectory;

/**
 * Builds a Lucene index from RDF Model quads for an entire named graph in an
 * IDatasetProvider
 * 
 * 
 */
public class LuceneIndexBuilder implements ILuceneIndexBuilder{
	
	/**
	 * IndexWriter uses this same name for its own lock, so a file left in the index directory
	 * after a crash is what open() finds and clears.
	 */
	public static final String LOCK_FILE_NAME = "write.lock"; //$NON-NLS-1$

	/**
	 * System property for switching into the NIOFSDirectory usage. By default the
	 * implementation chosen by FSDirectory.open is used for accessing lucene files.
	 */
	private static final Boolean USE_NIO = Boolean.valueOf(System.getProperty("lqe.lucene.nio", Boolean.FALSE.toString()));

	private static Log _log = LogFactory.getLog(LuceneIndexBuilder.class);

	/** Has the lucene index builder been successfully opened */
    protected final AtomicBoolean _isOpen = new AtomicBoolean(false);
    /** Has the lucene index builder been invalidated */
    protected final AtomicBoolean _isValid = new AtomicBoolean(false);
	
	/** Measures stat of the writing to the lucene index */
	private final RunningStat fLuceneWriteTimeStat = new RunningStat();
	
	/** Transaction manager for the stats */
	private final RunningStatTransactionManager fStatManager;
	
    /** The lock file. */
    protected final LockFile _lockFile;

	/**
	 * Index directory handed to Lucene; it also holds the lock file.
	 */
	protected final File _file;

	/**
	 * Null until open() succeeds; the protected index and unindex helpers use it directly, so
	 * their callers must have opened the builder.
	 */
	protected IndexWriter _writer;
	
	/**
	 * Derived from ftsLang; LQEAnalyzer uses its language to choose the Japanese chain or the
	 * standard one.
	 */
	protected Locale _locale;
	/** expand or not: Umlauts<br><pre>&uuml;->ue</pre><br>or Stemming<br><pre>&uuml;->u</pre> */
	protected boolean _expandUmlaut;

	/** Lock object. */
	protected Object _lock = new Object();
	
	/**
	 * Without a stat manager, flush timings are kept in this builder's own RunningStat.
	 */
	public LuceneIndexBuilder(String ftsLang, File fileDir) {
	    this( ftsLang, fileDir, null );
	}
	
	public LuceneIndexBuilder(String ftsLang, File fileDir, RunningStatTransactionManager statManager) {
		if (fileDir == null) {
			throw new IllegalArgumentException("fileDir must not be null"); //$NON-NLS-1$
		}
		this._file = fileDir;

        _lockFile = new LockFile(new File(_file, LOCK_FILE_NAME),"rws"); //$NON-NLS-1$
        _locale = LuceneUtil.getLocale(ftsLang);
		// Always true here, but open() builds the analyzer in INDEXING mode, where LQEAnalyzer
		// picks MultiCharacterFilter mode 1 whatever this flag is.
		_expandUmlaut = true;
		
		this.fStatManager = statManager;
	}
    
    /**
     * Check whether or not we're opened.
     * @return boolean if we're opened.
     */
	@Override
	public boolean isOpen() {
		return this._isOpen.get();
	}

	@Override
	public void open() throws DatasetProviderException {
	    // Repeated calls are no-ops, so a second open never creates a second writer on the same
	    // directory.
	    if(isOpen()){
	        return;
	    }
	    
	    // a left-over lock file means the index was not shut down properly
	    try {
	        // The lock is taken and then released before Lucene opens the directory, so the stale
	        // file from the crash does not block the new writer.
	        if (_lockFile.exists()) {
	            _log.error(MessageFormat.format(Messages.getServerString("LuceneIndexBuilder.abnormalShutdownInit"),_file)); //$NON-NLS-1$
	            _lockFile.lock();
	            _lockFile.unlock(true);
	        }
        } catch (Exception e) {
            // Best-effort release; its own failure is ignored so the reported
            // DatasetStateException carries the original cause.
            try {
                _lockFile.unlock(false);
            } catch (Exception e1) {}
            throw new DatasetStateException(MessageFormat.format(Messages.getServerString("LuceneIndexBuilder.lockFailure"),_file),e); //$NON-NLS-1$
        }

		try {
			Directory directory = getDirectory(_file);
			_log.debug("Lucene directory implementation: " + directory.getClass().getSimpleName()); //$NON-NLS-1$
			_log.debug("MMap Supported: " + MMapDirectory.UNMAP_SUPPORTED); //$NON-NLS-1$
			if (!MMapDirectory.UNMAP_SUPPORTED) {
				_log.debug(MMapDirectory.UNMAP_NOT_SUPPORTED_REASON);
			}

			// The analyzer set here decides how the "lex" field is tokenized for every document
			// this writer adds.
			IndexWriterConfig writerConfig = new IndexWriterConfig(new LQEAnalyzer(LQEAnalyzer.Mode.INDEXING, _locale, _expandUmlaut));
			
			// Any failure here, including a held write lock, is wrapped below and leaves _isOpen
			// false, so open() can be called again.
			_writer = new IndexWriter(directory, writerConfig);
		} catch (Exception e) {
			throw new DatasetStateException(MessageFormat.format(Messages.getServerString("LuceneIndexBuilder.initFailure"),_file),e); //$NON-NLS-1$
		}
        // Set only after the writer exists, so isOpen() never reports true while _writer is null.
        _isOpen.set(true);
	}

	/**
	 * @return a {@link NIOFSDirectory} if the {@link #USE_NIO} system property is set,
	 *         otherwise the directory chosen by {@link FSDirectory#open}.
	 */
	private final Directory getDirectory(File file) throws IOException {
		// Read once, when the class loads, from the lqe.lucene.nio system property; for example
		// -Dlqe.lucene.nio=true selects NIOFSDirectory.
		if (USE_NIO) {
			return new NIOFSDirectory(file.toPath(), FSLockFactory.getDefault());
		}
		return FSDirectory.open(file.toPath());
	}

	@Override
	public void close() throws DatasetProviderException {
		// Closing a builder that is not open does nothing.
		if (!isOpen()) {
			return;
		}
		// The inner try wraps writer failures, and the outer catch takes any Throwable so _isOpen
		// is reset and the lock released before the error is rethrown; a failed unlock there
		// replaces the original error.
		try {
			try {
				_writer.close();
			} catch (Exception e) {
				throw new DatasetStateException(MessageFormat.format(Messages.getServerString("LuceneIndexBuilder.closeFailure"),_file),e); //$NON-NLS-1$
			}
		} catch (Throwable e) {
            // force independent pieces to shutdown
			_isOpen.set(false);
            try {
                _lockFile.unlock(true);
            } catch (Exception e2) {
                throw new DatasetStateException(MessageFormat.format(Messages.getServerString("LuceneIndexBuilder.lockFailure"),_file),e2); //$NON-NLS-1$
            }
			throw e;
		}
		_isOpen.set(false);
        try {
            _lockFile.unlock(true);
        } catch (Exception e2) {
            throw new DatasetStateException(MessageFormat.format(Messages.getServerString("LuceneIndexBuilder.lockFailure"),_file),e2); //$NON-NLS-1$
        }

	}

	@Override
	public void invalidate() throws DatasetProviderException {
        // Moves the flag from false to true once; no other code in this class reads _isValid.
        _isValid.compareAndSet(false, true);
	}

	@Override
	public void commit() throws DatasetProviderException {
		// Commit and flush are the same operation: both call IndexWriter.commit.
		flush();
	}

	@Override
	public void flush() throws DatasetProviderException {
		// Timing starts before the open check, so even a call on a closed builder is stopped and
		// logged in the finally block.
		startWriteStat();
		try {
			if (!isOpen()) {
				throw new DatasetClosedException();
			}

			try {
				_writer.commit();
			} catch (Exception e) {
				throw new DatasetStateException(MessageFormat.format(Messages.getServerString("LuceneIndexBuilder.flushFailure"),_file),e); //$NON-NLS-1$
			}
		} finally {
			long elapsed = stopWriteStat();
			if (_log.isTraceEnabled()) {
				_log.trace("Committing write operation to Lucene index took " + elapsed + " ms."); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	@Override
	public void optimize() throws DatasetProviderException {
	}

	
	@Override
	public void updateNamedModel(String name, Model model) throws DatasetProviderException {
		if (!isOpen()) {
			throw new DatasetClosedException();
		}
		try {
			// update replaces previous
			unindexNamedModel(name);
			indexNamedModel(name, model);
		} catch (Exception e) {
			throw new DatasetProviderException(e);
		}
	}

	@Override
	public void updatePatch(ITrsNamedModel patch, Node g) throws DatasetProviderException {
		if (!isOpen()) {
			throw new DatasetClosedException();
		}
		try {
			// Each patch line carries a quad, and its object is indexed or unindexed under that
			// quad's graph string; actions other than ADD and DELETE are ignored.
			List<PatchLine> patchLines = RDFPatchUtils.getPatchLineListFromPatchLine(g, patch.getPatchString());
			for (PatchLine patchLine : patchLines) {
				Quad quad = patchLine.getQuad();

				if (patchLine.getQuadAction() == QuadAction.ADD) {
					indexStatement(quad.getGraph().toString(), quad.getObject());
				} else if (patchLine.getQuadAction() == QuadAction.DELETE) {
					unindexPatchStatement(quad.getGraph().toString(), quad.getObject());
				}
			}

		} catch (Exception e) {
			// Lines applied before the failing one are not rolled back; their adds and deletes
			// stay buffered in the writer.
			throw new DatasetProviderException(e);
		}

	}

	/**
	 * Create lucene indexes for all indexable Literal objects of the given RDF
	 * Model, added under the named graph name.
	 * @param name the named graph name
	 * @param model the RDF Model to be indexed
	 * @throws CorruptIndexException
	 * @throws IOException
	 */
	protected void indexNamedModel(String name, Model model) throws CorruptIndexException, IOException {
		if (model == null)
			return;
		// iterate over model getting statements out and Literal ones
		for (StmtIterator stmts = model.listStatements(); stmts.hasNext();) {
			Statement st = stmts.next();
			// skip Etag
			if (st.getPredicate().toString().equals(DatasetConstants.TRS_ETAG_PROPERTY.toString()))
				continue;
			indexStatement(name, st);
		}
	}

	/**
	 * Statement variant, used by indexNamedModel; it filters on the Literal's datatype before
	 * building the document.
	 */
	protected void indexStatement(String graphName, Statement stmt) throws CorruptIndexException, IOException {
		// filter non-Literal objects and of non-indexable types
		RDFNode o = stmt.getObject();
		if (o.isLiteral() == false)
			return;
		Literal lit = o.asLiteral();
		if (indexThisLiteral(lit) == false)
			return;
		Document doc = createDocument(graphName, o.asNode());
		_writer.addDocument(doc);
	}

	/**
	 * Node variant, used by updatePatch, where the object comes straight from a patch quad rather
	 * than a Statement.
	 */
	protected void indexStatement(String graphName, Node node) throws CorruptIndexException, IOException {
		// filter non-Literal objects and of non-indexable types
		// May be coming from the object of a patchline quad
		
		if (node.isLiteral() == false)
			return;

		if (allowedDataType(node.getLiteralDatatype()) == false)
			return;

		// index the Node as the Document
		Document doc = createDocument(graphName, node);
		_writer.addDocument(doc);
	}

	
	/**
	 * Stored and indexed as one untokenized term with document ids only, so graphKey and nodeHash
	 * match exactly in the deletes below.
	 */
	private static final FieldType createFieldTypeStoredNotAnalyzed() {
		FieldType t = new FieldType();
		t.setStored(true);
		t.setTokenized(false);
		t.setIndexOptions(IndexOptions.DOCS);
		
		return t;
	}
	
	/**
	 * Stored for retrieval only; searches cannot match on these fields.
	 */
	private static final FieldType createFieldTypeStoredNotIndexed() {
		FieldType t = new FieldType();
		t.setStored(true);
		t.setIndexOptions(IndexOptions.NONE);
		
		return t;
	}

	
	private Document createDocument(String graphName, Node node) {
		Document doc = new Document();

		doc.add(new Field("graphKey", graphName, createFieldTypeStoredNotAnalyzed())); //$NON-NLS-1$
		// Built with the same NodeLib.hash call as unindexPatchStatement, which is what lets a
		// DELETE patch line find this document.
		doc.add(new Field("nodeHash", NodeLib.hash(node).toString(), createFieldTypeStoredNotAnalyzed())); //$NON-NLS-1$

		final String lex = node.getLiteralLexicalForm();
		final String datatype = node.getLiteralDatatypeURI();
		final String lang = node.getLiteralLanguage();

		// Only this field goes through the analyzer; it is also stored, so the original text can
		// be read back.
		doc.add(new TextField("lex", lex, Field.Store.YES)); //$NON-NLS-1$
		if (datatype != null) {
			doc.add(new Field("datatype", datatype, createFieldTypeStoredNotIndexed())); //$NON-NLS-1$
		}
		if(lang != null) {
			doc.add(new Field("lang", lang, createFieldTypeStoredNotIndexed())); //$NON-NLS-1$
		}
		return doc;
	}

	protected void unindexNamedModel(String name) throws CorruptIndexException, IOException {
		// Removes every document whose graphKey exactly equals name, including ones added by
		// earlier patches.
		_writer.deleteDocuments(new Term[] { new Term("graphKey", name) }); //$NON-NLS-1$
	}
	
	protected void unindexPatchStatement(String name, Node object) throws DatasetProviderException {
		// A variable object has no literal document to match, so nothing is deleted.
		if (object.isVariable()) {
			// skip variables
			return;
		}
		TermQuery graphQuery = new TermQuery(new Term("graphKey", name));
		TermQuery hashQuery = new TermQuery(new Term("nodeHash", NodeLib.hash(object).toString()));
		
		// Both clauses are MUST, so only documents in this graph with this hash go; if the same
		// literal was added twice in one graph, for example on two subjects, one DELETE removes
		// both documents.
		BooleanQuery query = new BooleanQuery.Builder()
			.add(graphQuery, BooleanClause.Occur.MUST)
			.add(hashQuery, BooleanClause.Occur.MUST)
			.build();
		
		try {
			_writer.deleteDocuments(new Query[] { query });
		} catch (Exception e) {
			throw new DatasetProviderException(e);
		}
	}

	protected boolean indexThisLiteral(Literal literal) {
		// filter on LiteralType, we only want to index ones that
		// are strings of some language
		RDFDatatype dtype = literal.getDatatype();
		return allowedDataType(dtype);
	}

	/**
	 * Accepts a null datatype, which covers plain literals, plus xsd:string and rdf:XMLLiteral; a
	 * literal such as "42"^^xsd:int is rejected and never indexed.
	 */
	protected boolean allowedDataType(RDFDatatype dtype) {
		if (dtype == null) {
			// null means a plain string literal
			return true;
		}
		if (dtype.getURI().equals(XSDDatatype.XSDstring.getURI())) {
			return true;
		}
		if (dtype.getURI().equals(XMLLiteralType.theXMLLiteralType.getURI())) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the recorded write statistics.
	 */
	@Override
	public RunningStat getWriteStat() {
		return fLuceneWriteTimeStat;
	}
	
	/**
	 * When a stat manager is given, timings go to its LUCENE_WRITE stat instead of
	 * fLuceneWriteTimeStat.
	 */
	private long startWriteStat() {
		if (fStatManager == null) {
			return fLuceneWriteTimeStat.start();
		}
		return fStatManager.startStat(RunningStatType.LUCENE_WRITE);
	}

	private long stopWriteStat() {
		if (fStatManager == null) {
			// Divided by 1,000,000 to give the milliseconds that flush writes to the trace log.
			return fLuceneWriteTimeStat.stop(true, true) / 1000000;
		}
		return fStatManager.stopStat(RunningStatType.LUCENE_WRITE);
	}
}

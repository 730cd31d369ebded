package com.ibm.team.integration.lqe.lib.dataset.tdb;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.Syntax;
import com.hp.hpl.jena.sparql.engine.QueryEngineFactory;
import com.hp.hpl.jena.sparql.engine.QueryExecutionBase;
import com.hp.hpl.jena.sparql.engine.iterator.QueryIteratorBase;
import com.hp.hpl.jena.sparql.util.Context;

import java.security.Principal;
import java.text.MessageFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wrapper for TDB query execution that records the user and the executing thread, resumes that thread on creation
 * and close, and logs aborts and timeout changes.
 */
public class QueryExecutionTdb extends QueryExecutionBase {

    private static Log _log = LogFactory.getLog(QueryExecutionTdb.class);

    final Query _query;

    final long _threadId;

    final String _threadName;

    final Principal _user;

    /**
     * Constructor.
     * 
     * @param user the authenticated user.
     * @param queryThread the thread on which the query is being executed.
     * @param query the query to execute.
     * @param dataset the dataset to query.
     * @param context context for the query.
     * @param qeFactory the query engine factory.
     */
    public QueryExecutionTdb(Principal user, Thread queryThread, Query query, Dataset dataset, Context context, QueryEngineFactory qeFactory) {
        super(query, dataset, context, qeFactory);
        _user = user;
        _query = query;
        // The id and name are captured here. Logging refers to this thread even if it is closed
        // from another.
        _threadId = queryThread.getId();
        _threadName = queryThread.getName();
        // Called before the id check, so a non-positive id is still passed on.
        QueryIteratorBase.lqeResumeThread(_threadId);
        if (_threadId <= 0) {
            // An invalid id is only logged at debug level, and construction still completes.
            _log.debug(MessageFormat.format("Invalid thread id query [user={0} threadId=0x{1} threadName={2}]:{3}{4}", _user == null ? "null" : _user.getName(), Long.toHexString(_threadId), _threadName, System.getProperty("line.separator", "\n"), _query.toString(Syntax.syntaxSPARQL_11)));
        }
    }

    /**
     * Override abort for logging purposes.
     */
    @Override
    public synchronized void abort() {
        // The guard avoids rendering the whole query text when trace is off.
        if (_log.isTraceEnabled()) {
            _log.trace(MessageFormat.format("Aborting query [user={0} threadId=0x{1} threadName={2}]:{3}{4}", _user == null ? "null" : _user.getName(), Long.toHexString(_threadId), _threadName, System.getProperty("line.separator", "\n"), _query.toString(Syntax.syntaxSPARQL_11)));
        }
        super.abort();
    }

    /**
     * Override close to resume the query thread afterwards.
     */
    @Override
    public void close() {
        // Resume runs only after the base close returns. If close throws, the thread is not
        // resumed.
        super.close();
        QueryIteratorBase.lqeResumeThread(_threadId);
    }

    /**
     * Override setTimeout for logging purposes.
     * 
     * @param timeout the query timeout in milliseconds.
     */
    @Override
    public void setTimeout(long timeout) {
        if (_log.isTraceEnabled()) {
            // The timeout is spliced into the pattern before formatting. Being digits and a sign,
            // it cannot clash with MessageFormat braces.
            _log.trace(MessageFormat.format(new StringBuilder("Setting query timeout: ").append(timeout).append(" ms [user={0} threadId=0x{1} threadName={2}]:{3}{4}").toString(), _user == null ? "null" : _user.getName(), Long.toHexString(_threadId), _threadName, System.getProperty("line.separator", "\n"), _query.toString(Syntax.syntaxSPARQL_11)));
        }
        super.setTimeout(timeout);
    }

    /**
     * @return the query thread's id.
     */
    public long getThreadId() {
        return _threadId;
    }

}

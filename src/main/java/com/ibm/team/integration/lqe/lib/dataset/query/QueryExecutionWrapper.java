/*
 * Presents a QueryExecutionTdb through the Jena QueryExecution interface by forwarding every call
 * unchanged to one wrapped instance. The wrapper keeps no state of its own, so execution,
 * timeouts, abort and close all act on the delegate and follow its rules for call order and reuse.
 */
package com.ibm.team.integration.lqe.lib.dataset.query;

import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.sparql.util.Context;
import com.hp.hpl.jena.util.FileManager;
import com.ibm.team.integration.lqe.lib.dataset.tdb.QueryExecutionTdb;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class QueryExecutionWrapper implements QueryExecution {
	
	/**
	 * Delegate for all calls; it is set once in the constructor and never replaced here.
	 */
	QueryExecutionTdb _qexec;

	/**
	 * Rejects a null delegate up front, so a bad argument fails at construction instead of as a
	 * NullPointerException on the first forwarded call.
	 */
	public QueryExecutionWrapper(QueryExecutionTdb qexec) {
		super();
		
		if (qexec == null) {
			throw new IllegalArgumentException("qexec must not be null");
		}
		
		_qexec = qexec;
	}

	@Deprecated
	public void setFileManager(FileManager fm) {
		_qexec.setFileManager(fm);
	}

	public void setInitialBinding(QuerySolution binding) {
		_qexec.setInitialBinding(binding);
	}

	public Dataset getDataset() {
		return _qexec.getDataset();
	}

	@Override
	public Context getContext() {
		return _qexec.getContext();
	}

	public Query getQuery() {
		return _qexec.getQuery();
	}

	@Override
	public ResultSet execSelect() {
		return _qexec.execSelect();
	}

	@Override
	public Model execConstruct() {
		return _qexec.execConstruct();
	}

	@Override
	public Model execConstruct(Model model) {
		return _qexec.execConstruct(model);
	}

	public Iterator<Triple> execConstructTriples() {
		return _qexec.execConstructTriples();
	}

	public Model execDescribe() {
		return _qexec.execDescribe();
	}

	public Model execDescribe(Model model) {
		return _qexec.execDescribe(model);
	}

	public Iterator<Triple> execDescribeTriples() {
		return _qexec.execDescribeTriples();
	}

	@Override
	public boolean execAsk() {
		return _qexec.execAsk();
	}

	public void abort() {
		_qexec.abort();
	}

	/**
	 * Closing releases the delegate only; the wrapper holds nothing else that needs closing.
	 */
	@Override
	public void close() {
		_qexec.close();
	}

	public void setTimeout(long timeout, TimeUnit timeoutUnits) {
		_qexec.setTimeout(timeout, timeoutUnits);
	}

	public void setTimeout(long timeout) {
		_qexec.setTimeout(timeout);
	}

	/**
	 * Both limits are passed through as given; getTimeout1 and getTimeout2 read back whatever the
	 * delegate stores for them.
	 */
	public void setTimeout(long timeout1, TimeUnit timeUnit1, long timeout2,
			TimeUnit timeUnit2) {
		_qexec.setTimeout(timeout1, timeUnit1, timeout2, timeUnit2);		
	}

	public void setTimeout(long timeout1, long timeout2) {
		_qexec.setTimeout(timeout1, timeout2);
	}

	public long getTimeout1() {
		return _qexec.getTimeout1();
	}

	public long getTimeout2() {
		return _qexec.getTimeout2();
	}

	public long getThreadId() {
        return _qexec.getThreadId();
    }
}

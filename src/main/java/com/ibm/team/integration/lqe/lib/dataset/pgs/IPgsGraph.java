/*
 * Closeable graph handle that reports whether it is open, exposes a JDBC DataSource, and evaluates
 * a script string together with a task function, returning a CompletableFuture of Object.
 */
package com.ibm.team.integration.lqe.lib.dataset.pgs;

import java.io.Closeable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import javax.sql.DataSource;

public interface IPgsGraph extends Closeable {

	boolean isOpen();

	DataSource getDataSource();
	
	CompletableFuture<Object> eval(String script, Function<Object, Object> task);
	
}

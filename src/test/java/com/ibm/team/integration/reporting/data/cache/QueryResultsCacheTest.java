/*
 * Checks the shared result cache singleton using three keys, one per test. Each test stores a
 * proxy under its key and reads it back, optionally passing a date and a flag that accepts stale
 * entries. It then counts how many times the cache disposes of the proxy. Every test first asserts
 * that its key is empty, because the cache instance outlives a single test.
 */
package com.ibm.team.integration.reporting.data.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ibm.team.integration.reporting.data.query.IQueryResults;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Date;

import org.junit.Test;

/**
 * Result caching: fresh results are served, stale or outdated ones are disposed of.
 */
public class QueryResultsCacheTest {

	/** Results that count how often they are disposed of. */
	private static class Results implements InvocationHandler {
		int disposed;
		/**
		 * A dynamic proxy that implements IQueryResults and routes every call, including dispose,
		 * to invoke on this handler.
		 */
		final IQueryResults proxy = (IQueryResults) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IQueryResults.class }, this);

		public Object invoke(Object p, Method m, Object[] a) {
			if (m.getName().equals("dispose")) disposed++;
			// hashCode and equals are answered by identity, so the proxy works as a map key or
			// value. Without these branches they would return null, and unboxing that null into
			// the primitive return type would throw NullPointerException.
			if (m.getName().equals("hashCode")) return System.identityHashCode(p);
			if (m.getName().equals("equals")) return p == a[0];
			// Every other call, including dispose after it is counted, returns null.
			return null;
		}
	}

	private final QueryResultsCache cache = QueryResultsCache.INSTANCE;

	@Test
	public void freshResultsAreServedUntilRemoved() {
		Results results = new Results();
		assertNull(cache.getCachedResults("fresh", null, false));
		cache.putCachedResults("fresh", results.proxy, 600);
		assertSame(results.proxy, cache.getCachedResults("fresh", null, false));
		cache.removeCachedResults("fresh");
		// Removing the entry disposes of the results exactly once, so the counter goes from 0 to
		// 1.
		assertEquals(1, results.disposed);
		assertNull(cache.getCachedResults("fresh", null, false));
		cache.putCachedResults("fresh", new Results().proxy, 600);
	}

	@Test
	public void expiredResultsAreDisposedUnlessCachedResultsAreAskedFor() throws Exception {
		Results results = new Results();
		assertNull(cache.getCachedResults("expired", null, false));
		// A lifetime of 0 makes the entry stale as soon as any time passes, while the 600 used in
		// the other tests keeps it valid for the whole test.
		cache.putCachedResults("expired", results.proxy, 0);
		// The short sleep makes sure the clock has moved past the moment the entry was stored, so
		// the zero lifetime has run out.
		Thread.sleep(5);
		// With the last argument true, stale results are still returned, and they are not disposed
		// of yet.
		assertSame(results.proxy, cache.getCachedResults("expired", null, true));
		// With the flag false, the stale entry is dropped and disposed of, which makes the count 1
		// on the next line.
		assertNull(cache.getCachedResults("expired", null, false));
		assertEquals(1, results.disposed);
		cache.putCachedResults("expired", null, 0);
	}

	@Test
	public void resultsOlderThanTheQueryAreNotServed() throws Exception {
		Results results = new Results();
		assertNull(cache.getCachedResults("modified", null, false));
		cache.putCachedResults("modified", results.proxy, 600);
		Date before = new Date(System.currentTimeMillis() - 60000);
		// A date one minute before the put is older than the results, so the results are still
		// served.
		assertSame(results.proxy, cache.getCachedResults("modified", before, false));
		Date after = new Date(System.currentTimeMillis() + 60000);
		// A date one minute after the put makes the stored results older than the query. The
		// lookup answers null and disposes of them once.
		assertNull(cache.getCachedResults("modified", after, false));
		assertEquals(1, results.disposed);
		cache.putCachedResults("modified", null, 0);
	}
}

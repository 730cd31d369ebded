/*
 * Coordinates a multi-threaded import of named models from a dataset into a graph store and
 * reports its progress. start submits run to the class's own pool; run creates the workers, starts
 * a TdbDelegator to feed them, spins until the delegator and then every worker queue are drained,
 * flags the workers to stop, runs the completion hook and finally stamps the stop time.
 * writeStatus and getStatus read the timestamps and worker list from other threads while run is
 * still going, with a zero timestamp meaning that point is not yet reached.
 */
package com.ibm.team.integration.lqe.lib.pgs.importer;

import com.ibm.team.integration.lqe.lib.dataset.IDatasetProvider;
import com.ibm.team.integration.lqe.lib.dataset.IGraphStoreProvider;
import com.ibm.team.integration.lqe.lib.dataset.pgs.ImportMetrics;
import com.ibm.team.integration.lqe.lib.utils.TimeDiff;
import com.ibm.team.integration.lqe.lib.utils.thread.ThreadUtil;

import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

public class PgsImporter implements IPgsImporter, Runnable {

	static Log logger = LogFactory.getLog(PgsImporter.class);

	private static final String BR = "<br/>"; //$NON-NLS-1$

	/**
	 * Bounds of the delegation phase: start just before the delegator is created, stop once all
	 * worker queues have drained.
	 */
	private final AtomicLong vSubStart = new AtomicLong(0);
	private final AtomicLong vSubStop = new AtomicLong(0);
	/**
	 * Bounds of the whole import; stop stays 0 until finalizeImport has returned, which is what
	 * isDone tests.
	 */
	private final AtomicLong start = new AtomicLong(0);
	private final AtomicLong stop = new AtomicLong(0);

	private final IDatasetProvider dataset;
	private final IGraphStoreProvider graphStore;

	
	
	private final int threadCount;
	/**
	 * Copy-on-write so the status methods can iterate while run is still adding workers; a
	 * worker's position in the list is the thread id shown in reports.
	 */
	protected final List<PgsImportWorker> importers = new CopyOnWriteArrayList<PgsImportWorker>();
	private final ThreadPoolExecutor exe;
	private final int queueSize;
	
	private final AtomicReference<INameModelDelegator> delegator = new AtomicReference<INameModelDelegator>();
	
	private final Runnable callWhenDone;

	public PgsImporter(final int threadCount, IDatasetProvider dataset, IGraphStoreProvider graphStore, final int queueSize, Runnable callWhenDone) {
		// threadCount + 2 threads: one runs this importer, threadCount run the workers and one
		// runs the delegator, so threadCount 4 gives a pool of 6.
		this.exe = ThreadUtil.createThreadPoolExecutor("Importer", threadCount + 2, false); //$NON-NLS-1$
		this.threadCount = threadCount;
		this.queueSize = queueSize;
		this.callWhenDone = callWhenDone;
		
		this.dataset = dataset;
		// Both providers are required; either being null gives an IllegalArgumentException without
		// a message.
		if(dataset==null)
			throw new IllegalArgumentException();
			
		this.graphStore = graphStore;
		if(graphStore==null)
			throw new IllegalArgumentException();
	}

	@Override
	public void start() {
		// Returns at once; the import runs on a pool thread, so callers poll isDone or the status
		// methods.
		exe.execute(this);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.pgs.importer.IPgsImporter#writeStatus(java.io.PrintWriter)
	 */
	@Override
	public void writeStatus(PrintWriter writer) {
		NumberFormat nf = NumberFormat.getInstance();
		long startTime = 0;
		long stopTime = 0;

		// Read once so both sections use the same delegator; run sets it only after vSubStart, so
		// a non-null value comes with a start time.
		INameModelDelegator vp = delegator.get();
		if (vp != null) {

			writer.write("Resource-Import started."); //$NON-NLS-1$
			writer.write(BR);
			writer.write("Lines parsed: " + nf.format(vp.getLines())); //$NON-NLS-1$
			writer.write(BR);

			writer.write("Resources delegated: " + nf.format(vp.getCount())); //$NON-NLS-1$
			writer.write(BR);
			startTime = vSubStart.get();
			stopTime = vSubStop.get();
			// A zero stop time means the phase is still running, so elapsed time is measured
			// against now.
			if (stopTime > 0) {
				writer.write("Resource-Import finished: " + TimeDiff.computeDiff(stopTime - startTime)); //$NON-NLS-1$
			} else {
				stopTime = System.currentTimeMillis();
				writer.write("Resource-Import currently running: " + TimeDiff.computeDiff(stopTime - startTime)); //$NON-NLS-1$
			}
		} else {
			writer.write("Resource-Import has not started."); //$NON-NLS-1$
		}
		writer.write(BR);
		writer.write(BR);

		// Workers are added only in run, after start is set, so a non-empty list implies a start
		// time.
		if (!importers.isEmpty()) {
			StringBuffer sb = new StringBuffer("Worker Threads").append(BR);
			sb.append("<table border=1><tr><td>Thread</td><td>Resources</td><td>Queue</td><td>Errors</td></tr>"); //$NON-NLS-1$

			long totalEdges = 0;
			long edgeErrors = 0;
			
			int threadId = 0;
			// Totals add up the same per-worker reads shown in the rows; for example workers with
			// 10 imported/1 error and 5/0 give Resources Created 15 and Resource Errors 1.
			for (PgsImportWorker i : importers) {
				sb.append("<tr>"); //$NON-NLS-1$

				sb.append("<td>"); //$NON-NLS-1$
				sb.append(threadId);
				sb.append("</td>"); //$NON-NLS-1$
				sb.append("<td>"); //$NON-NLS-1$
				long edgesImported = i.getEdgesImported();
				totalEdges += edgesImported;
				sb.append(nf.format(edgesImported));
				sb.append("</td>"); //$NON-NLS-1$
				sb.append("<td>"); //$NON-NLS-1$
				sb.append(i.getWaitingQueue());
				sb.append("</td>"); //$NON-NLS-1$
				sb.append("<td>"); //$NON-NLS-1$
				long edgesErrors = i.getEdgesErrors();
				edgeErrors += edgesErrors;
				sb.append(nf.format(edgesErrors));
				sb.append("</td>"); //$NON-NLS-1$
				sb.append("</tr>"); //$NON-NLS-1$

				threadId++;
			}
			sb.append("</table>"); //$NON-NLS-1$
			writer.write("IMPORT-SUMMARY started"); //$NON-NLS-1$
			writer.write(BR);
			writer.write("Resources Created: " + nf.format(totalEdges)); //$NON-NLS-1$
			writer.write(BR);
			writer.write("Resource Errors: " + nf.format(edgeErrors)); //$NON-NLS-1$
			writer.write(BR);
			startTime = start.get();
			stopTime = stop.get();
			
			
			if (stopTime > 0) {
				writer.write("Import Status: finished in "+TimeDiff.computeDiff(stopTime - startTime)); //$NON-NLS-1$
			} else {
				stopTime = System.currentTimeMillis();
				writer.write("Import Status: currently running for " +TimeDiff.computeDiff(stopTime - startTime)); //$NON-NLS-1$
			}
			writer.write(BR);
			writer.write(BR);
			
			writer.write(sb.toString());
			writer.write(BR);
			writer.write(BR);
			writer.write("Statistics");
			writer.write(BR);
			writer.append("<table>");
			writer.append("<tr>");
			writer.append("<td>");
			writer.write(ImportMetrics.status("TdbDatasetProvider:fetch"));
			writer.append("</td>");
			writer.append("<td>");
			// This key is the one PgsImportWorker reports each store call under.
			writer.write(ImportMetrics.status("IndexerImportWorker:import"));
			writer.append("</td>");
			writer.append("</tr>");
			writer.append("</table>");			
		} else {
			writer.write("Import Status: started up");
		}
	}

	
	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.pgs.importer.IPgsImporter#getStatus()
	 */
	@Override
	public JSONObject getStatus() throws JSONException {
		// Builds the same figures as writeStatus as JSON, putting raw millisecond timestamps next
		// to formatted strings; a stop time of 0 is sent as is while the display value runs to
		// now.
		JSONObject json = new JSONObject();
		NumberFormat nf = NumberFormat.getInstance();
		long startTime = 0;
		long stopTime = 0;
		
		startTime = start.get();
		stopTime = stop.get();
		
		json.put("totalStartTime",startTime);

		json.put("totalStopTime",stopTime);

		if (stopTime == 0)
			stopTime = System.currentTimeMillis();
		
		json.put("totalTimeDisplay",TimeDiff.computeDiff(stopTime - startTime));

		
		INameModelDelegator vp = delegator.get();
		if (vp != null) {
			json.put("started",true);

			long count = vp.getCount();
			json.put("resourceCount", count);
			json.put("resourceCountDisplay",nf.format(count));
			
			startTime = vSubStart.get();
			stopTime = vSubStop.get();

			json.put("resourceStartTime",startTime);
			json.put("resourceStopTime",stopTime);
			
			if (stopTime == 0)
				stopTime = System.currentTimeMillis();

			json.put("resourceTimeDisplay",TimeDiff.computeDiff(stopTime - startTime));
			
		} else {
			json.put("started",false);
		}
		
		JSONArray arr = new JSONArray();
		
		long totalResources = 0;
		long totalResourceError = 0;
		int threadId = 0;
		// Workers appear in list order, so numberThreads is the worker count at the moment of
		// iteration, 0 before run has started.
		for (PgsImportWorker i : importers) {
			JSONObject t = new JSONObject();
			t.put("threadId",threadId);
			long edgesImported = i.getEdgesImported();
			totalResources += edgesImported;
			t.put("count",edgesImported);

			long waiting = i.getWaitingQueue();
			t.put("queue",waiting);
			
			long edgesErrors = i.getEdgesErrors();
			t.put("errors",edgesErrors);
			totalResourceError += edgesErrors;
			arr.add(t);
			threadId++;
		}
		json.put("numberThreads",threadId);

		json.put("totalResources",totalResources);
		json.put("errors",totalResourceError);
		json.put("threads", arr);
		json.put("totalResourcesDisplay",nf.format(totalResources));
		json.put("errorsDisplay",nf.format(totalResourceError));
		json.put("fetchStats", ImportMetrics.jsonStatus("TdbDatasetProvider:fetch"));
		json.put("comittStats", ImportMetrics.jsonStatus("IndexerImportWorker:import"));
		
		return json;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.integration.lqe.lib.pgs.importer.IPgsImporter#isDone()
	 */
	@Override
	public boolean isDone() {
		// True only once run has returned from finalizeImport, not merely when the queues have
		// drained.
		if(stop.get() > 0)
			return true;
		return false;
	}
	
	/**
	 * Skip everything up to the edges if true.
	 */
	protected boolean reallySkipToEdges() {
		return true;
	}

	@Override
	public void run() {

		start.set(System.currentTimeMillis());

		for (int i = 0; i < threadCount; i++) {
			PgsImportWorker importer = new PgsImportWorker(queueSize, graphStore);
			importers.add(importer);
			exe.execute(importer);
		}

		vSubStart.set(System.currentTimeMillis());
		INameModelDelegator d = new TdbDelegator(importers, dataset);
		delegator.set(d);
		exe.execute(d);
		
		// Delegation must finish before the queue check, otherwise queues that are empty at the
		// outset could end the import before any model was handed out.
		waitForEmptyDelegator(d);
		waitForEmptyQueues();
		vSubStop.set(System.currentTimeMillis());
	
		for (PgsImportWorker i : importers) {
			i.shutdown();
		}
		finalizeImport();
	
		// Set last, after the completion hook, so isDone cannot report true while callWhenDone is
		// still running.
		stop.set(System.currentTimeMillis());
	}

	/**
	 * Hook run on the importer thread after workers are flagged and before stop is set; subclasses
	 * may override it, and the default runs callWhenDone if one was given.
	 */
	protected void finalizeImport() {
		if (callWhenDone != null)
			callWhenDone.run();	
	}
	
	// Busy-waits until the delegator has handed out all resources.
	private void waitForEmptyDelegator(INameModelDelegator delegator) {
		// Spins without sleeping, keeping the importer thread busy until isDone turns true.
		boolean done;
		do {
			done = delegator.isDone();
		} while (!done);
	}

	// Busy-waits until every worker is idle with an empty queue.
	private void waitForEmptyQueues() {
		while (true) {
			// One pass must find every worker idle; && skips isEmpty after the first busy worker,
			// and with no workers the method returns at once.
			boolean done = true;
			for (PgsImportWorker i : importers) {
				done = done && i.isEmpty();
			}
			if (done)
				return;
		}
	}

	@Override
	public void shutdown() {
		try {
			// Interrupts the pool threads, which ends workers waiting in take; any exception is
			// logged with an empty message instead of being thrown.
			exe.shutdownNow();
		}
		catch (Exception e1) {
			logger.error("", e1); //$NON-NLS-1$
		}

	}

	@Override
	public boolean isShutdown() {
		// True as soon as shutdown was requested, even while tasks may still be finishing.
		return exe.isShutdown();
	}
	
}

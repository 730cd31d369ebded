package com.ibm.team.integration.lqe.lib.utils.thread;

import com.ibm.team.integration.lqe.lib.utils.CircularFifoList;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * a ThreadPoolExecutor that will attempt to find the optimal number of
 * threads to use. It starts with the core pool size. After a predefined
 * number of jobs are completed, it will evaluate its performance and adjust
 * the number of threads, up to the given maximum.
 */
public class DynamicThreadPoolExecutor extends ThreadPoolExecutor {
	private static Log logger = LogFactory.getLog(DynamicThreadPoolExecutor.class);
	/**
	 * Guards execStartTimes, count, both trackers and the iteration fields, since beforeExecute
	 * and afterExecute run concurrently on all worker threads.
	 */
	private Object statsLock = new Object();
	private long count = 0;
	
	/**
	 * Fraction of the gap between ideal scaling and no change, used as the
	 * threshold below which a thread count change is judged an improvement.
	 */
	protected double lowerThreshold = 0.15;
	
	/**
	 * Fraction of the gap between ideal scaling and no change, used as the
	 * threshold above which a thread count change is judged a degradation.
	 */
	protected double upperThreshold = 0.3;
	
	/**
	 * How many jobs should be evaluated before the next determination
	 * of thread count is made.
	 */
	protected int resizeFrequency = 500;
	
	/**
	 * Number of iterations of resizeFrequency that should be used to store
	 * statistics.
	 */
	protected int statIterationsToRemember = 5;
	
	private final int maxThreads;
	private Map<Long, Long> execStartTimes = new HashMap<Long, Long>();
	/**
	 * Field initializers run in order, so these sizes use the values above: 5 * 500 = 2500 task
	 * times and 5 iteration times. Both trackers then cover the same last five iterations, so
	 * every key in the task-time means is also in the iteration means. That holds while the core
	 * size changes only through evaluateThreadCount. Changing resizeFrequency or
	 * statIterationsToRemember later does not resize the trackers and breaks that match.
	 */
	private StatTracker statTracker = new StatTracker(this.statIterationsToRemember * this.resizeFrequency, 4D);
	private StatTracker iterationTimes = new StatTracker(this.statIterationsToRemember, 1D);
	long iterationStartTime;
	boolean beginNewIteration = true;
	
	public DynamicThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue) {
		// Core and maximum are both corePoolSize; maximumPoolSize is kept only as the upper limit
		// for tuning. With an unbounded queue the pool never grows past its core size on its own.
		super(corePoolSize, corePoolSize, keepAliveTime, unit, workQueue);
		this.maxThreads = maximumPoolSize;
	}

	public DynamicThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
		super(corePoolSize, corePoolSize, keepAliveTime, unit, workQueue, threadFactory);
		this.maxThreads = maximumPoolSize;
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		super.beforeExecute(t, r);
		synchronized(this.statsLock) {
			long time = System.currentTimeMillis();
			// Keyed by worker thread id. afterExecute runs on the same worker thread and removes
			// the entry, so the map holds at most one start time per thread.
			this.execStartTimes.put(t.getId(), time);
			// reset the time for our throughput broken into thread counts
			if (this.beginNewIteration) {
				this.beginNewIteration = false;
				// The iteration clock starts at the first task start after a resize check, not at
				// the check itself.
				this.iterationStartTime = time;
			}
		}
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		synchronized(this.statsLock) {
			long time = System.currentTimeMillis();
			// Each time is recorded against the core size at completion. Here the size changes
			// only inside this lock, at an iteration boundary.
			long execTime = time - this.execStartTimes.remove(Thread.currentThread().getId());

			// Record this execution time
			this.statTracker.addStat(this.getCorePoolSize(), execTime);
			
			// re-evaluate if we've hit the number of call backs
			if (++this.count % this.resizeFrequency == 0) {
				// add the final time to our iteration result
				this.iterationTimes.addStat(this.getCorePoolSize(), time - this.iterationStartTime);
				
				// The iteration duration runs from the first task start of the iteration to its
				// 500th completion, so idle gaps between tasks count too.
				this.beginNewIteration = true;
				
				// re-evaluate the thread count
				this.evaluateThreadCount();
			}
		}
		super.afterExecute(r, t);
	}
	
	/**
	 * Evaluates the throughput at the current thread count to determine when
	 * it should refine the thread count or return to the previous count
	 */
	protected void evaluateThreadCount() {
		// Compares the current size with its neighbours one below and one above, using whichever
		// sizes still have data. Growing needs both task times and iteration times to favour the
		// larger size. In the three-way case, shrinking needs only one of them to favour the
		// smaller size. With no neighbour data the pool steps up until maxThreads, then steps
		// down.
		int curThreads = this.getCorePoolSize();
		
		Map<Integer, Double> means = this.statTracker.getWeightedMeans();
		Map<Integer, Double> iterationMeans = this.iterationTimes.getWeightedMeans();
		
		if (DynamicThreadPoolExecutor.logger.isTraceEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("\nWeighted mean fetch times:");

			Integer[] keys = means.keySet().toArray(new Integer[means.size()]);
			Arrays.sort(keys);
			
			for (Integer key : keys) {
				sb.append(MessageFormat.format("\n  {0} - {1} ms / {2} ms", key, means.get(key), iterationMeans.get(key)));
			}
			DynamicThreadPoolExecutor.logger.trace(sb.toString());
		}

		// Do we have the 1 less than current thread count?
		if (means.containsKey(curThreads - 1)) {
			// Determine if we have an optimal count
			if (means.containsKey(curThreads + 1)) {
				// more jobs the better if we're improving
				if ((compare(means.get(curThreads + 1), curThreads + 1, means.get(curThreads), curThreads) == 1) 
						&& (compare(iterationMeans.get(curThreads + 1), curThreads + 1, iterationMeans.get(curThreads), curThreads) == 1)) {
					this.updatePoolSize(curThreads + 1);
				}
				// fewer threads the better
				else if ((compare(means.get(curThreads - 1), curThreads - 1, means.get(curThreads), curThreads) == 1)
						|| (compare(iterationMeans.get(curThreads - 1), curThreads - 1, iterationMeans.get(curThreads), curThreads) == 1)) {
					this.updatePoolSize(curThreads - 1);
				}
				// current count is best
				else {
					DynamicThreadPoolExecutor.logger.debug("Keeping pool size at " + curThreads);
				}
			}
			else {
				// current is better then prior (scaling well), try a bit more
				if ((compare(means.get(curThreads), curThreads, means.get(curThreads - 1), curThreads - 1) == 1)
						&& (compare(iterationMeans.get(curThreads), curThreads, iterationMeans.get(curThreads - 1), curThreads - 1) == 1)) {
					this.updatePoolSize(curThreads + 1);
				}
				// revert back to old maximum
				else {
					// Without data for curThreads + 1, a current size that does not clearly beat
					// the one below falls back by one thread.
					this.updatePoolSize(curThreads - 1);
				}
			}
		}
		else if (means.containsKey(curThreads + 1)) {
			// we improved going from current to next, keep going assuming the max limit hasn't been reached
			if ((compare(means.get(curThreads + 1), curThreads + 1, means.get(curThreads), curThreads) == 1)
					&& (compare(iterationMeans.get(curThreads + 1), curThreads + 1, iterationMeans.get(curThreads), curThreads) == 1)) {
				this.updatePoolSize(curThreads + 1);
			}
			else {
				// revert back to old maximum
				this.updatePoolSize(curThreads - 1);
			}
		}
		// we only have current, increasing the thread count will probably help
		// except if we are at the max
		else if (curThreads < this.maxThreads) {
			this.updatePoolSize(curThreads + 1);
		}
		// we've hit the max, try freeing up a thread
		else {
			// At maxThreads with no neighbour data, a step down gets the lower size measured.
			this.updatePoolSize(curThreads - 1);
		}
	}
	
	
	/**
	 * update the thread pool size (core and maximum)
	 * @param newPoolSize
	 */
	protected void updatePoolSize(int newPoolSize) {
		// Sizes outside 1..maxThreads are ignored, so a step down at 1 thread or a step up at
		// maxThreads leaves the pool unchanged. Core and maximum stay equal.
		if ((newPoolSize > 0) && (newPoolSize <= this.maxThreads)) {
			DynamicThreadPoolExecutor.logger.debug("Updating pool size to " + newPoolSize);
			this.setMaximumPoolSize(Math.max(newPoolSize, this.getCorePoolSize()));
			this.setCorePoolSize(newPoolSize);
			this.setMaximumPoolSize(newPoolSize);
		}
	}

	/**
	 * Compares the performance of two thread usages.
	 * <p>
	 * The ratio of the mean times (larger thread count over smaller thread count)
	 * is compared against the ratio expected from perfect scaling
	 * (smaller thread count / larger thread count). Two thresholds are placed
	 * between the ideal ratio and 1 (no change) using lowerThreshold and
	 * upperThreshold. A ratio below the lower threshold means the larger thread
	 * count scales well; a ratio above the upper threshold means it does not.
	 * 
	 * @param stat1 first set of stats
	 * @param stat1Threads threads used in first statistics measurement
	 * @param stat2 second set of stats
	 * @param stat2Threads threads used in the second statistics measurement
	 * @return 0 if results are equivalent, 1 if stat1 is great, -1 if stat1 is bad
	 */
	protected int compare(double stat1, final int stat1Threads, double stat2, final int stat2Threads) {
		// Example with 4 threads against 2: the ideal ratio is 2 / 4 = 0.5. The lower threshold is
		// 0.5 + 0.5 * 0.15 = 0.575 and the upper is 0.5 + 0.5 * 0.3 = 0.65. A ratio stat1 / stat2
		// of 0.55 returns 1, 0.6 returns 0 and 0.7 returns -1. With equal thread counts, the
		// smaller stat1 returns 1 via Double.compare. Callers pass means already divided by their
		// thread count.
		if (stat1Threads > stat2Threads) {
			// more threads then the second
			
			// ratio of the time with more threads to the time with fewer threads
			double currentImprovement = stat1 / stat2;
			
			// ratio expected from perfect scaling
			double maxExpectedImprovement = ((double) stat2Threads) / ((double) stat1Threads);
			
			double lowerImprovementThreshold = maxExpectedImprovement + 
					((1D - maxExpectedImprovement) * this.lowerThreshold);

			double higherImprovementThreshold = maxExpectedImprovement + 
					((1D - maxExpectedImprovement) * this.upperThreshold);			

			if (currentImprovement < lowerImprovementThreshold) {
				// the extra threads scale well, stat1 is better
				return 1;
			}
			else if (currentImprovement > higherImprovementThreshold) {
				// the extra threads do not pay off, stat1 is worse
				return -1;
			}
			else {
				// equivalent
				return 0;
			}
		}
		// less threads then the second
		else if (stat1Threads < stat2Threads) {
			// ratio of the time with more threads to the time with fewer threads
			double currentImprovement = stat2 / stat1;
			// ratio expected from perfect scaling
			double maxExpectedImprovement = ((double) stat1Threads) / ((double) stat2Threads);
			
			// determine the thresholds for good and bad
			double lowerImprovementThreshold = maxExpectedImprovement + 
					((1D - maxExpectedImprovement) * this.lowerThreshold);

			double higherImprovementThreshold = maxExpectedImprovement + 
					((1D - maxExpectedImprovement) * this.upperThreshold);			

			if (currentImprovement < lowerImprovementThreshold) {
				// the extra threads of stat2 scale well, stat1 is worse
				return -1;
			}
			else if (currentImprovement > higherImprovementThreshold) {
				// the extra threads of stat2 do not pay off, stat1 is better
				return 1;
			}
			else {
				// equivalent
				return 0;
			}
			
		}
		else {
			// same thread count: the lower time is better
			return Double.compare(stat2, stat1);
		}
	}	
	
	private class StatTracker {
		private final CircularFifoList<Stat> stats;
		private final double weighMostRecentMultiplier;
		
		public StatTracker(int size, double weighMostRecentMultiplier) {
			this.stats = new CircularFifoList<Stat>(size);
			this.weighMostRecentMultiplier = weighMostRecentMultiplier;
		}
		
		public void addStat(int threads, long millis) {
			this.stats.add(new Stat(threads, millis));
		}
		
		/**
		 * Later entries in iteration order get linearly more weight, each adding multiplier /
		 * size. For iterationTimes (5 entries, multiplier 1) the weights are 1, 1.2, 1.4, 1.6 and
		 * 1.8. For the task times the newest entry weighs almost 5 times the oldest. An empty
		 * tracker gives an empty map.
		 */
		public Map<Integer, Double> getWeightedMeans() {
			// total value for each thread count
			Map<Integer, Double> weights = new HashMap<Integer, Double>();
			Map<Integer, Double> weightedTotals = new HashMap<Integer, Double>();

			// determine how much each iteration should count
			double weightIncrement = this.weighMostRecentMultiplier / this.stats.size();
			double weight = 1D;
			
			// calculate the weighted totals
			for (Stat stat : this.stats) {
				if (!weights.containsKey(stat.threads)) {
					weights.put(stat.threads, 0D);
				}
				if (!weightedTotals.containsKey(stat.threads)) {
					weightedTotals.put(stat.threads, 0D);
				}
				weights.put(stat.threads, weights.get(stat.threads) + weight);
				weightedTotals.put(stat.threads, weightedTotals.get(stat.threads) + (stat.millis * weight));

				// more weight for the next measurement
				weight = weight + weightIncrement;
			}
			
			// determine the weighted average per thread
			Map<Integer, Double> weightedMeans = new HashMap<Integer, Double>();
			for (Integer threads : weights.keySet()) {
				// Divides the weighted mean by the thread count, e.g. a mean of 400 ms at 4
				// threads gives 100.
				weightedMeans.put(threads, weightedTotals.get(threads) / (weights.get(threads) * threads));
			}
			
			return weightedMeans;
		}
		
		private class Stat {
			public final int threads;
			public final long millis;
			
			public Stat(int threads, long millis) {
				this.threads = threads;
				this.millis = millis;
			}
		}
	}
}

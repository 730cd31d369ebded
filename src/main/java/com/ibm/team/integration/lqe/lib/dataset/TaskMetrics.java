/*
 * Accumulates per-task counts and the dataset size change. The constructor fixes which counters
 * exist, add increments them while the task runs, the two setters record the sizes, and toJson
 * reports everything. Every method is synchronized on the instance, so concurrent adds and a
 * toJson snapshot do not interleave.
 */
package com.ibm.team.integration.lqe.lib.dataset;

import com.ibm.team.integration.lqe.lib.dataset.pgs.Counter;
import com.ibm.team.integration.lqe.lib.dataset.pgs.CounterName;

import java.util.HashMap;
import java.util.Map;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;

/**
 * Tracks task counts and the dataset size change of a task. 
 *
 */
public class TaskMetrics {

   private final Map<CounterName, Counter> counters;
   /**
    * A value of -1 means not yet set; toJson omits byteDelta until both sizes are set.
    */
   private long                            startSize = -1;
   private long                            endSize   = -1;

   public TaskMetrics(CounterName... counterNames) {
      counters = new HashMap<CounterName, Counter>(counterNames.length);
      for (CounterName counterName : counterNames) {
         counters.put(counterName, new Counter(counterName));
      }
   }

   public synchronized void add(CounterName counterName, long amount) {
      // Names not given to the constructor have no counter and are silently ignored.
      Counter counter = counters.get(counterName);
      if (counter != null) {
         counter.incrementCount(amount);
      }
   }

   public synchronized JSONObject toJson() throws JSONException {
      JSONObject taskMetrics = new JSONObject();

      for (Counter counter : counters.values()) {
         long count = counter.getCount();

         taskMetrics.put(counter.getName().counterName, count);
      }

      // For example, a start of 1000 and an end of 1500 give a byteDelta of 500; a shrinking
      // dataset gives a negative value.
      if (startSize > -1 && endSize > -1) {
         long byteDelta = endSize - startSize;

         taskMetrics.put("byteDelta", byteDelta);
      }

      return taskMetrics;
   }

   public synchronized void setStartSize(long startSize) {
      this.startSize = startSize;
   }

   public synchronized void setEndSize(long endSize) {
      this.endSize = endSize;

   }

}

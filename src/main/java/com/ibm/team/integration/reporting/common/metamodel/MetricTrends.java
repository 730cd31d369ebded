package com.ibm.team.integration.reporting.common.metamodel;

import com.ibm.team.integration.reporting.common.messages.SGSMessages;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MetricTrends {
	public static class Trend {
		
		public static enum TrendID {
			TURNAROUND, RELEASE_TURNAROUND, TOTAL_COUNT, RELEASE_TOTAL, PROJECT_TOTAL, ITERATION_TOTAL, 
			AGING, CLOSURE, CREATION, FAILURE, RESOLUTION, LIVE_TOTAL_COUNT, CHANGE, COMPLEXITY
		}

		private final String name;
		private final TrendID id;

		/**
		 * Holds only custom trends added through create(). Built-in trends are resolved by the
		 * switch in valueOf. Access is guarded by locking this map.
		 */
		private static final Map<String, Trend> values = new HashMap<String, Trend>();
		
		//Create all known trends
		public static Trend TURNAROUND = new Trend("WebUI_Trend_Turnaround", TrendID.TURNAROUND);
		public static Trend RELEASE_TURNAROUND = new Trend("WebUI_Trend_ReleaseTurnaround", TrendID.RELEASE_TURNAROUND);
		public static Trend TOTAL_COUNT = new Trend("WebUI_Trend_TotalCount", TrendID.TOTAL_COUNT);
		public static Trend RELEASE_TOTAL = new Trend("WebUI_Trend_ReleaseTotal", TrendID.RELEASE_TOTAL);
		public static Trend PROJECT_TOTAL = new Trend("WebUI_Trend_ProjectTotal", TrendID.PROJECT_TOTAL);
		public static Trend ITERATION_TOTAL = new Trend("WebUI_Trend_IterationTotal", TrendID.ITERATION_TOTAL);
		public static Trend AGING = new Trend("WebUI_Trend_Aging", TrendID.AGING);
		public static Trend CLOSURE = new Trend("WebUI_Trend_Closure", TrendID.CLOSURE);
		public static Trend CREATION = new Trend("WebUI_Trend_Creation", TrendID.CREATION);
		public static Trend FAILURE = new Trend("WebUI_Trend_Failure", TrendID.FAILURE);
		public static Trend RESOLUTION = new Trend("WebUI_Trend_Resolution", TrendID.RESOLUTION);
		public static Trend LIVE_TOTAL_COUNT = new Trend("WebUI_Trend_LiveTotalCount", TrendID.LIVE_TOTAL_COUNT);
		public static Trend CHANGE = new Trend("WebUI_Trend_Change", TrendID.CHANGE);
		public static Trend COMPLEXITY = new Trend("WebUI_Trend_Complexity", TrendID.COMPLEXITY);
		
		/**
		 * Trend with the given name and ID; the ID is null for custom trends
		 * 
		 * @param name
		 * @param id
		 */
		private Trend(String name, TrendID id) {
			this.name = name;
			this.id = id;
		}

		/**
		 * Returns the trend ID, or null for a custom trend
		 * 
		 */
		public TrendID getId() {
			return id;
		}
	
		/**
		 * Returns an existing trend, or creates a new one
		 * 
		 * @param name
		 * @return trend
		 */
		public static Trend create(String name) {
			// The lookup and insert share one lock, so two callers creating the same name get the
			// same instance.
			synchronized (values) {
				// Enum names win here. create("AGING") returns the built-in AGING, not a new
				// custom trend.
				Trend t = valueOf(name);
				if (t == null) {
					t = new Trend(name, null);
					values.put(name, t);
				}
				return t;
			}
		}
		
		/**
		 * Returns an existing trend
		 * 
		 * @param name
		 * @return trend
		 */		
		public static Trend valueOf(String name) {
			TrendID trendID = null;
			
			// Matching is on the enum constant name, not the message key.
			// valueOf("WebUI_Trend_Aging") falls through to the map and finds nothing unless a
			// custom trend of that name exists.
			try {
				trendID = TrendID.valueOf(name);
			} catch (RuntimeException r) {
				// if conversion to a trend ID fails, then look for exact name match
			}
			
			if (trendID != null) {
				switch (trendID) {
					case TURNAROUND: 			return TURNAROUND;
					case RELEASE_TURNAROUND: 	return RELEASE_TURNAROUND;
					case TOTAL_COUNT: 			return TOTAL_COUNT;
					case RELEASE_TOTAL: 		return RELEASE_TOTAL;
					case PROJECT_TOTAL: 		return PROJECT_TOTAL;
					case ITERATION_TOTAL: 		return ITERATION_TOTAL;
					case AGING: 				return AGING;
					case CLOSURE: 				return CLOSURE;
					case CREATION: 				return CREATION;
					case FAILURE: 				return FAILURE;
					case RESOLUTION: 			return RESOLUTION;
					case LIVE_TOTAL_COUNT: 		return LIVE_TOTAL_COUNT;
					case CHANGE: 				return CHANGE;
					case COMPLEXITY: 			return COMPLEXITY;
				}
			} else {
				synchronized (values) {
					return values.get(name);
				}
			}

			// Reached only for a TrendID that has no case in the switch.
			return null;			
		}

		/**
		 * Returns a description of the trend
		 * 
		 * @return string trend description
		 */
		@Override
		public String toString() {
			// Built-in trends print as their enum name, for example "AGING", not as the message
			// key.
			return id == null ? name : id.toString();
		}
	}

	/**
	 * Returns the translated trend name, or the plain name for a custom trend.
	 * 
	 * @param trend
	 * @param locale
	 * @return string trend
	 */
	public static String getLocalizedTrend(Trend trend, Locale locale) {
		// trend must be non-null. Built-in names are message keys translated through SGSMessages,
		// and custom names are returned untranslated.
		return trend.id != null ? SGSMessages.getClientString(trend.name, locale, null) : trend.name;	
	}
}

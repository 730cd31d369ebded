/*
 * Pairs a task type with its metric as a JSON object.
 */
package com.ibm.team.integration.lqe.lib.indexer;

import org.apache.wink.json4j.JSONObject;

public interface ILatestTaskMetric {
    
    public static enum Type {
        INITIAL_INDEX,
        CHANGE_LOG,
        RETRY_SKIPPED,
        REMOVE;
    
        /**
         * Maps the legacy name REPLAY_SKIPPED to RETRY_SKIPPED. Every other string goes to
         * valueOf, which throws for unknown names.
         */
        public static Type handleLegacyValueOf(String value) {
        	if ("REPLAY_SKIPPED".equals(value)) { //$NON-NLS-1$
        		return RETRY_SKIPPED;
        	}
        	return valueOf(value);
        }
    }
    
    Type getType();
    
    JSONObject getMetric();
}

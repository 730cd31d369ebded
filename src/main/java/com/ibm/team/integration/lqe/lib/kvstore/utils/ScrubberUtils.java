/*
 * Groups key-value pairs by a storage key rebuilt from selected key parameters and by a time
 * bucket, then merges each bucket through a condenser; it also rounds timestamps down to an hour
 * or a minute.
 */
package com.ibm.team.integration.lqe.lib.kvstore.utils;

import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScrubberUtils {

	public static List<KeyValuePair> condense(List<KeyValuePair> allKvps, IKVPCondenser condenser) throws Exception {
		return condense(allKvps, condenser, false);
	}

	public static List<KeyValuePair> condense(List<KeyValuePair> allKvps, IKVPCondenser condenser, boolean force) throws Exception {
		if (allKvps==null) {
			throw new IllegalArgumentException("allKvps can not be null");
		}
		if (condenser==null) {
			throw new IllegalArgumentException("condenser can not be null");
		}
		if (allKvps.isEmpty()) {
			return Collections.emptyList();
		}
		
		// The type comes from the first key only and is applied to every pair, so the list is
		// expected to hold a single type.
		String first = allKvps.iterator().next().key;
		String type = StorageKeyFactory.getTypeFromKey(first);
		
		Map<String, Map<Date, List<KeyValuePair>>> sortedKvps = new HashMap<String, Map<Date, List<KeyValuePair>>>();
		String[] condensingKeys = condenser.getCondensingKeys();
		for(KeyValuePair kvp : allKvps) {
			LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
			// Condensing keys missing from a pair's key are left out, so those pairs group under a
			// key with fewer parameters.
			for(String key : condensingKeys) {
				String value = StorageKeyFactory.getParamFromKey(kvp.key, key);
				if (value!=null) {
					params.put(key, value);
				}
			}
			String key = StorageKeyFactory.createStorageKey(type, params);
			
			Map<Date, List<KeyValuePair>> nodeList = sortedKvps.get(key);
			if (nodeList==null) {
				nodeList = new HashMap<Date, List<KeyValuePair>>();
			}
			Date time = normalize(kvp.timestamp.getTime(), condenser.getGranularity());
			List<KeyValuePair> list = nodeList.get(time);
			if (list==null) {
				list = new ArrayList<KeyValuePair>(60);
			}
			list.add(kvp);
			nodeList.put(time, list);
			sortedKvps.put(key, nodeList);
		}

		List<KeyValuePair> newKvps = new ArrayList<KeyValuePair>(25);
		for(Map<Date, List<KeyValuePair>> nodeList : sortedKvps.values()) {
			for(List<KeyValuePair> list : nodeList.values()) {
				if (list.isEmpty()) {
					continue;
				}
				// E.g. nodeId a at 09:05 and 09:40 plus nodeId b at 09:10, bucketed by hour: a's
				// two pairs go through condense, while b's lone pair is kept as is unless force is
				// true.
				if (list.size()==1 && !force) {
					newKvps.add(list.get(0));
				} else {
					newKvps.add(condenser.condense(list));
				}
			}
		}
		// Order follows HashMap iteration, so callers get no ordering by key or by time.
		return newKvps;
	}

    public static Date normalize(long time) {
        return normalize(time, IKVPCondenser.DEFAULT_GRANULARITY);
    }

    /**
     * Uses the default time zone of Calendar.getInstance; 09:42:17.250 becomes 09:42:00 for MINUTE
     * and 09:00:00 otherwise.
     */
    public static Date normalize(long time, IKVPCondenser.Granularity granularity) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        if (granularity==IKVPCondenser.Granularity.MINUTE) {
            return cal.getTime();
        }
        cal.set(Calendar.MINUTE, 0);
        return cal.getTime();
    }
}

package com.ibm.team.integration.reporting.data.cache;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * used to store and retrieve resources count that were skipped during query evaluation.
 *
 */

public class SkippingResourcesCache {
	
	class QueryInfo{
		String invalidCount;
		String skippedCount;
		String missingCount;
		String lqeUrl;
		long timeCreated;
		
        private QueryInfo(String invalidCount, String skippedCount, String missingCount, String lqeUrl, long timeCreated) {
			
			this.invalidCount = invalidCount;
			this.skippedCount = skippedCount;
			this.missingCount = missingCount;
			this.lqeUrl = lqeUrl;
			this.timeCreated = timeCreated;
		}
		
	}
	private static final ReadWriteLock _lock = new ReentrantReadWriteLock(true/* fair */);
	
	private HashMap<String, QueryInfo> querySkippedResourcesMap;
	private Date date;
	private static SkippingResourcesCache instance = null;
	
	private SkippingResourcesCache(){
		querySkippedResourcesMap = new HashMap<String, QueryInfo>();
	}
	
	public static SkippingResourcesCache getInstance() {
		
        synchronized(_lock){
            if(instance == null) {
            	instance = new SkippingResourcesCache();               
            }
            return instance;
		}
	}
	
	public void setSkippingResources(String invalidCount, String skippedCount, String missingCount, String lqeUrl, String skippingResourcesKey){
		if (!invalidCount.isEmpty() || !skippedCount.isEmpty() || !missingCount.isEmpty()){

		synchronized(_lock){
				date = new Date();
			QueryInfo newInfo = new QueryInfo(invalidCount, skippedCount, missingCount, lqeUrl,date.getTime());
				querySkippedResourcesMap.put(skippingResourcesKey, newInfo);
			}
		}
		//clear the data older than 60 min
		cleanOldData();
	}
	
	private void cleanOldData(){
		 date = new Date();
		 
		// Remove from Hashmap
		 
       Iterator<Map.Entry<String, QueryInfo>> mapIterator = querySkippedResourcesMap.entrySet().iterator();
       while(mapIterator.hasNext() ) {
       	Map.Entry<String, QueryInfo> tempInfo = mapIterator.next();
       	long durationSeconds =   (( date.getTime() - tempInfo.getValue().timeCreated) / (1000 * 60));
       	if(durationSeconds > 60){
       		mapIterator.remove();
       	}
           
       }
	}

	public String getSkippedReourcesInfo(String skippingReourcesKey){
		cleanOldData();
		if(querySkippedResourcesMap.containsKey(skippingReourcesKey)){
			QueryInfo result = querySkippedResourcesMap.get(skippingReourcesKey);
			String outPut = "";
			outPut += "X-LQE-Query-Exec-Invalid-Count" + ":" + result.invalidCount + "&&\n"; 
			outPut += "X-LQE-Query-Exec-Missing-Count" + ":" + result.missingCount + "&&\n"; 		
			outPut += "X-LQE-Query-Exec-Skipped-Count" + ":" + result.skippedCount + "&&\n"; 
			outPut += "X-LQE-Query-Exec-Details" + ":" + result.lqeUrl; 
			return outPut;
		} else{
			return null;
		}
		
	}
}

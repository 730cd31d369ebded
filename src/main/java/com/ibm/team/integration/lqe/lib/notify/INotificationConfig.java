/*
 * Declares a stored set of mail recipients and a set of notifications keyed by namespace and query
 * id; Notifier mails the recipients only for pairs this set contains.
 */
package com.ibm.team.integration.lqe.lib.notify;

import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;

import java.util.LinkedHashMap;
import java.util.Set;

public interface INotificationConfig {
	
	public final static String TYPE = "notificationconfig"; //$NON-NLS-1$
	
	/**
	 * A single constant key computed once from TYPE and an empty attribute map.
	 */
	public final static String KEY =  StorageKeyFactory.createStorageKey(TYPE, new LinkedHashMap<String, String>());
	
	Set<String> getRecipients();
	
	void setRecipients(Set<String> recipients);
	
	void addRecipient(String recipient);
	
	void removeRecipient(String recipient);
	
	boolean containsRecipient(String recipient);

	Set<String> getNotifications();
	
	void addNotification(String nameSpace, String queryId);
	
	void removeNotification(String nameSpace, String queryId);
	
	boolean containsNotification(String nameSpace,String queryId);
	
	void clearNotifications();
	
	

}

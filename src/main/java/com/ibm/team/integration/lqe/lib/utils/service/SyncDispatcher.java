/*
 * Pushes one object to each destination held by the parent dispatcher, in iteration order on the
 * caller's thread, and returns the ids of those that did not accept it.
 */
package com.ibm.team.integration.lqe.lib.utils.service;

import com.ibm.team.integration.lqe.lib.utils.nls.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Synchronous dispatcher that pushes objects to all registered destinations.
 */
public class SyncDispatcher<T> extends AbstractDispatcher<T> implements ISynchronousDispatcher<T> {
	
	static private final Log logger = LogFactory.getLog(SyncDispatcher.class);


	public SyncDispatcher(String id) {
		super(id);
	}

	@Override
	public List<String> push(T object) {
		List<String> errors = new ArrayList<String>();
		// publish to all destinations
		for (IDispatcherDestination<T> destination : this.destinations) {
			try {
				if (!destination.push(object)) {
					errors.add(destination.getId());
				}
			} catch (Throwable t) {
				logger.error(MessageFormat.format(Messages.getServerString("MetricsDispatcher.error.write.skip"), object.toString(), destination.toString()));
				logger.debug(t);
				errors.add(destination.getId());
			}
		}
		// An empty list means no destination returned false or threw.
		return errors;
	}
	
	
}

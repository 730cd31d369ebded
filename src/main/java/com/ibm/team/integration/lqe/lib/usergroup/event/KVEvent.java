/*
 * Turns a named event into a key in a cache key-value store. post writes a placeholder value under
 * that key, and the store reader's change callback for the key notifies every registered listener
 * and then deletes the key. The constructor wires the store, the key and the change callback
 * together, so registerListener and post depend on it having completed. Listeners are held in one
 * list that the callback reads at notification time.
 */
package com.ibm.team.integration.lqe.lib.usergroup.event;

import com.ibm.team.integration.lqe.lib.kvstore.IKeyValueStore;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValuePair;
import com.ibm.team.integration.lqe.lib.kvstore.KeyValueStoreException;
import com.ibm.team.integration.lqe.lib.kvstore.id.CacheStoreId;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreChangeListener;
import com.ibm.team.integration.lqe.lib.kvstore.reader.IKVStoreReader;
import com.ibm.team.integration.lqe.lib.kvstore.utils.StorageKeyFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * IEvent implementation backed by an IKeyValueStore.
 * class UserManager
 * {
 * private final IEvent myUserModifiedEvent;
 *
 * myUserModifiedEvent.registerListener(new Listener() {
 * @Override public void notify(IEvent event) {
 * // someone created or deleted user in this cluster
 * // refresh the user cache
 * }
 * });
 * }
 *
 */
public class KVEvent implements IEvent {

    private static final String EVENT_KEY = "kvEvent";
    private static final String EVENT_NAME = "eventName";

    private final IKeyValueStore<CacheStoreId> eventStore;
    private final String eventName;
    private final String eventKey;

    public KVEvent(IKVStoreReader<CacheStoreId> eventStoreReader, String eventName) {
		if (eventStoreReader == null) {
			throw new IllegalArgumentException("Argument eventStoreReader must not be null");
		}

		if (eventName == null) {
			throw new IllegalArgumentException("Argument eventName must not be null");
		}

		this.eventStore = eventStoreReader.getKeyValueStore();
		this.eventName = eventName;

		LinkedHashMap<String, String> keyMap = new LinkedHashMap<String, String>();
		keyMap.put(EVENT_NAME, this.eventName);

		// The key is built only from the fixed prefix and the event name, so the name alone
		// decides which store changes count as this event.
		eventKey = StorageKeyFactory.createStorageKey(EVENT_KEY, keyMap);

		// The adapter reads the listener list when a change arrives, so listeners registered after
		// construction are still notified.
		eventStoreReader.registerListener(eventKey, new ListenerAdapter());
    }

    @Override
    public String getName() {
		return eventName;
    }

    @Override
    public void post() throws IOException {
		logger.debug("posting event: " + eventName);
		// The value is never read back; only the write of the key matters, because the adapter
		// looks at the key and ignores the value.
		final byte[] EMPTY = "NOT USED".getBytes("UTF-8");

		eventStore.forceSet(eventKey, EMPTY);
    }


    @Override
    public void registerListener(Listener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("Argument listener must not be null");
		}
		listeners.add(listener);
    }

    private class ListenerAdapter implements IKVStoreChangeListener {

		@Override
		public void added(KeyValuePair kvp) {
			// An added key and an updated key are handled the same way, so a post notifies
			// listeners whether or not the previous post's key is still in the store.
			updated(kvp);
		}

		@Override
		public void updated(KeyValuePair kvp) {
			// The reader may report changes to other keys, so anything but this event's key is
			// ignored.
			if (!kvp.key.equals(eventKey)) {
				return;
			}
	
			// event posted
			logger.debug("notifying event listeners: " + eventName);
	
			for (Listener listener : listeners) {
				listener.notify(KVEvent.this);
			}
	
			// remove the event key once the listeners have been notified
			try {
				// A failed delete is only logged: listeners have already been notified, and a
				// later post overwrites the key with forceSet.
				eventStore.forceDelete(eventKey);
			} catch (KeyValueStoreException e) {
				logger.debug("error deleting event key: " + eventName);
			}
		}

		/**
		 * Removals, including the delete made after notifying, are ignored so that clearing the
		 * key does not count as a post.
		 */
		@Override
		public void removed(String key) {
		}
    
    }

    /**
     * Each registration appends, so a listener registered twice is notified twice per post.
     */
    private final List<Listener> listeners = Collections.synchronizedList(new ArrayList<Listener>());
    private static final Log logger = LogFactory.getLog(KVEvent.class);

}

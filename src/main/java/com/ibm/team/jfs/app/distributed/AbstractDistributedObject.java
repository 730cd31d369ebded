package com.ibm.team.jfs.app.distributed;

import com.ibm.team.jfs.app.distributed.internal.members.nls.Messages;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class that builds request payloads on a shared pool, reports client-side counters, and logs
 * map access.
 */
public class AbstractDistributedObject<K,V> implements IDistributedFamilyObject {

    /**
     * Writes the hash prefix of each value. Only the first 4 bytes of its output are copied into
     * the payload.
     */
    private final static IntegerValueSerializer kvs = new IntegerValueSerializer();
    
    private static AtomicBoolean monitoringWarningLogged = new AtomicBoolean(false);
	
    /**
     * This delete string is used for REST service methods that deal with deleting objects
     */
	private static final String DELETE = "DELETE";
	
    /** Group for threads used to create payloads. */
    private static final ThreadGroup threadGroup = new ThreadGroup("RestDistributedService-payloadCreators");

    /** Pool of threads that perform creation of custom request payloads */
    private static final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(threadGroup, r);
            // Daemon threads, so the payload pool never keeps the JVM alive.
            t.setDaemon(true);
            return t;
        }
    });

    /** Used as a serialized value when data is non-existent. */
    public static final ByteArray NULL_STRING = new ByteArray("null".getBytes(Charset.forName("UTF-8")));
	private static final Log LOG = LogFactory.getLog(AbstractDistributedObject.class);
	
    protected static final Charset UTF8 = Charset.forName("UTF-8");
    
	// Message key used when no REST service has been set
	private static final String NULL_SERVICE_ERROR = "AbstractDistributedObject.NullServiceError";
	private String appId;
    private String mapId;	    
    private String kSerializerName;
	private String vSerializerName;	
	private IDistributedMap.Serializer<K,String> kSerializer;
	private IDistributedMap.Serializer<V,byte[]> vSerializer;

	// Service responsible for making REST calls
	private IDistributedRestClientService restService;


    private String familyName = null;

    /**
     * @param appId
     *            This is used as the prefix for the mapId. This value must match similar value on server.
     * @param mapId
     *            the id name of the map used by this class
     */
    public AbstractDistributedObject(String appId, String mapId) {
        // This constructor leaves the serializers and their class names null.
        setAppId(appId);
        setMapId(mapId);
    }
    
    /**
     * @param appId
     *            This is used as the prefix for the mapId. This value must match similar value on server.
     * @param mapId
     *            the id name of the map used by this class
     * @param ks
     *            This is the serializer for the keys. 
     * @param vs 
     *            This is the serializer for the values.   
     */
    public AbstractDistributedObject(String appId, String mapId, IDistributedMap.Serializer<K,String> ks, IDistributedMap.Serializer<V,byte[]> vs) {
        setAppId(appId);
        setMapId(mapId);                        
        this.kSerializer=ks;
        this.vSerializer=vs;        
        // ks and vs must be non-null here.
        this.kSerializerName = kSerializer.getClass().getCanonicalName();
        this.vSerializerName = vSerializer.getClass().getCanonicalName();        
    }

    
    /**
     * Returns the fully qualified map id of the form {appId}.{mapId}
     * @return The fully qualified map id
     */
    protected String getFullyQualifiedMapId() {
        // For example, appId "app" and mapId "users" give "app.users". A null appId gives
        // "null.users".
        return new StringBuilder(String.valueOf(appId)).append('.').append(mapId).toString(); 
    }

    protected void setAppId(String appId) {
        this.appId = appId;
    }

    protected void setMapId(String mapId) {
        this.mapId = mapId;
    }
            
    
    // ============================  COUNTER SUPPORT ===========================================================

    public interface ICounterListener{
        /**
         * Receives counter values reported by distributed objects.
         */
        public void reportIntegralRangeCounter(String name, String facet,long value);
        public void reportIntegralRangeCounterForGroup(String group, String name, String facet,long value);
    }

    private static ArrayList<ICounterListener> listeners = null;

    /**
     * Null and duplicate listeners are ignored. The list is created on the first registration.
     */
    public static void register(ICounterListener listener) {
        if (listener == null) return;
        if (listeners == null) {
            listeners = new ArrayList<ICounterListener>();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregister(ICounterListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    private void reportIntegralRangeCounter(String group, String name, String facet, int value) {
        if (listeners == null) return;
        Iterator<ICounterListener> iter = listeners.iterator();
        while (iter.hasNext()) {
            ICounterListener listener = iter.next();
            listener.reportIntegralRangeCounterForGroup(group, name, facet, value);
        }
    }

    protected void reportIntegralRangeCounter(String name, String facet,long value){
        if (listeners == null) return;
        Iterator<ICounterListener> iter = listeners.iterator();
        while(iter.hasNext()){
            ICounterListener listener = iter.next();
            listener.reportIntegralRangeCounter(name, facet, value);
        }
    }
    
    private void reportsBytesWritten(String method, byte[] payload) {
        reportIntegralRangeCounter(method,
                                   "Bytes written",
                                   payload == null ? 0 : payload.length);
    }

    private void reportMethodTiming(String method, long startTimeNanos) {
        // Nanoseconds are converted to whole milliseconds, truncated. For example, 2500000 ns
        // gives 2 ms.
        long elapsed = (System.nanoTime() - startTimeNanos) / 1000000L;
        reportIntegralRangeCounter(method, "Elapsed time (in ms)", elapsed);
    }
    
	/**
	 * Report the client side statistics for the various server side methods.
	 */
    
	void reportStatisictics(String id, String method, long startTime, Future<byte[]> payload, int responseSize) {
    	// Nothing is reported when counters are disabled or no REST service is set. In the second
    	// case the exception is swallowed.
    	try {
    		if (getRestService().isClientSideCountersEnabled()) {
    	    	// The counter name is the family name, or the id when none is set, plus the
    	    	// method. For example, "fam.get".
    	    	String statisticName = (familyName != null ? familyName : id);
    	    	statisticName = statisticName + "." + method;
    	    	byte[] payloadBytes = null;
    			try {
    				if (payload != null) {
    					// Blocks until the payload future completes. A failed payload counts as 0
    					// bytes written.
    					payloadBytes = payload.get();
    				}
    			} catch (Exception ignore) {
    			} 
    			
    			reportsBytesWritten(statisticName, payloadBytes);
    			reportsBytesRead(statisticName, responseSize); 
    			reportMethodTiming(statisticName, startTime);
    		}
    		
    	} catch (DistributedOperationException ignore) {
    	
    	}
	}
	
    /** Counter of the number of threads in the pool that creates payloads of requests **/
    private void reportNumberOfPayloadCreatorThreads() {
        if (pool instanceof ThreadPoolExecutor) {
            reportIntegralRangeCounter("Distributed Data Threads",
                                       "Active Payload Threads",
                                       "Threads Count",
                                       ((ThreadPoolExecutor)pool).getPoolSize());

        }
    }
    
    protected void reportsBytesRead(String method, int bytes) {
        reportIntegralRangeCounter(method, "Bytes read", bytes);
    }
    
    
    // ============================  REST SUPPORT ===========================================================
    
    /**
     * Returns a future for creating the request payload for the key.
     * 
     * @param key
     * @return Future that will create the payload.
     * @throws Exception
     */
    protected Future<byte[]> createPayload(final K key) throws Exception {
    	// With no values, the payload holds only the key entry.
    	return createPayload(key, new ArrayList<V>());
    }
    
    
    /**
     * Returns a future for creating the request payload for the key and value.
     * 
     * @param key
     * @param value
     * @return Future that will create the payload.
     * @throws Exception
     */
    protected Future<byte[]> createPayload(final K key, final V value) throws Exception {
    	List<V> values = new ArrayList<V>(1);
    	values.add(value);
    	return createPayload(key,values);
    }
    
    /**
     * Returns a future for creating the request payload for the key and values.
     * 
     * @param key
     * @param value
     * @param value2
     * @return Future that will create the payload.
     * @throws Exception
     */
    protected Future<byte[]> createPayload(final K key, final V value, final V value2) throws Exception {
    	List<V> values = new ArrayList<V>(1);
    	values.add(value);
    	values.add(value2);
    	return createPayload(key,values);
    }
    
    /**
     * Returns a future for creating the request payload for the key and list of values.
     * 
     * @param key
     * @param values
     * @return Future that will create the payload.
     * @throws Exception
     */
    protected Future<byte[]> createPayload(final K key, final List<V> values) throws Exception {
        return pool.submit(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                // Pooled threads are reused, so a thread's name shows the map of the last task it
                // ran.
                Thread.currentThread().setName(new StringBuilder("Map: ").append(getFullyQualifiedMapId()).toString());
                try {
                    return createPayloadInternal(key, values);
                } catch (Exception e) {
                    throw e;
                }
            }
        });
    }

    /**
     * Creates the POST request payload that will be sent to the server.
     * Each value is prefixed with its 4 byte hash code.
     * 
     * @param key
     * @param values
     * @return Created payload.
     * @throws Exception
     */
    private byte[] createPayloadInternal(final K key, final List<V> values) throws Exception {
        int index = 0;
    	byte[][] bytes;
		try {
			if (key != null) {
				// One slot for the key plus one per value. A null key gets no slot, so entries
				// start with the first value.
				bytes = new byte[values.size()+1][];
				bytes[index] = kSerializer.serialize(key).getBytes(UTF8);
				index++;
			} else {
				bytes = new byte[values.size()][];
			}
		} catch (DistributedOperationException e)  {
			// key is non-null here, since only the non-null branch serializes it.
			LOG.fatal("Failed to create payload for key " + key.getClass().getName(), e);
			throw e;
	    }
		
		try {
		    for (V v : values) {
		        if (v != null) {
		            byte[] valAsBytes = vSerializer.serialize(v);
		            // Each value entry is a 4-byte hash followed by the serialized value. For
		            // example, a 10-byte value gives a 14-byte entry.
		            bytes[index] = new byte[4+valAsBytes.length];
		            int valueHashCode = createValueHashCode(v);
		            System.arraycopy(kvs.serialize(valueHashCode), 0, bytes[index], 0, 4);
		            System.arraycopy(valAsBytes, 0, bytes[index], 4, valAsBytes.length);
		        } else {
		            // A null value stays null here and is written as the bytes of "null" during
		            // framing.
		            bytes[index] = null;
		        }
		        index++;
		    }
	    } catch (DistributedOperationException e)  {
	    	StringBuilder sb = new StringBuilder();
	    	for (V v : values) {
	    	    // Only the serializer's class name is logged for each value, never the value's
	    	    // content.
	    	    sb.append(v == null ? "null" : vSerializer.getClass().getName());
	    	}
	    	LOG.fatal("Failed to create payload for value " + sb.toString(), e);
			throw e;
	    }
    	
       return createPayloadInternal(bytes);
    }

    private int createValueHashCode(V v) {
        return v.hashCode();
    }
    
    
    /**
     * @param objects byte arrays that will be packaged together into a single byte array such that the length of the each byte array is written followed by the
     * byte array. The length and array are repeated for each byte array.
     * @return Returns a future that will create the payload.
     * @throws Exception
     */
    protected Future<byte[]> createPayload(final byte[] ...objects) throws Exception {
    	return pool.submit(new Callable<byte[]>() {
			@Override
			public byte[] call() throws Exception {
				try {
					return createPayloadInternal(objects);
				} catch (Exception e) {
					throw e;
				}
			}
    	});
    }

    /**
     * @param objects byte arrays that will be packaged together into a single byte array such that the length of the each byte array is written followed by the
     * byte array. The length and array are repeated for each byte array.
     * @return Returns the created payload.
     * @throws IOException
     */
    private byte[] createPayloadInternal(final byte[] ...objects) throws IOException {
    	
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
       
		// Each entry is written as a 4-byte big-endian length followed by its bytes. For example,
		// entries of 3 and 14 bytes give 4+3+4+14 = 25 bytes. A null entry is written as "null",
		// with length 4.
		for (byte[] bytes : objects) {
			if (bytes == null) {
				bytes = NULL_STRING.getBytes();
			}
			out.writeInt(bytes.length);
			out.write(bytes);
		} 
        // Taken before close. Closing a ByteArrayOutputStream does not discard the data it has
        // buffered.
        byte[] payload = baos.toByteArray();  
        
        out.close();
        baos.close();
        
	    // The pool size is reported after every payload is built.
	    reportNumberOfPayloadCreatorThreads();
        return payload;
    }  
    

	protected String getKSClassName() {
	    return kSerializerName;
	}

	protected String getVSClassName() {
	    return vSerializerName;
	}
	
	protected IDistributedMap.Serializer<K,String> getKeySerializer(){
	    return kSerializer;	    
	}
	
	protected IDistributedMap.Serializer<V,byte[]> getValueSerializer(){
	    return vSerializer;
	}

	/**
	 * Throws until setRestService has supplied a service. Both methods lock the instance.
	 */
	protected synchronized IDistributedRestClientService getRestService() throws DistributedOperationException {
		if (restService == null) {
			throw new DistributedOperationException(Messages.getServerString(NULL_SERVICE_ERROR));
		}
		return restService;
	}

	
	protected synchronized void setRestService(IDistributedRestClientService restService) {
		this.restService = restService;
	}

	
    /**
     * Allows setting a family name.
     * @param familyName - the name to associate with the family of maps 
     */
	@Override
	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	
    /**
     * Returns the family name, or null if one has not been set.
     * @return the family name.
     */
	@Override
	public String getFamilyName() {
		return familyName;
	}

    protected boolean isMonitoringMap(String fullyQualifiedMapId) {
        if (restService != null) {
            boolean shouldMonitor = restService.isMonitoredMap(fullyQualifiedMapId);
            // Monitoring is forced off unless INFO logging is enabled. The warning is logged only
            // once across all instances, because the flag is static.
            if (shouldMonitor && !LOG.isInfoEnabled()) {
                if (!monitoringWarningLogged.getAndSet(true))
                    LOG.warn("Map monitoring is enabled but log level for com.ibm.team.jfs.app.distributed.AbstractDistributedObject is not set to INFO");
                shouldMonitor = false;
            }
            return shouldMonitor;
        }
        return false;       
    }

    protected void logDebugMapAccess(String method, Object result, Object... args) {
        // TRUE logs at debug, FALSE logs at info for monitored maps, and null logs nothing.
        Boolean LogDebug = null;
        if (LOG.isDebugEnabled()) {
            LogDebug = Boolean.TRUE;
        } else if (isMonitoringMap(getFullyQualifiedMapId()) && LOG.isInfoEnabled())
            LogDebug = Boolean.FALSE;
        if (LogDebug != null) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(getFullyQualifiedMapId() + '.' + method + '(');
            // The line has the form "app.users.get(k1,k2) = v".
            for (int i = 0; i < args.length; i++) {
                buffer.append(args[i]);
                if (i < (args.length - 1)) {
                    buffer.append(',');
                }
            }
            buffer.append(") = " + result);
            if (LogDebug) 
                LOG.debug(buffer.toString());
            else
                LOG.info(buffer.toString());
        }
    }

	/**
	 * Deletes this distributed object 
	 */
	public void delete() {
		try {
			// A failed delete is logged, not thrown to the caller.
			getRestService().sendWithFamily( getFullyQualifiedMapId(), DELETE, "deleteObject", null, getFamilyName());
		} catch (DistributedOperationException e) {
			LOG.error("Could not delete distributed object " + this.mapId, e);
		}
	}
    
}

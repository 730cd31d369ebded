/*
 * Implements a distributed map whose every operation is one REST call through the rest service,
 * addressed by the fully qualified map id, a method name and an operation name, and sent with the
 * family name. Each call is timed with System.nanoTime; in finally it reports statistics with the
 * request payload and response size and logs the access, so failures are recorded too. Single
 * values come back serialized, with null meaning none. Boolean answers are the first response
 * byte, with 1 meaning true. Bulk answers are size-prefixed records read by getPayload, and keys
 * travel as UTF-8 strings. Every exception reaches the caller as DistributedOperationException.
 */
package com.ibm.team.jfs.app.distributed;

import com.ibm.team.jfs.app.distributed.internal.IServiceContainer;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RestDistributedMap<K, V> extends AbstractDistributedObject<K, V> implements IDistributedMap<K, V, DistributedOperationException>, IServiceContainer {
    
    final static Log LOG = LogFactory.getLog(RestDistributedMap.class);

    /**
     * Method names passed to sendWithFamily; put, putIfAbsent and replace share PUT and differ
     * only in operation name.
     */
    private static final String PUT = "PUT";
    private static final String GET = "GET";
    private static final String DELETE = "DELETE";


    /**
     * Labels for reportStatisictics; getKeys, getMap and values double as the operation names in
     * their requests.
     */
    private static final String methodGetK = "get(K)";
    private static final String methodPutIfAbscentKV = "putIfAbsent(K,V)";
    private static final String methodPutKV = "put(K,V)";
    private static final String methodRemoveKV = "remove(K,V)";
    private static final String methodRemoveK = "remove(K)";
    private static final String containsKey = "containsKey(K)";
    private static final String methodReplaceKV = "replace(K,V)";
    private static final String getKeys = "getKeys";
    private static final String getMap = "getMap";
    private static final String values = "values";

    public RestDistributedMap(IDistributedRestClientService restService, String appId, String mapId,
            IDistributedMap.Serializer<K, String> kSerializer, 
            IDistributedMap.Serializer<V, byte[]> vSerializer) {
        super(appId, mapId, kSerializer, vSerializer);
        // Stored through the superclass; updateServices can swap it later.
        setRestService(restService);
    }

    /**
     * Nothing is held locally, so there is nothing to release.
     */
    @Override
    public synchronized void destroy() {
    }

    @Override
    public V get(K key) throws DistributedOperationException {
        long startTime = System.nanoTime();
        int responseSize = 0;
        Future<byte[]> payload = null;
        V result = null;
        try {
            // The payload future is kept outside the try so the finally block can report it even
            // when the send fails.
            payload = createPayload(key);

            byte[] response = getRestService().sendWithFamily(getFullyQualifiedMapId(), GET, "get", payload, getFamilyName());
            // A null response means no value: the result stays null and the size reported stays 0.
            if (response != null) {
                result = getValueSerializer().deserialize(response);
                responseSize = response.length;
            }
            return result;

        } catch (Exception e) {
            throw new DistributedOperationException(e);
        } finally {
            // Runs on success and on failure; after an exception the result is null and the size
            // is whatever was reached.
            reportStatisictics(getFullyQualifiedMapId(), methodGetK, startTime, payload, responseSize);
            logDebugMapAccess("get", result, key);
        }
    }


    @Override
    public V putIfAbsent(K key, V value) throws DistributedOperationException {
        long startTime = System.nanoTime();
        int responseSize = 0;
        Future<byte[]> payload = null;
        V result = null;
        try {
            payload = createPayload(key, value);

            // Returns whatever value the server sends back, or null when the response is null.
            byte[] response = getRestService().sendWithFamily(getFullyQualifiedMapId(), PUT, "putIfAbsent", payload, getFamilyName());
            if (response != null) {
                result = getValueSerializer().deserialize(response);
                responseSize = response.length;
            }
            return result;
        } catch (Exception e) {
            throw new DistributedOperationException(e);
        } finally {
            reportStatisictics(getFullyQualifiedMapId(), methodPutIfAbscentKV, startTime, payload, responseSize);
            logDebugMapAccess("putIfAbsent", result, key, value);
        }
    }

    @Override
    public V put(K key, V value) throws DistributedOperationException {
        long startTime = System.nanoTime();
        int responseSize = 0;
        Future<byte[]> payload = null;
        V result = null;
        try {
            payload = createPayload(key, value);

            byte[] response = getRestService().sendWithFamily(getFullyQualifiedMapId(), PUT, "put", payload, getFamilyName());
            if (response != null) {
                result = getValueSerializer().deserialize(response);
                responseSize = response.length;
            }
            return result;
        } catch (Exception e) {
            throw new DistributedOperationException(e);
        } finally {
            reportStatisictics(getFullyQualifiedMapId(), methodPutKV, startTime, payload, responseSize);
            logDebugMapAccess("put", result, key, value);
        }
    }

    @Override
    public boolean remove(K key, V value) throws DistributedOperationException {
        long startTime = System.nanoTime();
        Future<byte[]> payload = null;
        String result = "";
        try {
            payload = createPayload(key, value);
            // Shares DELETE and "remove" with remove(K); the payload tells them apart by also
            // carrying the value.
            byte[] response = getRestService().sendWithFamily(getFullyQualifiedMapId(), DELETE, "remove", payload, getFamilyName());
            // Any first byte other than 1 counts as false; the string form is kept only for the
            // debug log.
            result = response[0] == ((byte) 1) ? Boolean.TRUE.toString() : Boolean.FALSE.toString();
            return response[0] == ((byte) 1);
        } catch (Exception e) {
            throw new DistributedOperationException(e);
        } finally {
            // The response size is reported as a fixed 1 byte.
            reportStatisictics(getFullyQualifiedMapId(), methodRemoveKV, startTime, payload, 1);
            logDebugMapAccess("remove", result, key, value);
        }
    }

    @Override
    public V remove(K key) throws DistributedOperationException {
        long startTime = System.nanoTime();
        int responseSize = 0;
        Future<byte[]> payload = null;
        V result = null;
        try {
            payload = createPayload(key);

            byte[] response = getRestService().sendWithFamily(getFullyQualifiedMapId(), DELETE, "remove", payload, getFamilyName());
            if (response != null) {
                result = getValueSerializer().deserialize(response);
                responseSize = response.length;
            }
            return result;
        } catch (Exception e) {
            throw new DistributedOperationException(e);
        } finally {
            reportStatisictics(getFullyQualifiedMapId(), methodRemoveK, startTime, payload, responseSize);
            logDebugMapAccess("remove", result, key);
        }
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue) throws DistributedOperationException {
        // No meaningful changes, so no data transfer.
        if (oldValue == null && newValue == null) 
            return true;
        if (oldValue != null && oldValue.equals(newValue)) 
            return true;

        long startTime = System.nanoTime();
        Future<byte[]> payload = null;
        int responseSize = 0;
        String result = "";
        try {
            // The payload carries the key, then the old value, then the new one.
            payload = createPayload(key, oldValue, newValue);
            byte[] response = getRestService().sendWithFamily(getFullyQualifiedMapId(), PUT, "replace", payload, getFamilyName());
            // An empty response makes response[0] throw, and that is wrapped like any other
            // failure.
            responseSize = response.length;
            result = response[0] == ((byte) 1) ? Boolean.TRUE.toString() : Boolean.FALSE.toString();
            return response[0] == ((byte) 1);
        } catch (Exception e) {
            throw new DistributedOperationException(e);
        } finally {
            reportStatisictics(getFullyQualifiedMapId(), methodReplaceKV, startTime, payload, responseSize);
            logDebugMapAccess("replace", result, key, oldValue, newValue);
        }
    }

    @Override
    public boolean allowsGetKeys() throws DistributedOperationException {
        return true;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.jfs.app.distributed.IDistributedMap#getKeys()
     */
    @Override
    public Set<K> getKeys() throws DistributedOperationException, UnsupportedOperationException {
        long startTime = System.nanoTime();
        int responseSize = 0;
        // The LinkedHashSet keeps server order and collapses repeated keys.
        Set<K> result = new LinkedHashSet<K>();
        try {
            // The whole key set is requested, so no payload is sent and null is reported as the
            // payload.
            byte[] response = getRestService().sendWithFamily(getFullyQualifiedMapId(), GET, getKeys, null, getFamilyName());
            responseSize = response.length;

            IntegerValueSerializer ivs = new IntegerValueSerializer();
            ByteArrayInputStream bais = new ByteArrayInputStream(response);
            // One 4-byte buffer is reused for every size prefix.
            byte[] size = new byte[4];
            byte[] payload = null;
            while (bais.available() > 0) {
                payload = getPayload(bais, ivs, size, "Key");
                // Each key record is decoded as UTF-8 text before the key serializer sees it.
                result.add(getKeySerializer().deserialize(new String(payload, UTF8)));
            }
            return result;
        } catch (Exception e) {
            throw new DistributedOperationException(e);
        } finally {
            reportStatisictics(getFullyQualifiedMapId(), getKeys, startTime, null, responseSize);
            logDebugMapAccess("getKeys", result);
        }
    }

    @Override
    public boolean containsKey(K key) throws DistributedOperationException, UnsupportedOperationException {
        long startTime = System.nanoTime();
        Future<byte[]> payload = null;
        int responseSize = 0;
        Boolean result = null;
        try {
            payload = createPayload(key);
            byte[] response = getRestService().sendWithFamily(getFullyQualifiedMapId(), GET, "containsKey", payload, getFamilyName());
            responseSize = response.length;
            result = response[0] == ((byte) 1) ? Boolean.TRUE : Boolean.FALSE;
            return result;
        } catch (Exception e) {
            throw new DistributedOperationException(e);
        } finally {
            reportStatisictics(getFullyQualifiedMapId(), containsKey, startTime, payload, responseSize);
            // A null result means the call failed before the answer was read, so the log shows
            // "error".
            logDebugMapAccess("containsKey", result == null ? "error" : result, key);
        }
    }

    @Override
    public void updateServices(IMqttService mqttService, IRetainedMqttService retainedMqttService, IDistributedRestClientService restService) {
        // this service is only using rest
        // the mqttService and retainedMqttService do not need to be saved or used
        setRestService(restService);
    }

    @Override
    public boolean allowsGetMap() throws DistributedOperationException {
        return true;
    }

    @Override
    public Map<K, V> getMap() throws DistributedOperationException, UnsupportedOperationException {
        long startTime = System.nanoTime();
        int responseSize = 0;
        Map<K, V> result = new HashMap<K, V>();
        try {
            byte[] response = getRestService().sendWithFamily(getFullyQualifiedMapId(), GET, getMap, null, getFamilyName());
            responseSize = response.length;
            
            IntegerValueSerializer ivs = new IntegerValueSerializer();
            ByteArrayInputStream bais = new ByteArrayInputStream(response);
            byte[] size = new byte[4];
            byte[] payload = null;
            // Records alternate key then value. Example: a size decoding to 1, one key byte, a
            // size decoding to 2 and two value bytes give one entry.
            while (bais.available() > 0) {
                payload = getPayload(bais, ivs, size, "Key");
                K key = getKeySerializer().deserialize(new String(payload, UTF8));
                payload = getPayload(bais, ivs, size, "Value");
                V value = getValueSerializer().deserialize(payload);
                // In the HashMap a repeated key keeps the last value read.
                result.put(key, value);
            }
            return result;

        } catch (Exception e) {
            throw new DistributedOperationException(e);
        } finally {
            reportStatisictics(getFullyQualifiedMapId(), getMap, startTime, null, responseSize);
            logDebugMapAccess("getMap", result);
        }
    }

    /**
     * Reads a 4-byte size into the shared buffer, decodes it with IntegerValueSerializer, checks
     * that it lies between 0 and the remaining bytes, then reads exactly that many. Example: only
     * 2 bytes left at a size read gives r = 2 and throws IllegalStateException, which callers
     * wrap. A size of 0 yields an empty array.
     */
    private byte[] getPayload(ByteArrayInputStream bais, IntegerValueSerializer ivs, byte[] size, String element) {
        byte[] payload;
        int r;
        payload = null;
        r = bais.read(size, 0, 4);
        if (r != 4) {
            throw new IllegalStateException("Could not read " + element + " size from return value, actual " + r);
        }
        int payloadSize = ivs.deserialize(size);
        if (payloadSize < 0 || payloadSize > bais.available()) {
            throw new IllegalStateException("Could not read requested " + element + " from return value, expected " + payloadSize + ", available " + bais.available());
        }

        payload = new byte[payloadSize];
        r = bais.read(payload, 0, payloadSize);
        if (r != payloadSize) {
            throw new IllegalStateException("Could not read requested " + element + " from return value, expected " + payloadSize + ", actual " + r);
        }
        return payload;
    }

    @Override
    public boolean allowsGetValues() throws DistributedOperationException {
        return true;
    }

    @Override
    public Collection<V> values() throws DistributedOperationException, UnsupportedOperationException {
        long startTime = System.nanoTime();
        int responseSize = 0;
        // The ArrayList keeps duplicate values in the order the server sent them.
        Collection<V> result = new ArrayList<V>();
        try {
            byte[] response = getRestService().sendWithFamily(getFullyQualifiedMapId(), GET, values, null, getFamilyName());
            responseSize = response.length;

            IntegerValueSerializer ivs = new IntegerValueSerializer();
            ByteArrayInputStream bais = new ByteArrayInputStream(response);
            byte[] size = new byte[4];
            byte[] payload = null;
            while (bais.available() > 0) {
                payload = getPayload(bais, ivs, size, "Value");
                V value = getValueSerializer().deserialize(payload);
                result.add(value);
            }
            return result;

        } catch (Exception e) {
            throw new DistributedOperationException(e);
        } finally {
            reportStatisictics(getFullyQualifiedMapId(), values, startTime, null, responseSize);
            logDebugMapAccess("values", result);
        }
    }
}

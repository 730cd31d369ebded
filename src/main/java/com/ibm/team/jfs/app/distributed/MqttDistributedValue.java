/*
 * Keeps a local in-memory value in step with peers over MQTT by publishing each successful local
 * compareAndSet and replaying peers' updates as compareAndSet on the local copy. When a broker is
 * available, the constructor subscribes to topic + "/+", asks peers for their current value, and
 * blocks up to TIMEOUT_MS for an initialValue reply. The first reply seeds the local value and
 * clears initSignal, so later replies are ignored. Update messages carry one or two
 * length-prefixed serialized values, which getValues decodes.
 */
package com.ibm.team.jfs.app.distributed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MqttDistributedValue<V> implements IMqttCallback, IDistributedValue<V, DistributedOperationException> {
    
    private static final String SEND_INITIAL_VALUE = "sendInitialValue"; //$NON-NLS-1$
    private static final String INITIAL_VALUE = "initialValue"; //$NON-NLS-1$
    private static final String SET_VALUE = "setValue"; //$NON-NLS-1$
    private static final String SET_NEW_NULL = "setNewNull"; //$NON-NLS-1$
    private static final String SET_OLD_NULL = "setOldNull"; //$NON-NLS-1$
    /**
     * Body of the sendInitialValue request; receiveMessage acts on that topic's suffix and never
     * reads this payload.
     */
    private static final byte[] PLACEHOLDER_MSG = "a".getBytes(); //$NON-NLS-1$
    
    private InMemoryValue<V> value;
    private IMqttService mqtt;
    private String mqttTopic;
    private int mqttQos;
    private IDistributedMap.Serializer<V, byte[]> serializer;
    /**
     * Set only between the initial request and the first initialValue reply, so a single reply is
     * accepted.
     */
    private InMemorySignal initSignal;
    private static int TIMEOUT_MS = 10000;

    public MqttDistributedValue(IMqttService mqtt, String topic, int qos, IDistributedMap.Serializer<V, byte[]> serializer) throws IOException {
        this.mqtt = mqtt;
        this.mqttTopic = topic;
        this.mqttQos = qos;
        this.serializer = serializer;
        this.value = new InMemoryValue<V>();
        
        // Without a service or broker, nothing is subscribed or requested, and the value stays as
        // new InMemoryValue leaves it.
        if (mqtt != null && mqtt.isBrokerAvailable()) {
            mqtt.subscribeTopicWithQoS(topic + "/+", this, qos);
            InMemorySignal signal = new InMemorySignal();
            CountDownLatch replied = new CountDownLatch(1);
            signal.watch(replied);
            // Assigned before publishing the request, so a reply that arrives at once already
            // finds the signal.
            initSignal = signal;
            mqtt.publishMessageWithQoS(topic + '/' + SEND_INITIAL_VALUE, PLACEHOLDER_MSG, null, qos);
            try {
                // The await result is ignored, so on timeout construction simply finishes with the
                // local value unseeded.
                replied.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public V get() throws DistributedOperationException {
        try {
            return value.get();
        } catch (DistributedOperationException e) {
            throw new DistributedOperationException(e);
        }
    }

    @Override 
    public boolean compareAndSet(V oldValue, V newValue) throws DistributedOperationException {
        try {
            // The local change comes first, and only a successful one is published, so a failed
            // compare sends nothing to peers.
            boolean result = value.compareAndSet(oldValue, newValue);
            if (result) {
                publishCompareAndSet(oldValue, newValue);
            }
            return result;
        }
        catch (Exception e) {
            throw new DistributedOperationException(e);
        }
    }

    /**
     * Picks the topic by which side is null. Example: old null, new serializing to 3 bytes gives a
     * 4-byte length 3 plus 3 bytes (7 in all) on setOldNull. With both set, two such records go
     * out on setValue, old first. Both null publishes nothing.
     */
    private void publishCompareAndSet(V oldValue, V newValue) throws IOException, DistributedOperationException {
        if (oldValue == null && newValue == null) {
            return;
        }
        byte[] bytes;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        if (oldValue == null) {
            bytes = serializer.serialize(newValue);
            out.writeInt(bytes.length);
            out.write(bytes);
            mqtt.publishMessageWithQoS(mqttTopic + '/' + SET_OLD_NULL, baos.toByteArray(), null, mqttQos);
        } else if (newValue == null) {
            bytes = serializer.serialize(oldValue);
            out.writeInt(bytes.length);
            out.write(bytes);
            mqtt.publishMessageWithQoS(mqttTopic + '/' + SET_NEW_NULL, baos.toByteArray(), null, mqttQos);
        } else {
            bytes = serializer.serialize(oldValue);
            out.writeInt(bytes.length);
            out.write(bytes);
            bytes = serializer.serialize(newValue);
            out.writeInt(bytes.length);
            out.write(bytes);
            mqtt.publishMessageWithQoS(mqttTopic + '/' + SET_VALUE, baos.toByteArray(), null, mqttQos);
        }
    }

    @Override 
    public void destroy() throws DistributedOperationException {
        try {
            this.value.destroy();
            if (mqtt != null && mqtt.isBrokerAvailable()) {
                mqtt.unsubscribeTopic(mqttTopic + "/+");
            }
        }
        catch (Exception e) {
            throw new DistributedOperationException(e);
        }        
    }

    @Override
    public boolean shouldGetOwnMessages() {
        return false;
    }

    @Override
    public void receiveMessage(String topic, byte[] message) {
        try {
            if (topic.endsWith(SEND_INITIAL_VALUE)) {
                // Answers a peer's request with the current local value; every subscriber receives
                // it, but only instances still holding initSignal use it.
                mqtt.publishMessageWithQoS(mqttTopic + '/' + INITIAL_VALUE, serializer.serialize(this.value.get()), null/*retain*/, mqttQos);
                
            } else if (topic.endsWith(INITIAL_VALUE) && initSignal != null) {
                // Compared against null, so the reply only fills a value that is still unset
                // locally.
                this.value.compareAndSet(null, serializer.deserialize(message));
                this.initSignal.trigger();
                // Cleared after the first reply, so replies from further peers fall through every
                // branch unused.
                initSignal = null;
            } else if (topic.endsWith(SET_VALUE)) {
                List<V> values = getValues(message);
                // Index 0 is the old value and 1 the new, matching the write order in
                // publishCompareAndSet.
                this.value.compareAndSet(values.get(0), values.get(1));
            } else if (topic.endsWith(SET_NEW_NULL)) {
                List<V> values = getValues(message);
                this.value.compareAndSet(values.get(0), null);
            } else if (topic.endsWith(SET_OLD_NULL)) {
                List<V> values = getValues(message);
                this.value.compareAndSet(null, values.get(0));
            }

        }
        catch (Exception e) {
            // A malformed message fails in getValues before any compareAndSet, so it is printed
            // and the local value is left unchanged.
            e.printStackTrace();
        }
        
    }

    @Override
    public void receiveResetMessage(String topic) {
    }

    /**
     * Reads records until the stream is empty, each a 4-byte length followed by that many bytes.
     * Example: [0,0,0,3,x,y,z] yields one value. A negative length, or one longer than the
     * remaining bytes, throws IOException. An empty message gives an empty list, so the caller's
     * get(0) throws and is caught.
     */
    private List<V> getValues(byte[] message) throws IOException, DistributedOperationException {
        List<V> values = new ArrayList<V>();
        ByteArrayInputStream bais = new ByteArrayInputStream(message);
        DataInputStream in = new DataInputStream(bais);
        while(in.available() > 0) {
            int length = in.readInt();
            if (length < 0 || length > in.available()) {
                throw new IOException("Invalid value length " + length + ", available " + in.available()); //$NON-NLS-1$ //$NON-NLS-2$
            }
            byte[] b = new byte[length];
            in.readFully(b, 0, length);
            V value = serializer.deserialize(b);
            values.add(value);
        }
        return values;
    }
    
}

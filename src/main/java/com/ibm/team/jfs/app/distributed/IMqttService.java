/*
 * Contract for publishing byte messages to MQTT topics and for routing messages on subscribed
 * topics to callbacks. Here qos is the MQTT quality-of-service level, 0 to 2.
 */
package com.ibm.team.jfs.app.distributed;

import java.io.IOException;

/**
 * Publishes and subscribes to MQTT topics.
 */
public interface IMqttService {

	boolean isBrokerAvailable();

	/** @param topic a topic filter, may end in the wildcard {@code +} */
	void subscribeTopicWithQoS(String topic, IMqttCallback callback, int qos) throws IOException;

	void unsubscribeTopic(String topic) throws IOException;

	/** @param retain true to have the broker keep the message, null for the service's default */
	void publishMessageWithQoS(String topic, byte[] message, Boolean retain, int qos) throws IOException;
}

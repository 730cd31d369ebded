/*
 * Callback given to IMqttService subscriptions; the service hands it each message on a matching
 * topic as raw bytes.
 */
package com.ibm.team.jfs.app.distributed;

/**
 * Receives the messages of subscribed MQTT topics.
 */
public interface IMqttCallback {

	/** @return true if messages this server published are to be received too */
	boolean shouldGetOwnMessages();

	void receiveMessage(String topic, byte[] message);

	/** Called when a retained topic is reset. */
	void receiveResetMessage(String topic);
}

package com.ibm.team.jfs.app.distributed;

/**
 * An MQTT service whose broker keeps the last message of each topic.
 */
public interface IRetainedMqttService extends IMqttService {
}

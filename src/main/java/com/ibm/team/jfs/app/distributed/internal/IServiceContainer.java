/*
 * Contract for distributed objects that receive their MQTT, retained-MQTT and REST client services
 * from outside and are handed new ones whenever those change.
 */
package com.ibm.team.jfs.app.distributed.internal;

import com.ibm.team.jfs.app.distributed.IDistributedRestClientService;
import com.ibm.team.jfs.app.distributed.IMqttService;
import com.ibm.team.jfs.app.distributed.IRetainedMqttService;

/**
 * A distributed object that is given the services it talks to, again whenever they change.
 */
public interface IServiceContainer {

	void updateServices(IMqttService mqttService, IRetainedMqttService retainedMqttService, IDistributedRestClientService restService);
}

// Stand-in for the push library's renamed MQTT client: hands on to Eclipse Paho 1.2.5.
package mpush.eclipse.paho.client.mqttv3.internal;

/** Paho's in-memory store of messages in flight. */
public class MemoryPersistence extends org.eclipse.paho.client.mqttv3.persist.MemoryPersistence {
}

// Stand-in for the push library's renamed MQTT client: hands on to Eclipse Paho 1.2.5.
package mpush.eclipse.paho.client.mqttv3;

/** Paho's callback: connection lost, message arrived, delivery complete. */
public interface MqttCallback extends org.eclipse.paho.client.mqttv3.MqttCallback {
}

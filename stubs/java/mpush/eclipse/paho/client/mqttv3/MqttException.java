// Stand-in for the push library's renamed MQTT client: hands on to Eclipse Paho 1.2.5.
package mpush.eclipse.paho.client.mqttv3;

/** Paho's exception, carrying its reason code. */
public class MqttException extends org.eclipse.paho.client.mqttv3.MqttException {
	public MqttException(org.eclipse.paho.client.mqttv3.MqttException cause) {
		super(cause.getReasonCode(), cause);
	}
}

// Stand-in for the push library's renamed MQTT client: hands on to Eclipse Paho 1.2.5.
package mpush.eclipse.paho.client.mqttv3;

/** Paho's connect options. */
public class MqttConnectOptions extends org.eclipse.paho.client.mqttv3.MqttConnectOptions {

	/** Paho has no setting for the wait for a ping's answer: it waits one keep-alive interval. */
	public void setKeepAliveWaitSecs(int seconds) {
	}
}

// Stand-in for the push library's renamed MQTT client: hands on to Eclipse Paho 1.2.5.
package mpush.eclipse.paho.client.mqttv3;

import mpush.eclipse.paho.client.mqttv3.internal.MemoryPersistence;

/**
 * Paho's blocking client. With manual acknowledgement, a message is acknowledged by its key, which
 * is its MQTT message id; the pending ping is sent at once on request.
 */
public class MqttClient extends org.eclipse.paho.client.mqttv3.MqttClient {

	public MqttClient(String serverURI, String clientId, MemoryPersistence persistence) throws org.eclipse.paho.client.mqttv3.MqttException {
		super(serverURI, clientId, persistence);
	}

	public MqttClient(String serverURI, String clientId, MemoryPersistence persistence, boolean manualAck) throws org.eclipse.paho.client.mqttv3.MqttException {
		super(serverURI, clientId, persistence);
		setManualAcks(manualAck);
	}

	public void connect(MqttConnectOptions options) throws MqttException {
		try {
			super.connect(options);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttException(e);
		}
	}

	@Override
	public void subscribe(String topic, int qos) throws MqttException {
		try {
			super.subscribe(topic, qos);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttException(e);
		}
	}

	@Override
	public void disconnect(long quiesceTimeout) throws MqttException {
		try {
			super.disconnect(quiesceTimeout);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttException(e);
		}
	}

	/** Acknowledges the message whose key (its MQTT message id) is given, at QoS 1. */
	public void pubAck(String msgUniqueKey) throws MqttException {
		try {
			messageArrivedComplete(Integer.parseInt(msgUniqueKey), 1);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttException(e);
		}
	}

	/** Checks the connection now with a ping instead of waiting for the keep-alive interval. */
	public void sendNotifyAll() throws MqttException {
		try {
			aClient.checkPing(null, null);
		} catch (org.eclipse.paho.client.mqttv3.MqttException e) {
			throw new MqttException(e);
		}
	}
}

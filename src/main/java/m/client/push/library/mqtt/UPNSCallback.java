package m.client.push.library.mqtt;

import android.content.Context;
import android.content.Intent;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import m.client.push.library.PushManager;
import m.client.push.library.common.PushLog;
import m.client.push.library.utils.PushUtils;
import mpush.eclipse.paho.client.mqttv3.MqttCallback;

/**
 * Hands each message of the UPNS connection to the app as the message-arrived broadcast (its key
 * for a manual acknowledgement is the MQTT message id) and confirms its receipt to the receiver
 * server. A lost connection is taken up again by the service's job.
 */
public class UPNSCallback implements MqttCallback {
	private static final String TAG = "UPNSCallback";
	private final Context context;

	public UPNSCallback(Context context) {
		this.context = context.getApplicationContext();
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) {
		String payload = new String(message.getPayload());
		PushLog.d(TAG, "[UPNSCallback] message arrived on " + topic + ": " + payload);
		Intent intent = new Intent(context.getPackageName() + ".UPNS_MESSAGE_ARRIVED");
		intent.putExtra("JSON", payload);
		intent.putExtra("message", payload);
		intent.putExtra("PSID", PushUtils.getStringFromStorage("UPNS_PSID", context));
		intent.putExtra("MESSAGEUNIQUEKEY", String.valueOf(message.getId()));
		intent.putExtra("ORIGINAL_PAYLOAD_STRING", payload);
		intent.putExtra("ORIGINAL_PAYLOAD_BYTES", message.getPayload());
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		PushUtils.sendBroadcast(context, intent);
		PushManager.getInstance().pushMessageReceiveConfirm(context, payload);
	}

	@Override
	public void connectionLost(Throwable cause) {
		PushLog.e(TAG, "[UPNSCallback] connection lost: " + cause);
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}
}

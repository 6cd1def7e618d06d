/*
 * Creates and drives a Paho MqttAndroidClient. getMqttClient builds the client, starts an
 * asynchronous connect with a persistent session and automatic reconnect, and turns on the offline
 * buffer once that connect succeeds. The other methods take the client as an argument and issue
 * disconnect, subscribe, unsubscribe and publish calls, logging the asynchronous outcomes through
 * listeners. Only the connect path stores the client in a field, so callers keep the returned
 * instance to use the other methods.
 */
package com.landario.smartone;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttClient {

    private MqttAndroidClient mqttAndroidClient;

    public MqttClient() {
    }

    public MqttAndroidClient getMqttClient(Context context, String serverUri, String clientId) {
        // Each call replaces the stored client. The success listener below reads this field when
        // it runs, not when it is registered.
        mqttAndroidClient = new MqttAndroidClient(context, serverUri, clientId);

        IMqttToken token;
        try {
            // connect returns at once and the token reports the outcome to the listener later. If
            // an MqttException is thrown, it is printed and the unconnected client is still
            // returned.
            token = mqttAndroidClient.connect(getMqttConnectionOption(serverUri));
            token.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    // The buffer settings are applied only after a connect has succeeded.
                    mqttAndroidClient.setBufferOpts(getDisconnectedBufferOptions());
                    Log.d("Success");
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable exception) {
                    Log.d("Failure " + exception.toString());
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }

        return mqttAndroidClient;
    }

    public void disconnect(@NonNull MqttAndroidClient mqttClient) throws MqttException {
        // Disconnect is asynchronous: the listener gets the outcome, and only an immediate failure
        // surfaces as the thrown MqttException.
        IMqttToken mqttToken = mqttClient.disconnect();
        mqttToken.setActionCallback(new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken iMqttToken) {
                Log.d("Successfully disconnected");
            }

            @Override
            public void onFailure(IMqttToken iMqttToken, Throwable exception) {
                Log.d("Failed to disconnected " + exception.toString());
            }
        });
    }

    @NonNull
    private DisconnectedBufferOptions getDisconnectedBufferOptions() {
        // Up to 100 messages are kept in memory, not on disk, while offline. With delete-oldest
        // off, a full buffer rejects new messages rather than dropping old ones.
        DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
        disconnectedBufferOptions.setBufferEnabled(true);
        disconnectedBufferOptions.setBufferSize(100);
        disconnectedBufferOptions.setPersistBuffer(false);
        disconnectedBufferOptions.setDeleteOldestMessages(false);
        return disconnectedBufferOptions;
    }

    @NonNull
    private MqttConnectOptions getMqttConnectionOption(String serverUri) {
        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        // A non-clean session asks the broker to keep subscriptions and queued QoS 1 and 2
        // messages for this client id. Automatic reconnect makes the client retry on its own after
        // a lost connection.
        mqttConnectOptions.setCleanSession(false);
        mqttConnectOptions.setAutomaticReconnect(true);
        if(serverUri.contains("ssl"))
            setSSLOption(mqttConnectOptions);
        return mqttConnectOptions;
    }

    public void subscribe(@NonNull MqttAndroidClient mqttClient, @NonNull final String topic, int qos) throws MqttException {
        // The QoS is passed through unchanged; MqttMessageService uses 1.
        IMqttToken mqttToken = mqttClient.subscribe(topic, qos);
        mqttToken.setActionCallback(new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken iMqttToken) {
                Log.d("Subscribe Successfully " + topic);
            }

            @Override
            public void onFailure(IMqttToken iMqttToken, Throwable exception) {
                Log.e("Subscribe Failed " + topic);
            }
        });
    }

    public void unSubscribe(@NonNull MqttAndroidClient mqttClient, @NonNull final String topic) throws MqttException {
        IMqttToken mqttToken = mqttClient.unsubscribe(topic);
        mqttToken.setActionCallback(new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken iMqttToken) {
                Log.d("UnSubscribe Successfully " + topic);
            }

            @Override
            public void onFailure(IMqttToken iMqttToken, Throwable exception) {
                Log.e("UnSubscribe Failed " + topic);
            }
        });
    }

    public void publishMessage(@NonNull MqttAndroidClient mqttClient, @NonNull String publishMessage, int qos, @NonNull String subScribeTopic)
            throws MqttException, UnsupportedEncodingException {
        byte[] encodedPayload;
        // Encoding explicitly as UTF-8 keeps the payload independent of the platform charset.
        encodedPayload = publishMessage.getBytes("UTF-8");
        MqttMessage mqttMessage = new MqttMessage(encodedPayload);
        mqttMessage.setId(320);
        // Retained, so the broker stores this as the topic's last message and delivers it to later
        // subscribers.
        mqttMessage.setRetained(true);
        mqttMessage.setQos(qos);
        mqttClient.publish(subScribeTopic, mqttMessage);
    }

    private void setSSLOption(MqttConnectOptions mqttConnectOptions) {
        // Any failure is printed and leaves the options without a custom socket factory.
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // 시스템 기본 신뢰 저장소로 서버 인증서를 검증
            sslContext.init(null, null, new SecureRandom());
            SSLSocketFactory ssf = sslContext.getSocketFactory();
            mqttConnectOptions.setSocketFactory(ssf);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Runs as a started, unbound service that owns one MQTT connection. onCreate reads the broker
 * address from the hidden_menu preferences, creates the client through MqttClient with a random
 * client id, and registers itself as the callback. Each connect or reconnect subscribes to the
 * /app/ and /AM/ topics built from the stored topic, and connection changes are announced as
 * broadcasts. Arriving messages reach the page of a top BaseActivity through a JavaScript call on
 * the UI thread. Task removal and destruction disconnect and release the client.
 */
package com.landario.smartone;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import java.util.Random;

import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.view.MainActivity;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

/**
 * 에이전트와 MQTT 통신을 위한 서비스
 */
public class MqttMessageService extends Service implements MqttCallbackExtended {
    /*
     * MQTT(Message Queue Telemetry Transport Protocol) 커넥션 상태 확인 액션
     */
    public static final String ACTION_MQTT_CONNECT_STATE = "com.landario.smartone.action.mqtt.CONNECT_STATE";

    /*
     * MQTT(Message Queue Telemetry Transport Protocol) 커넥션 성공 액션
     */
    public static final String ACTION_MQTT_CONNECTED = "com.landario.smartone.action.mqtt.CONNECTED";

    /*
     * MQTT(Message Queue Telemetry Transport Protocol) 커넥션 종료 액션
     */
    public static final String ACTION_MQTT_DISCONNECTED = "com.landario.smartone.action.mqtt.DISCONNECTED";

    /**
     * Both are set in onCreate and nulled by onClearInstances. connectComplete calls through
     * mMqttClient, so it relies on that field being set.
     */
    private MqttClient mMqttClient = null;
    private MqttAndroidClient mMqttAndroidClient = null;

    private String topicApp;
    private String topicAm;

    /**
     * Queries state by starting the service with the query action; the reply arrives later as the
     * connected or disconnected broadcast. If the service is not running, this also creates it and
     * so opens the connection.
     */
    public static void requsetIsConnected(Context context) {
        Intent intent = new Intent(context, MqttMessageService.class);
        intent.setAction(ACTION_MQTT_CONNECT_STATE);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d();

        mMqttClient = new MqttClient();
        // An empty string is the default when no broker is stored, and it is passed on unchanged
        // to MqttClient.
        String mqttServer = getSharedPreferences("hidden_menu", Context.MODE_PRIVATE).getString("mqttServer", "");
        mMqttAndroidClient = mMqttClient.getMqttClient(getApplicationContext(), mqttServer , createPID());
        mMqttAndroidClient.setCallback(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d();
        if( intent != null ) {
            final String action = intent.getAction();

            if (action != null) {
                Log.i("action=" + action);
                if (action.equalsIgnoreCase(ACTION_MQTT_CONNECT_STATE)) {
                    // The null check covers calls that arrive after onClearInstances has run.
                    if (mMqttAndroidClient != null && mMqttAndroidClient.isConnected()) {
                        sendMqttBroadcast(ACTION_MQTT_CONNECTED);
                    } else {
                        sendMqttBroadcast(ACTION_MQTT_DISCONNECTED);
                    }
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed. The redelivered
        // start then has a null intent, which the check above handles.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so the service is reachable only through startService and its
        // broadcasts.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d();
        // Clearing here and again in onDestroy is harmless, because onClearInstances checks the
        // client for null.
        onClearInstances();

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        Log.d();
        onClearInstances();
        super.onDestroy();
    }

    /**
     * MQTT(Message Queue Telemetry Transport Protocol) PID 생성
     */
    private String createPID(){
        // Builds a 20-character id by first picking one of three classes with equal odds. Class 0
        // uses 48 plus 0..9 for '0'-'9', class 1 uses 65 plus 0..25 for 'A'-'Z', and class 2 uses
        // 97 plus 0..25 for 'a'-'z'; for example, class 0 with a draw of 7 adds '7'. Each onCreate
        // makes a new id, so each service instance appears to the broker as a new client.
        String temp = "";
        int rIndex;
        Random rnd= new Random();
        for (int i = 0; i < 20; i++) {
            switch (rnd.nextInt(3)) {
                case 0:
                    // 숫자
                    rIndex = rnd.nextInt(10) + 48;
                    temp += (char) rIndex;
                    break;
                case 1:
                    // 대문자
                    rIndex = rnd.nextInt(26) + 65;
                    temp += (char) rIndex;
                    break;
                case 2:
                    // 소문자
                    rIndex = rnd.nextInt(26) + 97;
                    temp += (char) rIndex;
                    break;
            }
        }
        Log.i("Make PID : " + temp);
        return temp;
    }

    /**
     * MQTT의 변경 상태를 방송으로 발송
     * @param strAction
     */
    private void sendMqttBroadcast( String strAction )
    {
        // Carries only the action, so receivers tell the states apart by action alone.
        Intent intent = new Intent( strAction );
        sendBroadcast( intent );
    }

    private void onClearInstances() {
        // disconnect is asynchronous, so the callback is removed and resources are released
        // without waiting for it. If MqttException is thrown, setCallback(null) is skipped, but
        // unregisterResources still runs.
        if( mMqttAndroidClient != null) {
            try {
                mMqttClient.disconnect( mMqttAndroidClient );
                mMqttAndroidClient.setCallback( null );
            } catch (MqttException e) {
                e.printStackTrace();
            }
            mMqttAndroidClient.unregisterResources();
        }
        // Nulling both fields turns any later call into a no-op.
        mMqttAndroidClient = null;
        mMqttClient = null;
    }

    //    ******************************* Implement MqttCallback ************************************
    @Override
    public void connectComplete(boolean b, String s) {
        try {
            // The topic is read on every connect, so a changed preference takes effect at the next
            // reconnect. An empty value gives the topics /app/ and /AM/.
            String mqttTopic = getSharedPreferences("hidden_menu", Context.MODE_PRIVATE).getString("mqttTopic", "");
            topicApp = "/app/" + mqttTopic;
            topicAm = "/AM/" + mqttTopic;
            // Subscribes with QoS 1 on every completion, first connect and reconnect alike,
            // without looking at the flag b.
            mMqttClient.subscribe(this.mMqttAndroidClient, topicApp, 1);
            mMqttClient.subscribe(this.mMqttAndroidClient, topicAm, 1);
            Log.i("subscribe=" + "/app/" + mqttTopic);
            sendMqttBroadcast(ACTION_MQTT_CONNECTED);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectionLost(Throwable throwable) {
        // Only a non-null cause is logged and broadcast; a null one sends nothing.
        if( throwable != null ) {
            Log.e("connectionLost : " + throwable.toString());
            sendMqttBroadcast(ACTION_MQTT_DISCONNECTED);
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
        if( mqttMessage != null ) {
            Log.i("mqttMessage=" + mqttMessage.toString());

            // Only a BaseActivity on top receives the message; instanceof is false for null, so an
            // empty history lands in the else branch.
            if (ActivityHistoryManager.getInstance().getTopActivity() instanceof BaseActivity) {
                // call javascript function
                final MainActivity topAct = (MainActivity) ActivityHistoryManager.getInstance().getTopActivity();
                if (topAct != null) {
                    // The WebView call is posted to the activity's UI thread.
                    topAct.runOnUiThread (new Runnable() {
                        public void run() {
                            Log.d( "go mqtt parsing=" + mqttMessage.toString() );
                            // 메시지를 JavaScript 문자열 리터럴로 이스케이프하여 전달
                            topAct.getWebView().loadUrl("javascript:mqttRecvDataParsing(" + JSONObject.quote(mqttMessage.toString()) + ")");
                        }
                    });
                }
            } else {
                Log.d("not MainActivity");
            }
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        Log.d();
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}

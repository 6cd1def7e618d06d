/*
 * Keeps one MQTT push connection open and rebuilds it after failures or network changes.
 * actionStart saves the push config to storage, fetches server config when online, then calls
 * start, which runs connect and registers a connectivity receiver. connect builds the client on an
 * AsyncTask from the stored PSID and server URL and subscribes to a topic named after the client
 * id. If connect fails, scheduleReconnect sets an alarm that broadcasts to ServiceHandleReceiver.
 * The client lives in a static field, so the instance from getInstance and the job instance the
 * system creates act on the same connection.
 */
package m.client.push.library.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import m.client.push.library.PushHandler;
import m.client.push.library.common.Logger;
import m.client.push.library.common.PushConfigInfo;
import m.client.push.library.common.PushConstants;
import m.client.push.library.common.PushLog;
import m.client.push.library.mqtt.UPNSCallback;
import m.client.push.library.network.PushConnectivityManager;
import m.client.push.library.receiver.ServiceHandleReceiver;
import m.client.push.library.utils.PushUtils;

import mpush.eclipse.paho.client.mqttv3.MqttClient;
import mpush.eclipse.paho.client.mqttv3.MqttConnectOptions;
import mpush.eclipse.paho.client.mqttv3.MqttException;
import mpush.eclipse.paho.client.mqttv3.internal.MemoryPersistence;

public class UPNSJobService extends JobService {
    // this is the UPNSService
    private final String TAG_UPNS = UPNSJobService.class.getSimpleName();
    /**
     * Filled from storage key UPNS_PSID in connect and used as client id, user name and subscribe
     * topic, so reSubscribe only works after connect has read it.
     */
    public String mMqttClientId = "";
    /**
     * Static so config loaded once, from the intent extra or from PushHandler, is seen by every
     * instance.
     */
    private static PushConfigInfo mPushConfigInfo;
    /**
     * Stops a second connect task from starting while one runs; set in onPreExecute and cleared in
     * onPostExecute, in the failure path, and by start.
     */
    private boolean isConnecting = false;
    private AlarmManager mAlarmManager;
    /**
     * Time of the first retry in the current run of failures; 0 means no run is active, and a
     * successful connect or cancelReconnect puts it back to 0.
     */
    private long mStartTime = 0;
    private int mReconnectCount = 0;
    private Context mContext;
    // 서비스 Interval 설정 보관용 Key
    private static final String KEY_RETRY_INTERVAL = "retryInterval";
    private static final String KEY_UPNSSERVICE_STARTED = "isStarted";
    private static boolean mServiceStarted;
    /**
     * Shared by all instances; null means no client, and code that drops a connection sets it back
     * to null.
     */
    public static MqttClient mConnection;
    public static AsyncTask<Void, Void, Void> mConnectTask;
    static UPNSJobService mJobService = null;


    /**
     * Built with new rather than by the system, so the instance has no context of its own; each
     * action method therefore takes a Context and stores it in mContext before connect or
     * isNetworkAvailable use it.
     */
    public static UPNSJobService getInstance() {
        if (mJobService == null) {
            mJobService = new UPNSJobService();
            Logger.e("CRATE UPNS JOB SERVICE");
        }
        return mJobService;
    }

    /**
     * Start MQTT Client
     *
     * @param intent
     */
    public void actionStart(Context context, Intent intent) {
        this.mContext = context;
        PushLog.d(TAG_UPNS, "[UPNSService] upnsservice actionStart");

        // A config in the intent replaces the static one and is copied to storage, so later reads
        // such as KEY_RECEIVE_CONFIRM_TYPE in connect see the new values.
        if (intent != null && intent.getSerializableExtra("push_config_info") != null) {
            mPushConfigInfo = (PushConfigInfo) intent.getSerializableExtra("push_config_info");
            if (mPushConfigInfo == null) {
            } else {
                PushUtils.setStringToStorage("RECEIVER_SERVER_URL", mPushConfigInfo.getReceiverServerUrl(), context);
                PushUtils.setStringToStorage("RESTART_INTERVAL", mPushConfigInfo.getUpnsRestartInterval(), context);
                PushUtils.setStringToStorage("API_TYPE", mPushConfigInfo.getPushType(), context);
                PushUtils.setStringToStorage("KEY_RECEIVE_CONFIRM_TYPE", mPushConfigInfo.getReceiveConfirmType(), context);
                try {
                    // The restart interval is in seconds, so "30" becomes 30000 ms; a null or
                    // non-numeric value falls back to 60000 ms and reloads config from
                    // PushHandler.
                    PushConstants.KEEP_ALIVE_INTERVAL = Integer.parseInt(mPushConfigInfo.getUpnsRestartInterval()) * 1000;
                } catch (Exception e) {
                    PushConstants.KEEP_ALIVE_INTERVAL = 1000 * 60;
                    try {
                        PushHandler.getInstance().initPushConfigInfo(mContext);
                        mPushConfigInfo = PushHandler.getInstance().getPushConfigInfo(mContext);
                    } catch (Exception e1) {
                    }
                }
            }
        }
        if (mPushConfigInfo == null) {
            PushHandler.getInstance().initPushConfigInfo(mContext);
            mPushConfigInfo = PushHandler.getInstance().getPushConfigInfo(mContext);
        }
        // A null config or the GCM push type ends here, so no MQTT connection is started.
        if (mPushConfigInfo == null || mPushConfigInfo.getPushType().equals("GCM")) {
            PushLog.e("UPNSService", "[UPNSService] UPNS SERVICE ActionStop.");
            return;
        }

        // When online, start runs only from the server-config callback, whatever resultCode it
        // returns; when offline, start still runs so the connectivity receiver is registered for
        // later.
        if (PushUtils.checkNetwork(mContext)) {
            PushLog.d(TAG_UPNS, TAG_UPNS + " [upnsservice actionStart] network true.");
            new UPNSReceiverService() {
                @Override
                public void taskCompleted(String result, String resultCode) {
                    PushLog.d(TAG_UPNS, TAG_UPNS + "SERVER CONFIG task Completed! resultCode:: " + resultCode);
                    // Reads mContext when the callback fires, so a context stored by a later call
                    // in between is the one used.
                    start(UPNSJobService.this.mContext);
                }
            }.getServerConfig(mContext);

        } else {
            start(context);
        }
    }

    /**
     * Reconnect to the MQTT Server if necessary
     */
    public void actionReconnect(Context context) {
        this.mContext = context;
        // Both branches take the same path; reconnectIfNecessary does its own network check.
        if (PushUtils.checkNetwork(mContext)) {
            reconnectIfNecessary(mContext);
        } else {
            reconnectIfNecessary(mContext);
        }
    }

    /**
     * Stop MQTT Client
     */
    public void actionStop() {
        try {
            stop();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Connect to MQTT Server
     *
     * @param context
     * @param state
     * @param url
     */
    public void actionReconnect(final Context context, String state, String url) {
        this.mContext = context;
        if(PushUtils.checkNetwork(context)){
            // A changed PSID or server URL forces a disconnect and nulls the client, so
            // reconnectIfNecessary builds a new one from the new stored values; other states only
            // trigger the reconnect check.
            if(!TextUtils.isEmpty(state) && mConnection != null && mConnection.isConnected()){
                try {
                    if("CHANGED_PSID".equals(state) || "CHANGED_UPNS_URL".equals(state)) {
                        mConnection.disconnect(0);
                        mConnection = null;
                        mReconnectCount = 0;
                    }
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        }
        reconnectIfNecessary(context);
    }

    public void actionPubAck(Context context, String rpsMsgId) {
        pubAckToServer(rpsMsgId);
    }

    public void actionSubscribe(Context context) {
        this.mContext = context;
        reSubscribe();
    }

    /**
     * Acknowledge a received message to the server
     *
     * @param rpsMsgId
     */
    private void pubAckToServer(String rpsMsgId) {
        // With no live connection the acknowledgement is dropped, not queued.
        try {
            if (mConnection != null && mConnection.isConnected()) {
                mConnection.pubAck(rpsMsgId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscribe again to the client id topic
     */
    private void reSubscribe() {
        try {
            if (mConnection != null && mConnection.isConnected()) {
                // QoS 1 on the topic equal to the client id, the same subscription connect makes.
                mConnection.subscribe(mMqttClientId, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Connect to MQTT Server
     */
    @SuppressLint("StaticFieldLeak")
    private void connect(final Context context) {
        this.mContext = context;
        if (mPushConfigInfo == null) {
            PushHandler.getInstance().initPushConfigInfo(mContext);
            mPushConfigInfo = PushHandler.getInstance().getPushConfigInfo(mContext);
        }
        PushLog.d(TAG_UPNS, "[UPNSService] Connecting...");

        // Returns early while a task runs; nothing is scheduled here, since the running task's
        // onPostExecute handles retries.
        if (isConnecting) {
            PushLog.d(TAG_UPNS, "[UPNSService] isConnecting..." + isConnecting);
            return;
        }
        if (!isNetworkAvailable()) {
            return;
        }
        String upnServerUrl = "";
        // The client id and URL come from storage, not from mPushConfigInfo; if either is empty,
        // connect returns without scheduling a reconnect.
        mMqttClientId = PushUtils.getStringFromStorage("UPNS_PSID", mContext);
        PushLog.d(TAG_UPNS, "[UPNSService] connect mMqttClientId: " + mMqttClientId);
        upnServerUrl = PushUtils.getStringFromStorage("UPNS_SERVER_URL", mContext);
        if (TextUtils.isEmpty(upnServerUrl)) {
            return;
        }
        if (mMqttClientId.equals("")) {
            return;
        }
        if (TextUtils.isEmpty(mMqttClientId)) {
            PushLog.e(TAG_UPNS, "psid is null");
            return;
        }
        mConnectTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                isConnecting = true;
            }

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    // Read again on the background thread, so the URL used is whatever is stored
                    // when the task runs.
                    String upnsServerUrl = PushUtils.getStringFromStorage("UPNS_SERVER_URL", mContext);
                    if (TextUtils.isEmpty(upnsServerUrl)) return null;

                    PushLog.i("UPNSService", "[UPNSService] manifest upns upnServerUrl: " + upnsServerUrl);
                    if (upnsServerUrl.contains("http")) {
                        URL url = new URL(upnsServerUrl);
                        url.getHost();
                        upnsServerUrl = "tcp" + "://" + url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort());
                    }

                    Thread.sleep(500);
                    PushLog.i("UPNSService", "upns upnServerUrl: " + upnsServerUrl);

                    // Only the stored value "manual" picks the constructor with the extra true
                    // flag; with nothing stored the default is "auto".
                    String confirm = PushUtils.getStringFromStorage("KEY_RECEIVE_CONFIRM_TYPE", mContext, "auto");
                    if (!TextUtils.isEmpty(confirm) && "manual".equals(confirm)) {
                        mConnection = new MqttClient(upnsServerUrl, mMqttClientId, new MemoryPersistence(), true);
                    } else {
                        mConnection = new MqttClient(upnsServerUrl, mMqttClientId, new MemoryPersistence());
                    }

                    UPNSCallback upnsCallback = new UPNSCallback(mContext);
                    mConnection.setCallback(upnsCallback);

                    MqttConnectOptions options = new MqttConnectOptions();

                    /**
                     * Client Session 유지 여부 설정
                     * false : Server 에서 Client Session을 유지하여, subscribe 했던 topic을 다시 sub 하지 않아도 됨.
                     * true : 접속이 끊어진 후, 자동으로 Client Session이 사라지며, 재접속시 clientId로 다시 sub 해야 함.
                     */
                    options.setCleanSession(false);
                    options.setConnectionTimeout(10);
                    // Keep-alive and wait seconds come from PushUtils and are cast to int for the
                    // options.
                    options.setKeepAliveInterval((int) PushUtils.getMqttKeepAliveTime(mContext));
                    options.setKeepAliveWaitSecs((int) PushUtils.getMqttKeepAliveWaitTime(mContext));

                    // The password is the hex of String.hashCode of the client id, e.g. "a" hashes
                    // to 97 and gives "61"; negative hashes give eight hex digits.
                    String unpsId = Integer.toHexString((mMqttClientId).hashCode());

                    options.setUserName(mMqttClientId);
                    options.setPassword(unpsId.toCharArray());
                    // Connect must succeed before subscribe; the subscription is repeated even
                    // though setCleanSession(false) lets the server keep it.
                    mConnection.connect(options);
                    mConnection.subscribe(mMqttClientId, 1);
                    // Success ends the retry run, so the next failure starts again with the short
                    // interval.
                    mStartTime = 0; // 서버 접속 성공시 retry 시작시간 초기화
                    mReconnectCount = 0;

                    PushLog.d(TAG_UPNS, "[UPNSService] 접속 성공!! upns server url:" + upnsServerUrl);
                    PushLog.d(TAG_UPNS, "[UPNSService] 접속 성공!! 접속아이디:" + mMqttClientId + " ::: 구독정보:" + mMqttClientId);

                    PushLog.d(TAG_UPNS, "[UPNSService] 접속 성공!! getMqttKeepAliveTime:" + (int) PushUtils.getMqttKeepAliveTime(mContext));
                    PushLog.d(TAG_UPNS, "[UPNSService] 접속 성공!! setKeepAliveWaitSecs:" + (int) PushUtils.getMqttKeepAliveWaitTime(mContext));


                } catch (Exception connExp) {
                    // A client that failed to connect is closed but left in mConnection;
                    // onPostExecute sees it is not connected and schedules a reconnect.
                    isConnecting = false;
                    if (mConnection != null && !mConnection.isConnected()) {
                        try {
                            mConnection.close();
                        } catch (Exception closeExp) {
                            closeExp.printStackTrace();
                        }
                    }
                    if (connExp instanceof MqttException) {
                        MqttException e = (MqttException) connExp;
                        // Reason codes 6 and 2 are only logged; every MqttException takes the same
                        // retry path.
                        if (e.getReasonCode() == 6) {
                            PushLog.d(TAG_UPNS, "[UPNSService] ResponseCode: 6 (접속할 다른 서버를 알아내는 로직 구현해야함.)");
                        } else if (e.getReasonCode() == 2) {
                            PushLog.d(TAG_UPNS, "[UPNSService] ResponseCode: 2 (해당 클라이언트아이디 허용하지 않음.)");
                        }
                        PushLog.d(TAG_UPNS, "[UPNSService] ResponseCode: " + e.getReasonCode());
                        e.printStackTrace();
                    } else {
                        connExp.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                isConnecting = false;
                // Runs on the main thread after the background work; it schedules a reconnect
                // whenever there is no connected client.
                if (mConnection != null && mConnection.isConnected()) {

                } else {
                    scheduleReconnect(context);
                }
            }
        };


        // execute moves the task out of PENDING, so the next branch, which waits up to
        // INITIAL_RETRY_INTERVAL minus 3000 ms, runs only if the status stayed PENDING.
        mConnectTask.execute(null, null, null);

        try {
            PushLog.d(TAG_UPNS, "[UPNSService] Start 상태:" + mConnectTask.getStatus());
            if (mConnectTask != null && AsyncTask.Status.PENDING == mConnectTask.getStatus()) {
                mConnectTask.execute().get(PushConstants.INITIAL_RETRY_INTERVAL - 3000, TimeUnit.MILLISECONDS);
            }

        } catch (Exception e) {
            PushLog.e(TAG_UPNS, "[UPNSService] Connection Error: " + e.getMessage() + "::: mConnectTask.getStatus(): " + mConnectTask.getStatus() + " :::mConnection: " + mConnection);
            // If an exception comes while not connected, a running task is cancelled and the state
            // is cleared before a retry is scheduled.
            if (mConnection == null || !mConnection.isConnected()) {
                if (mConnectTask != null && AsyncTask.Status.RUNNING == mConnectTask.getStatus()) {
                    mConnectTask.cancel(true);
                }
                isConnecting = false;
                mConnection = null;
                scheduleReconnect(context);
            }
        }
    }

    /**
     * Schedules a reconnect to the MQTT Server
     */
    public void scheduleReconnect(Context context) {
        this.mContext = context;

        PushLog.d(TAG_UPNS, "[UPNSService] scheduleReconnect...");

        // cancelReconnect zeroes mStartTime, so the value is saved and restored around the call;
        // cancelReconnect also disconnects a client that is still connected.
        long startTime = mStartTime;
        cancelReconnect(mContext);
        mStartTime = startTime;

        if (mStartTime == 0) {
            mStartTime = System.currentTimeMillis(); // 초기 retry 시작시간 record
        }

        long now = System.currentTimeMillis();
        long elapsed = now - mStartTime; // 경과시간

        PushLog.d(TAG_UPNS, "[UPNSService] (현재시간-시작시간) = 경과시간: (" + now + "-" + mStartTime + ") =" + elapsed + "ms.");

        // 재접속 주기 설정
        long interval = PushUtils.getLongFromStorage(KEY_RETRY_INTERVAL, mContext, PushConstants.INITIAL_RETRY_INTERVAL);

        // Retries within 60 s of the first failure use INITIAL_RETRY_INTERVAL; e.g. a failure 70 s
        // after the first gets a 60000 ms delay.
        if (elapsed <= 60000L) {
            interval = PushConstants.INITIAL_RETRY_INTERVAL;
        } else {
            interval = 60000L;
        }

        PushLog.d(TAG_UPNS, "[UPNSService] 재접속: " + interval + "ms.");

        // 다음 Interval을 저장하여 다음 실행환경 설정
        PushUtils.setLongToStorage(KEY_RETRY_INTERVAL, interval, mContext);

        //  예약 설정
        Intent i = new Intent();
        // An explicit broadcast with a package-scoped action; the same intent and request code 0
        // give an equal PendingIntent, so each new alarm replaces the pending one.
        i.setClass(mContext, ServiceHandleReceiver.class);
        i.setAction(mContext.getPackageName() + ".RESTART_PUSHSERVICE");
        i.putExtra("ACTION", ".RESTART_PUSHSERVICE");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, i, 0);

        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // From API 23 the alarm may fire in Doze; API 19 to 22 need setExact for exact timing;
        // older versions use set, which is already exact there.
        if (Build.VERSION.SDK_INT >= 23) {
            // Wakes up the device in Doze Mode
            mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now + interval, pi);
        } else if (Build.VERSION.SDK_INT >= 19) {
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, now + interval, pi);
        } else {
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, now + interval, pi);
        }
    }

    public boolean isNetworkAvailable() {
        // Uses mContext, so it depends on a context having been stored first.
        PushConnectivityManager connMgr = new PushConnectivityManager(mContext);
        return connMgr.isConnected();
    }

    /**
     * Cancels the pending reconnect, if there is one.
     */
    public void cancelReconnect(Context context) {
        this.mContext = context;
        // Clearing the start time begins a new retry run; a client is disconnected only when
        // connected.
        mStartTime = 0;
        PushLog.d(TAG_UPNS, "[UPNSService] cancelReconnect...");

        if (mConnection != null && mConnection.isConnected()) {
            try {
                mConnection.disconnect(0);
                mConnection = null;
                mReconnectCount = 0;
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 접속이 끊어졌으면 재연결
     */
    private synchronized void reconnectIfNecessary(Context context) {
        this.mContext = context;
        PushLog.d(TAG_UPNS, "[UPNSService] Reconnecting...mServiceStarted:: " + mServiceStarted);
        // With no live client, a connect is tried only when online; offline, nothing is scheduled
        // here and the connectivity receiver picks it up later.
        if (mConnection == null || !mConnection.isConnected()) {

            PushLog.d(TAG_UPNS, "[UPNSService] reconnectIfNecessary: isNetworkAvailable: " + isNetworkAvailable());

            if (isNetworkAvailable()) {
                mReconnectCount += 1;
                connect(mContext);
            }
        } else {
            PushLog.d(TAG_UPNS, "[UPNSService] reconnectIfNecessary else.");
            try {
                // On a live connection this only calls the client's sendNotifyAll; no new
                // connection is made.
                mConnection.sendNotifyAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Starts the connection and registers for connectivity changes.
     */
    private synchronized void start(Context context) {
        this.mContext = context;
        PushLog.d(TAG_UPNS, "[UPNSService] Starting service...");
        // Cleared here so a flag left set earlier cannot block this connect.
        isConnecting = false;
        // Do nothing, if the service is already running.
        if (mConnection != null && mConnection.isConnected()) {
            PushLog.d(TAG_UPNS, "[UPNSService] Attempt to start connection that is already active");
            return;
        }
        connect(context);
        try {


            // Unregistering first keeps the receiver from being registered twice; the
            // IllegalArgumentException thrown when it was not registered is ignored.
            if (mConnectReceiver != null) {
                try {
                    context.getApplicationContext().unregisterReceiver(mConnectReceiver);
                } catch (IllegalArgumentException e) {
                }
            }
            // Registered on the application context so it outlives the context passed in;
            // CONNECTIVITY_ACTION is sticky, so onReceive may run at once, and isConnecting blocks
            // a duplicate connect.
            context.getApplicationContext().registerReceiver(mConnectReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)); /* here we passed the intent as FILTER */
        } catch (Exception e) {

        }
    }

    /**
     * Disconnects with a zero quiesce timeout and clears the shared field, so every instance sees
     * no client.
     */
    public static void stop() throws MqttException {
        if (mConnection != null) {
            mConnection.disconnect(0);
            mConnection = null;
        }
    }

    /**
     * Connectivity Changed
     */
    private BroadcastReceiver mConnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PushLog.d(TAG_UPNS, "[UPNSService] mConnectReceiver: isNetworkAvailable:" + isNetworkAvailable() + " :: mConnection :" + mConnection);
            if (isNetworkAvailable()) {
                try {
                    reconnectIfNecessary(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The field is cleared before disconnect and close, so other code sees null even
                // if those calls throw.
                if (mConnection != null) {
                    try {
                        MqttClient client = mConnection;
                        mConnection = null;
                        if (client.isConnected()) {
                            client.disconnect(0);
                        }
                        client.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };


    @Override
    public boolean onStartJob(JobParameters params) {
        Log.e("UPNSJobService", "start job service [" + params.getTag() + "]");
        reconnectIfNecessary(getApplicationContext());
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.e("stop job");
        // Drops the connection and the receiver; returning false asks that the job not be
        // rescheduled.
        try {
            stop();
            if (mConnectReceiver != null) {
                unregisterReceiver(mConnectReceiver);
            }
        } catch (MqttException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }


}

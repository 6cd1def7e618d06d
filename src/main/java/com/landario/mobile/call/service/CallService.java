/*
 * Runs the call feature as a sticky started service that keeps the AllLink SDK registered and
 * relays its callbacks. onCreate() prepares the notification handler and the call-log database,
 * and registers a receiver for call-state, connectivity and phone-state broadcasts. It also
 * installs itself as the SDK's call-state, message and recorder listener, then starts a
 * CallConnectManager using server settings from preferences. SDK call states and text messages are
 * sent back out as app broadcasts, which the receiver and the connect manager act on. Media
 * callbacks can mux incoming video frames into an mp4 named after the current call-log time.
 */
package com.landario.mobile.call.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.IBinder;

import com.landario.mobile.call.lib.AllLinkCallStateUpdateListener;
import com.landario.mobile.call.lib.AllLinkManager;
import com.landario.mobile.call.lib.AllLinkMessageReceivedListener;
import com.landario.mobile.call.lib.RecorderIndicatorListener;
import com.landario.mobile.call.tools.FileManager;
import com.landario.mobile.call.tools.MediaDump;
import com.landario.mobile.clog.list.data.CLogListData;
import com.landario.mobile.database.CLogDBManager;
import com.landario.mobile.lib.ffmpegMuxer;
import com.landario.smartone.Log;
import com.britedor.alllink.AllLinkClientSdk;

public class CallService extends Service implements AllLinkCallStateUpdateListener, AllLinkMessageReceivedListener, RecorderIndicatorListener {
    private static final String TAG = "CallService";

    public static final String INTENT_EXTRA_CENTER_IP = "center_ip";
    public static final String INTENT_EXTRA_SERVER_IP = "server_ip";
    public static final String INTENT_EXTRA_ID = "id";
    public static final String INTENT_EXTRA_PW = "passwd";
    public static final String INTENT_EXTRA_TARGET_ID = "target";
    public static final String INTENT_EXTRA_TARGET_PUSH_TOKEN = "push_token";

    /**
     * This preference file is shared with CallConnectManager, which writes local_ip into it. The
     * INTENT_EXTRA_ names also serve as its keys.
     */
    public static final String INTENT_PREFERENCES_CALL = "call_info";

    private CallServiceBReceiver mCallStateCheckReceiver;

    private ffmpegMuxer mRecorder = null;
    /**
     * Gates every recording and dump step in onRecevieMediaData and starts out false.
     */
    private boolean mIsRecordEnable = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d();

        CallNotiManager.init(this);
        // Clears any registration notification left from an earlier run. The message is handled
        // later, on the handler's looper.
        CallNotiManager.getInst().sendEmptyMessage(CallNotiManager.CALL_NOTI_REG_CANCEL);
        CLogDBManager.getInst().open(this);

        mCallStateCheckReceiver = new CallServiceBReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.landario.mobile.call.CALL_STATE_TRIDEL");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("android.intent.action.PHONE_STATE");
        registerReceiver(mCallStateCheckReceiver, filter);

        AllLinkManager.getInstance().setCallStateUpdateListener(this);
        AllLinkManager.getInstance().setMessageReceivedListener(this);
        AllLinkManager.getInstance().setRecorderIndicatorListener(this);

        // connection info is read from the preferences, not from the start intent
        SharedPreferences pref = getSharedPreferences(INTENT_PREFERENCES_CALL,MODE_PRIVATE);
        String ip = pref.getString(INTENT_EXTRA_SERVER_IP,"");
        String id = pref.getString(INTENT_EXTRA_ID,"");
        String pw = pref.getString(INTENT_EXTRA_PW,"");

        // No reference is kept here. The manager stays reachable through its posted runnable and
        // its registered receiver until registration ends.
        new CallConnectManager(this, ip, id, pw).connect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v();

        CLogDBManager.getInst().close();
        CallNotiManager.getInst().sendEmptyMessage(CallNotiManager.CALL_NOTI_REG_CANCEL);
        stopForeground(true);

        // The SDK service is stopped before the SDK itself, which is the same order
        // CallConnectManager uses when it restarts.
        AllLinkManager.getInstance().stopService();
        AllLinkManager.getInstance().stopSDK();
        mCallStateCheckReceiver.removePhoneStateListener(this);
        unregisterReceiver(mCallStateCheckReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable, so it only runs as a started service.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v();
        // START_STICKY lets the system recreate the service after it is killed, and onCreate()
        // then reconnects using the saved preferences.
        return START_STICKY;
    }

    @Override
    public void callStateCB(int state, String code) {
        Log.d("State : " + state);
        // CallConnectManager listens for this same action, so a success or failure reported here
        // ends or retries its registration attempts.
        Intent intent = new Intent("com.landario.mobile.call.CALL_STATE_TRIDEL");
        intent.putExtra("call_state", state);
        // The same code string goes into both call_name and call_message.
        intent.putExtra("call_name", code);
        intent.putExtra("call_message", code);
        sendBroadcast(intent);
    }

    @Override
    public void onRecevieMediaData(int state, byte[] data, int length) {
        switch (state) {
            case STATE_START:
                Log.d("STATE_START");
                if(mIsRecordEnable) {
                    // Without a call-log time no recorder is created, and STATE_ING then skips
                    // every frame because mRecorder stays null.
                    String time = mCallStateCheckReceiver.getOccurCallLogTime();
                    if(time != null){
                        String folder = FileManager.getSaveDir();
                        String fullPath = folder + CLogListData.getFilePath(time) + ".mp4";
                        // Any existing file for the same call time is deleted so the muxer writes
                        // a new file.
                        if (FileManager.deleteFile(fullPath)) {
                            Log.d("exists file delete");
                        }
                        FileManager.makeDirectory(folder);
                        mRecorder = new ffmpegMuxer();
                        if(! mRecorder.openFile(fullPath) ){
                            Log.e("false openFile");
                            return;
                        }
                    }
                    MediaDump.setDumpEnable( false );
                    String dump = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/dump";
                    FileManager.makeDirectory(dump);
                    MediaDump.init( dump+"/dump_00" );
                }
                break;
            case STATE_ING:
                if(mRecorder == null)
                    break;
                long current = System.currentTimeMillis();
                // Whole seconds since the epoch, truncated: 12,345 ms becomes 12.
                int time = (int) (current / 1000);
                Log.d("data : " + data + ", size : " + length);
                if(mIsRecordEnable) {
                    MediaDump.write(data, length);
                    // Frames default to 320x240, and only the two VGA codec types switch the size
                    // to 640x480.
                    int width = 320;
                    int height = 240;
                    ffmpegMuxer.codecId codecid = ffmpegMuxer.codecId.CODEC_ID_H264;
                    AllLinkClientSdk.CodecResolution codectype = AllLinkManager.getInstance().getCodecType();
                    if(codectype == AllLinkClientSdk.CodecResolution.H264Vga
                            || codectype == AllLinkClientSdk.CodecResolution.MpegVga) {
                        width = 640;
                        height = 480;
                    }
                    mRecorder.writeFile(ffmpegMuxer.mediaType.MEDIA_TYPE_VIDEO
                            , codecid, data, length, width, height, time);
                }
                break;
            case STATE_STOP:
                Log.d("RecorderIndicatorListener.STATE_STOP");
                if(mIsRecordEnable){
                    if(mRecorder != null ){
                        Log.d(TAG, "media closed.");
                        mRecorder.closeFile();
                        // Cleared so the next STATE_START opens a new file and later STATE_ING
                        // frames are skipped until then.
                        mRecorder = null;
                    }
                    MediaDump.close();
                }
                break;
        }
    }

    @Override
    public void onMessageReceive(String msg) {
        // Relays each SDK text message as an app broadcast, carrying the text in received_msg.
        Intent intent = new Intent("com.landario.mobile.call.MESSAGE_REVEIVED");
        intent.putExtra("received_msg", msg);
        sendBroadcast(intent);
    }
}

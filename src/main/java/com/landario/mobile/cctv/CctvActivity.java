/*
 * Screen that lists the CCTV channels reported by the server whose address is stored in
 * preferences, and streams the chosen one as a series of still images. On create, a background
 * task asks CctvHelper for DVR and channel counts, collects the channel names into listNames and
 * returns the counts joined by "&". loadChannels turns that string into listItems, and
 * updateAllRows builds one ListItem row per channel. Tapping a row stores selectedDvr/selectedCh,
 * redraws the rows and starts play, whose worker loop pulls frames from CctvVideo until the
 * 60-second limit or until the shared volatile flags playVideo or paused stop it. Error cases are
 * sent to mMainHandler, which shows a dialog that closes the screen, while the bottom tab bar
 * navigates elsewhere and shows the stored scene mode.
 */
package com.landario.mobile.cctv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landario.smartone.Log;
import com.landario.smartone.R;
import com.landario.smartone.ble.Utils;
import com.landario.smartone.ui.popup.Popup;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.Controller;
import m.client.android.library.core.utils.CommonLibUtil;

public class CctvActivity extends Activity implements OnClickListener {
    /**
     * Message codes for mMainHandler: DVR_ZEROCOUNT shows the no-server dialog and CH_ZEROCOUNT
     * the no-camera dialog, and pressing OK on either finishes the activity.
     */
    private static final int DVR_ZEROCOUNT = 0;
    private static final int CH_ZEROCOUNT = 1;
    protected static final Intent MainActivity = null;

    private AlertDialog mDialog = null;
    /**
     * Channel count per DVR, indexed by DVR number; it starts empty so updateAllRows draws no rows
     * until loadChannels fills it.
     */
    private Integer[] listItems = {};
    private LinearLayout rawView;
    /**
     * Channel names in the order the background task fetched them, for all DVRs in one flat list;
     * rows look names up by channel index.
     */
    private ArrayList<String> listNames = new ArrayList<String>();
    private ImageView videoView1;
    private ImageView videoView2;
    private ImageView BackBtn;
    private ProgressBar progressBar;
    private String serverIp;
    /**
     * Written on the main thread and polled by the play loop on a worker thread, hence volatile;
     * clearing playVideo or setting paused makes the loop end at its next check.
     */
    private volatile boolean playVideo = true;
    private volatile boolean paused = false;
    /**
     * Selected DVR and channel, -1 meaning no selection; they decide which row is highlighted and
     * which channel onResume replays.
     */
    private int selectedDvr = -1;
    private int selectedCh = -1;
    private Context context;
    private Handler mMainHandler = null;
    /**
     * Maximum play time in seconds for one play call.
     */
    private static final int PLAY_TIMEOUT = 60;
    private FrameLayout backView;
    private TextView mTextScene;
    private String mSceneMode;
    private Button mButtonScene;
    private RelativeLayout mTabScene;

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cctv);

        context = this;
        // Created on the main thread, so the dialogs requested from the background task are shown
        // on the UI thread.
        mMainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case DVR_ZEROCOUNT:

                        String no_server_message = getString(R.string.str_no_server);
                        showDialog(no_server_message);
                        break;
                    case CH_ZEROCOUNT:
                        String no_camera_message = getString(R.string.str_no_camera);
                        showDialog(no_camera_message);

                        break;

                }
            }

            ;
        };

        getParameters();

        // An empty address (the preference default) means nothing is configured: the error dialog
        // is shown and setup stops here, so the tab bar is never wired and the receiver is never
        // registered, a case onDestroy tolerates.
        if (serverIp == null || serverIp.isEmpty()) {
            showErrorView();
            return;
        }

        if (serverIp != null) {
            setViewSize();
            // The spinner stays until the first row is created or the first frame arrives.
            showProgressView();
            makeCctvChannelsAndSave(serverIp);
        }
        mButtonHome = (ImageButton)findViewById(R.id.btn_tab_home);
        mButtonHome.setOnClickListener(this);
        mTabHome = (RelativeLayout)findViewById(R.id.rl_tab_home);
        mTabHome.setOnClickListener(this);

        mButtonScene = (Button)findViewById(R.id.btn_tab_scene);
        mButtonScene.setOnClickListener(this);
        mTabScene = (RelativeLayout)findViewById(R.id.rl_tab_scene);
        mTabScene.setOnClickListener(this);

        mButtonSettings = (ImageButton)findViewById(R.id.btn_tab_settings);
        mButtonSettings.setOnClickListener(this);
        mTabSettings = (RelativeLayout)findViewById(R.id.rl_tab_settings);
        mTabSettings.setOnClickListener(this);

        mTextScene = (TextView)findViewById(R.id.tv_tab_scene);

        setBottomButton();


        // Lets another component refresh the scene tab by broadcasting this package-prefixed
        // action; it is unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter(getPackageName() + ".setModeName");
        registerReceiver(mReceiver, intentFilter);

    }

    /**
     * Besides reading the server address from the "call_info" preferences, binds every view the
     * stream screen uses, so it must run before setViewSize, showErrorView or any row is built.
     */
    private void getParameters() {
        SharedPreferences pref;
        pref = getSharedPreferences("call_info", 0);
        serverIp = pref.getString("center_ip", "");
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        backView = (FrameLayout) findViewById(R.id.backImageView1);
        rawView = (LinearLayout) findViewById(R.id.layout);
        videoView1 = (ImageView) findViewById(R.id.imageView1);
        videoView2 = (ImageView) findViewById(R.id.imageView2);
        BackBtn = (ImageView) findViewById(R.id.button1);
        BackBtn.setOnClickListener(mClickListener);
        rawView.setDividerDrawable(getResources().getDrawable(R.drawable.divider));
        // 2 is LinearLayout.SHOW_DIVIDER_MIDDLE, so dividers appear only between rows.
        rawView.setShowDividers(2);
    }

    /**
     * Sizes the video frame to the shorter screen side at a 4:3 ratio, e.g. 1080x1920 gives width
     * 1080 and height 1080*3/4 = 810; in landscape the height limits the width.
     */
    private void setViewSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        if (width > height) width = height;
        height = width * 3 / 4;

        LinearLayout.LayoutParams fparams = new LinearLayout.LayoutParams(width, height);
        backView.setLayoutParams(fparams);

        FrameLayout.LayoutParams iparams = new FrameLayout.LayoutParams(width, height);
        videoView1.setLayoutParams(iparams);
    }

    /**
     * Channel discovery runs off the main thread because CctvHelper does network I/O; the result
     * string reaches the UI through onPostExecute.
     */
    private void makeCctvChannelsAndSave(String serverIp) {
        (new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {
                StringBuilder listCounts = new StringBuilder();
                try {
                    CctvHelper helper = new CctvHelper();

                    // Zero DVRs sends the no-server message, and the returned count string stays
                    // empty.
                    int dvrCount = helper.getDvrCount(params[0]);
                    if(dvrCount == 0){
                        if (dvrCount == 0) {
                            Message msg = mMainHandler.obtainMessage();
                            msg.what = DVR_ZEROCOUNT;
                            mMainHandler.sendMessage(msg);
                        }
                    }else {

                        for (int i = 0; i < dvrCount; i++) {
                            int channelCount = helper.getChCount(params[0], i);
                            if (channelCount != 0) {
                                for (int j = 0; j < channelCount; j++) {
                                    String channelInfo = helper.getCHInfo(params[0], j);
                                    String name = uni2ksc(channelInfo);
                                    listNames.add(name);
                                }
                                // Counts are joined with "&", one per DVR, e.g. DVRs with 4 and 2
                                // channels give "4&2".
                                if (listCounts.length() > 0)
                                    listCounts.append("&");
                                listCounts.append(channelCount + "");
                            } else if (channelCount == 0) {
                                Message msg = mMainHandler.obtainMessage();
                                msg.what = CH_ZEROCOUNT;
                                mMainHandler.sendMessage(msg);
                                break;
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    mMainHandler.sendEmptyMessage(DVR_ZEROCOUNT);
                } catch (IOException e) {
                    e.printStackTrace();
                    mMainHandler.sendEmptyMessage(DVR_ZEROCOUNT);
                }
                return listCounts.toString();
            }

            @Override
            protected void onPostExecute(String listCounts) {
                // Runs on the main thread after doInBackground, so listNames is complete before
                // rows are built.
                loadChannels(listCounts);
                updateAllRows();

            }
        }).execute(serverIp);
    }

    /**
     * Parses the "&"-joined counts into listItems; an entry that is not a number counts as 0. An
     * empty string splits into one empty entry, giving listItems = {0} and so no rows.
     */
    private void loadChannels(String listCounts) {

        String[] counts = listCounts.split("&");
        listItems = new Integer[counts.length];
        for (int i = 0; i < counts.length; i++) {
            listItems[i] = 0;
            try {
                listItems[i] = Integer.parseInt(counts[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call replaces mDialog with a newly built dialog.
     */
    private void showDialog(final String msg) {
        mDialog = createDialog(msg);
        mDialog.show();
    }

    // 대화상자 공통 설정.
    private AlertDialog createDialog(final String msg) {
        AlertDialog.Builder diaBuilder = new AlertDialog.Builder(this);
        TextView titleView = new TextView(this);
        titleView.setText(getString(R.string.str_notification));
        titleView.setPadding(10, 15, 10, 15);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(20);
        diaBuilder.setCustomTitle(titleView);
        TextView tv = new TextView(this);
        tv.setText(msg);
        tv.setPadding(10, 10, 10, 20);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(16);
        diaBuilder.setView(tv);
        // OK finishes the activity, so every dialog from createDialog ends the screen.
        diaBuilder.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        return diaBuilder.create();
    }

    /**
     * Takes each char as one ISO-8859-1 byte and decodes those bytes as KSC5601, rebuilding Korean
     * text whose bytes arrived one per char; chars above 0xFF do not survive the first step.
     */
    protected String uni2ksc(String str) throws UnsupportedEncodingException {
        String result = new String(str.getBytes("8859_1"), "KSC5601");
        return result;
    }

    /**
     * Clearing the selection and redrawing empties the list here, because listItems is still empty
     * when onCreate calls this.
     */
    private void showErrorView() {
        String no_server_message = getString(R.string.str_no_server);
        showDialog(no_server_message);
        clearDvrCh();
        updateAllRows();
    }

    /**
     * Rebuilds every row from scratch, one per DVR/channel pair, so it is also how a selection
     * change repaints the highlight; DVRs with a zero count add nothing.
     */
    private void updateAllRows() {
        if (rawView != null) rawView.removeAllViews();
        for (int dvrIndex = 0; dvrIndex < listItems.length; dvrIndex++) {
            if (listItems[dvrIndex] > 0) {
                for (int chIndex = 0; chIndex < listItems[dvrIndex]; chIndex++) {
                    ListItem row = createRow(dvrIndex, chIndex);
                    rawView.addView(row);
                }
            }
        }
    }

    private ListItem createRow(int dvrIndex, int chIndex) {
        ListItem listItem = new ListItem(context);
        listItem.setText(listNames.get(chIndex));
        // Building any row is what removes the loading spinner shown by onCreate.
        hideProgressView();
        if (selectedDvr == dvrIndex && selectedCh == chIndex)
            listItem.selected(true);
        else
            listItem.selected(false);

        // On tap the selection is stored and redrawn first, then playVideo is cleared so a running
        // play loop exits with ret = 1 and keeps the selection, and a new play starts.
        listItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgressView();
                selectedDvr = dvrIndex;
                selectedCh = chIndex;
                updateAllRows();
                playVideo = false;

                play(dvrIndex, chIndex);
            }
        });
        return listItem;
    }

    /**
     * Streams one DVR channel on a worker thread and ends on connect failure, timeout or a stop
     * flag; ret records why it ended.
     */
    private void play(final int dvrNumber, final int chNumber) {

        (new AsyncTask<Void, Bitmap, Void>() {
            // 0 means the loop ran to the time limit or never started, 1 means playVideo or paused
            // stopped it.
            int ret = 0;
            CctvVideo videoHelper;

            @Override
            protected Void doInBackground(Void... params) {
                // The one-second wait gives a previous loop time to see playVideo = false before
                // it is set true again for this stream.
                SystemClock.sleep(1000);
                playVideo = true;
                videoHelper = new CctvVideo();
                if (!videoHelper.connect(serverIp))
                    return null;
                videoHelper.setChannel(dvrNumber, chNumber);
                // Deadline is 60 * 1000 = 60000 ms from now; each pass can block in getVideoImage
                // for up to the 5-second socket timeout, so the loop may end that much later.
                long end = System.currentTimeMillis() + PLAY_TIMEOUT * 1000;
                while (end > System.currentTimeMillis()) {
                    if (!playVideo || paused) {
                        ret = 1;
                        break;
                    }
                    // A null frame, from a read error or undecodable data, is published too and
                    // clears the image view.
                    publishProgress(videoHelper.getVideoImage());
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                showProgressView();
            }

            @Override
            protected void onProgressUpdate(Bitmap... bitmaps) {
                // Runs on the main thread for every frame: it shows the frame, hides the logo and
                // spinner, and keeps the screen on while frames arrive.
                videoView1.setImageBitmap(bitmaps[0]);

                hideLogoView();
                hideProgressView();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//화면 켜짐 유지
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Also reached after a failed connect; close skips streams that were never opened.
                videoHelper.close();
                videoView1.setImageBitmap(null);
                showLogoView();
                hideProgressView();
                // Only a natural end drops the selection; a stop by a new tap or by onPause keeps
                // it, so onResume can restart that channel.
                if (ret == 0) {
                    clearDvrCh();
                }
                updateAllRows();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//화면 꺼짐 활성화

            }
        }).execute();
    }

    private void showLogoView() {
        videoView2.setVisibility(View.VISIBLE);
    }

    private void hideLogoView() {
        videoView2.setVisibility(View.GONE);
    }

    private void clearDvrCh() {
        selectedDvr = -1;
        selectedCh = -1;
    }

    private void showProgressView() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressView() {
        progressBar.setVisibility(View.GONE);
    }

    private OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // Tapping the BackBtn image closes the screen.
            if (v.getId() == BackBtn.getId()) {
                finish();
            }
        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Makes any running play loop exit at its next check.
        playVideo = false;
        // When onCreate returned early for a missing address the receiver was never registered, so
        // unregistering throws IllegalArgumentException, which is caught here.
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both flags end the play loop; paused also tells onResume to restart it.
        paused = true;
        playVideo = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean wasPaused = paused;
        paused = false;
        // Restarts only after a real pause with a channel selected; the first onResume after
        // onCreate finds paused false and does nothing.
        if (wasPaused && selectedDvr >= 0 && selectedCh >= 0) {
            playVideo = false;
            play(selectedDvr, selectedCh);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Refreshes the scene tab when the setModeName broadcast registered in onCreate arrives.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("action=" + action);
            if (action.equals(context.getPackageName() + ".setModeName")) {
                setBottomButton();
            }
        }
    };


    /**
     * Bottom tab views, bound in onCreate after the stream setup.
     */
    private ImageButton mButtonHome;
    private RelativeLayout mTabHome;
    private ImageButton mButtonSettings;
    private RelativeLayout mTabSettings;

    @Override
    public void onClick(View v) {

        // Each tab opens an HTML page in the library's main activity, with TARGET_URL under the
        // library's web directory; home uses the CLEAR_TOP action type, scene and settings use
        // NO_HISTORY.
        Parameters encodingParam = new Parameters();

        switch (v.getId()) {
            case R.id.btn_tab_home:
            case R.id.rl_tab_home:

                encodingParam.putParam("TARGET_URL", CommonLibHandler.getInstance().g_strHTMLDirForWeb + "www/html/LCMX_home_01_01.html");
                encodingParam.putParam("ORIENT_TYPE", "PORT");
                int intTypeHome = CommonLibUtil.getActionType("CLEAR_TOP");
                Controller.getInstance().actionMoveActivity(LibDefinitions.libactivities.ACTY_MAIN, intTypeHome, this, "DEFALUT", encodingParam);
                return;

            case R.id.btn_tab_scene:
            case R.id.rl_tab_scene:

                // mSceneMode comes from setBottomButton; in away or stay mode the scene page is
                // not opened and only a notice popup appears.
                if (mSceneMode.equals("away_mode") || mSceneMode.equals("stay_mode")) {
                    Popup.message(this, null, getString(R.string.scene_mode_alert), new Popup.DialogCallBack() {
                        @Override
                        public void callback(int index) {
                        }
                    });
                } else {
                    encodingParam.putParam("TARGET_URL", CommonLibHandler.getInstance().g_strHTMLDirForWeb + "www/html/LCMX_mode_02_01.html");
                    encodingParam.putParam("ORIENT_TYPE", "PORT");
                    int intType = CommonLibUtil.getActionType("NO_HISTORY");
                    Controller.getInstance().actionMoveActivity(LibDefinitions.libactivities.ACTY_MAIN, intType, this, "DEFALUT", encodingParam);

                }

                return;

            case R.id.btn_tab_settings:
            case R.id.rl_tab_settings:

                encodingParam.putParam("TARGET_URL", CommonLibHandler.getInstance().g_strHTMLDirForWeb + "www/html/LCMX_apps_00_01.html");
                encodingParam.putParam("ORIENT_TYPE", "PORT");
                int intTypeSetting = CommonLibUtil.getActionType("NO_HISTORY");
                Controller.getInstance().actionMoveActivity(LibDefinitions.libactivities.ACTY_MAIN, intTypeSetting, this, "DEFALUT", encodingParam);

        }
    }

    /**
     * Reads the stored scene mode and styles the scene tab: away_mode and stay_mode each get their
     * own background and label, and any other value gets the neutral background and a blank label.
     */
    private void setBottomButton() {
        mSceneMode = Utils.getConfigString(this, "setModeName");
        if (mSceneMode.equals("away_mode")) {
            mButtonScene.setBackgroundResource(R.drawable.btn_round_scene_away);
            mTextScene.setText("Away");
        } else if (mSceneMode.equals("stay_mode")) {
            mButtonScene.setBackgroundResource(R.drawable.btn_round_scene_stay);
            mTextScene.setText("Stay");
        } else {
            mButtonScene.setBackgroundResource(R.drawable.btn_round_scene_none);
            mTextScene.setText("");
        }
    }

}

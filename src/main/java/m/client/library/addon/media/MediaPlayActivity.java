/*
 * Plays the video at the caller's "url" parameter in a CustomVideoView with a standard
 * MediaController. A progress dialog covers the screen until the player is prepared, and it
 * reappears whenever buffering starts again. Two buttons switch the window and view between full
 * screen and the original size, and a cancel button closes the activity. A touch shows the menu
 * layout, and a delayed handler message hides it three seconds later. The playback position is
 * saved with the instance state so a recreated activity can resume at the same point.
 */
package m.client.library.addon.media;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;

import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.view.AbstractActivity;

public class MediaPlayActivity extends AbstractActivity {
    /**
     * The Message.what value that tells MessageHandler to hide the menu.
     */
    private static final int MENU_FADE_OUT = 1;
    private static final int sDefaultTimeout = 3000;
    /**
     * Static so that the static MessageHandler can clear it; it is therefore shared by every
     * instance of this activity.
     */
    private static boolean mShowing;
    private CustomVideoView mCustomVideoView;
    private MediaController mediaControls;

    private ProgressDialog progressDialog;
    private Handler mHandler;
    private ImageButton mFullScreenBtn;
    private ImageButton mOriginScreenBtn;
    private ImageButton mCancelBtn;
    private LinearLayout mMenuLayout;
    /**
     * Stays 0 on a fresh start; onRestoreInstanceState sets it, and onPrepared uses it to choose
     * between starting and pausing.
     */
    private int position = 0;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        String url = (String) mParams.getParam("url");

        Resources res = getResources();

        setContentView(res.getIdentifier("activity_media_player", "layout", getPackageName()));

        // create the media controller for the video view
        if (mediaControls == null) {
            mediaControls = new MediaController(MediaPlayActivity.this);
        }

        mCustomVideoView = (CustomVideoView) findViewById(res.getIdentifier("customVideoView", "id", getPackageName()));
        mMenuLayout = (LinearLayout) findViewById(res.getIdentifier("menuLayout", "id", getPackageName()));

        // The handler gets the layout directly because, as a static class, it cannot reach this
        // activity's fields.
        mHandler = new MessageHandler(mMenuLayout);
        progressDialog = new ProgressDialog(MediaPlayActivity.this);
        // set a message for the progress bar
        progressDialog.setMessage("Buffering...");
        // set the progress bar not cancelable on users' touch
        progressDialog.setCancelable(false);
        // show the progress bar
        progressDialog.show();

        try {
            mCustomVideoView.setMediaController(mediaControls);
            mCustomVideoView.setVideoURI(Uri.parse(url));
        } catch (Exception e) {
            e.printStackTrace();
        }
        mCustomVideoView.requestFocus();
        mCustomVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            // close the progress bar so the screen is not blocked when playback fails
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                progressDialog.dismiss();
                // Returning false leaves the error to the VideoView's own default handling after
                // the dialog is closed.
                return false;
            }
        });
        mCustomVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // close the progress bar and play the video
            public void onPrepared(MediaPlayer mp) {

                progressDialog.dismiss();
                // A nonzero position means the activity was recreated, so playback is left paused
                // at the saved spot instead of starting.
                mCustomVideoView.seekTo(position);
                if (position == 0) {
                    mCustomVideoView.start();
                } else {
                    mCustomVideoView.pause();
                }

                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {

                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        // Codes 701 and 702 are MediaPlayer's buffering-start and buffering-end
                        // info codes, so the dialog is shown while the stream stalls and dismissed
                        // when it recovers.
                        if (what == 701) {
                            progressDialog.show();
                        } else if (what == 702) {
                            progressDialog.dismiss();
                        }
                        return false;
                    }
                });
            }
        });

        mFullScreenBtn = (ImageButton) findViewById(res.getIdentifier("fullscreenBtn", "id", getPackageName()));
        mFullScreenBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                // FULL_SCREEN makes the view measure itself to the display size with the aspect
                // fit, while the window flag hides the status bar.
                mCustomVideoView.setDisplayMode(CustomVideoView.DisplayMode.FULL_SCREEN);

                mFullScreenBtn.setVisibility(View.GONE);
                mOriginScreenBtn.setVisibility(View.VISIBLE);

            }
        });

        // This button is assigned after the full-screen listener is created, but clicks only
        // arrive after onCreate returns, so the reference is already set by then.
        mOriginScreenBtn = (ImageButton) findViewById(res.getIdentifier("originscreenBtn", "id", getPackageName()));
        mOriginScreenBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                mCustomVideoView.setDisplayMode(CustomVideoView.DisplayMode.ORIGINAL);

                mFullScreenBtn.setVisibility(View.VISIBLE);
                mOriginScreenBtn.setVisibility(View.GONE);
            }
        });

        mCancelBtn = (ImageButton) findViewById(res.getIdentifier("cancelBtn", "id", getPackageName()));
        mCancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "Position" before pausing, because getCurrentPosition is read from the
        // still-running player.
        outState.putInt("Position", mCustomVideoView.getCurrentPosition());
        mCustomVideoView.pause();
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        position = savedInstanceState.getInt("Position");
        // This seek acts on the view before it is prepared; onPrepared seeks to the same position
        // again once the player is ready.
        mCustomVideoView.seekTo(position);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Shows the menu and schedules its hiding only if it is hidden; touches while it is
        // showing do not extend the three-second timer.
        if (!mShowing) {
            mMenuLayout.setVisibility(View.VISIBLE);
            hiddenMenu(sDefaultTimeout);
            mShowing = true;
        }

        return super.onTouchEvent(event);
    }

    /**
     * A timeout of 0 schedules nothing and leaves the menu visible. Otherwise any pending hide is
     * removed first, so only one is queued; for example, a 3000 ms timeout hides the menu 3
     * seconds after this call.
     */
    public void hiddenMenu(int timeout) {
        Message msg = mHandler.obtainMessage(MENU_FADE_OUT);
        if (timeout != 0) {
            mHandler.removeMessages(MENU_FADE_OUT);
            mHandler.sendMessageDelayed(msg, timeout);
        }
    }

    public boolean isShowing() {
        return mShowing;
    }

    static private class MessageHandler extends Handler {
        private final LinearLayout mLayout;

        MessageHandler(LinearLayout menuLayout) {
            mLayout = menuLayout;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MENU_FADE_OUT:
                    mLayout.setVisibility(View.GONE);
                    // Clearing the flag lets the next touch show the menu again.
                    mShowing = false;
                    break;
            }
        }

    }

    /**
     * AbstractActivity requires these callbacks; this player uses none of them, so each one is
     * empty.
     */
    @Override
    public void requestData(String url, String methodName, DataHandler mCallBackHanlder, NetReqOptions options) {

    }

    @Override
    public void responseData(int requestCode, String error, String responseObj, String method, NetReqOptions options) {

    }

    @Override
    public void handlingError(String receiveContext, String errorInfo, String method, String err, NetReqOptions options) {

    }

    @Override
    public void onApplicationWillTerminate() {

    }

    @Override
    public void onFinishedCaptureView() {

    }

    @Override
    public void onRestoreActivity(Parameters parameters) {

    }

}

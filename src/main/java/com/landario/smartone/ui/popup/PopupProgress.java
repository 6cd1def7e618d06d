/*
 * Shows a dimmed, untitled progress dialog with a spinning image and a message. With the first
 * constructor, a one-shot Timer can be armed that, after duration milliseconds, dismisses the
 * dialog and sends HANDLE_EVENT_PROGRESS_TIME_OUT to the given Handler. setMessage replaces the
 * text and re-arms that timer, and progressDismiss cancels it before closing. The second
 * constructor stores a name instead, which onBackPressed calls as a JavaScript function in the top
 * activity's web view. It has no handler, so a timeout armed later through setMessage only
 * dismisses.
 */
package com.landario.smartone.ui.popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.landario.smartone.R;

import java.util.Timer;
import java.util.TimerTask;

import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.view.MainActivity;

public class PopupProgress extends Dialog {
    public static final int HANDLE_EVENT_PROGRESS_TIMER_CANCEL = 503;
    public static final int HANDLE_EVENT_PROGRESS_TIME_OUT = 504;
    public static final int HANDLE_EVENT_PROGRESS_CANCEL = 1005;

    private Handler mHandler;

    private ImageView mIvProgress;
    private TextView mTvMessage;

    private String progressName;

    /**
     * Holds the most recently armed timer and is also read by ProgressTimeoutTimer. A cancelled
     * Timer cannot schedule again, so each re-arm creates a new one.
     */
    public Timer timer;

    public PopupProgress(Context context, String message, int duration, Handler handler) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // Darkens the content behind the dialog to 70 percent of full dim.
        lpWindow.dimAmount = 0.7f;
        getWindow().setAttributes(lpWindow);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.popup_progress);

        mHandler = handler;

        mIvProgress = (ImageView)findViewById(R.id.progress_popup_iv);
        mIvProgress.startAnimation(AnimationUtils.loadAnimation(context, R.anim.progress_rotate));

        mTvMessage = (TextView)findViewById(R.id.progress_popup_tv_message);
        mTvMessage.setText(message);

        // A duration of zero or less leaves timer null, so the dialog stays open until it is
        // dismissed.
        if(duration > 0){
            timer = new Timer();
            timer.schedule(new ProgressTimeoutTimer(), duration);
        }
    }

    public PopupProgress(Context context, String message, String progressName) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.7f;
        getWindow().setAttributes(lpWindow);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.popup_progress);

        this.progressName = progressName;

        mIvProgress = (ImageView)findViewById(R.id.progress_popup_iv);
        mIvProgress.startAnimation(AnimationUtils.loadAnimation(context, R.anim.progress_rotate));

        mTvMessage = (TextView)findViewById(R.id.progress_popup_tv_message);
        mTvMessage.setText(message);
    }

    @Override
    public void onBackPressed() {
        // super is never called, so the back key does not close this dialog. It acts only when the
        // name is neither null nor the text "null".
        if (progressName != null && !"null".equals(progressName)) {
            Log.d("SmartOne", progressName);
            // The top activity must be a MainActivity, or this cast throws.
            final MainActivity topAct = (MainActivity)ActivityHistoryManager.getInstance().getTopActivity();
            if (topAct != null) {
                topAct.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Builds javascript:eval(name)(), which evaluates the name and calls the
                        // result with no arguments. runOnUiThread keeps the loadUrl call on the UI
                        // thread.
                        topAct.getWebView().loadUrl("javascript:eval(" + progressName + ")()");
                    }
                });
            }
        }
    }

    public void progressDismiss(){
        if(timer != null)
            timer.cancel();
        dismiss();
    }

    public void setMessage(String message, int duration){
        // Cancels any pending timeout first, so a new message restarts the countdown instead of
        // adding a second one. With duration 0, the old timeout is simply dropped.
        if(timer != null)
            timer.cancel();
        if(mTvMessage != null){
            mTvMessage.setText(message);
            if(duration > 0){
                timer = new Timer();
                timer.schedule(new ProgressTimeoutTimer(), duration);
            }
        }
    }


    public class ProgressTimeoutTimer extends TimerTask {
        @Override
        public void run() {
            // Cancelling the Timer from inside its own task lets this run finish and then stops
            // the timer thread. Dismissal comes before the handler message, so the receiver finds
            // the dialog already closing.
            if(timer != null)
                timer.cancel();
            dismiss();
            if(mHandler != null)
                mHandler.sendEmptyMessage(HANDLE_EVENT_PROGRESS_TIME_OUT);
        }
    }
}

/*
 * Shows an incoming call with accept and reject buttons, a calling animation and a ring chosen by
 * the device ringer mode. onCreate reads the caller, clears the in-call flag and starts the ring.
 * Accept and reject hand the call to AllLinkManager. onPause and onDestroy stop the ring, and the
 * back key also disconnects the call.
 */
package com.landario.mobile.call;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.landario.mobile.call.lib.AllLinkManager;
import com.landario.mobile.call.view.CallingAnimateView;
import com.landario.smartone.Log;
import com.landario.smartone.R;

public class IncommingCallActivity extends CallBaseActivity implements View.OnClickListener
{
	private String mCallerName = "";
	
	private TextView mCallerNameView;
	private Button mAcceptBtn;
	private Button mRejectBtn;
	/**
	 * Created lazily in playDoorSound and released and set to null in stopSound, so each play
	 * after a stop builds a new player.
	 */
	private MediaPlayer mAudia = null;
	private AudioManager mAudioManager;
	
    private CallingAnimateView mCallingAnimateView;

	/**
	 * Set only in vibrate mode, so onPause checks it for null before cancelling.
	 */
	private Vibrator vibrator;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incomming_call);
		onInit();
	}
	
    @Override
    public void onResume()
    {
        super.onResume();
    }

	@Override
	protected void onPause()
	{
		super.onPause();
		stopSound();
		// Leaving the screen silences the ring, and the vibration is cancelled because its pattern
		// repeats indefinitely.
		if(vibrator != null)vibrator.cancel();
	}

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        stopSound();
        mCallingAnimateView.stopCallingAnimite();
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Going back also ends the call.
        AllLinkManager.getInstance().disconnectCall();
    }
    
	private void onInit()
	{
		initData();
		initView();
	}
	
	private void initData()
	{
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
	    AllLinkManager.getInstance().setIncallViewCheck(false);
		mCallerName = getIntent().getExtras().getString("caller_id");
		// An ID containing Guard Station is shown as a localized string.
		if (mCallerName.contains("Guard Station"))
			mCallerName = getString(R.string.call_clog_item2);
	}
	
	private void initView()
	{
	    mCallerNameView = (TextView)findViewById(R.id.incom_caller_name);
	    mAcceptBtn = (Button)findViewById(R.id.accept_btn);
	    mRejectBtn = (Button)findViewById(R.id.reject_btn);
	    mCallingAnimateView = (CallingAnimateView)findViewById(R.id.incomming_callingAnimateView);
        mCallingAnimateView.startCallingAnimite();
	    mCallerNameView.setText(CallParse.convertCallID(mCallerName));
	    mAcceptBtn.setOnClickListener(this);
	    mRejectBtn.setOnClickListener(this);

	    mAcceptBtn.setOnTouchListener(mPressAction);
	    mRejectBtn.setOnTouchListener(mPressAction);
	    
	    playRing();
	}
	
	private void playRing() 
	{
        // Silent mode plays nothing, vibrate mode starts a vibration pattern, and normal mode
        // plays the looping ring sound.
        switch (mAudioManager.getRingerMode()) 
        {
	        case AudioManager.RINGER_MODE_SILENT:
	        	break;
	
	        case AudioManager.RINGER_MODE_VIBRATE:
		        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		        // The pattern is off 0, on 500, off 200, on 400 and off 100 milliseconds; repeat
		        // index 0 loops it until cancel.
		        long pattern [] = {
		        	    0l, 500l, 200l, 400l, 100l };
		        vibrator.vibrate(pattern, 0);
	        	break;
	
	        case AudioManager.RINGER_MODE_NORMAL:
	        	// Falls through into default, which only breaks.
	        	playDoorSound();
	
	        default:
	            break;
        }
	}

	private void playDoorSound() 
	{
		try {
			if (mAudia == null) {
				mAudia = new MediaPlayer();
			}
			else {
				// A reused player must be reset before it accepts a new data source.
				mAudia.reset();
			}
			Log.d("PSH", "test");
			if (mAudia != null) {
				String pkgName = getPackageName(); 
				// Loads a packaged resource by numeric ID through an android.resource URI.
				mAudia.setDataSource(this, Uri.parse("android.resource://"+ pkgName+"/2131361793"));
				// Uses the ring stream so the ring volume setting applies, and loops until
				// stopSound.
				mAudia.setAudioStreamType(AudioManager.STREAM_RING);
				mAudia.setLooping(true);
				mAudia.prepare();
				mAudia.start();
			}
			mAudia.start();
		} catch (Exception e) {
			// Any playback failure is only logged, and the call screen still shows.
			Log.d("incoming", e.getMessage());
		}
	}

	private void stopSound() 
	{
		if (mAudia != null) 
		{
			if (mAudia.isPlaying()) 
			{
				mAudia.stop();
			}
			
			// Released even when not playing, so the native player is freed; the null lets
			// playDoorSound create a fresh one.
			mAudia.release();
			mAudia = null;
		}
	}
	
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.accept_btn)
		{
            AllLinkManager.getInstance().acceptCall();
		}
		else if (v.getId() == R.id.reject_btn)
		{
		    AllLinkManager.getInstance().disconnectCall();
		}
	}

	/**
	 * Dims the background to alpha 153 of 255 while pressed and restores it on release. Returning
	 * false leaves click handling intact.
	 */
	private View.OnTouchListener mPressAction = new View.OnTouchListener()
	{
        
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            Button btn = (Button)v;
            
            if (btn.getId() == R.id.accept_btn || btn.getId() == R.id.reject_btn)
            {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    btn.getBackground().setAlpha(153);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    btn.getBackground().setAlpha(255);
                }
            }
            
            return false;
        }
    };
}

/*
 * Shows an active video door call. onCreate reads the caller from the intent, sets the in-call
 * flag on AllLinkManager, switches audio to communication mode and registers a receiver. It then
 * attaches the media engine's local and remote video views, hidden behind a calling animation and
 * a spinner. Broadcasts drive the rest: a doorChanged JSON message relabels the caller and toggles
 * the open-door button, media_start hides the spinner, and media_data_start reveals the video. The
 * proximity sensor toggles the speakerphone only while the screen is resumed, and onDestroy undoes
 * the setup and disconnects the call.
 */
package com.landario.mobile.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landario.mobile.call.lib.AllLinkManager;
import com.landario.mobile.call.service.CallNotiManager;
import com.landario.mobile.call.view.CallingAnimateView;
import com.landario.mobile.password.PasswordActivity;
import com.landario.smartone.Log;
import com.landario.smartone.R;
import com.britedor.nme.NableMediaEngine_Video;

import org.json.JSONObject;

public class InCallActivity extends CallBaseActivity implements View.OnClickListener, SensorEventListener
{
	/**
	 * Holds the display name shown on screen; the receiver replaces it when a doorChanged message
	 * arrives.
	 */
	private String mCallerName = "";
	
	private SensorManager mSensorManager;
	/**
	 * Despite its name, this holds the proximity sensor obtained in setSensor.
	 */
	private Sensor mLightSensor;
	
	private TextView mCallerNameView;
	private Button mDisconnectBtn;
	private Button mOpenDoorBtn;
	private RelativeLayout mProgressBar;
	private ImageView mProgressBarImg;
	
	private LinearLayout mLocalView;
	private LinearLayout mRemoteView;
	
	private AudioManager mAudioManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.in_call);
		onInit();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Teardown mirrors initData. It unregisters the receiver, disconnects the call, clears the
		// in-call flag set there, releases the sensor and restores the audio mode and speaker.
		mCallingAnimateView.stopCallingAnimite();
		unregisterReceiver(mMessageReceiver);
		AllLinkManager.getInstance().disconnectCall();
		AllLinkManager.getInstance().setIncallViewCheck(false);
		CallNotiManager.getInst().sendEmptyMessage(CallNotiManager.CALL_NOTI_CANCEL);
		
		// 센서 등록 해제
		if (mSensorManager != null)
		{
			mSensorManager.unregisterListener(this);
		}
		
		if (mAudioManager != null)
		{
			mAudioManager.setSpeakerphoneOn(false);
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
		}
	}

    private CallingAnimateView mCallingAnimateView;

    @Override
    public void onResume()
    {
        super.onResume();
        
        // 센서 등록
        if (mSensorManager != null)
        {
            // The sensor is registered only between onResume and onPause, so speaker switching
            // stops while the screen is in the background.
            mSensorManager.registerListener(this, mLightSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        
        // 센서 등록 해제
        if (mSensorManager != null)
        {
            mSensorManager.unregisterListener(this);
        }
    }

	private void onInit()
	{
		// initData must run first, because setSensor creates mAudioManager and the receiver must
		// be registered before any media broadcast arrives.
		initData();
		initView();
		// The caller name itself is passed as the door type, so the open-door button appears only
		// if the name is exactly Door or Lobby.
		setCallerName(mCallerName);
	}
	
	private void initData()
	{
		// The launching intent must carry extras with caller_id; a missing bundle or key throws
		// here, before the screen is built.
		mCallerName = getIntent().getExtras().getString("caller_id");
		// Any ID containing Guard Station is shown as a localized string instead of the raw ID.
		if (mCallerName.contains("Guard Station"))
			mCallerName = getString(R.string.call_clog_item2);
		AllLinkManager.getInstance().setIncallViewCheck(true);
		
		setSensor();
		
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.landario.mobile.call.MESSAGE_REVEIVED");
        filter.addAction("com.landario.mobile.call.MEDIA_STATE_TRIDEL");
        // From API 33 the RECEIVER_NOT_EXPORTED flag keeps broadcasts from other apps from
        // reaching this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            registerReceiver(mMessageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            registerReceiver(mMessageReceiver, filter);
        }
	}
	
	private void initView()
	{
	    mCallerNameView = (TextView)findViewById(R.id.incall_caller_name);
	    mCallingAnimateView = (CallingAnimateView)findViewById(R.id.incall_callingAnimateView);
	    mDisconnectBtn = (Button)findViewById(R.id.diconnect_btn);
	    mOpenDoorBtn = (Button)findViewById(R.id.open_door_btn);
	    
	    mLocalView = (LinearLayout)findViewById(R.id.localview);
	    mRemoteView = (LinearLayout)findViewById(R.id.remoteview);
	    
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The remote video gets the full screen width and a 4:3 height, for example 1080 px wide
        // gives 810 px tall.
        mRemoteView.setLayoutParams(new FrameLayout.LayoutParams(dm.widthPixels, (int)(dm.widthPixels*0.75)));
	    
	    // The engine views are attached now but stay hidden until the media_data_start broadcast
	    // makes them visible.
	    mLocalView.addView(NableMediaEngine_Video.getSingleton().createLocalView(InCallActivity.this));
	    mRemoteView.addView(NableMediaEngine_Video.getSingleton().createRemoteView(InCallActivity.this));
        
        ((FrameLayout)findViewById(R.id.call_animate_layer)).setVisibility(View.VISIBLE);
	    mLocalView.setVisibility(View.GONE);
        mCallingAnimateView.startCallingAnimite();
	    mRemoteView.setVisibility(View.GONE);
	    
        mDisconnectBtn.setOnClickListener(this);
        mOpenDoorBtn.setOnClickListener(this);
        
        mDisconnectBtn.setOnTouchListener(mPressAction);
        mOpenDoorBtn.setOnTouchListener(mPressAction);
        
        // The spinner keeps rotating until a media_start broadcast hides its layout.
        setProgress();
	}
	
	private void setProgress()
	{
	    mProgressBar = (RelativeLayout)findViewById(R.id.incall_progressbar);
	    mProgressBar.setVisibility(View.VISIBLE);
	    mProgressBarImg = (ImageView)findViewById(R.id.incall_progressbar_image);
	    Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.progress_rotate_infinite);
	    mProgressBarImg.setAnimation(anim);
	}
	
	private void setCallerName(String type)
	{
		// The label always comes from mCallerName; the type argument only decides whether the
		// open-door button is shown.
		mCallerNameView.setText(CallParse.convertCallID(mCallerName));
		if (type != null && (type.equals("Door") || type.equals("Lobby")))
		    mOpenDoorBtn.setVisibility(View.VISIBLE);
		else
		    mOpenDoorBtn.setVisibility(View.GONE);
	}
	
	private void setSensor()
	{
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Uses the default proximity sensor; onSensorChanged reads its distance value.
		mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Communication mode routes audio as a voice call, so the speakerphone switch in onSensorChanged
		// applies to this call.
		mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.diconnect_btn)
		{
			// Only the call is dropped here; the screen is not finished by this handler.
			AllLinkManager.getInstance().disconnectCall();
		}
		else if (v.getId() == R.id.open_door_btn)
		{
			// Opens the password screen on top of this call, which stays in the stack.
			Intent intent = new Intent(getApplicationContext(), PasswordActivity.class);
			this.startActivity(intent);
		}
	}
	
	/**
	 * Gives press feedback: the background drops to alpha 153 of 255 (about 60%) on touch down and
	 * returns to full opacity on release. Returning false lets the click listener still fire.
	 */
	private View.OnTouchListener mPressAction = new View.OnTouchListener()
	{
        
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            Button btn = (Button)v;
            
        	if (btn.getId() == R.id.diconnect_btn || btn.getId() == R.id.open_door_btn)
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
    
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY)
		{
			// values[0] is the measured distance; 1.0 or less counts as near the ear and routes to
			// the earpiece, for example 0.0 turns the speaker off and 5.0 turns it on.
			if (event.values[0] <= 1.0)
			{
				mAudioManager.setSpeakerphoneOn(false);
			}
			else
			{
				mAudioManager.setSpeakerphoneOn(true);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
	
    /**
     * Receives both registered actions. A received_msg extra is handled as JSON; otherwise the
     * media_start extra reports media progress.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            String receiveMessage = extras.getString("received_msg", null);
            String req_msg = intent.getExtras().getString("media_start", null);
            
            Log.i("broadcast ACTION_MEDIA_STATE");
            if(receiveMessage != null)
            {

                try
                {
                    // Expects an object like {"operationType":"doorChanged","parameter":...},
                    // where parameter is converted to text and parsed again as its own JSON
                    // object.
                    JSONObject js = new JSONObject(receiveMessage);
                    String operation = js.get("operationType").toString();
                    if (operation.equals("doorChanged"))
                    {
                        String parameter = js.get("parameter").toString();
                        JSONObject json = new JSONObject(parameter);
                        String doorName = "";
                        String type = null;
                        // The label changes only when doorName is present; without doorType the
                        // type stays null, which hides the open-door button.
                        if (json.has("doorName"))
                        {
                            if (json.has("doorType"))
                            {
                                type = json.get("doorType").toString();
                            }
                        
                            doorName = json.get("doorName").toString();
                            mCallerName = doorName;
                        	if (mCallerName.contains("Guard Station"))
                    			mCallerName = getString(R.string.call_clog_item2);
                            setCallerName(type);
                        }
                       
                    }
                } 
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                if ("media_start".equals(req_msg))
                {
                	// Hides only the spinner; the calling animation stays until media data starts.
                	mProgressBar.setVisibility(View.GONE);
                }
                else if("media_data_start".equals(req_msg))
                {
                    mRemoteView.setVisibility(View.VISIBLE);
                    mLocalView.setVisibility(View.VISIBLE);
                	// The animation layer is hidden here, but the animation itself keeps running
                	// until onDestroy stops it.
                	findViewById(R.id.call_animate_layer).setVisibility(View.GONE);
                }
            }
        }
    };
}

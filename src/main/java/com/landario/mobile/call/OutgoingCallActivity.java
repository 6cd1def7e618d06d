/*
 * Shows an outgoing call: the callee ID from the intent, a calling animation and a disconnect
 * button. onCreate clears the in-call flag and starts the animation, and onDestroy stops it. The
 * button and the back key both disconnect through AllLinkManager.
 */
package com.landario.mobile.call;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.landario.mobile.call.lib.AllLinkManager;
import com.landario.mobile.call.view.CallingAnimateView;
import com.landario.smartone.R;

public class OutgoingCallActivity extends CallBaseActivity 
{
	private String mCallerName = "";
	
	private TextView mCallerNameView;
	private Button mDisconnectBtn;
	
    private CallingAnimateView mCallingAnimateView;
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.outgoing_call);
		onInit();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
        mCallingAnimateView.stopCallingAnimite();
	}

    @Override
    public void onBackPressed()
    {
        // Going back closes the screen and also drops the call.
        super.onBackPressed();
        AllLinkManager.getInstance().disconnectCall();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }
	
	private void onInit()
	{
		initData();
		initView();
	}
	
	private void initData()
	{
		
        // Clears the in-call flag that InCallActivity sets while it is open.
        AllLinkManager.getInstance().setIncallViewCheck(false);

		// Requires a caller_id extra; the value is shown as is, without the CallParse shortening
		// or the Guard Station replacement used on the other call screens.
		mCallerName = getIntent().getExtras().getString("caller_id");
	}
	
	private void initView()
	{
		mCallerNameView = (TextView)findViewById(R.id.outgoing_caller_name);
		mCallingAnimateView = (CallingAnimateView)findViewById(R.id.outgoing_callingAnimateView);
		mDisconnectBtn = (Button)findViewById(R.id.outgoing_diconnect_btn);
        
        mCallerNameView.setText(mCallerName);
        mCallingAnimateView.startCallingAnimite();
        
        mDisconnectBtn.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // Only the call is dropped here; the screen is not finished by this handler.
                AllLinkManager.getInstance().disconnectCall();
            }
        });
        
        // While pressed, the button background drops to alpha 153 of 255 and returns to full on
        // release. Returning false lets the click listener above still run.
        mDisconnectBtn.setOnTouchListener(new View.OnTouchListener()
        {
            
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (v.getId() == R.id.outgoing_diconnect_btn)
                {
                    if(event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        mDisconnectBtn.getBackground().setAlpha(153);
                    }
                    else if(event.getAction() == MotionEvent.ACTION_UP)
                    {
                        mDisconnectBtn.getBackground().setAlpha(255);
                    }
                }
                return false;
            }
        });
	}
}

package com.landario.mobile.password;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.landario.mobile.call.CallBaseActivity;
import com.landario.mobile.call.lib.AllLinkManager;
import com.landario.smartone.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Door password during a call: the password entered goes to the calling door station as a
 * "doorOpen" message. The screen closes once the message is sent; a send that fails shows the
 * mismatch line and clears the entry.
 */
public class PasswordActivity extends CallBaseActivity {
	private EditText mInput;
	private TextView mDiscord;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_password);
		mInput = (EditText) findViewById(R.id.password_input);
		mDiscord = (TextView) findViewById(R.id.password_discord);
		findViewById(R.id.password_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId != EditorInfo.IME_ACTION_DONE || mInput.length() == 0) {
					return false;
				}
				sendOpenDoor(mInput.getText().toString());
				return true;
			}
		});
		registerReceiver(mResultReceiver, new IntentFilter("com.landario.mobile.call.MESSAGE_REVEIVED"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mResultReceiver);
	}

	private void sendOpenDoor(String password) {
		try {
			JSONObject parameter = new JSONObject().put("password", password);
			AllLinkManager.getInstance().sendMessage(new JSONObject().put("operationType", "doorOpen").put("parameter", parameter).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private BroadcastReceiver mResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getStringExtra("received_msg") == null) {
				mInput.setText("");
				mDiscord.setVisibility(View.VISIBLE);
			} else {
				finish();
			}
		}
	};
}

/*
 * Shows a screen with two tabs of CLogFragment lists: a call log read from CLogDBManager and a
 * phone book list fetched by the fragment. Start-up opens the database and registers a call-state
 * receiver before the fragments are built, so the call log can load at once. The tab buttons call
 * selectFragment, which records the tab index and swaps the shown fragment into slot 0 of
 * mFragment. The right title button puts the call log into selection mode, where rows can be
 * checked, all selected at once, or deleted. When a call ends, the receiver reloads the log.
 */
package com.landario.mobile.clog;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landario.mobile.database.CLogDBManager;
import com.landario.smartone.R;

public class CLogActivity extends Activity implements View.OnClickListener {
	public static final int MODE_NORMAL = 0;
	public static final int MODE_SELECTED = 1;
	/**
	 * 0 means the call log tab and 1 the phone book tab; setFragment, updateSelectedCount and
	 * onClick all branch on this value.
	 */
	private int mSelectedFragmentIndex = 0;
	private LinearLayout mNormalLayout;
	private LinearLayout mSelectedLayout;
	private ImageView mTitleRightBtn;
	private Button mSelectedModeOkBtn;
	private Button mSelectedModeCancelBtn;
	private Button mSubTitleMenu1;
	private Button mSubTitleMenu2;
	private TextView mSelectedModeTitle;
	/**
	 * Slot FRAGMENT_MAIN gets no fragment of its own: setFragment points it at one of the other
	 * two, so after that mFragment[0] is the list on screen.
	 */
	private CLogFragment[] mFragment;
	private final int FRAGMENT_MAIN = 0;
 	private final int FRAGMENT_CALL_LOG = 1;
 	private final int FRAGMENT_PHONE_BOOK = 2;
 	private final int FRAGMENT_MAX = 3;
	private Button mSelectedAllBtn;
	/**
	 * Tracks whether every log row is checked: the select-all button flips it, and
	 * updateSelectedCount works it out again from the rows.
	 */
	private boolean mIsSeletedAll = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clog_main);
		onInit();
	}
	
	/**
	 * The database has to be open before initView builds the fragments, because the call log
	 * fragment's constructor queries it at once; onInit runs this step first for that reason.
	 */
	private void initData() {
		CLogDBManager.getInst().open(this);
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_CALL_STATE_TRIDEL);
        registerReceiver(callReceiver, intentFilter); 
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in initData; the receiver works on the fragments, so it
		// must not stay registered after the screen is gone.
		unregisterReceiver(callReceiver);
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}
	 
	private void onInit() {
		initData();
		initView();
	}
	
	private void initView() {
		mNormalLayout = (LinearLayout) findViewById(R.id.clog_normal_mode);
		mSelectedLayout = (LinearLayout) findViewById(R.id.clog_selected_mode);
		mSelectedModeTitle = (TextView) findViewById(R.id.clog_selected_title);
		mTitleRightBtn = (ImageView) findViewById(R.id.btn_clog_right);
		mSelectedModeCancelBtn = (Button) findViewById(R.id.clog_selected_cancel);
		mSelectedModeCancelBtn.setText(getString(R.string.str_cancel));
		mSelectedModeOkBtn = (Button) findViewById(R.id.clog_selected_ok);
		mSelectedModeOkBtn.setText(getString(R.string.str_delete));
		
		mSelectedAllBtn = (Button) findViewById(R.id.clog_selected_all_check);
		ImageView clogExitBtn = (ImageView) findViewById(R.id.btn_clog_exit);
		mTitleRightBtn.setOnClickListener(this);
		mSelectedModeCancelBtn.setOnClickListener(this);
		mSelectedModeOkBtn.setOnClickListener(this);
		mSelectedAllBtn.setOnClickListener(this);
		clogExitBtn.setOnClickListener(this);
		
		TextView subTitle = (TextView) findViewById(R.id.clog_selected_subtitle);
		subTitle.setText(getString(R.string.str_all_selected));
		mSubTitleMenu1 = (Button) findViewById(R.id.clog_main_sub_menu_1);
		mSubTitleMenu2 = (Button) findViewById(R.id.clog_main_sub_menu_2);
		initFragment();
		// Opens on the call log tab, which also marks its button as selected and shows the button
		// that enters selection mode.
		selectFragment(mSubTitleMenu1);
		setFragment();
	}
	
	private void initFragment() {
		mFragment = new CLogFragment[FRAGMENT_MAX];
		mFragment[FRAGMENT_CALL_LOG] = new CLogFragment(CLogActivity.this, CLogFragment.TYPE_LOG);
		mFragment[FRAGMENT_PHONE_BOOK] = new CLogFragment(CLogActivity.this, CLogFragment.TYPE_PB);
	}
	
	private void setFragment() {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Any index other than 0 picks the phone book fragment; replace then swaps out whatever
		// fragment is in the placeholder.
		if (mSelectedFragmentIndex == 0) {
			mFragment[FRAGMENT_MAIN] = mFragment[FRAGMENT_CALL_LOG];	
		} else {
			mFragment[FRAGMENT_MAIN] = mFragment[FRAGMENT_PHONE_BOOK];
		}
		transaction.replace(R.id.fragment_place, mFragment[FRAGMENT_MAIN]);
	    transaction.commit();
	}
	
	private void updateFragment() {
		mFragment[FRAGMENT_MAIN].updateListView();
	}
	
	@Override
	public void onResume() { 
		super.onResume();
	}
	
	@Override
	public void onPause() { 
		super.onPause();
	}
	
	/**
	 * Only the first sub-menu button picks the call log, and every other view picks the phone
	 * book. The chosen tab's background drops to alpha 64 out of 255 so it looks pressed. The
	 * button that enters selection mode is shown only on the call log tab.
	 */
	public void selectFragment(View v) {
		if (v == findViewById(R.id.clog_main_sub_menu_1)) {
			mSubTitleMenu1.setSelected(true);
			mSubTitleMenu1.getBackground().setAlpha(64);
			mSubTitleMenu2.setSelected(false);
			mSubTitleMenu2.getBackground().setAlpha(255);
			mTitleRightBtn.setVisibility(View.VISIBLE);		
			mSelectedFragmentIndex = 0;		
		} else {
			mSubTitleMenu1.setSelected(false);
			mSubTitleMenu1.getBackground().setAlpha(255);
			mSubTitleMenu2.setSelected(true);
			mSubTitleMenu2.getBackground().setAlpha(64);
			mTitleRightBtn.setVisibility(View.GONE);
			mSelectedFragmentIndex = 1;
		}
		setFragment();
	}

	/**
	 * Reads the count from the fragment on screen. The all-check box shows as checked only on the
	 * call log tab when isSelectedAll is true, and that includes an empty list: with zero rows the
	 * count 0 equals the size 0.
	 */
	public void updateSelectedCount() {
		int selectedCnt = mFragment[0].getSelectedCnt();	
		
		mSelectedModeTitle.setText(getString(R.string.str_n_selected_before) + " " + selectedCnt + " " + getString(R.string.str_n_selected_after));
		if(mSelectedFragmentIndex == 0 && mFragment[0].isSelectedAll()){
			mIsSeletedAll = true;
			mSelectedAllBtn.setBackgroundResource(R.drawable.btn_checkbox_s);
		} else {
			mIsSeletedAll = false;
			mSelectedAllBtn.setBackgroundResource(R.drawable.btn_checkbox_n);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_clog_right:
				// Acts on the log fragment directly, because this button is visible only on the
				// call log tab.
				mFragment[FRAGMENT_CALL_LOG].modeChanged(MODE_SELECTED);
				updateSelectedCount();
				mSelectedLayout.setVisibility(View.VISIBLE);
				mNormalLayout.setVisibility(View.GONE);
				break;
			case R.id.clog_selected_cancel:
				mFragment[FRAGMENT_CALL_LOG].modeChanged(MODE_NORMAL);
				mSelectedLayout.setVisibility(View.GONE);
				mNormalLayout.setVisibility(View.VISIBLE);
				break;
			// Leaves selection mode first. On the call log tab it then removes the checked rows
			// from the list, the database and storage, and updateFragment rebuilds the day
			// headers.
			case R.id.clog_selected_ok:
				mFragment[FRAGMENT_CALL_LOG].modeChanged(MODE_NORMAL);
				mSelectedLayout.setVisibility(View.GONE);
				mNormalLayout.setVisibility(View.VISIBLE);
				if(mSelectedFragmentIndex == 0) {
					mFragment[FRAGMENT_MAIN].removeListArrayData();
					updateFragment();
				}
				break;
			case R.id.clog_selected_all_check:
				// The flag sets the new state: if it is true every row is unchecked, otherwise
				// every row is checked; updateSelectedCount then works the flag out again from the
				// rows.
				if(mSelectedFragmentIndex == 0) {
					if(mIsSeletedAll){
						mIsSeletedAll = false;
						mFragment[FRAGMENT_MAIN].selectedAll(false);
					} else {
						mIsSeletedAll = true;
						mFragment[FRAGMENT_MAIN].selectedAll(true);
					}
					updateSelectedCount();
				}
				break;
			case R.id.btn_clog_exit:
				finish();
			default:
				break;
		}
	}
	
	private final static String ACTION_CALL_STATE_TRIDEL = "com.landario.mobile.call.CALL_STATE_TRIDEL";
	private final static int CALL_STATE_IDLE = 4;
	/**
	 * Reloads the call log when a call-state broadcast reports idle; a broadcast with no
	 * call_state value counts as idle, because 4 is also the default.
	 */
	private BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_CALL_STATE_TRIDEL.equals(action)) {
                Bundle b = intent.getExtras();
                int stat = b.getInt("call_state", CALL_STATE_IDLE);
                if (stat == CALL_STATE_IDLE) {
                	// mFragment[1] is the call log fragment and reads the database again whichever
                	// tab is shown; after that the list on screen and the selected count are
                	// refreshed.
                	mFragment[1].getDBData();
                	updateFragment();
        			updateSelectedCount();
                }
            }
        }
    };
}

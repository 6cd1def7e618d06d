/*
 * Shows one list in one of two modes chosen at construction. The call log mode reads rows from
 * CLogDBManager, newest first, groups them under day headers, and supports checking, select-all
 * and deletion of rows along with their recordings. The phone book mode asks a SOAP service for
 * records and adds them to the same list when the reply arrives. Data is loaded in the
 * constructor, before any view exists, and onCreateView later builds the adapter over that list.
 * CLogActivity drives selection through modeChanged, selectedAll, getSelectedCnt and
 * removeListArrayData.
 */
package com.landario.mobile.clog;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.landario.mobile.call.lib.AllLinkManager;
import com.landario.mobile.call.tools.FileManager;
import com.landario.mobile.clog.list.CLogListAdapter;
import com.landario.mobile.clog.list.data.CLogListData;
import com.landario.mobile.database.CLogDBManager;
import com.landario.smartone.R;
import com.landario.smartone.implementation.SoapNativeListener;
import com.landario.smartone.implementation.SoapNetworkManager;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class CLogFragment extends Fragment {
	private static final String TAG = "ClogFragment";
	private Context mContext;
	private ArrayList<CLogListData> mDataArray;
	private CLogListAdapter mListAdapter;
	private ListView mListView;
	private View mView;
	public static final int TYPE_LOG = 0;
 	public static final int TYPE_PB = 1;
	/**
	 * Either TYPE_LOG or TYPE_PB; it picks the data source in getDBData and what a row click does.
	 */
	private int mType;	
	/**
	 * Set by modeChanged; while it is CLogActivity.MODE_SELECTED, clicks on log rows toggle their
	 * check instead of playing a recording.
	 */
	private int mMode;	
	
 	/**
 	 * Loads data straight away: log rows are read at once, and phone book rows arrive later
 	 * through the SOAP callback. For the log type, CLogDBManager must already be open.
 	 */
 	public CLogFragment(Context context, int type) {
		mContext = context;
		mType = type;
		getDBData();
	}

	/**
	 * Used by the system to rebuild a shown fragment with its screen: it starts with an empty call
	 * log list, and the screen then puts its own fragments in place.
	 */
	public CLogFragment() {
		initListData();
	}

 	
 	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
	}
 	
 	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

 	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
 		// Builds the list view over the rows the constructor already loaded.
 		mView = inflater.inflate(R.layout.clog_fragment, container, false);
 		onInit();
		return mView;
	}
	
	@Override
	public void onResume() { 
		super.onResume();
	}
	
	@Override
	public void onPause() { 
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The SOAP listener is global and only the phone book sets it: clearing it drops its reply
		// still pending.
		if (mType == TYPE_PB) {
			SoapNetworkManager.setNativeListener(null);
		}
	}
	
	private void onInit() {
		initData();
		initView();
	}
	
	private void initData() {
		
	}
	
	private void initView() {
		initListView();
	}
	
	private void initListView() {
		mListView = (ListView) mView.findViewById(R.id.setting_calllog_listview);
		mListAdapter = new CLogListAdapter(getActivity(), mDataArray, mType);
		mListAdapter.setOnListItemClickListener(new CLogListAdapter.OnSettingCountryListItemClickListener() {
			@Override
			public void OnListItemClick(int position, CLogListData data) {
				/* for vid logs */
				if(mType == 0) {
					if(mMode == CLogActivity.MODE_SELECTED) {
						if (data.isChecked() == false)	data.setCheck(true);
						else data.setCheck(false);
						((CLogActivity) getActivity()).updateSelectedCount();
						mListAdapter.notifyDataSetChanged();
					} else {
						// The row's time string identifies the recording to play.
						mListAdapter.startVideo(data.getTime());
					}
				} else {
					/*function for Outgoing call*/
					AllLinkManager.getInstance().startCall(
							data.getPhoneNumber(), data.getName(), AllLinkManager.getLoginID());
				}
				
			}
		});
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setAdapter(mListAdapter);
		mListAdapter.notifyDataSetChanged();	
	}
	
	/**
	 * The stored mode decides what the click listener does, and the adapter gets the same value.
	 */
	public void modeChanged(int mode) {
		mMode = mode;
		mListAdapter.setMode(mode);
	}
	
	/**
	 * Sets each row's subtitle to the text before the first space in its time, and flags only the
	 * first row of each run of equal days. For times "A 10:00", "A 11:00", "B 09:00" the flags are
	 * true, false, true. A time with no space uses the whole string as the day.
	 */
	private void setSubIndexTitle() {
		int index = 0;
		String day = "";
		while(true) {
			if(mDataArray.size() == index) break;
			CLogListData data = mDataArray.get(index);
			String saveTime = data.getTime();
			String[] split = saveTime.split(" ");
			data.setSubTitle(split[0]);
			if(day.equals(split[0]) == false){
				data.setUseSubTitle(true);
			} else {
				data.setUseSubTitle(false);
			}
			day = split[0];
			index++;
		}
	}
	
	/**
	 * Empties the list, then refills it from the source for this type; the phone book branch
	 * returns before any rows arrive.
	 */
	public void getDBData() {
		initListData();
		if(mType == TYPE_LOG){
			Cursor cursor = CLogDBManager.getInst().getAllColumns();
			// Walks from the last cursor row back to the first, so the list is in reverse cursor
			// order; an empty cursor skips the loop. Columns 1, 2 and 3 hold the type, name and
			// time.
			cursor.moveToLast();
			for(int i = 0; i < cursor.getCount(); i++) {
				CLogListData data = new CLogListData();
				data.setType(cursor.getInt(1));
				data.setName(cursor.getString(2));
				data.setTime(cursor.getString(3));
				mDataArray.add(data);
				cursor.moveToPrevious();
			}
			cursor.close();
			setSubIndexTitle();
		} else {
			/*get call-log data from the SOAP service*/
			SoapNetworkManager.setNativeListener(new SoapNativeListener() {
				@Override
				public void soapReceivedMessage(String function, String content) {
					Log.d(TAG, function + ", " + content);
					// Rows are gathered in a local list and added to mDataArray only on the UI
					// thread; any reply other than "success" adds nothing.
					final ArrayList<CLogListData> rows = new ArrayList<CLogListData>();
					if (function != null && function.equals("success")) {
						// Records are separated by "$" and fields by "#": for "x#123#Bob" the
						// first field is skipped, 123 becomes the number and Bob the name. A field
						// that is missing is left unset.
						StringTokenizer tokenizer = new StringTokenizer(content, "$");
						while (tokenizer.hasMoreTokens()) {
							String callLogInfo = tokenizer.nextToken();
							CLogListData data = new CLogListData();
							StringTokenizer tokenizerCalllog = new StringTokenizer(callLogInfo, "#");
							if (tokenizerCalllog.hasMoreTokens())
								tokenizerCalllog.nextToken();
							if (tokenizerCalllog.hasMoreTokens())
								data.setPhoneNumber(tokenizerCalllog.nextToken());
							if (tokenizerCalllog.hasMoreTokens())
								data.setName(tokenizerCalllog.nextToken());
							data.setUseSubTitle(false);
							rows.add(data);
						}
					}
					// The answer comes on the SOAP thread: the list and its adapter change on the UI thread.
					((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mDataArray.addAll(rows);
							// The reply can come back before onCreateView has built the adapter.
							if (mListAdapter != null) {
								mListAdapter.notifyDataSetChanged();
							}
						}
					});
					// The listener removes itself after one reply, whatever the result.
					SoapNetworkManager.setNativeListener(null);
				}
			});
			// The server address and the two request values come from the "call_info" preferences.
			SharedPreferences sp = mContext.getSharedPreferences("call_info",
					Context.MODE_PRIVATE);
			// The listener is set before this request is sent, so the reply always has a handler.
			SoapNetworkManager.soapClog("callEDS",
					"http://" + sp.getString("center_ip", "")
					+ "/ces/ces.php", "urn:ces", "",
					new String[] { "guardID", sp.getString("g_dong", ""),
							sp.getString("g_ho", "") });
		}
	}
	
	/**
	 * Keeps the same list object across reloads rather than making a new one.
	 */
	private void initListData() {
		if(mDataArray != null) {
			mDataArray.clear();
		} else {
			mDataArray = new ArrayList<CLogListData>();
		}
	}
	
	public void updateListView() {
		setSubIndexTitle();
		mListAdapter.notifyDataSetChanged();
	}
	
	public void removeListArrayData() {
		Log.d("ClogFragment", "removeListArrayData");
		// Goes from the end backwards, so removing a row does not shift the rows still to be
		// checked.
		for(int i = mDataArray.size()-1; i >= 0; i--){
			CLogListData data = mDataArray.get(i);
			if(data.isChecked()) {
				mDataArray.remove(data);
				String saveTime = data.getTime();
				CLogDBManager.getInst().deleteColumn(saveTime);
				// The recording is found from the row's time: the save directory plus getFilePath
				// of that time plus ".mp4". A delete that fails is not logged.
				String path = FileManager.getSaveDir() + CLogListData.getFilePath(saveTime) + ".mp4";
				if(FileManager.deleteFile(path) != false) {
					Log.i(TAG, path + "is delete.");
				}
			}
		}
		viewFresh();
	}
	
	public void viewFresh() {
		mListAdapter.notifyDataSetChanged();
		mListView.setVisibility(View.VISIBLE);
	}
	
	public int getSelectedCnt() {
		int cnt = 0;
		for(int i = 0; i < mDataArray.size(); i++) {
			CLogListData data = mDataArray.get(i);
			if(data.isChecked()) {
				cnt++;
			}
		}
		return cnt;
	}
	
	public void selectedAll(boolean check) {
		for(int i = 0; i < mDataArray.size(); i++) {
			CLogListData data = mDataArray.get(i);
			data.setCheck(check);
		}
		mListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Counts the checked rows and compares the count with the size, so an empty list counts as all
	 * selected.
	 */
	public boolean isSelectedAll() {
		int cnt = 0;
		for(int i = 0; i < mDataArray.size(); i++) {
			CLogListData data = mDataArray.get(i);
			if(data.isChecked()) {
				cnt++;
			}
		}
		if(mDataArray.size() == cnt) {
			return true;
		} else {
			return false;
		}
	}
}

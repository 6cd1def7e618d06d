/*
 * Bridges JavaScript calls from a WebView to native Android popups: toasts, confirm dialogs with
 * up to three buttons, normal, single-choice and multi-choice list dialogs, and date or time
 * pickers. Each entry point parses a JSON string or plain arguments, hands dialog building to the
 * activity's UI thread, and returns at once, usually with a JSON status of PROCESSING. The user's
 * choice arrives later, when a javascript: URL is loaded that calls a page function named in the
 * input. From API level 11 on, dialogs are built with AlertDialogFragment and shown through the
 * FragmentManager under the tag "dialog". Below that level, plain AlertDialogs are shown and kept
 * in AlertDialogHistoryManager's list until a listener removes them. Four static flags are raised
 * after each popup is requested and cleared by that popup's listeners.
 */
package m.client.library.addon.popup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.webkit.WebView;
import android.widget.Toast;

import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * callerObject, used here as the host activity and Context, and webView, the target of most
 * callback URLs, are inherited from AbstractInterface rather than declared here.
 */
public class WNInterfacePopup extends AbstractInterface{

	String version		= "version  \t\t[ 2.1.4.19 ]";
	String date			= "release_date \t[ 2017.03.21 ]";
	String name			= "name\t\t\t[ Addon Popup ]";	
	
	/**
	 * Raised right after a confirm popup is requested and lowered by that popup's button and
	 * cancel listeners, including the shared mCancleListener; being static, it is shared by every
	 * instance.
	 */
	public static boolean confirmPopupDuplicateEventCheck;
	/**
	 * Guards wnMultiChoiceListPopup: while it is true a call returns without showing anything; any
	 * button of the multi-choice dialog lowers it.
	 */
	public static boolean multiChoiceListPopupDuplicateEventCheck;
	/**
	 * Guards wnSingleChoiceListPopup, which shows a short toast and returns while it is true; each
	 * of the dialog's buttons lowers it.
	 */
	public static boolean singleChoiceListPopupDuplicateEventCheck;
	/**
	 * Guards wnNormalListPopup: a second call returns silently while it is true; tapping a list
	 * item or the cancel button lowers it.
	 */
	public static boolean normalListPopupDuplicateEventCheck;

	/**
	 * @nohistory
	 * @param activity
	 * @param view
	 */
	public WNInterfacePopup(AbstractActivity activity, WebView view) {
		super(activity, view);
	}

	/**
	 * 
	 * @nohistory
	 * 
	 * @param message 등록 할 Toast메시지 정보
	 * @param showTime 메시지 표시 시간<br/>
	 * 	SHORT 	: Toast.LENGTH_SHORT<br/>
    	LONG 	: Toast.LENGTH_LONG<br/>
	 * @custom.status Done
	 * @custom.desc Toast 메시지를 생성한다.
	 */
	public void wnShowInstanceMessage(String message, String showTime)
	{
		// 0 and 1 are the values of Toast.LENGTH_SHORT and Toast.LENGTH_LONG. The duration stays 0
		// unless the trimmed showTime is exactly "LONG", so "SHORT", "long" or any other text
		// gives a short toast, and a null showTime throws before the toast is built.
		int send = 0;
		if(!showTime.trim().equals("SHORT") && showTime.trim().equals("LONG"))
		{
			send = 1;
		}
		
		Toast toast = Toast.makeText(callerObject, message, send);
		toast.show();
	}
	
	/**
	 * 
	 * @nohistory
	 * 
	 * @param jsonString 등록 할 Toast메시지 정보 (Json String) : {"message":"msg", "showTime":"SHORT"}<br/>
	 * 					(SHORT : Toast.LENGTH_SHORT / LONG : Toast.LENGTH_LONG)
	 * @custom.status Done
	 * @custom.desc Toast 메시지를 생성한다.
	 */
	public void wn2PopupInstance(String jsonString)
	{
		try {
			
			// Both keys are required: a missing message or showTime throws JSONException, which is
			// only logged, so no toast appears and the caller gets no signal.
			JSONObject json = new JSONObject(jsonString);
			String message = json.getString("message");
			String showTime = json.getString("showTime");			

			// Same rule as wnShowInstanceMessage: only a trimmed "LONG" selects duration 1. For
			// example, " LONG " gives a long toast and "Long" gives a short one.
			int send = 0;
			if(!showTime.trim().equals("SHORT") && showTime.trim().equals("LONG"))
			{
				send = 1;
			}			
			
			Toast toast = Toast.makeText(callerObject, message, send);
			toast.show();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * @nohistory
	 * 
	 * @param jsonString 확인창 정보 -> "title":"제목", "message":"내용", "waitUntilDone":"N", "buttons":[{"title":"Yes", "cbFuncName":"abc"}, {"title":"No", "cbFuncName":"def"}]<br />
	 * 					waitUntilDone : Y 이면 취소할 수 없는 창 / 그 외에는 취소될 수 있는 창<br />
	 * 					조건 :<br />
	 * 					1. buttons 의 갯수 : 1 / 2 / 3 (0 이면 창을 띄우지 않음)<br />
	 * 					2. button 의 title 이 "__DEFAULT__" or "" 일 경우 기본값(mp_ok)으로 세팅.<br />
	 * 					3. buttons 의 cbFuncName 에 콜백 function 명을 적어줌.<br />
	 * 					4. buttons 의 index 0 : Positive 버튼, index 1 : Neutral 버튼, index 2 : Negative 버튼<br />
	 * @custom.status N/A
	 * @custom.desc 확인창을 사용자에게 띄운다.(JavaScript call)
	 */
	public String wn2PopupConfirm(String jsonString)
	{
		// Logs the SDK level that decides which of the two builders is used.
		PLog.d("NAVITE_INTERFACE", "Build.VERSION.SDK_INT:: " + Build.VERSION.SDK_INT);
		PLog.d("NAVITE_INTERFACE", "Build.VERSION.RELEASE:: " + Build.VERSION.RELEASE);
		
		// HONEYCOMB is API level 11. From that level on the fragment-based dialog is used, and
		// below it a plain AlertDialog; both return the same PROCESSING status string.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return wn2PopupConfirm_api11Over(jsonString);
		}else{
			return wn2PopupConfirm_api10Under(jsonString);
		}		
	}

	/**
	 * 
	 * @nohistory
	 * 
	 * @param jsonString 확인창 정보 -> "title":"제목", "message":"내용", "waitUntilDone":"N", "buttons":[{"title":"Yes", "cbFuncName":"abc"}, {"title":"No", "cbFuncName":"def"}]<br />
	 * 					waitUntilDone : Y 이면 취소할 수 없는 창 / 그 외에는 취소될 수 있는 창<br />
	 * 					조건 :<br />
	 * 					1. buttons 의 갯수 : 1 / 2 / 3 (0 이면 창을 띄우지 않음)<br />
	 * 					2. button 의 title 이 "__DEFAULT__" or "" 일 경우 기본값(mp_ok)으로 세팅.<br />
	 * 					3. buttons 의 cbFuncName 에 콜백 function 명을 적어줌.<br />
	 * 					4. buttons 의 index 0 : Positive 버튼, index 1 : Neutral 버튼, index 2 : Negative 버튼<br />
	 * @custom.status N/A
	 * @custom.desc 확인창을 사용자에게 띄운다.(JavaScript call)
	 */
	public String wn2PopupConfirm_api10Under(final String jsonString){
		
		// Holds only the PROCESSING status. The user's answer never comes back through this return
		// value but through the JavaScript callback named in each button.
		final JSONObject result = new JSONObject();
		
		// Parsing and building run inside the UI-thread runnable. A malformed JSON string, a
		// missing title, message, buttons or waitUntilDone key, or zero buttons is therefore only
		// logged or ignored there, and the caller still receives PROCESSING.
		callerObject.runOnUiThread(new Runnable() {
			public void run() {
				try {
					final JSONObject json = new JSONObject(jsonString);
					String title = json.getString("title");
					String message = json.getString("message");
					String buttons = json.getString("buttons");
					// Only the exact string "Y" makes the dialog non-cancelable; "N", "y", "" or
					// any other value leaves it cancelable with the back key.
					boolean getCancelable = (json.getString("waitUntilDone").equals("Y")) ? false:true;
					
					PLog.d("NAVITE_INTERFACE", "buttons:: " + buttons);
					// getString yields the array's text, which is parsed back here, so buttons
					// must hold a JSON array; its length decides how many buttons the dialog gets.
					JSONArray buttonsArr = new JSONArray(buttons);	
					final int count = buttonsArr.length();
					// With zero buttons no dialog is shown at all. With more than three, no switch
					// case matches, so the dialog shows its title and message with no buttons.
					if(count > 0){
						AlertDialog.Builder builder = new AlertDialog.Builder(callerObject);
	
						// An empty title or the marker "__DEFAULT__" leaves the dialog without a
						// title; the message is skipped only when it is empty.
						if( !TextUtils.isEmpty(title) && !("__DEFAULT__").equals(title) ){
								builder.setTitle(title);
						}
						if(!TextUtils.isEmpty(message)){
								builder.setMessage(message);
						}
	
						// The cases have no break, so they fall through: count 3 sets the
						// negative, neutral and positive buttons, count 2 sets neutral and
						// positive, and count 1 sets only positive. Array index 0 is always the
						// positive button, 1 the neutral and 2 the negative.
						switch(count){
							case 3:
								{
									final JSONObject jsonObj = (JSONObject) buttonsArr.get(2);
									String btnTitle = jsonObj.getString("title");
									// An empty button title or "__DEFAULT__" falls back to the
									// app's "mp_ok" string resource.
									builder.setNegativeButton( (TextUtils.isEmpty(btnTitle) || ("__DEFAULT__").equals(btnTitle)) ? CommonLibUtil.getResourceString(callerObject, "mp_ok") : btnTitle,
											new DialogInterface.OnClickListener() {
		
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// The flag is cleared and the dialog dismissed and
													// dropped from the history list before the page
													// callback is queued, so the shared state is already
													// settled when the page runs.
													confirmPopupDuplicateEventCheck = false;
													dialog.dismiss();
													if(AlertDialogHistoryManager.getListDialog().contains(dialog)){
														AlertDialogHistoryManager.getListDialog().remove(dialog);
													}
													
													callerObject.runOnUiThread(new Runnable() {
														public void run() {
															try{
																// cbFuncName is spliced in unquoted, so eval turns
																// the name into the page function, which is then
																// called with this button's array index. For
																// example, cbFuncName "onAnswer" on the negative
																// button loads javascript:eval(onAnswer)(2);.
																webView.loadUrl("javascript:eval("+jsonObj.getString("cbFuncName")+")(2);");
															}catch(Exception e){
																PLog.printTrace(e);
															}
														}
													});
												}
											});
								}
							case 2:
								{
									final JSONObject jsonObj = (JSONObject) buttonsArr.get(1);
									String btnTitle = jsonObj.getString("title");
									builder.setNeutralButton((TextUtils.isEmpty(btnTitle) || ("__DEFAULT__").equals(btnTitle)) ? CommonLibUtil.getResourceString(callerObject, "mp_ok") : btnTitle,
											new DialogInterface.OnClickListener() {
		
												@Override
												public void onClick(DialogInterface dialog, int which) {
													confirmPopupDuplicateEventCheck = false;
													dialog.dismiss();
													if(AlertDialogHistoryManager.getListDialog().contains(dialog)){
														AlertDialogHistoryManager.getListDialog().remove(dialog);
													}
													
													callerObject.runOnUiThread(new Runnable() {
														public void run() {
															try{
																// The neutral button reports index 1 through the
																// same eval callback.
																webView.loadUrl("javascript:eval("+jsonObj.getString("cbFuncName")+")(1);");
															}catch(Exception e){
																PLog.printTrace(e);
															}
														}
													});
												}
											});
								}
							case 1:
								{
									final JSONObject jsonObj = (JSONObject) buttonsArr.get(0);
									String btnTitle = jsonObj.getString("title");
									builder.setPositiveButton((TextUtils.isEmpty(btnTitle) || ("__DEFAULT__").equals(btnTitle)) ? CommonLibUtil.getResourceString(callerObject, "mp_ok") : btnTitle,
											new DialogInterface.OnClickListener() {
		
												@Override
												public void onClick(DialogInterface dialog, int which) {
													confirmPopupDuplicateEventCheck = false;
													dialog.dismiss();
													if(AlertDialogHistoryManager.getListDialog().contains(dialog)){
														AlertDialogHistoryManager.getListDialog().remove(dialog);
													}
													
													callerObject.runOnUiThread(new Runnable() {
														public void run() {
															try{
																// The positive button reports index 0.
																webView.loadUrl("javascript:eval("+jsonObj.getString("cbFuncName")+")(0);");
															}catch(Exception e){
																PLog.printTrace(e);
															}
														}
													});
												}
											});
								}
						}
						
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								confirmPopupDuplicateEventCheck = false;
								dialog.dismiss();
								if(AlertDialogHistoryManager.getListDialog().contains(dialog)){
									AlertDialogHistoryManager.getListDialog().remove(dialog);
								}
							}
						});						
						builder.setCancelable(getCancelable);
						// An AlertDialog.Builder keeps only the last cancel listener set, so
						// mCancleListener takes the place of the inline one above; both clear the
						// flag, dismiss the dialog and remove it from the list.
						builder.setOnCancelListener(mCancleListener);
						hideKeybord();
						// builder.show() creates, shows and returns the dialog, so the list holds
						// the live dialog that the listeners later look up and remove.
						AlertDialogHistoryManager.getListDialog().add(builder.show());
					}											
				} catch (Exception e) {
					PLog.printTrace(e);
				}
			}
		});
		
		// Set on the calling thread right after the runnable is handed over, so it is already true
		// when this method returns, whether or not the dialog ends up being shown.
		confirmPopupDuplicateEventCheck = true;

		try {
			result.put("status", "PROCESSING");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result.toString();
	}
	
	/**
	 * 
	 * @nohistory
	 * 
	 * @param jsonString 확인창 정보 -> "title":"제목", "message":"내용", "waitUntilDone":"N", "buttons":[{"title":"Yes", "cbFuncName":"abc"}, {"title":"No", "cbFuncName":"def"}]<br />
	 * 					waitUntilDone : Y 이면 취소할 수 없는 창 / 그 외에는 취소될 수 있는 창<br />
	 * 					조건 :<br />
	 * 					1. buttons 의 갯수 : 1 / 2 / 3 (0 이면 창을 띄우지 않음)<br />
	 * 					2. button 의 title 이 "__DEFAULT__" or "" 일 경우 기본값(mp_ok)으로 세팅.<br />
	 * 					3. buttons 의 cbFuncName 에 콜백 function 명을 적어줌.<br />
	 * 					4. buttons 의 index 0 : Positive 버튼, index 1 : Neutral 버튼, index 2 : Negative 버튼<br />
	 * @custom.status N/A
	 * @custom.desc 확인창을 사용자에게 띄운다.(JavaScript call)
	 */
	@SuppressLint("NewApi")
	public String wn2PopupConfirm_api11Over(final String jsonString)
	{	
		final JSONObject result = new JSONObject();
		
		callerObject.runOnUiThread(new Runnable() {
			@SuppressLint("NewApi")
			public void run() {
				try {
					final JSONObject json = new JSONObject(jsonString);
					String title = json.getString("title");
					String message = json.getString("message");
					String buttons = json.getString("buttons");
					boolean getCancelable = (json.getString("waitUntilDone").equals("Y")) ? false:true;
					
					PLog.d("NAVITE_INTERFACE", "buttons:: " + buttons);
					JSONArray buttonsArr = new JSONArray(buttons);	
					final int count = buttonsArr.length();
					if(count > 0){
						// AlertDialogFragment.Builder is used with the same setters as
						// AlertDialog.Builder but is shown through a FragmentManager, so on this
						// path the dialog is not added to AlertDialogHistoryManager's list.
						AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(callerObject);
	
						if( !TextUtils.isEmpty(title) && !("__DEFAULT__").equals(title) ){
								builder.setTitle(title);
						}
						if(!TextUtils.isEmpty(message)){
								builder.setMessage(message);
						}
	
						switch(count){
							case 3:
								{
									final JSONObject jsonObj = (JSONObject) buttonsArr.get(2);
									String btnTitle = jsonObj.getString("title");
									builder.setNegativeButton( (TextUtils.isEmpty(btnTitle) || ("__DEFAULT__").equals(btnTitle)) ? CommonLibUtil.getResourceString(callerObject, "mp_ok") : btnTitle,
											new DialogInterface.OnClickListener() {
		
												@Override
												public void onClick(DialogInterface dialog, int which) {
													confirmPopupDuplicateEventCheck = false;
													dialog.dismiss();
													if(AlertDialogHistoryManager.getListDialog().contains(dialog)){
														AlertDialogHistoryManager.getListDialog().remove(dialog);
													}
													
													// The callback goes to the current web view of the
													// top activity from ActivityHistoryManager, cast to
													// MainActivity, rather than to this interface's own
													// webView; the negative and neutral buttons use
													// getCurrentMPWebView.
													callerObject.runOnUiThread(new Runnable() {
														public void run() {
															try{
																((MainActivity)ActivityHistoryManager.getInstance().getTopActivity()).getCurrentMPWebView().loadUrl("javascript:eval("+jsonObj.getString("cbFuncName")+")(2);");
															}catch(Exception e){
																PLog.printTrace(e);
															}
														}
													});
												}
											});
								}
							case 2:
								{
									final JSONObject jsonObj = (JSONObject) buttonsArr.get(1);
									String btnTitle = jsonObj.getString("title");
									builder.setNeutralButton((TextUtils.isEmpty(btnTitle) || ("__DEFAULT__").equals(btnTitle)) ? CommonLibUtil.getResourceString(callerObject, "mp_ok") : btnTitle,
											new DialogInterface.OnClickListener() {
		
												@Override
												public void onClick(DialogInterface dialog, int which) {
													confirmPopupDuplicateEventCheck = false;
													dialog.dismiss();
													if(AlertDialogHistoryManager.getListDialog().contains(dialog)){
														AlertDialogHistoryManager.getListDialog().remove(dialog);
													}
													
													callerObject.runOnUiThread(new Runnable() {
														public void run() {
															try{
																((MainActivity)ActivityHistoryManager.getInstance().getTopActivity()).getCurrentMPWebView().loadUrl("javascript:eval("+jsonObj.getString("cbFuncName")+")(1);");
															}catch(Exception e){
																PLog.printTrace(e);
															}
														}
													});
												}
											});
								}
							case 1:
								{
									final JSONObject jsonObj = (JSONObject) buttonsArr.get(0);
									String btnTitle = jsonObj.getString("title");
									builder.setPositiveButton((TextUtils.isEmpty(btnTitle) || ("__DEFAULT__").equals(btnTitle)) ? CommonLibUtil.getResourceString(callerObject, "mp_ok") : btnTitle,
											new DialogInterface.OnClickListener() {
		
												@Override
												public void onClick(DialogInterface dialog, int which) {
													confirmPopupDuplicateEventCheck = false;
													dialog.dismiss();
													if(AlertDialogHistoryManager.getListDialog().contains(dialog)){
														AlertDialogHistoryManager.getListDialog().remove(dialog);
													}
													
													// The positive button's callback, with index 0, is
													// loaded through getCurrentWebView of the same top
													// MainActivity.
													callerObject.runOnUiThread(new Runnable() {
														public void run() {
															try{
																((MainActivity)ActivityHistoryManager.getInstance().getTopActivity()).getCurrentWebView().loadUrl("javascript:eval("+jsonObj.getString("cbFuncName")+")(0);");
															}catch(Exception e){
																PLog.printTrace(e);
															}
														}
													});
												}
											});
								}
						}
						
						// Cancel handling matches the API 10 path: the flag is cleared, and the
						// dialog is dismissed and removed from the history list if it is there.
						builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								confirmPopupDuplicateEventCheck = false;
								dialog.dismiss();
								if(AlertDialogHistoryManager.getListDialog().contains(dialog)){
									AlertDialogHistoryManager.getListDialog().remove(dialog);
								}
							}
						});						
						// getCancelable, taken from waitUntilDone, decides whether the back key
						// can close this dialog; when it does, the cancel listener is what lowers
						// the flag.
						builder.setCancelable(getCancelable);
						builder.setOnCancelListener(mCancleListener);
						hideKeybord();
						
						// Before showing, any fragment already registered under the tag "dialog"
						// is looked up and queued for removal in a new transaction that is also
						// added to the back stack. The new dialog then takes the same tag.
						FragmentManager fm = callerObject.getFragmentManager();
			            FragmentTransaction ft = fm.beginTransaction();
			            Fragment prev = fm.findFragmentByTag("dialog");
			            if (prev != null) {
			                ft.remove(prev);
			            }
			            ft.addToBackStack(null);
						builder.show(fm, "dialog");
					}											
				} catch (Exception e) {
					PLog.printTrace(e);
				}
			}
		});
		
		// As on the API 10 path, the flag goes up after the runnable is handed over, and
		// PROCESSING is returned without waiting for the user.
		confirmPopupDuplicateEventCheck = true;

		try {
			result.put("status", "PROCESSING");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result.toString();
	}
	
	/**
	 * Cancel listener installed on every dialog built here, list popups included. It clears only
	 * confirmPopupDuplicateEventCheck, dismisses the dialog and removes it from
	 * AlertDialogHistoryManager's list if it is present.
	 */
	private DialogInterface.OnCancelListener mCancleListener = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			confirmPopupDuplicateEventCheck = false;
			dialog.dismiss();
			if(AlertDialogHistoryManager.getListDialog().contains(dialog)){
				AlertDialogHistoryManager.getListDialog().remove(dialog);
			}
		}
	};

	/**
	 * 
	 * @nohistory
	 * 
	 * @param jsonString 목록 선택창을 사용자에게 진행<br />
	 * 					mode : NORMAL / SINGLE / MULTI<br />
	 * 					json을 받아 리스트를 구성한다.<br />
	 *					리스트 Array JSONArray = <br />
	 *					[ <br />
	 *					 { "title": "disease_name_1", "value": "disease_code_1"}, <br />
	 *					 { "title": "disease_name_2", "value": "disease_code_2"}, <br />
	 *					 ... <br />
	 *					] <br />
	 * @custom.status N/A
	 * @custom.desc 목록 선택창을 사용자에게 진행
	 */
	public synchronized String wn2PopupList(String jsonString)
	{
		// Becomes PROCESSING once the common keys are read. Any exception thrown before dispatch
		// completes, a missing key included, replaces this with FAIL and the exception message.
		JSONObject result = new JSONObject();
		// Final locals assigned per branch: callback and cancelButtonTitle only in NORMAL mode,
		// buttons only in SINGLE and MULTI.
		final String title, mode, list, callback, buttons, selected, cancelable, cancelButtonTitle;
		try {
			final JSONObject json = new JSONObject(jsonString);
			mode		= json.getString("mode");
			title 		= json.getString("title");
			list 		= json.getString("list");
			// mode, title, list and cancelable are required in every mode; a missing one throws
			// JSONException and the method returns FAIL.
			cancelable	= json.getString("cancelable");
			
			result.put("status", "PROCESSING");
			
			// An empty string and the literal "[]" both count as an empty list and give
			// {"status":"FAIL","error":"PopupList is empty."}. "[ ]" with a space passes this
			// check and is stopped only by the count > 0 test later, which shows nothing.
			if(TextUtils.isEmpty(list)){
				throw new Exception("PopupList is empty.");
			}else{
				if("[]".equals(list)){
					throw new Exception("PopupList is empty.");
				}
			}
			
			// mode must match exactly. Any other value, such as "normal", falls through every
			// branch and still returns PROCESSING without showing a popup.
			if(mode.equals("NORMAL"))
			{			
				callback 	= json.getString("callback");
				selected	= json.getString("selected");
				// cancelButtonTitle is optional and defaults to "", which makes the list popup
				// label its cancel button with the "mp_cancel" resource.
				cancelButtonTitle = json.has("cancelButtonTitle")?json.getString("cancelButtonTitle"):"";
				// NORMAL needs callback and selected; selected is later parsed as the int index of
				// the pre-checked row.
				wnNormalListPopup(title, list, callback, cancelable, selected, cancelButtonTitle);
			}
			else if(mode.equals("SINGLE"))
			{			
				buttons		= json.getString("buttons");
				selected	= json.getString("selected");
				// SINGLE and MULTI go through the five-argument overloads with the caller's
				// cancelable value; the button callbacks come from each entry's cbFuncName in
				// buttons.
				wnSingleChoiceListPopup(title, list, buttons, cancelable, selected);
			}
			else if(mode.equals("MULTI"))
			{	
				buttons		= json.getString("buttons");
				selected	= json.getString("selected");
				// For MULTI, selected must be a JSON array of row indexes rather than a single
				// number.
				wnMultiChoiceListPopup(title, list, buttons, cancelable, selected);
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			try {
				result.put("status", "FAIL");
				result.put("error", e.getMessage());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return result.toString();
		}
		
		return result.toString();
	}
	
	////////////// NORMAL Type ///////////////////
	/**
	 * 
	 * @nohistory
	 * 
	 * @param title : 제목
	 * @param listInfo : 리스트 JSONArray = [
					{ "title": "keyword_name_1", "value": "keyword_code_1"}, 
					{ "title": "keyword_name_2", "value": "keyword_code_2"}, 
					...
					]
	 * @param callBackFuncName : Callback 함수명
	 * @custom.status N/A
	 * @custom.desc 리스트를 구성해서 선택 팝업창을 만든다.(JAVASCRIPT method!!!)
	 */
	public synchronized void wnNormalListPopup(String title, String listInfo, String callBackFuncName)
	{
		// Defaults: not cancelable ("N"), row 0 pre-selected, and an empty cancel title, so the
		// "mp_cancel" resource is used.
		wnNormalListPopup(title, listInfo, callBackFuncName, "N", "0", "");
	}

	/**
	 * 
	 * @nohistory
	 * 
	 * @param title : 제목
	 * @param listInfo : 리스트 JSONArray = [
					{ "title": "keyword_name_1", "value": "keyword_code_1"}, 
					{ "title": "keyword_name_2", "value": "keyword_code_2"}, 
					...
					]
	 * @param callBackFuncName : Callback 함수명
	 * @custom.status N/A
	 * @custom.desc 리스트를 구성해서 선택 팝업창을 만든다.(JAVASCRIPT method!!!)
	 */
	@SuppressLint("NewApi")
	public synchronized void wnNormalListPopup(final String title, final String listInfo, final String callBackFuncName, final String _cancel, final String selected, final String cancelStr)
	{
		// While a normal list popup is marked open, further calls return silently. The flag is
		// raised at the end of this method and lowered by the item or cancel listeners.
		if(normalListPopupDuplicateEventCheck == true){
			return;
		}
		
		
		callerObject.runOnUiThread( new Runnable() {
			public void run() {
				try{
					// listInfo must be a JSON array of objects with a title key. A non-object
					// entry makes the cast throw, which is only logged and leaves no popup.
					JSONArray listJsonArr = new JSONArray(listInfo);
					final int count = listJsonArr.length();
					if(count > 0){
						// items holds only the titles, in array order, so a tapped position maps
						// straight back to its entry in listJsonArr.
						CharSequence[] items = new CharSequence[listJsonArr.length()];
						
						for(int i=0; i<count; i++){
							items[i] = ((JSONObject)listJsonArr.get(i)).getString("title");
						}
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							wnNormalListPopup_api11Over(title, callBackFuncName, _cancel, selected, items, listJsonArr, cancelStr);
						}else{
							wnNormalListPopup_api10Under(title, callBackFuncName, _cancel, selected, items, listJsonArr, cancelStr);
						}						
					}
				}catch(Exception e){
					// Any parse or build failure, a non-numeric selected index included, ends here
					// with a log entry and no popup.
					PLog.printTrace(e);
				}
			}
			
			/**
			 * @nohistory
			 * @param title
			 * @param callBackFuncName
			 * @param _cancel
			 * @param selected
			 * @param items
			 * @param listJsonArr
			 * @param cancelStr
			 */
			private void wnNormalListPopup_api10Under(String title, final String callBackFuncName, final String _cancel,
					String selected, CharSequence[] items,
					final JSONArray listJsonArr, String cancelStr) {
				AlertDialog.Builder builder = new AlertDialog.Builder(callerObject);
				if( !TextUtils.isEmpty(title)&& !("__DEFAULT__").equals(title) ) {
					builder.setTitle(title);
				}
				
				// selected must parse as an int and becomes the initially checked row; a
				// non-numeric value throws NumberFormatException, which run() catches and logs.
				builder.setSingleChoiceItems(items, Integer.parseInt(selected), 
						new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog, final int which) {
								// A tap on an item both chooses and closes: there is no confirm
								// step, so the dialog is dismissed and the result sent at once.
								normalListPopupDuplicateEventCheck = false;
								dialog.dismiss();
								if(AlertDialogHistoryManager.getListDialog().contains(dialog)){
									AlertDialogHistoryManager.getListDialog().remove(dialog);
								}
								try{
									final StringBuffer retVal = new StringBuffer();
									// which is the tapped row. For example, with list
									// [{"title":"A","value":"a"},{"title":"B","value":"b"}] and a
									// tap on B, the page receives
									// {"status":"SUCCESS","selectedIdx":1,"selectedTitle":"B","selectedVal":"b"}.
									String listTitle = ((JSONObject)listJsonArr.get(which)).getString("title");
									String listValue = ((JSONObject)listJsonArr.get(which)).getString("value");
									JSONObject json = new JSONObject();
									json.put("status", "SUCCESS");
									json.put("selectedIdx", which);
									json.put("selectedTitle", listTitle);
									json.put("selectedVal", listValue);
									
									// JSONObject.quote turns the JSON text into a quoted
									// JavaScript string literal, and the callback name follows
									// unquoted. The page's WNCBNormalChoiceListPopup therefore
									// receives the string and the function named by
									// callBackFuncName.
									retVal.append("javascript:WNCBNormalChoiceListPopup(").append(JSONObject.quote(json.toString())).append(", ")
											.append(callBackFuncName).append(")");
		
									callerObject.runOnUiThread(new Runnable() {
										public void run() {
											webView.loadUrl(retVal.toString());
										}
									});
								}catch(Exception e){
									PLog.printTrace(e);
								}
							}
						});
				
				String cancel = CommonLibUtil.getResourceString(callerObject, "mp_cancel");
				// A non-empty cancelStr replaces the "mp_cancel" resource as the button label.
				builder.setNegativeButton( !TextUtils.isEmpty(cancelStr)?cancelStr:cancel, 
						new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Reports status CANCEL through the same WNCBNormalChoiceListPopup
								// call, with selectedIdx, selectedTitle and selectedVal all empty
								// strings.
								normalListPopupDuplicateEventCheck = false;
								try{
									final StringBuffer retVal = new StringBuffer();
									JSONObject json = new JSONObject();
									json.put("status", "CANCEL");
									json.put("selectedIdx", "");
									json.put("selectedTitle", "");
									json.put("selectedVal", "");
									
									retVal.append("javascript:WNCBNormalChoiceListPopup(").append(JSONObject.quote(json.toString())).append(", ")
											.append(callBackFuncName).append(")");
									
									callerObject.runOnUiThread(new Runnable() {
										public void run() {
											webView.loadUrl(retVal.toString());
										}
									});
								}catch(Exception e){
									PLog.printTrace(e);
								}
								
							}
						});
				// _cancel is checked but the list popup is never cancelable
				_cancel.equalsIgnoreCase("N");
				builder.setCancelable(false);
				builder.setOnCancelListener(mCancleListener);
				hideKeybord();
				// Kept in the history list so that the item listener can find it and remove it
				// when an item is chosen.
				AlertDialogHistoryManager.getListDialog().add(builder.show());
			}
	
			@SuppressLint("NewApi")
			private void wnNormalListPopup_api11Over(String title, final String callBackFuncName, final String _cancel,
					String selected, CharSequence[] items,
					final JSONArray listJsonArr, String cancelStr) {
				// Same list and buttons as the API 10 variant, but shown as a fragment through the
				// FragmentManager instead of being added to the history list.
				AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(callerObject);
				if( !TextUtils.isEmpty(title)&& !("__DEFAULT__").equals(title) ) {
					builder.setTitle(title);
				}
				
				builder.setSingleChoiceItems(items, Integer.parseInt(selected), 
						new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog, final int which) {
								normalListPopupDuplicateEventCheck = false;
								dialog.dismiss();
								if(AlertDialogHistoryManager.getListDialog().contains(dialog)){
									AlertDialogHistoryManager.getListDialog().remove(dialog);
								}
								try{
									final StringBuffer retVal = new StringBuffer();
									String listTitle = ((JSONObject)listJsonArr.get(which)).getString("title");
									String listValue = ((JSONObject)listJsonArr.get(which)).getString("value");
									JSONObject json = new JSONObject();
									json.put("status", "SUCCESS");
									json.put("selectedIdx", which);
									json.put("selectedTitle", listTitle);
									json.put("selectedVal", listValue);
									
									retVal.append("javascript:WNCBNormalChoiceListPopup(").append(JSONObject.quote(json.toString())).append(", ")
											.append(callBackFuncName).append(")");
		
									callerObject.runOnUiThread(new Runnable() {
										public void run() {
											webView.loadUrl(retVal.toString());
										}
									});
								}catch(Exception e){
									PLog.printTrace(e);
								}
							}
						});
				
				String cancel = CommonLibUtil.getResourceString(callerObject, "mp_cancel");
				builder.setNegativeButton( !TextUtils.isEmpty(cancelStr)?cancelStr:cancel, 
						new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog, int which) {
								normalListPopupDuplicateEventCheck = false;
								try{
									final StringBuffer retVal = new StringBuffer();
									JSONObject json = new JSONObject();
									json.put("status", "CANCEL");
									json.put("selectedIdx", "");
									json.put("selectedTitle", "");
									json.put("selectedVal", "");
									
									retVal.append("javascript:WNCBNormalChoiceListPopup(").append(JSONObject.quote(json.toString())).append(", ")
											.append(callBackFuncName).append(")");
									
									callerObject.runOnUiThread(new Runnable() {
										public void run() {
											webView.loadUrl(retVal.toString());
										}
									});
								}catch(Exception e){
									PLog.printTrace(e);
								}
								
							}
						});
				// _cancel is checked but the list popup is never cancelable
				_cancel.equalsIgnoreCase("N");
				builder.setCancelable(false);
				builder.setOnCancelListener(mCancleListener);
				hideKeybord();
				
				// As in the confirm popup, any fragment tagged "dialog" is queued for removal
				// before the new list dialog is shown under that tag.
				FragmentManager fm = callerObject.getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				Fragment prev = fm.findFragmentByTag("dialog");
	            if (prev != null) {
	                ft.remove(prev);
	            }
	            ft.addToBackStack(null);
				
				builder.show(fm, "dialog");
			}
		});
		// Raised on the calling thread after the runnable is handed over, so a second call that
		// arrives before the user answers is dropped by the check at the top.
		normalListPopupDuplicateEventCheck = true;
	}
	
	
	// Single Choice 형태
	/**
	 * 
	 * @nohistory
	 * 
	 * @param title : 제목
	 * @param listInfo : 리스트 JSONArray = [
					{ "title": "keyword_name_1", "value": "keyword_code_1"}, 
					{ "title": "keyword_name_2", "value": "keyword_code_2"}, 
					...
					]
	 * @param buttonInfo
	 * @custom.type PROCESSING
	 * @custom.status N/A
	 * @custom.desc 리스트를 구성해서 단일 선택(라디오)팝업창을 만든다.(JAVASCRIPT method!!!)
	 */
	public synchronized void wnSingleChoiceListPopup(String title, String listInfo, String buttonInfo, String selected)
	{
		// Defaults _cancel to "N"; selected is a row index in string form, parsed with
		// Integer.parseInt when the dialog is built.
		wnSingleChoiceListPopup(title, listInfo, buttonInfo, "N", selected);
	}
	
	/**
	 * 
	 * @nohistory
	 * 
	 * @param title : 제목
	 * @param listInfo : 리스트 JSONArray = [
					{ "title": "keyword_name_1", "value": "keyword_code_1"}, 
					{ "title": "keyword_name_2", "value": "keyword_code_2"}, 
					...
					]
	 * @param buttonInfo
	 * @param _cancel : 팝업창은 항상 취소할 수 없는 창으로 만든다.
	 * @custom.type PROCESSING
	 * @custom.status N/A
	 * @custom.desc 리스트를 구성해서 단일 선택(라디오)팝업창을 만든다.(JAVASCRIPT method!!!)
	 */
	@SuppressLint("NewApi")
	public synchronized void wnSingleChoiceListPopup(final String title, final String listInfo, final String buttonInfo, final String _cancel ,final String selected)
	{
		// Logs each argument before the duplicate check.
		Log.d("NAVITE_INTERFACE", "title: " + title);
		Log.d("NAVITE_INTERFACE", "listInfo: " + listInfo);
		Log.d("NAVITE_INTERFACE", "buttonInfo: " + buttonInfo);
		Log.d("NAVITE_INTERFACE", "_cancel: " + _cancel);
		Log.d("NAVITE_INTERFACE", "selected: " + selected);
		// When a single-choice popup is already marked open, a short toast (duration 0) is shown
		// and the call ends without another dialog.
		if(singleChoiceListPopupDuplicateEventCheck == true){
			Toast.makeText(callerObject, "중복 발생!!", 0).show();
			
			return;
		}
	
		callerObject.runOnUiThread( new Runnable() {
			public void run() {
				try{
					// Items are the titles from listInfo in array order; an empty array shows
					// nothing, and malformed input is only logged.
					JSONArray listJsonArr = new JSONArray(listInfo);
					final int count = listJsonArr.length();
					if(count > 0){
						CharSequence[] items = new CharSequence[listJsonArr.length()];
						
						for(int i=0; i<count; i++){
							items[i] = ((JSONObject)listJsonArr.get(i)).getString("title");
						}
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							wnSingleChoiceListPopup_api11Over(title, buttonInfo, _cancel, selected, items, listJsonArr);
						}else{
							wnSingleChoiceListPopup_api10Under(title, buttonInfo, _cancel, selected, items, listJsonArr);
						}
						
					}
				}catch(Exception e){
					// Failures from either builder variant, including bad button JSON or a
					// non-numeric selected, end here with a log entry.
					PLog.printTrace(e);
				}
			}

			/**
			 * @nohistory
			 * @param title
			 * @param buttonInfo
			 * @param _cancel
			 * @param selected
			 * @param items
			 * @param listJsonArr
			 * @throws JSONException
			 */
			private void wnSingleChoiceListPopup_api10Under(String title, final String buttonInfo,
					final String _cancel, String selected, CharSequence[] items,
					final JSONArray listJsonArr) throws JSONException {
				AlertDialog.Builder builder = new AlertDialog.Builder(callerObject);
				if( !TextUtils.isEmpty(title)&& !("__DEFAULT__").equals(title) ) {
					builder.setTitle(title);
				}
				// Taps only move the radio check; the item listener is empty because the choice is
				// read when a button is pressed.
				builder.setSingleChoiceItems(items, Integer.parseInt(selected), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, final int which) {
								
							}
						});
				
				// buttonInfo is a JSON array of {title, cbFuncName} objects. Index 0 is the
				// positive button, 1 the neutral and 2 the negative, and the cases fall through so
				// a count of 3 sets all three. In this API 10 variant the titles are used exactly
				// as given, with no "mp_ok" fallback.
				final JSONArray buttonJsonArr = new JSONArray(buttonInfo);
				final int count = buttonJsonArr.length();
				if(count > 0){
					switch(count){
						case 3:
							{
								builder.setNegativeButton( ((JSONObject)buttonJsonArr.get(2)).getString("title"), 
										new DialogInterface.OnClickListener() {
					
											@Override
											public void onClick(DialogInterface dialog, final int which) {
												singleChoiceListPopupDuplicateEventCheck = false;
												dialog.dismiss();
												if(AlertDialogHistoryManager.getListDialog().contains(dialog)){
													AlertDialogHistoryManager.getListDialog().remove(dialog);
												}
												//선택한 아이템을 가져옴
												final int selected = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
												
												// getCheckedItemPosition gives the radio row checked
												// at press time, or -1 when none is, in which case
												// popupSingleChoiceButtonProcess returns without
												// calling the page; 2 selects the negative button's
												// entry in buttonJsonArr.
												popupSingleChoiceButtonProcess(listJsonArr, buttonJsonArr, selected, 2);
											}
										});							
							}
						case 2:
							{
								builder.setNeutralButton( ((JSONObject)buttonJsonArr.get(1)).getString("title"), 
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, final int which) {
												singleChoiceListPopupDuplicateEventCheck = false;
												dialog.dismiss();
												if(AlertDialogHistoryManager.getListDialog().contains(dialog)){
													AlertDialogHistoryManager.getListDialog().remove(dialog);
												}
												//선택한 아이템을 가져옴
												final int selected = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
												
												// The neutral button uses the same lookup, with its
												// callback taken from buttonJsonArr index 1.
												popupSingleChoiceButtonProcess(listJsonArr, buttonJsonArr, selected, 1);
											}
										});
							}
						case 1:
							{
								builder.setPositiveButton( ((JSONObject)buttonJsonArr.get(0)).getString("title"), 
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, final int which) {
												singleChoiceListPopupDuplicateEventCheck = false;
												dialog.dismiss();
												if(AlertDialogHistoryManager.getListDialog().contains(dialog)){
													AlertDialogHistoryManager.getListDialog().remove(dialog);
												}
												//선택한 아이템을 가져옴
												final int selected = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
												
												// The positive button takes its callback from
												// buttonJsonArr index 0.
												popupSingleChoiceButtonProcess(listJsonArr, buttonJsonArr, selected, 0);
											}
										});
							}
					}
					
				}
				// _cancel is checked but the list popup is never cancelable
				_cancel.equalsIgnoreCase("N");
				builder.setCancelable(false);
				builder.setOnCancelListener(mCancleListener);
				hideKeybord();
				// Kept in the history list so that the button listeners can find it and remove it.
				AlertDialogHistoryManager.getListDialog().add(builder.show());
			}

			/**
			 * @nohistory
			 * @param title
			 * @param buttonInfo
			 * @param _cancel
			 * @param selected
			 * @param items
			 * @param listJsonArr
			 * @throws JSONException
			 */
			@SuppressLint("NewApi")
			private void wnSingleChoiceListPopup_api11Over(String title, final String buttonInfo,
					final String _cancel, String selected, CharSequence[] items,
					final JSONArray listJsonArr) throws JSONException {
				// API 11 variant: the same radio list, but button titles that are empty or
				// "__DEFAULT__" fall back to the "mp_ok" resource, and the dialog is shown as a
				// fragment.
				AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(callerObject);
				if( !TextUtils.isEmpty(title)&& !("__DEFAULT__").equals(title) ) {
					builder.setTitle(title);
				}
				// selected is parsed once only for this log line, so a non-integer value throws
				// here, before the dialog is built.
				System.out.println("Integer.parseInt(selected): "+Integer.parseInt(selected));
				builder.setSingleChoiceItems(items, Integer.parseInt(selected), 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, final int which) {
								
							}
						});
				
				final JSONArray buttonJsonArr = new JSONArray(buttonInfo);
				final int count = buttonJsonArr.length();
				if(count > 0){
					switch(count){
						case 3:
							{
								final JSONObject jsonObj = (JSONObject) buttonJsonArr.get(2);
								String btnTitle = jsonObj.getString("title");
								builder.setNegativeButton( (TextUtils.isEmpty(btnTitle) || ("__DEFAULT__").equals(btnTitle)) ? CommonLibUtil.getResourceString(callerObject, "mp_ok") : btnTitle,
										new DialogInterface.OnClickListener() {
					
											@Override
											public void onClick(DialogInterface dialog, final int which) {
												singleChoiceListPopupDuplicateEventCheck = false;
												dialog.dismiss();
												if(AlertDialogHistoryManager.getListDialog().contains(dialog)){
													AlertDialogHistoryManager.getListDialog().remove(dialog);
												}
												//선택한 아이템을 가져옴
												final int selected = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
												
												// The cast to AlertDialog means this listener relies
												// on being handed an AlertDialog to reach its
												// ListView and read the checked row.
												popupSingleChoiceButtonProcess(listJsonArr, buttonJsonArr, selected, 2);
											}
										});							
							}
						case 2:
							{
								final JSONObject jsonObj = (JSONObject) buttonJsonArr.get(1);
								String btnTitle = jsonObj.getString("title");
								builder.setNeutralButton((TextUtils.isEmpty(btnTitle) || ("__DEFAULT__").equals(btnTitle)) ? CommonLibUtil.getResourceString(callerObject, "mp_ok") : btnTitle,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, final int which) {
												singleChoiceListPopupDuplicateEventCheck = false;
												dialog.dismiss();
												if(AlertDialogHistoryManager.getListDialog().contains(dialog)){
													AlertDialogHistoryManager.getListDialog().remove(dialog);
												}
												//선택한 아이템을 가져옴
												final int selected = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
												
												popupSingleChoiceButtonProcess(listJsonArr, buttonJsonArr, selected, 1);
											}
										});
							}
						case 1:
							{
								final JSONObject jsonObj = (JSONObject) buttonJsonArr.get(0);
								String btnTitle = jsonObj.getString("title");
								builder.setPositiveButton((TextUtils.isEmpty(btnTitle) || ("__DEFAULT__").equals(btnTitle)) ? CommonLibUtil.getResourceString(callerObject, "mp_ok") : btnTitle,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, final int which) {
												singleChoiceListPopupDuplicateEventCheck = false;
												dialog.dismiss();
												if(AlertDialogHistoryManager.getListDialog().contains(dialog)){
													AlertDialogHistoryManager.getListDialog().remove(dialog);
												}
												//선택한 아이템을 가져옴
												final int selected = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
												
												popupSingleChoiceButtonProcess(listJsonArr, buttonJsonArr, selected, 0);
											}
										});
							}
					}
					
				}
				// _cancel is checked but the list popup is never cancelable
				_cancel.equalsIgnoreCase("N");
				builder.setCancelable(false);
				builder.setOnCancelListener(mCancleListener);
				hideKeybord();
				
				// Any earlier fragment tagged "dialog" is queued for removal before this one takes
				// the tag.
				FragmentManager fm = callerObject.getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				Fragment prev = fm.findFragmentByTag("dialog");
	            if (prev != null) {
	                ft.remove(prev);
	            }
	            ft.addToBackStack(null);
				
				builder.show(fm, "dialog");
			}
		});
		// Raised after the runnable is handed over, so the toast branch at the top catches calls
		// made before the user presses a button.
		singleChoiceListPopupDuplicateEventCheck = true;
	}
	
	/**
	 * @nohistory
	 * @param listJsonArr
	 * @param buttonJsonArr
	 * @param selectedIdx
	 * @param btnIdx
	 */
	 private void popupSingleChoiceButtonProcess(final JSONArray listJsonArr, final JSONArray buttonJsonArr, final int selectedIdx, final int btnIdx){
		 // Returns without any callback when there is no list, no checked row (selectedIdx -1) or
		 // no button index.
		 if(listJsonArr == null || selectedIdx < 0 || btnIdx < 0)
			 return;
		 
		 try{
			final StringBuffer retVal = new StringBuffer();
			// For example, selectedIdx 0 on [{"title":"A","value":"a"}] builds
			// {"selectedIdx":0,"selectedTitle":"A","selectedVal":"a"} below; unlike the normal
			// list, the object has no status field.
			String listTitle = ((JSONObject)listJsonArr.get(selectedIdx)).getString("title");
			String listValue = ((JSONObject)listJsonArr.get(selectedIdx)).getString("value");
			
			// btnIdx picks the pressed button's entry, whose cbFuncName names the page function to
			// call.
			final JSONObject jsonObj = (JSONObject) buttonJsonArr.get(btnIdx);
			
			JSONObject json = new JSONObject();
			json.put("selectedIdx", selectedIdx);
			json.put("selectedTitle", listTitle);
			json.put("selectedVal", listValue);
			
			// The quoted JSON and the pressed button's unquoted cbFuncName become the two
			// arguments of the page's WNCBSingleChoicePopup.
			retVal.append("javascript:WNCBSingleChoicePopup(").append(JSONObject.quote(json.toString())).append(", ")
					.append(jsonObj.getString("cbFuncName")).append(")");
			
			// Posted to the UI thread because WebView.loadUrl must run there; this interface's own
			// webView is used, not the top activity's.
			callerObject.runOnUiThread(new Runnable() {
				public void run() {
					webView.loadUrl(retVal.toString());
				}
			});
		}catch(Exception e){
			// A missing title, value or cbFuncName, or an index past the array end, ends here with
			// a log entry and no callback.
			PLog.printTrace(e);
		}
	 }
	
	// Multi Choice 형태
	/**
	 * 
	 * @nohistory
	 * 
	 * @param title : 제목
	 * @param listInfo : 리스트 JSONArray = [
					{ "title": "keyword_name_1", "value": "keyword_code_1"}, 
					{ "title": "keyword_name_2", "value": "keyword_code_2"}, 
					...
					]
	 * @param buttonInfo
	 * @custom.type PROCESSING
	 * @custom.status N/A
	 * @custom.desc 리스트를 구성해서 다중 선택(체크박스)팝업창을 만든다.(JAVASCRIPT method!!!)
	 */
	public synchronized void wnMultiChoiceListPopup(String title, String listInfo, String buttonInfo, String selected)
	{
		// Defaults _cancel to "N"; selected must be a JSON array of row indexes in string form.
		wnMultiChoiceListPopup(title, listInfo, buttonInfo, "N", selected);
	}
	@SuppressLint("NewApi")
	public synchronized void wnMultiChoiceListPopup(final String title, final String listInfo, final String buttonInfo, final String _cancel, final String selected)
	{
		// While a multi-choice popup is marked open, further calls return with no message and no
		// popup.
		if(multiChoiceListPopupDuplicateEventCheck == true)
			return;
		
		callerObject.runOnUiThread( new Runnable() {
			public void run() {
				try{
					JSONArray listJsonArr = new JSONArray(listInfo);
					// selected is parsed as a JSON array of row indexes; a plain number such as
					// "0" is not an array, so the whole popup fails with a logged JSONException.
					JSONArray selectedJsonArr = new JSONArray(selected);
					
					final int count = listJsonArr.length();
					if(count > 0){
						CharSequence[] items = new CharSequence[listJsonArr.length()];
						
						for(int i=0; i<count; i++){
							items[i] = listJsonArr.getJSONObject(i).getString("title");
						}
						
						// Only Integer entries inside 0..length-1 are checked. For example, with
						// three items and selected [0, 2, 5, "1"], rows 0 and 2 start checked,
						// while 5 is out of range and "1" is a string, so both are skipped.
						boolean[] checkedItem = new boolean[listJsonArr.length()];
						for (int i = 0; i < selectedJsonArr.length(); i++) 
						{
							if(selectedJsonArr.get(i) instanceof Integer){
								int n = selectedJsonArr.getInt(i);
								if(n >= 0 && n < listJsonArr.length()){
									checkedItem[n] = true;
								}
							}
						}
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							
							wnMultiChoiceListPopup_api11Over(title, buttonInfo, _cancel, items, checkedItem, listJsonArr);
							
						}else{
							
							wnMultiChoiceListPopup_api10Under(title, buttonInfo, _cancel, items, checkedItem, listJsonArr);
						}
					}
				}catch(Exception e){
					// Parse failures in list, selected or buttons end here with a log entry and no
					// popup.
					PLog.printTrace(e);
				}
			}
			
			/**
			 * @nohistory
			 * @param title
			 * @param buttonInfo
			 * @param _cancel
			 * @param items
			 * @param checkedItem
			 * @param listJsonArr
			 * @throws JSONException
			 */
			private void wnMultiChoiceListPopup_api10Under(String title, final String buttonInfo,
					final String _cancel, CharSequence[] items,
					boolean[] checkedItem, final JSONArray listJsonArr) throws JSONException {
				AlertDialog.Builder builder = new AlertDialog.Builder(callerObject);
				// Here only an empty title is skipped; "__DEFAULT__" is shown as given.
				if( !TextUtils.isEmpty(title)) {
					builder.setTitle(title);
				}
				
				// checkedItem sets the starting checks and the dialog handles toggling; the
				// listener is empty because the positions are read from the ListView when a button
				// is pressed.
				builder.setMultiChoiceItems(items, checkedItem, 
						new DialogInterface.OnMultiChoiceClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, final int which, boolean isChecked) {
						
					}
				});
				
				// Same button layout as the other popups: index 0 positive, 1 neutral, 2 negative,
				// falling through from count 3 down, with "mp_ok" for empty or "__DEFAULT__"
				// titles.
				final JSONArray buttonJsonArr = new JSONArray(buttonInfo);
				final int count = buttonJsonArr.length();
				if(count > 0){
					switch(count){
						case 3:
							{
								final JSONObject jsonObj = (JSONObject) buttonJsonArr.get(2);
								String btnTitle = jsonObj.getString("title");
								builder.setNegativeButton( (TextUtils.isEmpty(btnTitle) || ("__DEFAULT__").equals(btnTitle)) ? CommonLibUtil.getResourceString(callerObject, "mp_ok") : btnTitle,
										new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, final int which) {
												multiChoiceListPopupDuplicateEventCheck = false;
												dialog.dismiss();
												if(AlertDialogHistoryManager.getListDialog().contains(dialog)){
													AlertDialogHistoryManager.getListDialog().remove(dialog);
												}
												// getCheckedItemPositions returns the sparse map of
												// row to checked state held by the dialog's ListView
												// at the moment the button is pressed.
												final SparseBooleanArray checkedItemPositions = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
												popupMultiChoiceButtonProcess(listJsonArr, buttonJsonArr, checkedItemPositions, 2);
											}
										});
							}
						case 2:
							{
								final JSONObject jsonObj = (JSONObject) buttonJsonArr.get(1);
								String btnTitle = jsonObj.getString("title");
								builder.setNeutralButton((TextUtils.isEmpty(btnTitle) || ("__DEFAULT__").equals(btnTitle)) ? CommonLibUtil.getResourceString(callerObject, "mp_ok") : btnTitle,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, final int which) {
												multiChoiceListPopupDuplicateEventCheck = false;
												dialog.dismiss();
												if(AlertDialogHistoryManager.getListDialog().contains(dialog)){
													AlertDialogHistoryManager.getListDialog().remove(dialog);
												}
												final SparseBooleanArray checkedItemPositions = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
												popupMultiChoiceButtonProcess(listJsonArr, buttonJsonArr, checkedItemPositions, 1);
											}
										});
							}
						case 1:
							{
								final JSONObject jsonObj = (JSONObject) buttonJsonArr.get(0);
								String btnTitle = jsonObj.getString("title");
								builder.setPositiveButton((TextUtils.isEmpty(btnTitle) || ("__DEFAULT__").equals(btnTitle)) ? CommonLibUtil.getResourceString(callerObject, "mp_ok") : btnTitle,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, final int which) {
												multiChoiceListPopupDuplicateEventCheck = false;
												dialog.dismiss();
												if(AlertDialogHistoryManager.getListDialog().contains(dialog)){
													AlertDialogHistoryManager.getListDialog().remove(dialog);
												}
												final SparseBooleanArray checkedItemPositions = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
												popupMultiChoiceButtonProcess(listJsonArr, buttonJsonArr, checkedItemPositions, 0);
											}
										});
							}
					}
					
				}
				// _cancel is checked but the list popup is never cancelable
				_cancel.equalsIgnoreCase("N");
				builder.setCancelable(false);
				builder.setOnCancelListener(mCancleListener);
				hideKeybord();
				// Kept in the history list so that the button listeners can find it and remove it.
				AlertDialogHistoryManager.getListDialog().add(builder.show());
			}
			
			
			/**
			 * @nohistory
			 * @param title
			 * @param buttonInfo
			 * @param _cancel
			 * @param items
			 * @param checkedItem
			 * @param listJsonArr
			 * @throws JSONException
			 */
			private void wnMultiChoiceListPopup_api11Over(String title, final String buttonInfo,
					final String _cancel, CharSequence[] items,
					boolean[] checkedItem, final JSONArray listJsonArr) throws JSONException {
				// API 11 variant with the same checked rows, buttons and callbacks, shown as a
				// fragment instead of being added to the history list.
				AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(callerObject);
				if( !TextUtils.isEmpty(title)) {
					builder.setTitle(title);
				}
				
				builder.setMultiChoiceItems(items, checkedItem, 
						new DialogInterface.OnMultiChoiceClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, final int which, boolean isChecked) {
						
					}
				});
				
				final JSONArray buttonJsonArr = new JSONArray(buttonInfo);
				final int count = buttonJsonArr.length();
				if(count > 0){
					switch(count){
						case 3:
						{
							final JSONObject jsonObj = (JSONObject) buttonJsonArr.get(2);
							String btnTitle = jsonObj.getString("title");
							builder.setNegativeButton( (TextUtils.isEmpty(btnTitle) || ("__DEFAULT__").equals(btnTitle)) ? CommonLibUtil.getResourceString(callerObject, "mp_ok") : btnTitle,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, final int which) {
											multiChoiceListPopupDuplicateEventCheck = false;
											dialog.dismiss();
											if(AlertDialogHistoryManager.getListDialog().contains(dialog)){
												AlertDialogHistoryManager.getListDialog().remove(dialog);
											}
											final SparseBooleanArray checkedItemPositions = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
											popupMultiChoiceButtonProcess(listJsonArr, buttonJsonArr, checkedItemPositions, 2);
										}
									});
						}
						case 2:
						{
							final JSONObject jsonObj = (JSONObject) buttonJsonArr.get(1);
							String btnTitle = jsonObj.getString("title");
							builder.setNeutralButton((TextUtils.isEmpty(btnTitle) || ("__DEFAULT__").equals(btnTitle)) ? CommonLibUtil.getResourceString(callerObject, "mp_ok") : btnTitle,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, final int which) {
											multiChoiceListPopupDuplicateEventCheck = false;
											dialog.dismiss();
											if(AlertDialogHistoryManager.getListDialog().contains(dialog)){
												AlertDialogHistoryManager.getListDialog().remove(dialog);
											}
											final SparseBooleanArray checkedItemPositions = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
											popupMultiChoiceButtonProcess(listJsonArr, buttonJsonArr, checkedItemPositions, 1);
										}
									});
						}
						case 1:
						{
							final JSONObject jsonObj = (JSONObject) buttonJsonArr.get(0);
							String btnTitle = jsonObj.getString("title");
							builder.setPositiveButton((TextUtils.isEmpty(btnTitle) || ("__DEFAULT__").equals(btnTitle)) ? CommonLibUtil.getResourceString(callerObject, "mp_ok") : btnTitle,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, final int which) {
											multiChoiceListPopupDuplicateEventCheck = false;
											dialog.dismiss();
											if(AlertDialogHistoryManager.getListDialog().contains(dialog)){
												AlertDialogHistoryManager.getListDialog().remove(dialog);
											}
											final SparseBooleanArray checkedItemPositions = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
											popupMultiChoiceButtonProcess(listJsonArr, buttonJsonArr, checkedItemPositions, 0);
										}
									});
						}
					}
					
				}
				// _cancel is checked but the list popup is never cancelable
				_cancel.equalsIgnoreCase("N");
				builder.setCancelable(false);
				builder.setOnCancelListener(mCancleListener);
				hideKeybord();
				
				// Any earlier fragment tagged "dialog" is queued for removal before this one takes
				// the tag.
				FragmentManager fm = callerObject.getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				Fragment prev = fm.findFragmentByTag("dialog");
	            if (prev != null) {
	                ft.remove(prev);
	            }
	            ft.addToBackStack(null);
				
				builder.show(fm, "dialog");
			}
		});
		// Raised after the runnable is handed over and lowered only by the dialog's buttons.
		multiChoiceListPopupDuplicateEventCheck = true;
	}
	
	/**
	 * @nohistory
	 * @param listJsonArr
	 * @param buttonJsonArr
	 * @param checkedItemPositions
	 * @param btnIdx
	 */
	private void popupMultiChoiceButtonProcess(final JSONArray listJsonArr, final JSONArray buttonJsonArr, final SparseBooleanArray checkedItemPositions, final int btnIdx){
		try{
			final StringBuffer retVal = new StringBuffer();
			JSONObject resultJson = new JSONObject();
			
			JSONArray  selectListJsonArr = new JSONArray(); 
			final int length = listJsonArr.length();
			// Walks every row index of the list rather than the keys of the sparse map;
			// SparseBooleanArray.get returns false for absent keys, so missing rows count as
			// unchecked and the output keeps list order.
			for ( int k=0 ; k < length ; k++ )
			{
				if(checkedItemPositions.get(k))
				{
					String title = listJsonArr.getJSONObject(k).getString("title");
					String value = listJsonArr.getJSONObject(k).getString("value");
					JSONObject tempJson = new JSONObject();
					tempJson.put("title", title);
					tempJson.put("value", value);
					// For example, with rows A, B and C and B and C checked, the result is
					// {"selectedListInfo":[{"title":"B","value":"b","index":1},{"title":"C","value":"c","index":2}]};
					// with nothing checked the array is empty and the callback is still made.
					tempJson.put("index", k);
					selectListJsonArr.put(tempJson);
				}
			}
			
			resultJson.put("selectedListInfo", selectListJsonArr);
			
			final JSONObject jsonObj = (JSONObject) buttonJsonArr.get(btnIdx);
			// Passed to WNCBMultiChoicePopup as a quoted string, followed by the pressed button's
			// unquoted cbFuncName.
			retVal.append("javascript:WNCBMultiChoicePopup(").append(JSONObject.quote(resultJson.toString())).append(", ")
					.append(jsonObj.getString("cbFuncName")).append(")");
			
			callerObject.runOnUiThread(new Runnable() {
				public void run() {
					webView.loadUrl(retVal.toString());
				}
			});
		}catch(Exception e){
			// A null checked-positions map, or a list entry without title or value, ends here with
			// a log entry and no callback.
			PLog.printTrace(e);
		}
	}

	/**
	 * 
	 * @nohistory
	 * 
	 * @param jsonString
	 * 					{"dateType":"MMYYYY",
	 * 					 "callback":"???", 
	 * 					 "initDate":"200102", 
	 * 					 "minDate": "198001", 
	 * 					 "maxDate": "201001",
	 * 					 "interval": "1",
	 * 					 "lang": ""}
	 * 	minDate : 팝업에서 보여줄 최소 date 정보 <br />
	 * 	maxDate : 팝업에서 보여줄 최대 date 정보 <br />
	 * @custom.status Done
	 * @custom.desc 날짜 선택 팝업창을 만든다. (javascript interface)
	 */
	public String wn2PopupDate(String jsonString)
	{
		// Takes the same JSON as wn2PopupRequestDatePicker and delegates to it.
		return wn2PopupRequestDatePicker(jsonString);
	}
	
	/**
	 * Checks the request on the calling thread, returns PROCESSING, and opens the picker on the UI
	 * thread, handing callback and webView to DatePickerUtils.
	 */
	public String wn2PopupRequestDatePicker(String jsonString)
	{
		JSONObject result = new JSONObject();
		
		String lang;
		String callback, dateType, initDate, minDate, maxDate, _interval;
		int interval;
		try {
			JSONObject json = new JSONObject(jsonString);
			callback = json.getString("callback");
			dateType = json.getString("dateType");
			initDate = json.getString("initDate");
			minDate = json.getString("minDate");
			maxDate = json.getString("maxDate");
			_interval = json.getString("interval");
			// callback, dateType, initDate, minDate, maxDate and interval are required; lang is
			// optional and defaults to "".
			lang = json.has("lang")?json.getString("lang"):"";
			
			result.put("status", "PROCESSING");
			// interval must be a decimal integer string such as "1". Any missing key or unparsable
			// interval returns {"status":"FAIL","error":"failed."} and opens no picker.
			interval = Integer.parseInt(_interval);
			
		} catch (Exception e) {						
			e.printStackTrace();
			try {
				result.put("status", "FAIL");
				result.put("error", "failed.");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return result.toString();
		}
		
		// Copied into final locals so that the anonymous runnable can capture them.
		final String __callback = callback;
		final String __initDate = initDate;
		final String __minDate = minDate;
		final String __maxDate = maxDate;
		final String __dateType = dateType;
		final int __interval = interval;
		final String __langSet = lang;
		
		callerObject.runOnUiThread( new Runnable() {
			public void run(){
				// dateType strings map to picker codes: HM12 to 1, HM24 to 2, YMD to 3, YM to 4,
				// MMYYYY to 5, YYYY to 6, MM to 7, DD to 8 and DMY to 9. Matching is exact after
				// trimming, and any other value leaves 0.
				int type = 0;
				if(__dateType != null) {
					if(__dateType.trim().equals("HM12")){
						type = 1;
					}else if(__dateType.trim().equals("HM24")){
						type = 2;
					}else if(__dateType.trim().equals("YMD")){
						type = 3;
					}else if(__dateType.trim().equals("DMY")){
						type = 9;
					}else if(__dateType.trim().equals("YM")){
						type = 4;
					}else if(__dateType.trim().equals("MMYYYY")){
						type = 5;
					}else if(__dateType.trim().equals("YYYY")){
						type = 6;
					}else if(__dateType.trim().equals("MM")){
						type = 7;
					}else if(__dateType.trim().equals("DD")){
						type = 8;
					}
				}
				hideKeybord();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					// From API 11 on, showPicker receives false and 0 in the two positions where
					// wnRequestDatePickerEx passes true and its focus mode, plus the parsed
					// interval.
					DatePickerUtils.showPicker(callerObject, __callback, type, __initDate, __minDate, __maxDate, webView, false, 0, __interval, __langSet);
				}
				else
				{
					// Below API 11 the legacy picker returns its AlertDialog, which is added to
					// the history list like the other API 10 dialogs.
					AlertDialog dialog = DatePickerUtils.showPickerOld(callerObject, __callback, type, __initDate, __minDate, __maxDate, webView, false, 0, __interval, __langSet);
					AlertDialogHistoryManager.getListDialog().add(dialog);
				}
			}
		});
		return result.toString();
	}
	
	/**
	 * 
	 * @nohistory
	 * 
	 * @param jsonString
	 * 					
	 *  callBackFuncName : call back 함수 <br />
	 * 	type             : HM12, HM24, YMD, DMY, YM, MMYYYY, YYYY, MM, DD<br />
	 * 	initDate         : 초기 date 정보 <br />
	 * 	lowdate 		 : 최소 date 정보 <br />									                   
	 * 	maxdate 		 : 최대 date 정보 <br />
	 *  focusType        : PRESS / FOCUS <br />
	 *  lang             : 언어 설정 (선택) <br />
	 * @custom.status Done
	 * @custom.desc 날짜, 시간 선택 팝업창을 만든다. (javascript interface)
	 */
	public void wnRequestDatePickerEx(String jsonString)
	{
		// Any key not read before a JSONException keeps its "" default, because the exception is
		// only logged and the picker still opens. For example, without "type" the dateType code
		// below is 0.
		String callBackFuncName = ""; 
		String type = "";
		String initDate = "";
		String minDate = "";
		String maxDate = "";
		String focusType = "";
		String lang = "";
		
		try {
			JSONObject json = new JSONObject(jsonString);
			callBackFuncName = json.getString("callBackFuncName");
			type = json.getString("type");
			initDate = json.getString("initDate");
			// On this path the minimum and maximum come from the keys lowdate and maxdate, not
			// minDate and maxDate.
			minDate = json.getString("lowdate");
			maxDate = json.getString("maxdate");
			focusType = json.getString("focusType");
			// lang is optional and defaults to "".
			lang = json.has("lang")?json.getString("lang"):"";
			
		} catch (JSONException e) {						
			e.printStackTrace();
		}		
		
		final String __callBackFuncName = callBackFuncName;
		final String __initDate = initDate;
		final String __minDate = minDate;
		final String __maxDate = maxDate;
		final String __type = type;
		final String __focusType = focusType;
		final String __langSet = lang;
		
		callerObject.runOnUiThread( new Runnable() {
			public void run(){
				// Same string-to-code table as wn2PopupRequestDatePicker; an unknown or empty type
				// gives 0.
				int dateType = 0;
				if(__type != null) {
					if(__type.trim().equals("HM12")){
						dateType = 1;
					}else if(__type.trim().equals("HM24")){
						dateType = 2;
					}else if(__type.trim().equals("YMD")){
						dateType = 3;
					}else if(__type.trim().equals("DMY")){
						dateType = 9;
					}else if(__type.trim().equals("YM")){
						dateType = 4;
					}else if(__type.trim().equals("MMYYYY")){
						dateType = 5;
					}else if(__type.trim().equals("YYYY")){
						dateType = 6;
					}else if(__type.trim().equals("MM")){
						dateType = 7;
					}else if(__type.trim().equals("DD")){
						dateType = 8;
					}
				}
				
				// focusType FOCUS gives 1, PRESS gives 2, and anything else 0.
				int focusMode = 0;
				if(__focusType != null){
					if(__focusType.trim().equals("FOCUS")){
						focusMode = 1;
					}else if(__focusType.trim().equals("PRESS")){
						focusMode = 2;
					}
				}
				
				hideKeybord();
				// Unlike wn2PopupRequestDatePicker, this always uses showPicker whatever the API
				// level, passes true and the focus mode, fixes the interval argument at 0, and
				// returns nothing to the caller.
				DatePickerUtils.showPicker(callerObject, __callBackFuncName, dateType, __initDate, __minDate, __maxDate, webView, true, focusMode, 0, __langSet);
			}
		});
	}
}

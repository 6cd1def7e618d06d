/*
 * Starts the next screen for a navigation request and handles going back through the activity
 * history. moveActivity picks or builds an Intent from the target index, adds one launch flag from
 * the action type, attaches the Parameters as the "PARAMS" extra, and starts it for a result. The
 * actionHistoryBack overloads mark an activity with the back animation and RESULT_OK, store the
 * back parameter in CommonLibHandler, and finish it on the UI thread. The intent and caller
 * activity persist in fields between calls, and the first two back overloads post through
 * callerActivity, which only moveActivity or the third overload sets.
 */
package m.client.android.library.core.control;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.IParameterManageable;
import m.client.android.library.core.view.MainActivity;

public abstract class AbstractController {
	protected int nCurrentActInx = LibDefinitions.libactivities.ACTY_MAIN;
	/**
	 * True only when the default case reuses the caller's Intent; the CLEAR_TOP branch then takes
	 * the target name from its component.
	 */
	private boolean nativeActivity;
	/**
	 * Persists between calls, so a case that builds no intent keeps the previous one.
	 */
	Intent intent = null;
	/**
	 * Set by moveActivity and used by the actionHistoryBack overloads to post work to the UI
	 * thread.
	 */
	private Activity callerActivity = null;

	/**
	 * 다음 화면 인덱스와 액션 타입에 맞게 Intent를 구성하여 액티비티를 실행한다.
	 */
	protected void moveActivity(Intent intent, int nextActivityIdx, int actionType, Activity currentActivity, String cleartop_ani,Parameters parameters){
		Logger.print("nextActivityIdx : "+nextActivityIdx);
		this.nCurrentActInx = nextActivityIdx;
		callerActivity = currentActivity;
		nativeActivity = false;
		
		// Most cases break to the shared flag, extras and start code below. 61456 and
		// ACTY_WEBBROWSER start their own activity and return. The default case reuses the
		// caller's intent.
		switch(nextActivityIdx){
		// currentActivity must be an AbstractActivity with TakePhoto_URI set. Only a TakePhoto_Direction of
		// "FRONT" selects the front camera; any other value, or none, selects the rear one.
		case LibDefinitions.libactivities.ACTY_TAKE_PHOTO:
			this.intent = new Intent("android.media.action.IMAGE_CAPTURE");
			
			m.client.android.library.core.view.AbstractActivity preActivity = (m.client.android.library.core.view.AbstractActivity)currentActivity;
			m.client.android.library.core.common.Parameters parmas = preActivity.getParameters();
			String direction = (String)parmas.getParam("TakePhoto_Direction");
			
			if("FRONT".equals(direction)){
				this.intent.putExtra("camerasensortype", 2);
		        this.intent.putExtra("android.intent.extras.CAMERA_FACING", 1); // 전면카메라
		        
			}else{
				this.intent.putExtra("camerasensortype", 1);
		        this.intent.putExtra("android.intent.extras.CAMERA_FACING", 0); // 후면카메라
			}

			String photouri = (String)preActivity.getParameters().getParam("TakePhoto_URI");
			
			// TakePhoto_URI must be present, since equals is called on it; "" leaves EXTRA_OUTPUT
			// unset.
			if(!photouri.equals("")) {
				File _cachefile = null;
				_cachefile = new File(photouri);
				// Creates the parent directory so the capture can be written to this path.
				_cachefile.getParentFile().mkdirs();

				Uri imageUri;
				
				imageUri = FileUtil.getUri(currentActivity, photouri);
				
				this.intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				this.intent.putExtra("return-data", true);
			}
			
			
			break;
		case LibDefinitions.libactivities.ACTY_TAKE_MOVIE:
			this.intent = new Intent("android.media.action.VIDEO_CAPTURE");

			m.client.android.library.core.view.AbstractActivity preActivity2 = (m.client.android.library.core.view.AbstractActivity)currentActivity;
			m.client.android.library.core.common.Parameters parmas2 = preActivity2.getParameters();
			// Same rule as for photos: only "FRONT" selects the front camera extras.
			String direction2 = (String)parmas2.getParam("TakeMovie_Direction");
			
			if("FRONT".equals(direction2)){
				this.intent.putExtra("camerasensortype", 2);
		        this.intent.putExtra("android.intent.extras.CAMERA_FACING", 1); // 전면카메라
			}else{
				this.intent.putExtra("camerasensortype", 1);
		        this.intent.putExtra("android.intent.extras.CAMERA_FACING", 0); // 후면카메라
			}

			String uri = (String)preActivity2.getParameters().getParam("TakeMovie_URI");
			
			if("COMMON".equals(uri)) {
				File _cachefile = null;
				_cachefile = new File(uri);
				_cachefile.mkdirs();

				Uri outputFileUri = FileUtil.getUri(currentActivity, uri);
				
				this.intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
				this.intent.putExtra("return-data", true);
			}
			
			
			break;
		case LibDefinitions.libactivities.ACTY_SUB:

			// No intent is built here, so the steps below use this.intent as an earlier call left
			// it.
			break;

		case LibDefinitions.libactivities.ACTY_VOICE_PICKER:
			this.intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
			break;

		case 61456:
			Class clsMusicPlayer;
			try {
				// TARGET_URL names the activity class. Class.forName is tried first, and
				// ClassManager resolves the name when that throws. parameters must be non-null,
				// because it is read here before the check below.
				clsMusicPlayer = Class.forName((String)parameters.getParam("TARGET_URL"));
			} catch (Exception e) {
				clsMusicPlayer = ClassManager.getClass(currentActivity.getApplicationContext(), (String)parameters.getParam("TARGET_URL"));
			}
			
			this.intent = new Intent(currentActivity, clsMusicPlayer);
			this.intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			if(parameters != null){
				parameters.putParam("ANI_TYPE", cleartop_ani);
				parameters.putParam("ACTION_TYPE", String.valueOf(actionType));
				this.intent.putExtra("PARAMS", parameters);
			}
			// This path skips the action-type flags, the orientation handling and the loading
			// progress, and uses 61456 as the request code.
			currentActivity.startActivityForResult(this.intent, nextActivityIdx);
			CommonLibUtil.activityAnimation("NONE", currentActivity);
			
			return;
		case LibDefinitions.libactivities.ACTY_TAKE_VOICE:
			// callerActivity here is the currentActivity stored above.
			this.intent = new Intent(currentActivity, ClassManager.getClass(callerActivity.getApplicationContext(), "AudioRecoderActivity"));
			
			break;
		case LibDefinitions.libactivities.ACTY_WEBBROWSER :
			this.intent = new Intent(Intent.ACTION_VIEW);
			String url = (String)parameters.getParam("url");
			
			// url must be present. A value not starting with "http" (which also admits "https") is
			// logged, and nothing starts. The browser is started without a result request, flags
			// or the PARAMS extra.
			if (!url.startsWith("http")) {
				PLog.e("AbstractController", "URI Schema not found");
				return;
			}
			this.intent.setData(Uri.parse(url));
			currentActivity.startActivity(this.intent);
			
			return;

		case LibDefinitions.libactivities.ACTY_LISTIMAGE1:
			this.intent = new Intent(currentActivity, ClassManager.getClass(callerActivity.getApplicationContext(), "ImageList1Activity"));
			
			// Options come from the current activity's own Parameters, not the parameters
			// argument; an absent one goes in as a null extra.
			Parameters p = ((AbstractActivity)currentActivity).getParameters();
			
			//mediaType, detailMode, zoomMode, columns, maxCount, path
			String mediaType = (String)p.getParam("mediaType");
			String detailMode = (String)p.getParam("detailMode");
			String zoomMode = (String)p.getParam("zoomMode");
			String columns = (String)p.getParam("columns");
			String maxCount = (String)p.getParam("maxCount");
			String path = (String)p.getParam("path");
			
			this.intent.putExtra("mediaType", mediaType);
			this.intent.putExtra("detailMode", detailMode);
			this.intent.putExtra("zoomMode", zoomMode);
			this.intent.putExtra("columns", columns);
			this.intent.putExtra("maxCount", maxCount);
			this.intent.putExtra("path", path);
			
			break;

		case LibDefinitions.libactivities.ACTY_LISTIMAGE2:
			this.intent = new Intent(currentActivity, ClassManager.getClass(callerActivity.getApplicationContext(), "ImageList2Activity"));
			
			break;

		case LibDefinitions.libactivities.ACTY_TRANSPARENT:
			
			Class<?> clsTransparent = ClassManager.getClass(currentActivity.getApplicationContext(), "TransparentActivity");
			
			this.intent = new Intent(currentActivity, clsTransparent);				
			
			break;
		case LibDefinitions.libactivities.ACTY_MAIN:

			// m_bIsOldVersion selects which main screen class name ClassManager resolves.
			if (CommonLibHandler.getInstance().m_bIsOldVersion)
				this.intent = new Intent(currentActivity, ClassManager.getClass(callerActivity.getApplicationContext(), "MainActivity"));
			else
				this.intent = new Intent(currentActivity, ClassManager.getClass(callerActivity.getApplicationContext(), "BaseActivity"));
			
			break;	
			
		case LibDefinitions.libactivities.ACTY_VIDEO_VIEW:	
			this.intent = new Intent(currentActivity, ClassManager.getClass(callerActivity.getApplicationContext(), "MediaPlayActivity"));
			break;
		    
	    case LibDefinitions.libactivities.ACTY_IMAGE_PICKER:
			this.intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			break;
	
	    case LibDefinitions.libactivities.ACTY_MOVIE_PICKER:
			this.intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			this.intent.setType("video/*");
			break;
	
		case LibDefinitions.libactivities.ACTY_ALL_PICKER:
			this.intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			this.intent.setType("*/*");
			this.intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
			break;

		case LibDefinitions.libactivities.ACTY_AUDIO_PLAY:
			this.intent = new Intent(Intent.ACTION_VIEW);
			this.intent.setDataAndType(Uri.parse((String)parameters.getParam("url")), "audio/*");
			// The url is read first. Clearing parameters then skips the PARAMS extra and the
			// orientation step below.
			parameters = null;
			break;
			
		default:

			// The caller supplies the Intent. For CLEAR_TOP it needs an explicit component, since
			// the class name is read from it.
			CommonLibHandler.getInstance().willMoveOtherActivity = true;
			
			// 개별 액티비티에서 넘겨준 Intent를 그대로 사용
			nativeActivity = true;
			this.intent = intent;
			
			break;
		}
		

		// An action type not listed keeps flags at 0, so addFlags below adds nothing.
		int flags = 0;
		switch(actionType){
		case LibDefinitions.constants.ACTY_SINGLE_TOP:
			flags = Intent.FLAG_ACTIVITY_SINGLE_TOP;
			break;
		case LibDefinitions.constants.ACTY_NEW_TASK:
			flags = Intent.FLAG_ACTIVITY_NEW_TASK;
			break;
		case LibDefinitions.constants.ACTY_NO_HISTORY:
			flags = Intent.FLAG_ACTIVITY_NO_HISTORY;
			break;
		case LibDefinitions.constants.ACTY_REORDER_TO_FRONT:
			flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
			break;
		case LibDefinitions.constants.ACTY_CLEAR_TOP:
			
			boolean isCheckTop = false;
			String topActivityScreenName = null;
			
			// The target name is the component class for a reused Intent; otherwise it is
			// TARGET_URL passed through Utils.makePath, and parameters must then be non-null.
			if(nativeActivity)
				 topActivityScreenName = this.intent.getComponent().getClassName();
			else
				topActivityScreenName = Utils.makePath(((String)parameters.getParam("TARGET_URL")).trim());
			
			AbstractActivity aa = null;
			// Any failure here, such as a top activity that is not an AbstractActivity, is printed
			// and leaves isCheckTop false, so the target is launched anew.
			try{		
				aa = (AbstractActivity)ActivityHistoryManager.getInstance().getTopActivity();	/* ActivityHistory 이 비어있는 상황에서 NPE가 발생 */
				if(aa.screenName.equals(topActivityScreenName))
					isCheckTop = true;
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			// When the target is already on top, nothing is started. PARAMETERS becomes the back
			// parameter, the top activity gets BK_ANI_TYPE, and only the animation runs before the
			// return.
			if(isCheckTop){
				CommonLibHandler.getInstance().setBackParameter((String)parameters.getParam("PARAMETERS")); 
				
				aa =  (AbstractActivity)ActivityHistoryManager.getInstance().getTopActivity();
				aa.getParameters().putParam("BK_ANI_TYPE", cleartop_ani);
				
				if(!isCheckTop && (!(aa instanceof MainActivity) || !aa.screenName.equals(topActivityScreenName)))
				{
					callerActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(cleartop_ani != null && cleartop_ani.equals("DEFAULT"))
								CommonLibUtil.activityAnimation("SLIDE_RIGHT", callerActivity);
							else
								CommonLibUtil.activityAnimation(cleartop_ani, callerActivity);
						}
					});
					
					return;
				}

				final AbstractActivity topAct = aa;
				callerActivity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// "DEFAULT" maps to SLIDE_RIGHT; any other name, or null, is passed on
						// unchanged.
						if(cleartop_ani != null && cleartop_ani.equals("DEFAULT"))
							CommonLibUtil.activityAnimation("SLIDE_RIGHT", topAct);
						else
							CommonLibUtil.activityAnimation(cleartop_ani, topAct);
					}
				});
				
				return; 
			}
			
			// Otherwise the target is launched with CLEAR_TOP, and SHOULD_REMOVE_ACTS="Y" travels
			// inside PARAMS.
			parameters.putParam("SHOULD_REMOVE_ACTS", "Y");
			flags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
			
			break;
		default:
			break;
		}
		this.intent.addFlags(flags);

			

		if (parameters != null) {

			String ori = (String) parameters.getParam("ORIENT_TYPE");
			String isStart = (String) parameters.getParam("IS_START_PAGE");

			// ORIENT_TYPE is replaced by the global orientation unless IS_START_PAGE is "true" in
			// any case. The replacement happens only when ORIENT_TYPE is missing or empty, or is
			// "DEFAULT" while the global value is not. With global "PORTRAIT", null or "DEFAULT"
			// becomes "PORTRAIT" and "LANDSCAPE" stays. With global "DEFAULT", "DEFAULT" stays.
			if((isStart == null || !Boolean.parseBoolean(isStart) ) && (ori == null || ori.equals("") || (!CommonLibHandler.getInstance().g_Orientation.equalsIgnoreCase("DEFAULT") && ori.equalsIgnoreCase("DEFAULT")))){
				parameters.putParam("ORIENT_TYPE", CommonLibHandler.getInstance().g_Orientation);
			}
			
			parameters.putParam("ANI_TYPE", cleartop_ani);
			parameters.putParam("ACTION_TYPE", String.valueOf(actionType));
			// The caller's own Parameters object receives ANI_TYPE and ACTION_TYPE and then goes
			// in as a Serializable extra.
			this.intent.putExtra("PARAMS", parameters);
		}
		// The caller's orientation travels as PRE_ACT_ORI.
		this.intent.putExtra("PRE_ACT_ORI", currentActivity.getResources().getConfiguration().orientation);
		CommonLibUtil.showLoadingProgress(currentActivity);
		// The request code is the target index, which the caller gets back in onActivityResult.
		currentActivity.startActivityForResult(this.intent,nextActivityIdx);

				
	}

	
	/**
	 * Works on the top history activity: it sets RESULT_OK with no data and stores this object's
	 * unencoded query string as the back parameter. With at most one activity in history it only
	 * logs and finishes nothing. Otherwise it finishes the top activity through callerActivity,
	 * which must already be set, and uses aniType without mapping "DEFAULT".
	 */
	public void actionHistoryBack(final Parameters nxtpage_btnParams, final String aniType){
 		Object _obh = ActivityHistoryManager.getInstance().getTopActivity();
		((IParameterManageable)_obh).getParameters().putParam("BK_ANI_TYPE", aniType);
		((Activity)_obh).setResult(Activity.RESULT_OK, null);
		CommonLibHandler.getInstance().setBackParameter(nxtpage_btnParams.getParamString()); 
		final Object activity = _obh;
	
		if(ActivityHistoryManager.getInstance().getActivityHistoryCount()<=1){
			Logger.e("last page");
		}else{
			callerActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((Activity)activity).finish();
					CommonLibUtil.activityAnimation(aniType, (Activity)activity);				
				}
			});
			
			
		}
		
	}



	/**
	 * Same as the Parameters overload, but it stores btn_parameters as given, returns an empty
	 * Intent as result data, and maps "DEFAULT" to SLIDE_RIGHT; aniType must be non-null for that
	 * check.
	 */
	public void actionHistoryBack(final String btn_parameters, final String aniType){

		Object _obh = ActivityHistoryManager.getInstance().getTopActivity();
		((IParameterManageable)_obh).getParameters().putParam("BK_ANI_TYPE", aniType);
		Intent intent = new Intent();
		((Activity)_obh).setResult(Activity.RESULT_OK,intent);
		CommonLibHandler.getInstance().setBackParameter(btn_parameters); 
		final Object activity = _obh;
	
		if(ActivityHistoryManager.getInstance().getActivityHistoryCount()<=1){
			Logger.e("last page");
		}else{
			callerActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					((Activity)activity).finish();
					CommonLibUtil.activityAnimation(aniType.equals("DEFAULT")?"SLIDE_RIGHT":aniType, (Activity)activity);
				
				}
			});
		}
		
		
		
	}
	
	
	/**
	 * Acts on the given activity instead of the history top.
	 */
	public void actionHistoryBack(final Activity activity, final String btn_parameters, final String aniType){

		((IParameterManageable)activity).getParameters().putParam("BK_ANI_TYPE", aniType);
		Intent intent = new Intent();
		activity.setResult(Activity.RESULT_OK,intent);
		CommonLibHandler.getInstance().setBackParameter(btn_parameters); 
	
		if(ActivityHistoryManager.getInstance().getActivityHistoryCount()<=1){
			Logger.e("last page");
		}else{
			// With no caller recorded, the top history activity is used and kept in callerActivity
			// for later calls.
			if(callerActivity==null)
			{
				Logger.i("caller activity historyback [0x01]");
				callerActivity = ActivityHistoryManager.getInstance().getTopActivity();
			}
			
			if(callerActivity!=null){
				Logger.i("caller activity historyback");
				callerActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						if(activity!=null){
							Logger.i("activity finish");
							activity.finish();
							// "DEFAULT" becomes SLIDE_RIGHT only when m_iDefaultAnimation is 1;
							// otherwise aniType, including "DEFAULT", is passed on unchanged.
							if(aniType.equals("DEFAULT") && CommonLibHandler.getInstance().m_iDefaultAnimation == 1){
								CommonLibUtil.activityAnimation("SLIDE_RIGHT", activity);
							}else{
								CommonLibUtil.activityAnimation(aniType,activity);
							}
						}
					}
				});
			}
		}
		
	}
	
	/**
	 * Declared for subclasses; this class calls neither overload.
	 */
	public abstract void actionMoveActivity(int nextActivityIdx, int actionType, Activity currentActivity, String cleartop_ani, Parameters parameters) ; 
	public abstract void actionMoveActivity(int nextActivityIdx, int actionType, Activity currentActivity, String cleartop_ani, Parameters parameters, String customAniType); 
}

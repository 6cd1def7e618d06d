/*
 * Bridges JavaScript requests from a WebView to native media features: playback, photo, video and
 * voice capture, media pickers, listing and deleting stored media, copying a file into the album,
 * resizing images, reading file metadata and starting an image crop screen. Many entry points
 * parse a JSON request, then put callback names and options into the calling activity's Parameters
 * and ask the library controller to move to a library activity. Listing and removal methods pick a
 * base media folder from the category and the privacy flag, then check that the resolved target
 * stays inside that folder. They report back by loading a "javascript:callback(...)" URL on the UI
 * thread. Several JSON-returning entry points answer PROCESSING when work continues elsewhere, and
 * FAIL with an error text when parsing or setup throws.
 */
package m.client.library.addon.media;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileIoUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;
import m.client.library.addon.media.crop.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is bound to the activity and WebView passed to the constructor, inherited as
 * callerObject and webView. Every JavaScript callback in this class is delivered by calling
 * webView.loadUrl inside callerObject.runOnUiThread, because WebView calls belong on the UI
 * thread.
 */
public class WNInterfaceMedia extends AbstractInterface {
	/**
	 * Banner strings written to the warning log by the first constructor call in a process.
	 */
	String version = "version  \t\t[ 2.1.4.14 ]";
	String date = "release_date \t[ 2016.08.04 ]";
	String name = "name\t\t\t[ addon Media]";
	
	private static final int REQUEST_MEDIA_STATE = 0;	
	/**
	 * Static, so the banner is logged once per process rather than once per instance; the
	 * constructor sets it right after logging.
	 */
	private static boolean isPrintLog;
	public static final String[] PERMISSIONS = {"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.WRITE_EXTERNAL_STORAGE"};
	
	public WNInterfaceMedia(AbstractActivity _actObj, WebView _webView) {
		super(_actObj, _webView);	
		if(!isPrintLog) {
			Logger.w(version);
			Logger.w(date);
			Logger.w(name);
			isPrintLog = true;
		}
	}
	
	/**
	 * Alias that forwards both arguments unchanged to wn2ShowVideo.
	 */
	public void wnShowVideo(String strPathName, String privacy){
		this.wn2ShowVideo(strPathName, privacy);
	}
	
	/*************************************** media play ****************************************/

	public String wn2MediaPlay(String reqJson) {
		// Parses {"path","playType"} and hands off to a player; both keys are required when the
		// request is non-empty, and a missing key throws JSONException, which turns the reply into
		// FAIL with the exception message. The reply is PROCESSING even when playback does
		// nothing: an empty request leaves path and privacy as "", the video branch matches no
		// playType and returns quietly.
		JSONObject resultJson = new JSONObject();
		try {
			resultJson.put("status", "PROCESSING");
			String path = "";
			String privacy = "";
			if(!TextUtils.isEmpty(reqJson)){
				JSONObject reqObject = new JSONObject(reqJson);
				path = reqObject.getString("path");
				privacy = reqObject.getString("playType");
			}
			// Routing is a plain substring test on the whole path: "/media/audio/a.mp3" goes to
			// the audio player, while "" and any path without "audio" go to the video branch.
			if (path.contains("audio")) {
				this.wn2PlayAudio(path, privacy);
			} else {
				this.wn2ShowVideo(path, privacy);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				resultJson.put("status", "FAIL");
				resultJson.put("error", "Error Message: " + e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return resultJson.toString();
	}

	/**
	 * Only the exact values NATIVE, WEB and YOUTUBE do anything; any other playType, including
	 * null or "", returns without effect and without a callback.
	 */
	public void wn2ShowVideo(String strPathName, String privacy) {

		if ("NATIVE".equals(privacy)) {

			Parameters moveParams = new Parameters();
			java.lang.String videoUrl = strPathName;
			if (CommonLibUtil.isLocalSchema(strPathName)) {
				videoUrl = "file://" + IOUtils.getRealPath(this.callerObject, strPathName);
				
			}
			moveParams.putParam("url", videoUrl);
			// Unlike the capture methods, the url travels in its own Parameters object given to
			// the move, not in the caller's Parameters.
			CommonLibHandler.getInstance().getController().actionMoveActivity(LibDefinitions.libactivities.ACTY_VIDEO_VIEW, CommonLibUtil.getActionType(null), callerObject, null, moveParams);

		} else if ("WEB".equals(privacy) || "YOUTUBE".equals(privacy)) {
			this.wnInternalWebBrowserCall(strPathName, "UTF-8");
		}
	}

	/**
	 * Same handling as wn2PlayAudio: NATIVE opens the audio player activity, WEB opens the
	 * internal browser, and YOUTUBE or any other value is ignored.
	 */
	public void wnPlayAudio(String strPathName, String privacy) {

		if ("NATIVE".equals(privacy)) {

			Parameters moveParams = new Parameters();
			java.lang.String videoUrl = strPathName;
			if (CommonLibUtil.isLocalSchema(strPathName)) {
				videoUrl = "file://" + IOUtils.getRealPath(this.callerObject, strPathName);
			}
			
			moveParams.putParam("url", videoUrl);
			CommonLibHandler.getInstance().getController().actionMoveActivity(LibDefinitions.libactivities.ACTY_AUDIO_PLAY, CommonLibUtil.getActionType(null), callerObject, null, moveParams);

		} else if ("WEB".equals(privacy)) {
			this.wnInternalWebBrowserCall(strPathName, "UTF-8");
		}
	}

	/**
	 * Target of wn2MediaPlay for audio paths; the logic matches wnPlayAudio line for line.
	 */
	public void wn2PlayAudio(String strPathName, String privacy) {
		
		if ("NATIVE".equals(privacy)) {
			Parameters moveParams = new Parameters();
			java.lang.String videoUrl = strPathName;
			if (CommonLibUtil.isLocalSchema(strPathName)) {
				videoUrl = "file://" + IOUtils.getRealPath(this.callerObject, strPathName);
			}
			
			moveParams.putParam("url", videoUrl);
			
			
			CommonLibHandler.getInstance().getController().actionMoveActivity(LibDefinitions.libactivities.ACTY_AUDIO_PLAY, CommonLibUtil.getActionType(null), callerObject, null, moveParams);
		} else if ("WEB".equals(privacy)) {
			this.wnInternalWebBrowserCall(strPathName, "UTF-8");
		}
	}

	/**
	* wnTakePhoto
	* Parameters Funcion
	* 1. file path
	* 2. Call Back Function
	* 3. file name
	**/
	
	
	public void wnTakePhoto(
			/*1*/String path,
			/*2*/String callbackFunction,
			/*3*/String fileName)
	{
		// Three-argument form: privacy "NO" makes wn2TakePhoto choose EXTERNAL storage.
		wnTakePhoto(path, callbackFunction, fileName, "NO");
	}
	
	public void wnTakePhoto(
			/*1*/String path,
			/*2*/String callbackFunction,
			/*3*/String fileName,
			/*4*/String privacy)
	{
		wn2TakePhoto(path, callbackFunction, fileName, privacy);
	}
	
	/**
	 * Prepares a photo capture: releases any held camera, derives the output path, stores
	 * callback, output path and storage choice in the caller's Parameters, then moves to the
	 * take-photo activity. A null or empty path becomes "/". The special path "COMMON" switches
	 * from a numbered name under a folder to a media path built from fileName with ".jpg".
	 */
	public void wn2TakePhoto(
			/*1*/String path,
			/*2*/String callbackFunction,
			/*3*/String fileName,
			/*4*/String privacy)
	{
		// A camera still held in the shared static CommonLibHandler.camera is released and cleared
		// first, so the capture activity can open the device itself.
		if (CommonLibHandler.camera != null) {
			CommonLibHandler.camera.release();
			CommonLibHandler.camera = null;
		}

		if (TextUtils.isEmpty(path)) {
			path = "/";
		}

		String out = "";
		if (!"COMMON".equals(path)) {
			out = CommonLibUtil.getNameWithNumber(path, "PHOTO", fileName);
			// replaceAll takes a regex and collapses each doubled slash, e.g. "/trip//img.jpg"
			// becomes "/trip/img.jpg" when the folder already ends with "/".
			out = out.replaceAll("//", "/");	
		} else {
			out = CommonLibUtil.getMeidaPath(fileName, ".jpg", "Y");
		}
		// Callback name and output path go into the caller's Parameters because the move below
		// passes null for its Parameters argument.
		this.callerObject.getParameters().putParam("TakePhoto_Callback", callbackFunction);
		this.callerObject.getParameters().putParam("TakePhoto_URI", out);
		// Any non-null privacy other than "" and "NO" selects INTERNAL, e.g. "YES" or "Y"; null,
		// "" and "NO" select EXTERNAL. The same test is repeated across this class.
		if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
			this.callerObject.getParameters().putParam("TARGET_STORAGE", "INTERNAL");
		} else {
			this.callerObject.getParameters().putParam("TARGET_STORAGE", "EXTERNAL");
		}
		CommonLibHandler.getInstance().getController().actionMoveActivity(LibDefinitions.libactivities.ACTY_TAKE_PHOTO, CommonLibUtil.getActionType(null), callerObject, null, null);
	}
	
	public void wnTakeMovie(
			/*1*/String path,
			/*2*/String callbackFunction,
			/*3*/String fileName)
	{
		wnTakeMovie(path, callbackFunction, fileName, "NO");
	}
	
	public void wnTakeMovie(
			/*1*/String path,
			/*2*/String callbackFunction,
			/*3*/String fileName,
			/*4*/String privacy)
	{
		wn2TakeMovie(path, callbackFunction, fileName, privacy);
	}
	
	/**
	 * Movie counterpart of wn2TakePhoto with the same camera release, path numbering, Parameters
	 * keys (TakeMovie_*) and privacy rule.
	 */
	public void wn2TakeMovie(
			/*1*/String path,
			/*2*/String callbackFunction,
			/*3*/String fileName,
			/*4*/String privacy)
	{
		if (CommonLibHandler.camera != null) {
			CommonLibHandler.camera.release();
			CommonLibHandler.camera = null;
		}

		// Here path must be non-null, since length() is called directly; wn2TakePhoto accepts null
		// through TextUtils.isEmpty.
		if (path.length() == 0) {
			path = "/";
		}

		String out = "";

		if (!"COMMON".equals(path)) {			
			out = CommonLibUtil.getNameWithNumber(path, "MOVIE", fileName);
			out = out.replaceAll("//", "/");	
		} else {
			// For COMMON the file name is stored exactly as given, with no folder, numbering or
			// extension added, unlike the photo case.
			out = fileName;
		}
		this.callerObject.getParameters().putParam("TakeMovie_Callback", callbackFunction);
		this.callerObject.getParameters().putParam("TakeMovie_URI", out);
		
		if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
			this.callerObject.getParameters().putParam("TARGET_STORAGE", "INTERNAL");			
		} else {
			this.callerObject.getParameters().putParam("TARGET_STORAGE", "EXTERNAL");
		}
		CommonLibHandler.getInstance().getController().actionMoveActivity(LibDefinitions.libactivities.ACTY_TAKE_MOVIE, CommonLibUtil.getActionType(null), callerObject, null, null);	
	}

	public void wnInternalWebBrowserCall(String url, String encoding) {
		Logger.i("url :  "+url+"encoding : " + encoding);
		StringBuffer result = new StringBuffer();
		try {
			StringTokenizer tokens = new StringTokenizer(url, "?");
			result.append(tokens.nextToken());
			result.append("?");

			if (tokens.hasMoreTokens()) {
				tokens = new StringTokenizer(tokens.nextToken(), "&");

				StringBuffer temp = new StringBuffer();
				while (tokens.hasMoreTokens()) {
					String param = tokens.nextToken();

					// A parameter with no '=' makes substring throw; the catch logs it and the URL
					// built so far, the base plus "?", is opened instead.
					String key = param.substring(0, param.indexOf('='));
					String value = param.substring(param
							.indexOf('=') + 1);

					temp.append(key);
					temp.append("=");
					temp.append(URLEncoder.encode(value, encoding));
					temp.append("&");
				}

				if (temp.length() > 0) {
					temp.deleteCharAt(temp.length() - 1);
				}
				result.append(temp.toString());
			}else{
				// With no query part, the "?" appended above is removed again, so "host/page"
				// stays "host/page".
				result.deleteCharAt(result.length() - 1);
			}
		} catch (Exception e) {
			PLog.printTrace(e);
		}

		String _url = result.toString();

		Parameters moveParams = new Parameters();
		moveParams.putParam("url", _url.startsWith("http") ? _url : "http://" + _url);
		// Uses action type 0 and the "SLIDE_LEFT" transition, unlike the other moves here, which
		// take CommonLibUtil.getActionType(null) and no transition.
		CommonLibHandler.getInstance().getController().actionMoveActivity(LibDefinitions.libactivities.ACTY_WEBBROWSER, 0, callerObject, "SLIDE_LEFT", moveParams);
	}

	
	/**
	 * The three-argument form forwards to wn2TakeVoice with privacy "NO"; the four-argument
	 * wnTakeVoice below has the same body as wn2TakeVoice.
	 */
	public void wnTakeVoice(		String userDir,			String fileName,			String completeFunction	)		{		wn2TakeVoice(userDir,fileName,completeFunction,"NO");	}		
	public void wnTakeVoice(		String userDir,			String fileName,			String completeFunction, 			String privacy	) {
		// An empty or null file name defaults to "sample_1"; the folder and name go to the
		// recorder as move Parameters, while the callback and storage choice go into the caller's
		// Parameters.
		if (TextUtils.isEmpty(fileName)) {
			fileName = "sample_1";
		}

		Parameters recorderParams = new Parameters();
		recorderParams.putParam("path", userDir);
		recorderParams.putParam("FileName", fileName);
		Log.d("NAVITE_INTERFACE", "TakeVoice_Callback:: " + completeFunction);
		this.callerObject.getParameters().putParam("TakeVoice_Callback", completeFunction);
		if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
			this.callerObject.getParameters().putParam("TARGET_STORAGE", "INTERNAL");			
		} else {
			this.callerObject.getParameters().putParam("TARGET_STORAGE", "EXTERNAL");
		}

		CommonLibHandler.getInstance().getController().actionMoveActivity(LibDefinitions.libactivities.ACTY_TAKE_VOICE, CommonLibUtil.getActionType(null), callerObject, null, recorderParams);
	}
	
	/**
	 * Parses {"path","filename","callback"} plus an optional "privacy" defaulting to "NO". A
	 * missing required key throws, is only printed, and no recorder starts and no callback runs.
	 */
	public void wn2MediaTakeVoice(String reqJsonStr) {
		try {

			String path = "";
			String filename = "";
			String completeFunc = "";
			String privacy = "NO";
			if(!TextUtils.isEmpty(reqJsonStr)){
				JSONObject reqJsonObject = new JSONObject(reqJsonStr);
				if(reqJsonObject.has("privacy")) 		privacy = reqJsonObject.getString("privacy");
				path = reqJsonObject.getString("path");
				filename = reqJsonObject.getString("filename");
				completeFunc = reqJsonObject.getString("callback");
			}
			
			this.wn2TakeVoice(path, filename, completeFunc, privacy);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void wn2TakeVoice(		String userDir,			String fileName,			String completeFunction	)		{		wn2TakeVoice(userDir,fileName,completeFunction,"NO");	}		
	public void wn2TakeVoice(		String userDir,			String fileName,			String completeFunction, 			String privacy	) {
		if (TextUtils.isEmpty(fileName)) {
			fileName = "sample_1";
		}

		Parameters recorderParams = new Parameters();
		recorderParams.putParam("path", userDir);
		recorderParams.putParam("FileName", fileName);
		Log.d("NAVITE_INTERFACE", "TakeVoice_Callback:: " + completeFunction);
		this.callerObject.getParameters().putParam("TakeVoice_Callback", completeFunction);
		if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
			this.callerObject.getParameters().putParam("TARGET_STORAGE", "INTERNAL");			
		} else {
			this.callerObject.getParameters().putParam("TARGET_STORAGE", "EXTERNAL");
		}

		CommonLibHandler.getInstance().getController().actionMoveActivity(LibDefinitions.libactivities.ACTY_TAKE_VOICE, CommonLibUtil.getActionType(null), callerObject, null, recorderParams);
	}
	
	/**
	 * Older picker entry. Both division strings must be non-null because trim() is called on them.
	 * SINGLE_CHOICE with PHOTO, MOVIE/VIDEO or VOICE opens the matching picker under its own
	 * callback key; MULTI_CHOICE supports PHOTO only. Any other combination returns without
	 * opening anything, so the callback is never called.
	 */
	public void wnGetCommonMediaFiles(String choiceDivision,	String mediaDivision,	String callbackFunction) {

		if ("SINGLE_CHOICE".equals(choiceDivision.trim())) {

			if ("PHOTO".equals(mediaDivision.trim())) {
				this.callerObject.getParameters().putParam("GetPhoto_Callback", callbackFunction);
				CommonLibHandler.getInstance().getController().actionMoveActivity(LibDefinitions.libactivities.ACTY_IMAGE_PICKER, CommonLibUtil.getActionType(null), callerObject, null, null);
			} else if ("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {
				this.callerObject.getParameters().putParam("GetMovie_Callback", callbackFunction);
				CommonLibHandler.getInstance().getController().actionMoveActivity(LibDefinitions.libactivities.ACTY_MOVIE_PICKER, CommonLibUtil.getActionType(null), callerObject, null, null);
			} else if ("VOICE".equals(mediaDivision.trim())) {
				this.callerObject.getParameters().putParam("GetVoice_Callback", callbackFunction);
				CommonLibHandler.getInstance().getController().actionMoveActivity(LibDefinitions.libactivities.ACTY_VOICE_PICKER, CommonLibUtil.getActionType(null), callerObject, null, null);
			}
		} else if ("MULTI_CHOICE".equals(choiceDivision.trim())) {

			if ("PHOTO".equals(mediaDivision.trim())) {		

				this.callerObject.getParameters().putParam("PhotoList_Callback", callbackFunction);
				CommonLibHandler.getInstance().getController().actionMoveActivity(LibDefinitions.libactivities.ACTY_LISTIMAGE1, CommonLibUtil.getActionType(null), callerObject, null, null);
			}
		}
	}	
	
	/**
	 * Parses a picker request. path, mode, mediaType and callback are required; path is read only
	 * to enforce that. maxCount is optional and defaults to "0". The reply is PROCESSING once a
	 * picker is chosen, or FAIL when a required key or the JSON itself is bad.
	 */
	public String wn2MediaPicker(String reqJson) {
		JSONObject resultJson = new JSONObject();
		try {
			resultJson.put("status", "PROCESSING");
			
			String choice_type = "";
			String media_type = "";
			String detailMode = "N";
			String maxCount = "0";			
			String zoomMode = "N";
			String callback = "";
			String columns = "3";
			boolean bNewReq = true; 
			if(!TextUtils.isEmpty(reqJson)){
				JSONObject reqObject = new JSONObject(reqJson);
				// required key; its value is not used
				reqObject.getString("path");
				choice_type = reqObject.getString("mode");
				media_type = reqObject.getString("mediaType");
				callback  = reqObject.getString("callback");		
				maxCount = getJsonString(reqObject, "maxCount", "0");				
				
				// The three keys zoom, column and detail mark a newer request. If any is absent,
				// the request is handled by wn2GetCommonMediaFiles_old, and bNewReq stops the new
				// dispatch from running with the partly read values.
				try{
					zoomMode = reqObject.getString("zoom"); 
					columns = reqObject.getString("column"); 
					detailMode = reqObject.getString("detail");
				}catch(Exception e){
					bNewReq = false;
					PLog.d("NAVITE_INTERFACE", "Old Version.");	
					this.wn2GetCommonMediaFiles_old(choice_type, media_type, maxCount, callback);					
				}				
			}
			
			// With an empty request, bNewReq stays true and the new dispatch runs with choice "",
			// columns "3", zoom "N", detail "N", maxCount "0" and callback "". Choice "" takes its
			// final else branch and opens the list activity.
			if(bNewReq){
				this.wn2GetCommonMediaFiles(choice_type, media_type, columns, zoomMode, detailMode, maxCount, callback);
			}
			
		} catch (Exception e) {			
			try {
				resultJson.put("status", "FAIL");
				resultJson.put("error", "Media picker is failed.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return resultJson.toString();
	}
	
	/**
	 * Returns the value of key as a string, or defaultValue when js is null or lacks the key.
	 * org.json's getString turns non-string values into text, e.g. a number 5 comes back as "5".
	 */
	private String getJsonString(JSONObject js, String key, String defaultValue)
	{
		String ret = defaultValue;
		if(js != null && js.has(key))
		{
			try {
				ret = js.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
				
		return ret;
	}
	
	/**
	 * Three-argument form; maxCount "0" is passed on.
	 */
	public void wn2GetCommonMediaFiles_old(String choiceDivision,	String mediaDivision,	String callbackFunction) {
		this.wn2GetCommonMediaFiles_old(choiceDivision, mediaDivision, "0", callbackFunction);
	}
	
	/**
	 * Legacy dispatch. It accepts SINGLE_CHOICE/SINGLE and MULTI_CHOICE/MULTI. Single mode sends
	 * PHOTO, MOVIE/VIDEO, VOICE and ALL to separate picker activities, each with its own callback
	 * key, and writes mediaType for the image and video cases. Unknown values open nothing and
	 * leave the callback uncalled.
	 */
	public void wn2GetCommonMediaFiles_old(String choiceDivision,	String mediaDivision,	String maxCount, String callbackFunction) {
		
		PLog.d("NAVITE_INTERFACE",  "choiceDivision: "+choiceDivision + ", mediaDivision: "+mediaDivision+", maxCount :" + maxCount);
		
		
		if ("SINGLE_CHOICE".equals(choiceDivision.trim()) || "SINGLE".equals(choiceDivision.trim())) {
			if ("PHOTO".equals(mediaDivision.trim())) {				
				this.callerObject.getParameters().putParam("mediaType", "single_image");
				this.callerObject.getParameters().putParam("GetPhoto_Callback", callbackFunction);
				CommonLibHandler.getInstance().getController().actionMoveActivity(LibDefinitions.libactivities.ACTY_IMAGE_PICKER, CommonLibUtil.getActionType(null), callerObject, null, null);
			} else if ("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {			
				this.callerObject.getParameters().putParam("mediaType", "single_video");
				this.callerObject.getParameters().putParam("GetMovie_Callback", callbackFunction);
				CommonLibHandler.getInstance().getController().actionMoveActivity(LibDefinitions.libactivities.ACTY_MOVIE_PICKER, CommonLibUtil.getActionType(null), callerObject, null, null);
			} else if ("VOICE".equals(mediaDivision.trim())) {
				this.callerObject.getParameters().putParam("GetVoice_Callback", callbackFunction);
				CommonLibHandler.getInstance().getController().actionMoveActivity(LibDefinitions.libactivities.ACTY_VOICE_PICKER, CommonLibUtil.getActionType(null), callerObject, null, null);
			} else if ("ALL".equals(mediaDivision.trim())) {
				this.callerObject.getParameters().putParam("GetMedia_Callback", callbackFunction);
				CommonLibHandler.getInstance().getController().actionMoveActivity(LibDefinitions.libactivities.ACTY_ALL_PICKER, CommonLibUtil.getActionType(null), callerObject, null, null);			
			}
			
		} else if ("MULTI_CHOICE".equals(choiceDivision.trim()) || "MULTI".equals(choiceDivision.trim())) {
			// In multi mode ALL is treated like PHOTO: the list activity is opened with mediaType
			// multi_image and the given maxCount.
			if ("PHOTO".equals(mediaDivision.trim()) || "ALL".equals(mediaDivision.trim())) {
				this.callerObject.getParameters().putParam("mediaType", "multi_image");
				this.callerObject.getParameters().putParam("PhotoList_Callback", callbackFunction);
				this.callerObject.getParameters().putParam("maxCount", maxCount);
				CommonLibHandler.getInstance().getController().actionMoveActivity(LibDefinitions.libactivities.ACTY_LISTIMAGE1, CommonLibUtil.getActionType(null), callerObject, null, null);
			}
		}	
	}
	
	public void wn2GetCommonMediaFiles(String choiceDivision,	String mediaDivision,	String columns,	String zoomMode, 
										String detailMode, String callbackFunction) {
		this.wn2GetCommonMediaFiles(choiceDivision,  mediaDivision,  columns,	 zoomMode, 
										 detailMode,  "0",  callbackFunction);
	}
	
	/**
	 * Newer dispatch. detailMode, zoomMode, columns and maxCount are written to the caller's
	 * Parameters first, whatever the branch. Single VOICE and single ALL open their own pickers.
	 * Every other combination, including unknown choice or media values, ends at the list activity
	 * with the callback under PhotoList_Callback.
	 */
	public void wn2GetCommonMediaFiles(String choiceDivision,	String mediaDivision,	String columns,	String zoomMode, 
										String detailMode, String maxCount, String callbackFunction) {
		
		PLog.d("NAVITE_INTERFACE",  "choiceDivision: "+choiceDivision + ", mediaDivision: "+mediaDivision+", maxCount : " + maxCount);
		
		this.callerObject.getParameters().putParam("detailMode", detailMode);
		this.callerObject.getParameters().putParam("zoomMode", zoomMode);
		this.callerObject.getParameters().putParam("columns", columns);
		this.callerObject.getParameters().putParam("maxCount", maxCount);
		
		// true when the picker list activity is to be opened
		boolean bConfirm = false; 
		if ("SINGLE_CHOICE".equals(choiceDivision.trim()) || "SINGLE".equals(choiceDivision.trim())) {
			if ("PHOTO".equals(mediaDivision.trim())) {				
				this.callerObject.getParameters().putParam("mediaType", "single_image");
				bConfirm = true;
			} else if ("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {			
				this.callerObject.getParameters().putParam("mediaType", "single_video");
				bConfirm = true;
			} else if ("VOICE".equals(mediaDivision.trim())) {
				this.callerObject.getParameters().putParam("GetVoice_Callback", callbackFunction);
				CommonLibHandler.getInstance().getController().actionMoveActivity(LibDefinitions.libactivities.ACTY_VOICE_PICKER, CommonLibUtil.getActionType(null), callerObject, null, null);
			} else if ("ALL".equals(mediaDivision.trim())) {
				this.callerObject.getParameters().putParam("GetMedia_Callback", callbackFunction);
				CommonLibHandler.getInstance().getController().actionMoveActivity(LibDefinitions.libactivities.ACTY_ALL_PICKER, CommonLibUtil.getActionType(null), callerObject, null, null);			
			} else {
				// An unrecognised single-mode media type still opens the list activity, with no
				// mediaType written by this call.
				bConfirm = true;
			}
		} else {
			// Any choice that is not single lands here. mediaType multi_image is set only for
			// MULTI/MULTI_CHOICE with PHOTO or ALL, e.g. ("MULTI","VIDEO") opens the list without
			// setting mediaType.
			if (("MULTI_CHOICE".equals(choiceDivision.trim()) || "MULTI".equals(choiceDivision.trim()))
					&& ("PHOTO".equals(mediaDivision.trim()) || "ALL".equals(mediaDivision.trim()))) {
				this.callerObject.getParameters().putParam("mediaType", "multi_image");
			}
			bConfirm = true;
		}	
		
		if(bConfirm){
			this.callerObject.getParameters().putParam("PhotoList_Callback", callbackFunction);
			CommonLibHandler.getInstance().getController().actionMoveActivity(LibDefinitions.libactivities.ACTY_LISTIMAGE1, CommonLibUtil.getActionType(null), callerObject, null, null);
		}		
	}	
			
	
	public void wnGetMediaFolderInfo(	String folderPath,	String categoryDivision,	String callbackFunction) {
		this.wnGetMediaFolderInfo(folderPath,categoryDivision,callbackFunction, "NO" );
	}

	/**
	 * Lists the subfolders of a media folder, each with the count of non-directory entries
	 * directly inside it. The result is sent to the callback as
	 * {"mediaFolderInfo":[{"name":...,"subFileCnt":n}]}. categoryDivision must be PHOTO, MOVIE,
	 * VIDEO or VOICE: another value leaves dirPath null, and isDirectory below then throws.
	 */
	public void wnGetMediaFolderInfo(	String folderPath,	String categoryDivision,	String callbackFunction, String privacy) {

		File dirPath = null;

		if ("PHOTO".equals(categoryDivision.trim())) {

			if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
				// folderPath is expected to start with a separator, because its first character is
				// dropped: "/trip" appends "trip" to the base folder. An empty folderPath makes
				// substring(1) throw.
				dirPath = new File(CommonLibHandler.getInstance().g_strPhotoForNativeInternal + folderPath.substring(1));
			} else {
				dirPath = new File(CommonLibHandler.getInstance().g_strPhotoForNative + folderPath.substring(1));
			}

		} else if ("MOVIE".equals(categoryDivision.trim()) || "VIDEO".equals(categoryDivision.trim())) {

			if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
				dirPath = new File(CommonLibHandler.getInstance().g_strVideoForNativeInternal + folderPath.substring(1));
			} else {
				dirPath = new File(CommonLibHandler.getInstance().g_strVideoForNative + folderPath.substring(1));
			}
		} else if ("VOICE".equals(categoryDivision.trim())) {

			if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
				dirPath = new File(CommonLibHandler.getInstance().g_strRecForNativeInternal + folderPath.substring(1));
			} else {
				dirPath = new File(CommonLibHandler.getInstance().g_strRecForNative + folderPath.substring(1));
			}
		}

		FileFilter ofDirFilter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return true;
				}
				return false;
			}
		};

		FileFilter ofFileFilter = new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return false;
				}
				return true;
			}
		};

		// If the resolved path is not an existing directory, the method returns without calling
		// the callback.
		if (dirPath.isDirectory()) {

			File[] list = dirPath.listFiles(ofDirFilter);
			JSONObject obj = new JSONObject();
			JSONArray arrayObj = new JSONArray();
			try {
				for (int i = 0; i < list.length; i++) {
					JSONObject jobj = new JSONObject();
					// listFiles returns null when a subfolder cannot be read; that folder is
					// reported with subFileCnt 0 instead of being skipped.
					File[] sublist = list[i].listFiles(ofFileFilter);
					jobj.put("name", list[i].getName());
					if (sublist != null) {
						jobj.put("subFileCnt", sublist.length);
					} else {
						jobj.put("subFileCnt", 0);
					}
					arrayObj.put(jobj);
				}
				obj.put("mediaFolderInfo", arrayObj);
			} catch (JSONException e) {
				PLog.printTrace(e);
			}

			// The callback gets the JSON object as a JavaScript literal, e.g. javascript:cb(
			// {"mediaFolderInfo":[]}), so the page receives an object, not a string.
			final StringBuffer js = new StringBuffer("javascript:");
			js.append(callbackFunction);
			js.append("( ");
			js.append(obj.toString());
			js.append(")");

			callerObject.runOnUiThread(new Runnable() {
				public void run() {
					Log.d("NAVITE_INTERFACE", "callFunction:: " + js.toString());
					webView.loadUrl(js.toString());
				}
			});
		}
	}
	
	/**
	 * Parses {"media","path","callback","privacy"}; all four are required when the request is
	 * non-empty. The "YES" default, meaning internal folders, applies only to an empty request,
	 * which then fails inside the worker because path "" cannot be cut. Errors are printed only.
	 */
	public void wn2MediaGetFoldersInfo(String reqJson) 
	{
		try {
			String type = "";
			String path = "";
			String callback = "";
			String privacy = "YES";

			if(!TextUtils.isEmpty(reqJson)){
				JSONObject reqObject = new JSONObject(reqJson);
				type = reqObject.getString("media");
				path = reqObject.getString("path");
				callback = reqObject.getString("callback");
				privacy = reqObject.getString("privacy");
			}

			this.wn2GetMediaFolderInfo(path, type, callback, privacy);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same folder listing as wnGetMediaFolderInfo, except that an unrecognised category falls back
	 * to the photo folders, so dirPath is always set. The callback script has no space after the
	 * opening parenthesis.
	 */
	public void wn2GetMediaFolderInfo(	String folderPath,	String categoryDivision,	String callbackFunction, String privacy) {

		File dirPath = null;

		if ("PHOTO".equals(categoryDivision.trim())) {

			if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
				dirPath = new File(CommonLibHandler.getInstance().g_strPhotoForNativeInternal + folderPath.substring(1));
			} else {
				dirPath = new File(CommonLibHandler.getInstance().g_strPhotoForNative + folderPath.substring(1));
			}

		} else if ("MOVIE".equals(categoryDivision.trim()) || "VIDEO".equals(categoryDivision.trim())) {

			if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
				dirPath = new File(CommonLibHandler.getInstance().g_strVideoForNativeInternal + folderPath.substring(1));
			} else {
				dirPath = new File(CommonLibHandler.getInstance().g_strVideoForNative + folderPath.substring(1));
			}
		} else if ("VOICE".equals(categoryDivision.trim())) {

			if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
				dirPath = new File(CommonLibHandler.getInstance().g_strRecForNativeInternal + folderPath.substring(1));
			} else {
				dirPath = new File(CommonLibHandler.getInstance().g_strRecForNative + folderPath.substring(1));
			}
		} else {
			if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
				dirPath = new File(CommonLibHandler.getInstance().g_strPhotoForNativeInternal + folderPath.substring(1));
			} else {
				dirPath = new File(CommonLibHandler.getInstance().g_strPhotoForNative + folderPath.substring(1));
			}
		}

		FileFilter ofDirFilter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return true;
				}
				return false;
			}
		};

		FileFilter ofFileFilter = new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return false;
				}
				return true;
			}
		};

		if (dirPath.isDirectory()) {

			File[] list = dirPath.listFiles(ofDirFilter);
			JSONObject obj = new JSONObject();
			JSONArray arrayObj = new JSONArray();
			try {
				for (int i = 0; i < list.length; i++) {
					JSONObject jobj = new JSONObject();
					File[] sublist = list[i].listFiles(ofFileFilter);
					jobj.put("name", list[i].getName());
					if (sublist != null) {
						jobj.put("subFileCnt", sublist.length);
					} else {
						jobj.put("subFileCnt", 0);
					}
					arrayObj.put(jobj);
				}
				obj.put("mediaFolderInfo", arrayObj);
			} catch (JSONException e) {
				PLog.printTrace(e);
			}

			final StringBuffer js = new StringBuffer();
			js.append("javascript:");
			js.append(callbackFunction);
			js.append("(");
			js.append(obj.toString());
			js.append(")");

			callerObject.runOnUiThread(new Runnable() {
				public void run() {
					Log.d("NAVITE_INTERFACE", "callFunction:: " + js.toString());
					webView.loadUrl(js.toString());
				}
			});
		}
	}
	
	/**
	 * Parses {"mediaType","removeFiles"} with optional "callback" and "privacy". privacy defaults
	 * to "YES", so deletion targets the internal folders unless the request says "NO". removeFiles
	 * is itself a JSON text of the form {"files":[...]}.
	 */
	public void wn2MediaRemove(String reqJsonStr)
	{
		try {

			String mediaType = "";
			String files = "";
			String callback = "";
			String privacy = "YES";
			
			if(!TextUtils.isEmpty(reqJsonStr)){
				JSONObject reqJsonObject = new JSONObject(reqJsonStr);
				mediaType = reqJsonObject.getString("mediaType");
				files = reqJsonObject.getString("removeFiles");
				if(reqJsonObject.has("callback")) callback = reqJsonObject.getString("callback");
				if(reqJsonObject.has("privacy")) privacy = reqJsonObject.getString("privacy");
			}

			this.wn2RemoveMediaFiles(files, mediaType, callback, privacy);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void wnRemoveMediaFilesInfo( String strJsonArr,  String categoryDiv,	String resultFunctionName	) 
	{
		wnRemoveMediaFilesInfo(strJsonArr, categoryDiv, resultFunctionName, "NO");
	}
	
	/**
	 * Deletes the files or folders listed in the "files" array of strJsonArr and removes their
	 * rows from the MediaStore index. The callback receives 'SUCCESS' or 'FAIL' as a quoted
	 * string. An unknown category leaves strPathSeed null, so the substring call below throws and
	 * the outcome is FAIL, caught by the general catch.
	 */
	public void wnRemoveMediaFilesInfo(	String strJsonArr,	String categoryDiv,	String resultFunctionName, String privacy) {

		String resultString = "SUCCESS";

		try {
			JSONObject object = new JSONObject(strJsonArr);

			Uri baseUri = null;
			StringBuffer where = new StringBuffer();

			String strPathSeed = null;

			if ("PHOTO".equals(categoryDiv.trim())) {

				where.append(MediaStore.Images.ImageColumns.DATA);

				if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
					strPathSeed = CommonLibHandler.getInstance().g_strPhotoForNativeInternal;
				} else {
					strPathSeed = CommonLibHandler.getInstance().g_strPhotoForNative;
				}

				baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

			} else if ("MOVIE".equals(categoryDiv.trim()) || "VIDEO".equals(categoryDiv.trim())) {

				where.append(MediaStore.Video.VideoColumns.DATA);

				if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
					strPathSeed = CommonLibHandler.getInstance().g_strVideoForNativeInternal;
				} else {
					strPathSeed = CommonLibHandler.getInstance().g_strVideoForNative;
				}

				baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

			} else if ("VOICE".equals(categoryDiv.trim())) {

				where.append(MediaStore.Audio.AudioColumns.DATA);

				if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
					strPathSeed = CommonLibHandler.getInstance().g_strRecForNativeInternal;
				} else {
					strPathSeed = CommonLibHandler.getInstance().g_strRecForNative;
				}

				baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			}
			
			// Drops the last character of the base folder, so that entries starting with "/" join
			// cleanly: base "/s/photo/" with entry "/a.jpg" gives "/s/photo/a.jpg".
			strPathSeed = strPathSeed.substring(0, strPathSeed.length() - 1);
			
			where.append(" like ? ");
			
			JSONArray values = object.getJSONArray("files");

			for (int i = 0; i < values.length(); i++) {

				File filePath = null;
				String strPath = values.getString(i);
				// Entries that already start with the app's external or internal files directory
				// are used as absolute paths; any other entry is taken as relative to the category
				// folder.
				if(strPath.startsWith(CommonLibHandler.getInstance().getExternalFilesDir()) || strPath.startsWith(CommonLibHandler.getInstance().getInternalFilesDir()))
				{
					 filePath = new File(strPath);
				}
				else
				{
					String path = strPathSeed + strPath;
					filePath = new File(path);
				}	
					
				
				// Nothing is deleted unless the file exists and its canonical path lies inside the
				// allowed base, so an entry such as "/../other/x.jpg" is passed over without
				// error.
				if (filePath.exists() && isWithinMediaFolder(strPath, strPathSeed, filePath)) {
					if (filePath.isDirectory()) {
						delDir(filePath);
						// Folders are removed recursively first; the index rows are then removed
						// with DATA LIKE "<folder>%", which matches every row whose path begins
						// with the folder path.
						this.callerObject.getContentResolver().delete(baseUri, where.toString(), new String[] { filePath.getAbsolutePath() + "%" });
					} else {
						filePath.delete();
						// A single file is matched against its exact absolute path, since the LIKE
						// argument has no wildcard appended.
						this.callerObject.getContentResolver().delete(baseUri, where.toString(), new String[] { filePath.getAbsolutePath() });
					}
				}
			}

		} catch (Exception e) {
			PLog.printTrace(e);
			// Any exception, including a bad JSON text or a null base folder, turns the whole
			// result into FAIL, even if some entries were already deleted.
			resultString = "FAIL";
		}

		// The callback runs only when a name is given. The result is passed as a quoted string,
		// e.g. javascript:cb( 'SUCCESS').
		if (!TextUtils.isEmpty(resultFunctionName)) {
			final StringBuffer sb = new StringBuffer();
			sb.append("javascript:");
			sb.append(resultFunctionName);
			sb.append("( '");
			sb.append(resultString);
			sb.append("')");

			this.callerObject.runOnUiThread(new Runnable() {
				public void run() {
					Log.d("NAVITE_INTERFACE", "callFunction:: " + sb.toString());
					webView.loadUrl(sb.toString());
				}
			});
		}
	}
	
	
	/**
	 * Same deletion logic as wnRemoveMediaFilesInfo, with two differences: an unrecognised
	 * mediaType falls back to the photo folder and image index, and the callback receives a JSON
	 * text rather than a bare word.
	 */
	public void wn2RemoveMediaFiles(String files,
			String mediaType, String callback, String privacy) {

		String resultString = "SUCCESS";

		try {
			JSONObject object = new JSONObject(files);
			Uri baseUri = null;
			StringBuffer where = new StringBuffer();

			String strPathSeed = null;

			if ("PHOTO".equals(mediaType.trim())) {

				where.append(MediaStore.Images.ImageColumns.DATA);

				if (privacy != null && !privacy.equals("")
						&& !privacy.equals("NO")) {
					strPathSeed = CommonLibHandler.getInstance().g_strPhotoForNativeInternal;
				} else {
					strPathSeed = CommonLibHandler.getInstance().g_strPhotoForNative;
				}

				baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

			} else if ("MOVIE".equals(mediaType.trim())
					|| "VIDEO".equals(mediaType.trim())) {

				where.append(MediaStore.Video.VideoColumns.DATA);

				if (privacy != null && !privacy.equals("")
						&& !privacy.equals("NO")) {
					strPathSeed = CommonLibHandler.getInstance().g_strVideoForNativeInternal;
				} else {
					strPathSeed = CommonLibHandler.getInstance().g_strVideoForNative;
				}

				baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

			} else if ("VOICE".equals(mediaType.trim())) {

				where.append(MediaStore.Audio.AudioColumns.DATA);

				if (privacy != null && !privacy.equals("")
						&& !privacy.equals("NO")) {
					strPathSeed = CommonLibHandler.getInstance().g_strRecForNativeInternal;
				} else {
					strPathSeed = CommonLibHandler.getInstance().g_strRecForNative;
				}

				baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			} else {
				// Fallback for any mediaType other than PHOTO, MOVIE, VIDEO or VOICE: photo
				// folders and the image index are used.
				if (privacy != null && !privacy.equals("")
						&& !privacy.equals("NO")) {
					strPathSeed = CommonLibHandler.getInstance().g_strPhotoForNativeInternal;
				} else {
					strPathSeed = CommonLibHandler.getInstance().g_strPhotoForNative;
				}

				baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

				where.append(MediaStore.Images.ImageColumns.DATA);

			}
			
			strPathSeed = strPathSeed.substring(0, strPathSeed.length() - 1);
			
			where.append(" like ? ");
			
			JSONArray values = object.getJSONArray("files");

			for (int i = 0; i < values.length(); i++) {

				File filePath = null;
				String strPath = values.getString(i);
				if(strPath.startsWith(CommonLibHandler.getInstance().getExternalFilesDir()) || strPath.startsWith(CommonLibHandler.getInstance().getInternalFilesDir()))
				{
					 filePath = new File(strPath);
				}
				else
				{
					String path = strPathSeed + strPath;
					filePath = new File(path);
				}				

				if (filePath.exists() && isWithinMediaFolder(strPath, strPathSeed, filePath)) {
					if (filePath.isDirectory()) {
						delDir(filePath);
						this.callerObject.getContentResolver()
								.delete(baseUri,
										where.toString(),
										new String[] { filePath
												.getAbsolutePath() + "%" });
					} else {
						filePath.delete();
						this.callerObject.getContentResolver().delete(
								baseUri,
								where.toString(),
								new String[] { filePath.getAbsolutePath() });
					}
				}
			}

		} catch (JSONException e) {
			PLog.printTrace(e);
			// Only JSONException is turned into FAIL here; other runtime exceptions leave the
			// method without a callback.
			resultString = "FAIL";
		}

		if (!TextUtils.isEmpty(callback)) {
			JSONObject resultObject = new JSONObject();
			try {
				resultObject.put("status", resultString);
				if(resultString.equals("FAIL")){
					resultObject.put("error", "Remove failed.");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			final StringBuffer sb = new StringBuffer();
			sb.append("javascript:");
			sb.append(callback);
			// The JSON text is wrapped in single quotes, so the page gets a string to parse, e.g.
			// cb('{"status":"FAIL","error":"Remove failed."}').
			sb.append("('");
			sb.append(resultObject.toString());
			sb.append("')");

			this.callerObject.runOnUiThread(new Runnable() {
				public void run() {
					Log.d("NAVITE_INTERFACE", "callFunction:: " + sb.toString());
					webView.loadUrl(sb.toString());
				}
			});
		}
	}
	
	/**
	 * Chooses the folder that target must lie inside, using the same prefix test that built the
	 * File. Absolute entries under the app's external or internal files directory are checked
	 * against that directory; relative entries are checked against the category folder
	 * strPathSeed.
	 */
	private boolean isWithinMediaFolder(String strPath, String strPathSeed, File target) {
		String externalDir = CommonLibHandler.getInstance().getExternalFilesDir();
		String internalDir = CommonLibHandler.getInstance().getInternalFilesDir();
		String baseDir = strPath.startsWith(externalDir) ? externalDir
				: (strPath.startsWith(internalDir) ? internalDir : strPathSeed);
		return isUnderFolder(baseDir, target);
	}
	
	/**
	 * Canonical paths resolve "." and ".." segments and symbolic links before comparing, so
	 * "/s/photo/../x" counts as "/s/x". A separator is added to the base before the prefix test,
	 * so "/s/photo2/a" is not treated as inside "/s/photo". The base itself counts as inside. An
	 * IOException yields false, and the caller then skips the entry.
	 */
	private boolean isUnderFolder(String baseDir, File target) {
		try {
			String basePath = new File(baseDir).getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(basePrefix);
		} catch (IOException e) {
			PLog.printTrace(e);
			return false;
		}
	}
	
	/**
	 * Runs the script on the UI thread; used for the early FAIL replies of the file listings.
	 */
	private void loadScriptOnUiThread(final String script) {
		this.callerObject.runOnUiThread(new Runnable() {
			public void run() {
				webView.loadUrl(script);
			}
		});
	}
	
	/**
	 * Releases a retriever on an error path, logging rather than throwing if release itself fails,
	 * so the surrounding loop goes on with the next file.
	 */
	private void releaseRetriever(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			PLog.printTrace(e);
		}
	}
	
	/**
	 * Deletes a folder tree depth-first: subfolders are emptied before files and the folder itself
	 * go. pathFile must be a readable directory, because listFiles returns null otherwise and the
	 * loop would throw. delete() results are not checked, so a partial deletion is not reported.
	 */
	private void delDir(File pathFile) {

		File[] delFiles = pathFile.listFiles();

		for (File loopF : delFiles) {
			if (loopF.isDirectory()) {
				delDir(loopF);
			}
			// For a subfolder this delete runs after the recursive call has already removed it,
			// and it simply returns false.
			loopF.delete();

		}

		pathFile.delete();
	}
	
	public void wnGetMediaFilesInfo(	String	folderPath,	String	categoryDivision,	String	callbackFunction) 			{
		this.wnGetMediaFilesInfo(folderPath, categoryDivision, callbackFunction, "NO");
	}
	
	/**
	 * Builds a file listing for one folder by merging two sources. First, MediaStore index rows
	 * for files directly inside the folder. Second, a scan of the folder itself, adding entries
	 * the index did not return and "sub/name" entries for files one level down. The callback is
	 * called as cb( 'STATUS',{"mediaFileInfo":[...]}), where STATUS is SUCCESS, FAIL or EMPTY.
	 * categoryDivision is expected to be PHOTO, MOVIE, VIDEO or VOICE.
	 */
	public void wnGetMediaFilesInfo(	String	folderPath,	String	categoryDivision,	String	callbackFunction, 			String	privacy			) {

		String result = "SUCCESS";
		StringBuffer wherePhoto = new StringBuffer();
		StringBuffer filterPath = new StringBuffer();
		Cursor c = null;
		Uri baseUri = null;
		String[] projections = null;
		boolean isPhoto = false;

		if ("PHOTO".equals(categoryDivision.trim())) {

			baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			wherePhoto.append(MediaStore.Images.ImageColumns.DATA);

			if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
				filterPath.append(CommonLibHandler.getInstance().g_strPhotoForNativeInternal);
			} else {
				filterPath.append(CommonLibHandler.getInstance().g_strPhotoForNative);
			}
			projections = new String[] { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME,	MediaStore.Images.ImageColumns.DATE_MODIFIED,	MediaStore.Images.ImageColumns.SIZE };
			isPhoto = true;

		} else if ("MOVIE".equals(categoryDivision.trim()) || "VIDEO".equals(categoryDivision.trim())) {

			baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			wherePhoto.append(MediaStore.Video.VideoColumns.DATA);
			if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
				filterPath.append(CommonLibHandler.getInstance().g_strVideoForNativeInternal);
			} else {
				filterPath.append(CommonLibHandler.getInstance().g_strVideoForNative);
			}
			projections = new String[] { MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.DISPLAY_NAME, MediaStore.Video.VideoColumns.DATE_MODIFIED, MediaStore.Video.VideoColumns.SIZE, MediaStore.Video.VideoColumns.DURATION };

		}else if ("VOICE".equals(categoryDivision.trim())) {

			baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			wherePhoto.append(MediaStore.Audio.AudioColumns.DATA);
			if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
				filterPath.append(CommonLibHandler.getInstance().g_strRecForNativeInternal);
			} else {
				filterPath.append(CommonLibHandler.getInstance().g_strRecForNative);
			}
			projections = new String[] { MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.DATE_MODIFIED, MediaStore.Audio.AudioColumns.SIZE, MediaStore.Audio.AudioColumns.DURATION };

		}

		String mediaBasePath = filterPath.toString();
		// "/" means the category folder itself; otherwise only the first "/" is dropped and the
		// rest is appended, e.g. base "/s/photo/" with "/trip" gives "/s/photo/trip".
		if (!"/".equals(folderPath))
			filterPath.append(folderPath.replaceFirst("/", ""));
		// A folderPath that resolves outside the category folder, such as "/../x", ends the call
		// early with cb( 'FAIL',{}).
		if (!isUnderFolder(mediaBasePath, new File(filterPath.toString()))) {
			loadScriptOnUiThread("javascript:" + callbackFunction + "( 'FAIL',{})");
			return;
		}
		// Paths taken from the index are remembered so the folder scan below does not list them a
		// second time.
		Set<String> listedPaths = new HashSet<String>();

		// The LIKE pattern "<folder>/%" returns rows anywhere below the folder, deeper levels
		// included; the parent check in the loop narrows them to direct children.
		c = this.callerObject.getContentResolver().query(baseUri, projections, wherePhoto.append(" like ?").toString(), new String[] { (filterPath.toString()) + "/%" }, null);
		c.moveToFirst();

		JSONObject resultObj = new JSONObject();
		JSONArray totalArray = new JSONArray();
		try {
			
			if (c.getCount() > 0) {
				SimpleDateFormat modDf = new SimpleDateFormat("yyyyMMddHHmmss");
				SimpleDateFormat durDf = new SimpleDateFormat("HHmmssSSS");

				do {
					JSONObject jo = new JSONObject();
					
					String path= c.getString(0);
					File subF = new File(path);
					if (subF.exists()) {
						// Keeps only rows whose file still exists and whose parent folder equals
						// the requested folder exactly, e.g. "/s/photo/trip/a.jpg" is kept for
						// "/s/photo/trip" but "/s/photo/trip/x/b.jpg" is not.
						if(filterPath.toString().equals(subF.getParent()))
						{
							listedPaths.add(subF.getPath());
							jo.put("path", c.getString(0));
							jo.put("name", c.getString(1));
							jo.put("size", c.getLong(3));
							if (isPhoto) {
								long modiTime = c.getLong(2);
								// MediaStore DATE_MODIFIED is in seconds; values below 1e12 are
								// taken as seconds and scaled, e.g. 1500000000 becomes
								// 1500000000000 ms before formatting.
								if (modiTime < 1000000000000L) {
									modiTime *= 1000L;
								}
								jo.put("saveDate", modDf.format(modiTime));
							} else {
								// shifted by the local zone offset so it prints as elapsed time
								jo.put("duration", durDf.format(c.getLong(4) - TimeZone.getDefault().getOffset(c.getLong(4))));
								// For video and audio, endDate is the modification time and
								// startDate is that time minus the duration in ms, e.g. a 90000 ms
								// clip gets a startDate 90 seconds before its endDate.
								long endTime = c.getLong(2);
								if (endTime < 1000000000000L) {
									endTime *= 1000L;
								}
								jo.put("endDate", modDf.format(endTime));
								jo.put("startDate", modDf.format((endTime - c.getLong(4))));
							}
							totalArray.put(jo);
						}
					}
				} while (c.moveToNext());
			}

		} catch (Exception e2) {
			PLog.printTrace(e2);
			result = "FAIL";
		} finally {
			// The cursor is closed even when building an entry fails, and a failure there sets
			// result to FAIL while the folder scan below still runs.
			c.close();
		}
		
		String path = filterPath.toString();
		File dirFile = new File(path);
		FileFilter ofDirFilter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return true;
				}
				return false;
			}
		};

		FileFilter ofFileFilter = new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					return false;
				}
				return true;
			}
		};
		
		// The folder scan runs only for an existing directory. If the folder is missing,
		// "mediaFileInfo" is never added, so the callback gets an empty object even when index
		// rows were collected.
		if (dirFile.isDirectory()) {

			File[] list = dirFile.listFiles(ofDirFilter);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			File[] dirFileList = dirFile.listFiles();
			try {
				JSONObject obj = null;
				for (int j = 0; j < dirFileList.length; j++) {
					
					obj = new JSONObject();
					// Skips paths already taken from the index. Subfolders are not filtered here,
					// so each subfolder also appears as an entry of its own.
					if (listedPaths.contains(dirFileList[j].getPath())) continue;
					// Scan entries carry the folder path in "path" and the bare name in "name",
					// whereas index entries carry the full file path in "path".
					obj.put("path", filterPath.toString());
					obj.put("name", dirFileList[j].getName());
					obj.put("size", dirFileList[j].length());
					
					long lastModified = dirFileList[j].lastModified();
					
					if(lastModified < 1000000000000L){
						lastModified *= 1000L;
					}
					
					if(isPhoto)
					{
						obj.put("saveDate", sdf.format(lastModified));
					}
					else
					{				           
						// For video and audio the duration is read from the file. Subtracting the
						// zone offset lets the epoch-based formatter print elapsed time: 83500 ms
						// shows as "00:01:23.500" when the zone's offset at the epoch equals its
						// raw offset.
						MediaMetadataRetriever retriever = new MediaMetadataRetriever();
						try {
							Log.d("NAVITE_INTERFACE", "searchPathm dirFile[j].getName():: " + filterPath+"/"+dirFileList[j].getName());
					        retriever.setDataSource(filterPath+"/"+dirFileList[j].getName());
					        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					        Locale locale = Locale.getDefault();
					        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS", locale);
					        String durationTime = format.format(new Date(Long.parseLong(time) - TimeZone.getDefault().getRawOffset()));
					        obj.put("duration", durationTime);
					        obj.put("startDate", sdf.format(lastModified - Long.parseLong(time)));
					        obj.put("endDate", sdf.format(lastModified));
					        retriever.release();
					        
					    } catch (Exception ex) {
					        ex.printStackTrace();
					        releaseRetriever(retriever);
					        // Folders and files the retriever cannot read, or that report no
					        // duration, fall back to a saveDate only.
					        obj.put("saveDate", sdf.format(lastModified));
					    }
					}
					totalArray.put(obj);		
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
				
			try {
				// Files inside each direct subfolder are added by name only, as "sub/file", with
				// no path, size or dates.
				for (int i = 0; i < list.length; i++) {
					File[] sublist = list[i].listFiles(ofFileFilter);
					for (int j = 0; j < sublist.length; j++) {
						JSONObject jobj = new JSONObject();
						String folderName = list[i].getName();
						
						jobj.put("name", folderName + "/" + sublist[j].getName());
						totalArray.put(jobj);
					}
				}
				resultObj.put("mediaFileInfo", totalArray);
			} catch (JSONException e) {
				PLog.printTrace(e);
				result = "FAIL";
			}
		}	

		final StringBuffer sb = new StringBuffer();
		sb.append("javascript:");
		sb.append(callbackFunction);
		sb.append("( '");
		// A listing with no entries reports EMPTY rather than SUCCESS, overriding a FAIL as well.
		if(totalArray.length()<=0)
		{
			result="EMPTY";
		}
		// The status travels as a quoted string and the listing as an object literal, e.g. cb(
		// 'EMPTY',{}).
		sb.append(result);
		sb.append("',");
		sb.append(resultObj.toString());
		sb.append(")");

		this.callerObject.runOnUiThread(new Runnable() {
			public void run() {
				Log.d("NAVITE_INTERFACE", "callFunction:: " + sb.toString());
				webView.loadUrl(sb.toString());
			}
		});
	}
	
	
	/**
	 * Parses {"path","mediaType","callback"} with optional "privacy". privacy defaults to "YES",
	 * meaning internal folders. The reply is PROCESSING once the listing starts; its result
	 * arrives only through the callback.
	 */
	public String wn2MediaInfo(String reqJsonStr) {
		JSONObject resultJson = new JSONObject();
		try {
			resultJson.put("status", "PROCESSING");

			String path = "";
			String mediaType = "";
			String callback = "";
			String privacy = "YES";
			
			if(!TextUtils.isEmpty(reqJsonStr)){
				JSONObject reqJsonObject = new JSONObject(reqJsonStr);
				path = reqJsonObject.getString("path");
				mediaType = reqJsonObject.getString("mediaType");
				callback = reqJsonObject.getString("callback");
				if(reqJsonObject.has("privacy")) privacy = reqJsonObject.getString("privacy");				
			}

			this.wn2GetMediaFilesInfo(path,mediaType,callback, privacy);
			
		} catch (Exception e) {
			e.printStackTrace();
			try {
				resultJson.put("status", "FAIL");
				resultJson.put("error", "Error message: " + e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return resultJson.toString();
	}
	
	public void wn2GetMediaFilesInfo(String folderPath,	String categoryDivision,	String callbackFunction) 	
	{
		Log.d("wn2GetMediaFilesInfo", "wn2GetMediaFilesInfo");
		this.wn2GetMediaFilesInfo(folderPath, categoryDivision, callbackFunction, "NO");
	}
	
	/**
	 * Variant of wnGetMediaFilesInfo for the newer interface. An unrecognised category falls back
	 * to photos. Entries carry source, alias and path, and photos also carry orientation. created
	 * and updated are used instead of saveDate, startDate and endDate. The callback receives a
	 * single object {"files":[...],"status":...,"error":...}, passed unquoted.
	 */
	public void wn2GetMediaFilesInfo(String folderPath,	String categoryDivision,	String callbackFunction, String privacy) 	
	{

		String result = "SUCCESS";
		String error = "failed.";
		StringBuffer wherePhoto = new StringBuffer();
		StringBuffer filterPath = new StringBuffer();
		Cursor c = null;
		Uri baseUri = null;
		String[] projections = null;
		boolean isPhoto = false;

		if ("PHOTO".equals(categoryDivision.trim())) {

			baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			wherePhoto.append(MediaStore.Images.ImageColumns.DATA);

			if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
				filterPath.append(CommonLibHandler.getInstance().g_strPhotoForNativeInternal);
			} else {
				filterPath.append(CommonLibHandler.getInstance().g_strPhotoForNative);
			}
			projections = new String[] { MediaStore.Images.ImageColumns.DATA, 
										 MediaStore.Images.ImageColumns.DISPLAY_NAME,	
										 MediaStore.Images.ImageColumns.DATE_MODIFIED,	
										 MediaStore.Images.ImageColumns.SIZE, 
										 MediaStore.Images.ImageColumns.ORIENTATION};
			isPhoto = true;

		} else if ("MOVIE".equals(categoryDivision.trim()) || "VIDEO".equals(categoryDivision.trim())) {

			baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			wherePhoto.append(MediaStore.Video.VideoColumns.DATA);
			if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
				filterPath.append(CommonLibHandler.getInstance().g_strVideoForNativeInternal);
			} else {
				filterPath.append(CommonLibHandler.getInstance().g_strVideoForNative);
			}
			projections = new String[] { MediaStore.Video.VideoColumns.DATA, 
										 MediaStore.Video.VideoColumns.DISPLAY_NAME, 
										 MediaStore.Video.VideoColumns.DATE_MODIFIED, 
										 MediaStore.Video.VideoColumns.SIZE, 
										 MediaStore.Video.VideoColumns.DURATION };

		}else if ("VOICE".equals(categoryDivision.trim())) {

			baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			wherePhoto.append(MediaStore.Audio.AudioColumns.DATA);
			if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
				filterPath.append(CommonLibHandler.getInstance().g_strRecForNativeInternal);
			} else {
				filterPath.append(CommonLibHandler.getInstance().g_strRecForNative);
			}
			projections = new String[] { MediaStore.Audio.AudioColumns.DATA, 
										 MediaStore.Audio.AudioColumns.DISPLAY_NAME, 
										 MediaStore.Audio.AudioColumns.DATE_MODIFIED, 
										 MediaStore.Audio.AudioColumns.SIZE, 
										 MediaStore.Audio.AudioColumns.DURATION };

		}else {
			
			baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			wherePhoto.append(MediaStore.Images.ImageColumns.DATA);

			if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
				filterPath.append(CommonLibHandler.getInstance().g_strPhotoForNativeInternal);
			} else {
				filterPath.append(CommonLibHandler.getInstance().g_strPhotoForNative);
			}
			projections = new String[] { MediaStore.Images.ImageColumns.DATA, 
										 MediaStore.Images.ImageColumns.DISPLAY_NAME,	
										 MediaStore.Images.ImageColumns.DATE_MODIFIED,	
										 MediaStore.Images.ImageColumns.SIZE,
										 MediaStore.Images.ImageColumns.ORIENTATION 	 };
			isPhoto = true;
		}

		String mediaBasePath = filterPath.toString();
		if (!"/".equals(folderPath))
			filterPath.append(folderPath.replaceFirst("/", ""));
		if (!isUnderFolder(mediaBasePath, new File(filterPath.toString()))) {
			// A folder outside the category base is refused before any query, with the same status
			// and error shape as the final reply.
			loadScriptOnUiThread("javascript:" + callbackFunction + "({\"status\":\"FAIL\",\"error\":\"failed.\"})");
			return;
		}
		Set<String> listedPaths = new HashSet<String>();

		Log.d("wn2GetMediaFilesInfo", "wn2GetMediaFilesInfo searchPath:: " + filterPath);
		
		c = this.callerObject.getContentResolver().query(baseUri, projections, wherePhoto.append(" like ?").toString(), new String[] { (filterPath.toString()) + "/%" }, null);
		c.moveToFirst();

		JSONObject resultObj = new JSONObject();
		JSONArray totalArray = new JSONArray();
		
		try {
			
			if (c.getCount() > 0) {
				SimpleDateFormat modDf = new SimpleDateFormat("yyyyMMddHHmmss");
				SimpleDateFormat durDf = new SimpleDateFormat("HHmmssSSS");

				do {
					JSONObject jo = new JSONObject();
					
					String path= c.getString(0);
					File subF = new File(path);
					if (subF.exists()) {
						if(filterPath.toString().equals(subF.getParent()))
						{							
							String sourcePath = c.getString(0);
							listedPaths.add(subF.getPath());
							// The absolute file path is reported as "source", and also in the
							// library's relative form ("path") and scheme form ("alias") derived
							// from it by IOUtils.
							String relativePath = IOUtils.getRelativePathFromFullpath(sourcePath);
							String fullpath = IOUtils.getSchemeFromFullpath(sourcePath);
							jo.put("source", sourcePath);
							jo.put("alias", fullpath);
							jo.put("path", relativePath);
							jo.put("name", c.getString(1));
							jo.put("size", c.getLong(3));
							if (isPhoto) {
								long endTime = c.getLong(2);
								if (endTime < 1000000000000L) {
									endTime *= 1000L;
								}
								// For photos there is a single time source, so created and updated
								// both hold the modification time, scaled to ms when it was stored
								// in seconds.
								jo.put("created", modDf.format(endTime));
								jo.put("updated", modDf.format(endTime));
								// The ORIENTATION column is in degrees, e.g. 90 for a photo stored
								// sideways.
								jo.put("orientation", c.getLong(4));
							} else {
								// shifted by the local zone offset so it prints as elapsed time
								jo.put("duration", durDf.format(c.getLong(4) - TimeZone.getDefault().getOffset(c.getLong(4))));
								long endTime = c.getLong(2);
								if (endTime < 1000000000000L) {
									endTime *= 1000L;
								}
								jo.put("updated", modDf.format(endTime));
								// For video and audio, created is worked out as updated minus the
								// duration in ms, not read from the file.
								jo.put("created", modDf.format((endTime - c.getLong(4))));
							}
							totalArray.put(jo);
						}
					}
				} while (c.moveToNext());
			}
		} catch (Exception e2) {
			PLog.printTrace(e2);
			result = "FAIL";
			error = "failed";
		} finally {
			c.close();
		}

		Log.d("NAVITE_INTERFACE", "searchPath.toString(): " + filterPath.toString());
		String path = filterPath.toString();
		File dirFile = new File(path);
		FileFilter ofDirFilter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					Log.d("NAVITE_INTERFACE", "callFunction:: dirFileter true");
					return true;
				}
				Log.d("NAVITE_INTERFACE", "callFunction:: dirFileter false");
				return false;
			}
		};

		FileFilter ofFileFilter = new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					Log.d("NAVITE_INTERFACE", "callFunction:: fileFileter false");
					return false;
				}
				Log.d("NAVITE_INTERFACE", "callFunction:: fileFileter true");
				return true;
			}
		};
		
		if (dirFile.isDirectory()) {

			File[] list = dirFile.listFiles(ofDirFilter);
			
			Log.d("NAVITE_INTERFACE", "list.length: " + list.length);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			File[] dirFileList = dirFile.listFiles();
			try {
				JSONObject obj = null;
				for (int j = 0; j < dirFileList.length; j++) {
					
					obj = new JSONObject();
					
					if (listedPaths.contains(dirFileList[j].getPath())) continue;
					// Scan entries use the folder path, not the file path, for source, alias and
					// path; the file itself is named only in "name".
					String sourcePath = filterPath.toString();
					String relativePath = IOUtils.getRelativePathFromFullpath(sourcePath);
					String fullpath = IOUtils.getSchemeFromFullpath(sourcePath);
					obj.put("source", sourcePath);
					obj.put("alias", fullpath);
					obj.put("path", relativePath);
					obj.put("name", dirFileList[j].getName());
					obj.put("size", dirFileList[j].length());					
					
					long lastModified = dirFileList[j].lastModified();
					
					if(lastModified < 1000000000000L){
						lastModified *= 1000L;
					}
					
					if(isPhoto)
					{
						obj.put("updated", sdf.format(lastModified));
					}
					else
					{				           
						MediaMetadataRetriever retriever = new MediaMetadataRetriever();
						try {
					        retriever.setDataSource(filterPath+"/"+dirFileList[j].getName());
					        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					        Locale locale = Locale.getDefault();
					        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS", locale);
					        String durationTime = format.format(new Date(Long.parseLong(time) - TimeZone.getDefault().getRawOffset()));
					        obj.put("duration", durationTime);
					        obj.put("created", sdf.format(lastModified - Long.parseLong(time)));
					        obj.put("updated", sdf.format(lastModified));
					        retriever.release();
					        
					    } catch (Exception ex) {
					        ex.printStackTrace();
					        releaseRetriever(retriever);
					        obj.put("updated", sdf.format(lastModified));
					    }
					}
					totalArray.put(obj);		
				}
			} catch (JSONException e) {
				Log.d("NAVITE_INTERFACE", e.getLocalizedMessage());
			}
				
			try {
				for (int i = 0; i < list.length; i++) {
					File[] sublist = list[i].listFiles(ofFileFilter);
					for (int j = 0; j < sublist.length; j++) {
						JSONObject jobj = new JSONObject();
						String folderName = list[i].getName();
						
						jobj.put("name", folderName + "/" + sublist[j].getName());
						totalArray.put(jobj);
					}
				}
				resultObj.put("files", totalArray);
			} catch (JSONException e) {
				PLog.printTrace(e);
				result = "FAIL";
				error = "failed";
			}

			
		}	
		
		// An empty listing is reported as FAIL with error "Empty.", replacing any earlier status
		// and error text.
		if(totalArray.length()<=0)
		{
			result="FAIL";
			error = "Empty.";
		}
		
		try {
			resultObj.put("status", result);
			// The error key is present only when the status is not SUCCESS.
			if(!result.equals("SUCCESS")) resultObj.put("error", error);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		final StringBuffer sb = new StringBuffer();		
		sb.append("javascript:");
		sb.append(callbackFunction);
		sb.append("(");		
		sb.append(resultObj.toString());
		sb.append(")");

		this.callerObject.runOnUiThread(new Runnable() {
			public void run() {
				Log.d("NAVITE_INTERFACE", "callFunction:: " + sb.toString());
				webView.loadUrl(sb.toString());
			}
		});
	}
	
	public static boolean isUrlScheme(String url)
	{
		return url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://") || url.startsWith("content://") ? true : false ;
	}
	
	/**
	 * Parses a capture request. When the request is non-empty, all eight keys are required, so the
	 * defaults shown apply only to an empty request. Paths that resolve to an app asset, or that
	 * contain "/res" anywhere (a plain substring test), are refused with FAIL. Otherwise mediaType
	 * "PHOTO" starts photo capture and any other value starts video capture; the reply is
	 * PROCESSING.
	 */
	public String wn2MediaCamera(String reqJsonStr) {
		JSONObject resultJson = new JSONObject();
		try {
			resultJson.put("status", "PROCESSING");

			String path = "";
			String filename = "";
			String mediaType = "PHOTO";			
			String direction = "BACK";
			String overwrite = "Y";
			String allowEdit = "Y";
			String saveAlbum = "Y";
			String callback = "";
			
			if(!TextUtils.isEmpty(reqJsonStr)){
				JSONObject reqJsonObject = new JSONObject(reqJsonStr);
				path = reqJsonObject.getString("path");
				filename = reqJsonObject.getString("filename");
				mediaType = reqJsonObject.getString("mediaType");
				direction = reqJsonObject.getString("direction");
				overwrite = reqJsonObject.getString("overwrite");
				allowEdit = reqJsonObject.getString("allowEdit");
				saveAlbum = reqJsonObject.getString("saveAlbum");
				callback = reqJsonObject.getString("callback");
			}
			
			
			if(IOUtils.isAssetResource(IOUtils.getRealPath(this.callerObject, path)) || path.contains("/res") )
			{
				resultJson.put("status", "FAIL");
				resultJson.put("error", "Can't create file or directory in the area!!");
			}else{
				if ("PHOTO".equals(mediaType))
				{
					this.wn2MediaPhoto(path, callback, filename, direction, overwrite, allowEdit, saveAlbum);				
				} else{
					this.wn2MediaMovie(path, callback, filename, direction, overwrite, allowEdit, saveAlbum);				
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				resultJson.put("status", "FAIL");
				resultJson.put("error", "failed.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return resultJson.toString();
	}
	
	/**
	 * Photo capture for the newer interface. When saveAlbum is "Y", the file is named through
	 * getMeidaPath with ".jpg" and the overwrite flag, and stored as EXTERNAL. Otherwise a
	 * numbered name under path is used and stored as INTERNAL. direction and allowEdit are passed
	 * along for the capture activity.
	 */
	public void wn2MediaPhoto(String path, String callbackFunction, String fileName, String direction, String overwrite, String allowEdit, String saveAlbum) {
		
		if (CommonLibHandler.camera != null) {
			CommonLibHandler.camera.release();
			CommonLibHandler.camera = null;
		}

		// An empty path or one under "/media/photo" is reduced to "/". Media links, media paths
		// and ext links force album saving, whatever saveAlbum said.
		if (TextUtils.isEmpty(path) || path.startsWith("/media/photo")) 
		{
			path = "/";
		}
		else if(IOUtils.isMediaLink(path) || IOUtils.isMediaPath(path) || IOUtils.isExtLink(path) || path.contains("ext://") )
		{
			saveAlbum = "Y";
		}

		String out = "";
		if (!saveAlbum.equals("Y")) {
			out = CommonLibUtil.getNameWithNumber(path, "PHOTO", fileName, overwrite);
			out = out.replaceAll("//", "/");
			PLog.d("NAVITE_INTERFACE", "image file name:: " + out);
		} else {
			out = CommonLibUtil.getMeidaPath(fileName, ".jpg", overwrite);
			PLog.d("NAVITE_INTERFACE", "getMeidaPath name:: " + out);
		}

		this.callerObject.getParameters().putParam("TakePhoto_Callback",	callbackFunction);
		this.callerObject.getParameters().putParam("TakePhoto_URI", out);
		this.callerObject.getParameters().putParam("TakePhoto_Direction", direction);
		this.callerObject.getParameters().putParam("TakePhoto_EDIT", allowEdit);
		// Here storage follows saveAlbum, not a privacy flag: "Y" means EXTERNAL, anything else
		// INTERNAL.
		this.callerObject.getParameters().putParam("TARGET_STORAGE", saveAlbum.equals("Y") ? "EXTERNAL" : "INTERNAL");
		CommonLibHandler.getInstance().getController().actionMoveActivity(LibDefinitions.libactivities.ACTY_TAKE_PHOTO, CommonLibUtil.getActionType(null), callerObject, null, null);
	}

	/**
	 * Video capture for the newer interface. The path handling is like wn2MediaPhoto, except that
	 * ext links do not force album saving. In album mode the file name is used exactly as given,
	 * and TARGET_STORAGE is INTERNAL in every case.
	 */
	public void wn2MediaMovie( String path, String callbackFunction, String fileName, String direction, String overwrite, String allowEdit, String saveAlbum) {
		if (CommonLibHandler.camera != null) {
			CommonLibHandler.camera.release();
			CommonLibHandler.camera = null;
		}

		if (TextUtils.isEmpty(path) || path.startsWith("/media/video")) 
		{
			path = "/";
		}
		else if(IOUtils.isMediaLink(path) || IOUtils.isMediaPath(path))
		{
			saveAlbum = "Y";
		}
	
		String out = "";
		if (!saveAlbum.equals("Y")) {
			out = CommonLibUtil.getNameWithNumber(path, "MOVIE", fileName, overwrite);
			out = out.replaceAll("//", "/");
		} else {
			out = fileName;
		}
		
		this.callerObject.getParameters().putParam("TakeMovie_Callback", callbackFunction);
		this.callerObject.getParameters().putParam("TakeMovie_URI", out);
		this.callerObject.getParameters().putParam("TakeMovie_Direction", direction);
		this.callerObject.getParameters().putParam("TARGET_STORAGE", "INTERNAL");
		CommonLibHandler.getInstance().getController().actionMoveActivity(LibDefinitions.libactivities.ACTY_TAKE_MOVIE, CommonLibUtil.getActionType(null), callerObject, null, null);
	}
	
	/**
	 * Parses {"path","filename","overwrite","callback"}, all required when the request is
	 * non-empty. Assets, ext links, media links and paths containing "/res" are refused with FAIL.
	 * An exception yields FAIL with a fixed message and is not logged.
	 */
	public String wn2MediaRecord(String reqJsonStr) {
		JSONObject resultJson = new JSONObject();
		try {
			resultJson.put("status", "PROCESSING");

			String path = "";
			String filename = "";
			String overwrite = "Y";
			String callback = "";
			
			if(!TextUtils.isEmpty(reqJsonStr)){
				JSONObject reqJsonObject = new JSONObject(reqJsonStr);
				path = reqJsonObject.getString("path");
				filename = reqJsonObject.getString("filename");
				overwrite = reqJsonObject.getString("overwrite");
				callback = reqJsonObject.getString("callback");
	
			}
      
			if(IOUtils.isAssetResource(IOUtils.getRealPath(this.callerObject, path)) || IOUtils.isExtLink(path) || IOUtils.isMediaLink(path) || path.contains("/res"))
			{
				resultJson.put("status", "FAIL");
				resultJson.put("error", "Can't create file or directory in the area!!");
			}else{
				this.wn2MediaVoice(path, filename, callback, overwrite);
			}			
		} catch (Exception e) {
			try {
				resultJson.put("status", "FAIL");
				resultJson.put("error", "Recoding is failed.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return resultJson.toString();
	}
	
	/**
	 * Starts the voice recorder with folder, file name (default "sample_1") and overwrite flag as
	 * move Parameters. The callback goes into the caller's Parameters, and storage is INTERNAL in
	 * every case.
	 */
	public void wn2MediaVoice(String path, String fileName, String callbackFunction, String overwrite) {
		if (TextUtils.isEmpty(fileName)) {
			fileName = "sample_1";
		}
		
		Parameters recorderParams = new Parameters();
		recorderParams.putParam("path", path);
		recorderParams.putParam("FileName", fileName);
		recorderParams.putParam("overwrite", overwrite);
		
		PLog.d("NAVITE_INTERFACE", "TakeVoice_Callback:: " + callbackFunction);
		this.callerObject.getParameters().putParam("TakeVoice_Callback", callbackFunction);
		this.callerObject.getParameters().putParam("TARGET_STORAGE", "INTERNAL");

		CommonLibHandler.getInstance()
				.getController()
				.actionMoveActivity(
						LibDefinitions.libactivities.ACTY_TAKE_VOICE,
						CommonLibUtil.getActionType(null), callerObject,
						null, recorderParams);
	}
	
	/**
	 * Returns the text after the last "/", e.g. "a/b/c.mp4" gives "c.mp4". A path with no "/"
	 * comes back unchanged, and a trailing "/" gives "".
	 */
	public String getFileNameFromPath(String path)
	{
		String ret = path;
		if(path.contains("/"))
		{
			ret = path.substring(path.lastIndexOf("/") + 1);
		}
		
		return ret;
	}
	
	/**
	 * Copies a file into the media album, scans the copy, and calls back with
	 * {"status":"SUCCESS","path","alias","source"} for the new file. The callback is queued before
	 * the method returns PROCESSING. path and callback are required when the request is non-empty.
	 */
	public String wn2MediaAlbum(String reqJsonStr) {
		JSONObject resultJson = new JSONObject();
		try {
			resultJson.put("status", "PROCESSING");

			String path = "";
			String dest = "";
			String callback = "";
			
			if(!TextUtils.isEmpty(reqJsonStr)){
				JSONObject reqJsonObject = new JSONObject(reqJsonStr);
				path = reqJsonObject.getString("path");							
				callback = reqJsonObject.getString("callback");
			}
			
			String srcFile = IOUtils.getRealPath(this.callerObject, path);
			String filenameforpath = getFileNameFromPath(srcFile);
			Log.d("fileNameWithExtension", "fileNameWithExtension: " + filenameforpath);
			// The name is split at its first dot, so "clip.final.mp4" gives base "clip" and
			// extension ".final.mp4". A name with no dot makes substring(0, -1) throw, and the
			// reply is FAIL.
			int idx = filenameforpath.indexOf(".");
			dest = CommonLibUtil.getMeidaPath(filenameforpath.substring(0, idx), filenameforpath.substring(idx,filenameforpath.length()), "Y");
			
			File copyedFile = null;
			try {
				FileIoUtil.copyFile(srcFile, dest, "YES");
				copyedFile = new File(dest);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// If the copy failed, copyedFile is still null, so this call throws and the method
			// returns FAIL without calling the callback.
			MediaScanner.newInstance(this.callerObject).mediaScanning(copyedFile.getPath());
			
			JSONObject resObj = new JSONObject();
			resObj.put("status", "SUCCESS");
			
			String relativePath = IOUtils.getRelativePathFromFullpath(dest);
			String fullpath = IOUtils.getSchemeFromFullpath(dest);
			resObj.put("path", relativePath);
			resObj.put("alias", fullpath);	
			resObj.put("source", dest);	
			final StringBuffer sb = new StringBuffer();
			sb.append("javascript:");
			sb.append(callback);
			sb.append("(");
			sb.append(resObj.toString());
			sb.append(")");

			this.callerObject.runOnUiThread(new Runnable() {
				public void run() {
					Log.d("NAVITE_INTERFACE", "wn2MediaAlbum callback:: " + sb.toString());
					webView.loadUrl(sb.toString());
				}
			});
			
			
		} catch (Exception e) {
			e.printStackTrace();
			try {
				resultJson.put("status", "FAIL");
				resultJson.put("error", "Error message: " + e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return resultJson.toString();
	}
	
	/**
	 * Packs a result code, message and path into a JSON text; a JSON error is logged and the
	 * partly filled object is still returned.
	 */
	private String getJSONResult(String resultCode, String resultMsg, String path){
		JSONObject obj = new JSONObject();
		try {
			obj.put("resultCode", resultCode);
			obj.put("resultMsg", resultMsg);
			obj.put("path", path);
		} catch (JSONException e) {
			PLog.d("exWNResizeImage", e.getMessage());
		}
		
		return obj.toString();
	}
	
	/**
	 * Rotates the bitmap about its centre by degree. When a new bitmap is produced, the source is
	 * recycled and the rotated one returned. On OutOfMemoryError the original is returned
	 * unrotated. A degree of 0 or a null source returns src as it is. Synchronized on this
	 * instance.
	 */
	private synchronized Bitmap exWNResizeImageUtilGetRotatedBitmap(Bitmap src, int degree)
	{
		Bitmap resizedBitmap = null;
		
		if(degree != 0 && src != null ){
			Matrix m = new Matrix();
			m.setRotate(degree, (float) src.getWidth() / 2,
					(float) src.getHeight() / 2);
			
			try {
				Bitmap dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
						src.getHeight(), m, true);
				
				if (src != dst) {
					src.recycle();
					src = dst;
				}
			} catch (OutOfMemoryError e) {
				PLog.e("exWNResizeImage", "OutOfMemoryError");
			}
			
			resizedBitmap = src;
		}else{
			resizedBitmap = src;
		}
		
		return resizedBitmap;
	}
	
	/**
	 * Maps the EXIF orientation tag to degrees: ROTATE_90 gives 90, ROTATE_180 gives 180,
	 * ROTATE_270 gives 270. NORMAL, an absent tag, an unreadable file or any other tag value such
	 * as a mirror flip gives 0.
	 */
	private synchronized int exWNResizeImageUtilGetExifOrientation(String filepath) {
		int ret = 0; 
		ExifInterface oExif =  null; 
		
		try {oExif = new  ExifInterface(filepath); }catch(IOException ex) {  PLog.e("exWNResizeImage", "cannot read exif"); }
		if(oExif!=null)
		{
			String str = oExif.getAttribute(ExifInterface.TAG_ORIENTATION);
			if(str!=null && !str.equals(""))
			{
				switch (oExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1)) {  
			    	case ExifInterface.ORIENTATION_ROTATE_90: ret=90; break;  
			    	case ExifInterface.ORIENTATION_ROTATE_180: ret=180; break;  
			    	case ExifInterface.ORIENTATION_ROTATE_270: ret=270; break;  
			    	case ExifInterface.ORIENTATION_NORMAL: ret=0; break;
		   	    }
			}
		}
		return ret;
	}
	
	/**
	 * Resizes an image from "source" into "destination", applies the EXIF rotation, saves it as
	 * png or jpg, calls back with SUCCESS and the new path, and returns the same JSON. Parsing
	 * errors are swallowed silently, leaving earlier defaults in place. Without a request, width
	 * and height stay "0" instead of "auto".
	 */
	public String wn2MediaOptimize(String reqJsonStr) 
	{ 
		JSONObject resultJson = new JSONObject();
		String callback = "";
		String path = "";
		String dest = "";
		String overwrite ="false";
		String qw = "0";
		String qh= "0";
		
		String quality = "1.0";
		String format="png";						
		try {
			resultJson.put("status", "PROCESSING");
			
			String source = "";
			if(!TextUtils.isEmpty(reqJsonStr))
			{
				JSONObject reqJsonObject = new JSONObject(reqJsonStr);
				source = getJsonString(reqJsonObject,"source","");
				callback = getJsonString(reqJsonObject,"callback",callback);
				dest = getJsonString(reqJsonObject,"destination",dest);
				// Only the text "true", in any case, turns overwrite on, since
				// Boolean.parseBoolean is used below; "Y" or "yes" count as false.
				overwrite = getJsonString(reqJsonObject,"overwrite",overwrite).toLowerCase();
								
				String tmpdimensionStr = getJsonString(reqJsonObject,"dimension","");				
				// dimension is an optional nested object. A width or height it does not give
				// becomes "auto", i.e. derived from the other side or from the source size.
				JSONObject dimension = new JSONObject(TextUtils.isEmpty(tmpdimensionStr) ? "{}" : tmpdimensionStr);
				qw = getJsonString(dimension,"width","auto").toLowerCase();
				qh = getJsonString(dimension,"height","auto").toLowerCase();
				
				quality = getJsonString(reqJsonObject,"quality","1.0");
				format = getJsonString(reqJsonObject,"format","png").toLowerCase();								
			}
			path = IOUtils.getRealPath(this.callerObject, source);
		} catch (Exception e) {
		} 
		
		// The destination goes through the same path resolution as the source, but with the
		// application context.
		dest = IOUtils.getRealPath(this.callerObject.getApplicationContext(), dest);
		
		File destFile = new File(dest);
		
		// An existing destination is removed when overwrite is true. Otherwise the output is
		// redirected to a new temp file name, with "/cache" in that name's path replaced by
		// "/files".
		if (destFile.exists()) {
			if (!Boolean.parseBoolean(overwrite)) {
				String extension = dest.substring(dest.lastIndexOf(".") + 1);
				try {
					File tempFile = File.createTempFile("TEMP", extension);
					String tempPath = tempFile.getCanonicalPath();
					dest = tempPath.replace("/cache", "/files");
					IOUtils.getFullpathFromSCHEME(dest);					
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			} else {
				FileIoUtil.removeFile(dest);
			}
		}

		// The parent folder is the text before the last "/" and is created when missing. The
		// destination must therefore contain "/", or substring throws outside any try.
		String filePath = dest.substring(0, dest.lastIndexOf("/"));
		File dirFile = new File(filePath);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		InputStream in = null;
		FileOutputStream out = null;
		
		try{
			 
			// Only the source dimensions are read here, without decoding pixels.
			JSONObject bitmapRes = new JSONObject(getBitmapOfWidthHeight(path));
			int bitmapWidth = Integer.valueOf(getJsonString(bitmapRes,"width","0"));		
			int bitmapHeight = Integer.valueOf(getJsonString(bitmapRes,"height","0"));
			
			// "auto" sides keep the aspect ratio, using integer division: a 4000x3000 source with
			// width "1000" gets height 3000*1000/4000 = 750. Both auto keeps 4000x3000.
			if (qw.equals("auto") && qh.equals("auto")){
				qw = String.valueOf(bitmapWidth);
				qh = String.valueOf(bitmapHeight);
			} else if (qw.equals("auto")){
				int qhi = Integer.valueOf(qh).intValue();
				qw = String.valueOf(bitmapWidth * qhi / bitmapHeight);
			} else if (qh.equals("auto")){
				int qwi = Integer.valueOf(qw).intValue();
				qh = String.valueOf(bitmapHeight * qwi / bitmapWidth);
			}
			
			int w = Integer.valueOf(qw);
			int h = Integer.valueOf(qh);
			// quality is a fraction, so "0.8" becomes 80; it is used only for jpg.
			double qualityPersent = Double.valueOf(quality) * 100;
			
			double wPersent = (double) w / bitmapWidth;
			double hPersent = (double) h / bitmapHeight;
			
			// The larger of the two scale ratios is used, so the decoded image is not sampled
			// below the target on either side.
			double percent = (wPersent > hPersent) ? wPersent : hPersent;
			in = new FileInputStream(path);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// For 4000x3000 to 1000x750 the ratio is 0.25 and inSampleSize is 4, so the decoder
			// yields 1000x750 directly. Ratios above 1 give 0, which the decoder treats as 1, and
			// other values are rounded down to a power of two by BitmapFactory.
			options.inSampleSize = (int) (1 / percent);
			Bitmap src = BitmapFactory.decodeStream(in, null, options);
			
			// The final size is exactly w by h. If both sides were given with a different aspect
			// ratio, the image is stretched.
			Bitmap resized = Bitmap.createScaledBitmap(src, w, h, true);
	
			if (src != resized) {
				src.recycle();
			}
			
			try {
				// A format other than png or jpg throws inside this block and becomes FAIL with
				// the save-error text, after the source was already decoded.
				if (!format.toLowerCase().equals("png") && !format.toLowerCase().equals("jpg"))
					throw new IOException("Unsupported format: " + format);
				out = new FileOutputStream(dest);

				// The decoder does not apply EXIF rotation, so the orientation is read from the
				// source file and applied after scaling; a 90 degree source saved at 1000x750
				// comes out 750x1000.
				int degree = exWNResizeImageUtilGetExifOrientation(path);				
				PLog.d("exWNResizeImage", "GetExifOrientation:" + degree);				
				resized = exWNResizeImageUtilGetRotatedBitmap(resized, degree);
				
				// png ignores quality and is written at 100; jpg uses the quality percentage
				// computed above.
				if (format.toLowerCase().equals("png")) {
					resized.compress(Bitmap.CompressFormat.PNG, 100, out);
				} else if (format.toLowerCase().equals("jpg")) {
					resized.compress(Bitmap.CompressFormat.JPEG, (int) qualityPersent, out);
				}
	
				out.flush();
				out.close();
	
				PLog.d("exWNResizeImage", " save image: " + dest);
				resized.recycle();
				// Bitmaps are recycled and a collection is requested to release their memory
				// before the callback is sent.
				System.gc();
				
				in.close();
				
				String relativePath = IOUtils.getRelativePathFromFullpath(dest);
				String fullpath = IOUtils.getSchemeFromFullpath(dest);
				// The same resultJson, now SUCCESS, is sent to the callback and also returned to
				// the caller.
				resultJson.put("status", "SUCCESS");
				resultJson.put("path", relativePath);
				resultJson.put("alias", fullpath);	
				resultJson.put("source", dest);				
				final StringBuffer sb = new StringBuffer();
				sb.append("javascript:");
				sb.append(callback);
				sb.append("( ");
				sb.append(resultJson.toString());
				sb.append(")");

				this.callerObject.runOnUiThread(new Runnable() {
					public void run() {
						webView.loadUrl(sb.toString());
					}
				});		

			} catch (Exception e1) {
				e1.printStackTrace();
				resultJson.put("status", "FAIL");
				resultJson.put("error", "이미지를 저장중 오류가 발생하였습니다.");
			}		
			
		} catch (IOException e1) {
			// IOExceptions outside the save block, such as an unreadable source file, produce FAIL
			// with a separate not-found text.
			try {
				resultJson.put("status", "FAIL");
				resultJson.put("error", "파일을 찾을 수 없습니다.");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			try {
				resultJson.put("status", "FAIL");
				resultJson.put("error", "이미지를 저장중 오류가 발생하였습니다.");			
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
		} finally {
			// Both streams are closed again quietly here, which covers the early-exit paths; on
			// success they were already closed above.
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(in);
		}
		
		return resultJson.toString();
	}
	
	/**
	 * Decodes bounds only and returns {"width","height"} as strings. BitmapFactory sets them to -1
	 * when the file cannot be decoded, and an exception gives "0" for both.
	 */
	private String getBitmapOfWidthHeight(String path) throws JSONException {
	    JSONObject obj = new JSONObject();
	    try {
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(path, options);
	        obj.put("width", String.valueOf(options.outWidth));
	        obj.put("height", String.valueOf(options.outHeight));
	        
	    } catch (Exception e) {
	    	obj.put("width", "0");
			obj.put("height", "0");
	    }

	    return obj.toString();
	}
	
	/**
	 * Synchronous file information. It resolves "path", reads the library's file or asset info,
	 * EXIF orientation and pixel size, and derives type and format from the MIME type. The reply
	 * carries SUCCESS with error "", or FAIL with the exception text; no callback is used.
	 */
	public String wn2MediaGet(String reqJsonStr) {
		JSONObject resultJson = new JSONObject();
		try {
			
			String path = "";			
			
			if(!TextUtils.isEmpty(reqJsonStr)){
				JSONObject reqJsonObject = new JSONObject(reqJsonStr);
				path = reqJsonObject.getString("path");
			}

			path = IOUtils.getRealPath(this.callerObject, path);
			
			resultJson.put("error", "");
			resultJson.put("status", "SUCCESS");
			JSONObject obj = null;
			
			// Asset resources and filesystem files are described by separate IOUtils helpers; the
			// listed keys default to "" when the helper omits them.
			if(IOUtils.isAssetResource(path)) {
				obj = new JSONObject(IOUtils.getAssetFileInfo(this.callerObject.getApplicationContext(), path));
			}else{
				obj = new JSONObject(IOUtils.getFileInfo(path));
			}	
			
			resultJson.put("created", getJsonString(obj, "created", ""));
			resultJson.put("updated", getJsonString(obj, "updated", ""));
			resultJson.put("path", getJsonString(obj, "path", ""));
			resultJson.put("alias", getJsonString(obj, "alias", ""));
			resultJson.put("source", getJsonString(obj, "source", ""));
			resultJson.put("name", getJsonString(obj, "name", ""));
			resultJson.put("size", getJsonString(obj, "size", ""));			
			// Orientation and pixel size are read as for an image even for other files; for video
			// they are replaced below.
			int degree = exWNResizeImageUtilGetExifOrientation(path);
			resultJson.put("orientation", degree);
			resultJson.put("duration", "0");
			
			String pixelString = getBitmapOfWidthHeight(path);
			JSONObject bobj = new JSONObject(pixelString);
			resultJson.put("pixcelWidth", getJsonString(bobj, "width", "0"));		
			resultJson.put("pixcelHeight", getJsonString(bobj, "height", "0"));
			
			String type = "";
			String format = "";
			// Uri.fromFile gives a file URI, so the type comes from the extension: "a.JPG" is
			// lowercased to jpg, giving "image/jpeg", type PHOTO and format "jpeg". An unknown
			// extension gives null, and type and format stay "".
			String mime_type = getMimeType(Uri.fromFile(new File(path)));
			if(mime_type!=null){
				try{
					String[] mimes = mime_type.split("/");
					format = mimes[mimes.length-1]; 
				}catch(Exception e){ Logger.e("unknown mimetype"); }
				if (mime_type.contains("image/")) {
					type = "PHOTO";
					
				} else if (mime_type.contains("video/")) {
					type = "VIDEO";
					// For video, duration, height, width and rotation come from the retriever. Any
					// failure there is ignored, keeping the image-based values and duration "0".
					try{
						String videoInfo = getVideoInfo(path); 
						JSONObject vobj = new JSONObject(videoInfo);
						resultJson.put("duration", getJsonString(vobj, "duration", "0"));		
						resultJson.put("pixcelHeight", getJsonString(vobj, "height", "0"));
						resultJson.put("pixcelWidth", getJsonString(vobj, "width", "0"));
						resultJson.put("orientation", getJsonString(vobj, "rotation", "0"));
					}catch(Exception e){}
				}
			}			
			
			resultJson.put("type", type);
			resultJson.put("format", format);
			
			
		} catch (Exception e) {
			e.printStackTrace();
			try {
				resultJson.put("status", "FAIL");
				resultJson.put("error", e.toString());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return resultJson.toString();
	}
	
	/**
	 * content: URIs are typed by the ContentResolver; other URIs by file extension through
	 * MimeTypeMap. The URI must have a scheme, since getScheme() is dereferenced.
	 */
	private String getMimeType(Uri uri) {
	    String mimeType = "";
	    if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
	      ContentResolver cr = this.callerObject.getApplicationContext().getContentResolver();
	      mimeType = cr.getType(uri);
	    } else {
	        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
	                .toString());
	        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
	        		fileExtension.toLowerCase());
	    }
	    return mimeType;
	}
	
	/**
	 * Reads duration, height, width and rotation as strings. A key the file lacks yields null, and
	 * org.json's put with a null value leaves that key out, so callers fall back to their
	 * defaults. The retriever is released in every case; a setDataSource failure propagates to the
	 * caller.
	 */
	private String getVideoInfo(String path) throws IOException {
		JSONObject videoObj = new JSONObject();
		MediaMetadataRetriever media = new MediaMetadataRetriever();
		try{
			media.setDataSource(path);
		    videoObj.put("duration", media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		    videoObj.put("height", media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
		    videoObj.put("width", media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
		    videoObj.put("rotation", media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
		}catch(JSONException e){
			e.printStackTrace();
		}finally{
			media.release();
		}
	    return videoObj.toString();
	}
	
	/**
	 * Starts the crop activity for a result, passing the raw request text as the "req-json-object"
	 * extra and ACTY_CUSTOM_CROP as the request code. The reply is PROCESSING, or FAIL if starting
	 * the activity throws.
	 */
	public String wn2MediaCrop(String reqJsonStr)
	{
		JSONObject resultJson = new JSONObject();
		try {
			resultJson.put("status", "PROCESSING");
			Intent intent = new Intent(callerObject, CropImageActivity.class);
			intent.putExtra("req-json-object", reqJsonStr );
			callerObject.startActivityForResult(intent, LibDefinitions.libactivities.ACTY_CUSTOM_CROP );
		} catch (Exception e) {
			e.printStackTrace();
			try {
				resultJson.put("status", "FAIL");
				resultJson.put("error", "포멧 오류");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
		return resultJson.toString();
	}
}

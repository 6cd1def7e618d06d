/*
 * Records audio into a file and hands its path back to the activity that opened it. The caller's
 * "path", "FileName" and "overwrite" parameters configure an AudioRecorder; the start button
 * begins recording and swaps the two child views of the menu group. The stop button ends the
 * recording and starts a media scan, and the scan callback shows a toast, returns the path and URI
 * as the result, and finishes the activity. Going back while recording stops the recorder and
 * deletes the partial file and the directories above it.
 */
package m.client.library.addon.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.AudioRecorder;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

public class AudioRecoderActivity extends AbstractActivity {

	/**
	 * Zero until initID resolves the real resource ids by name at runtime; getIdentifier also
	 * returns 0 when a name is not found.
	 */
	private int LAYOUT_RECORDER = 0;
	private int ID_MENU = 0;
	private int ID_START = 0;
	private int ID_STOP = 0;
	private int ID_CANCEL = 0;

	private AudioRecorder mRecorder;
	private String mFileName;
	private String mName = null;
	private String mfileName = null;
	/**
	 * The constructor's "overwrite" parameter replaces this default before the recorder is built.
	 */
	private String mOverwrite = "Y";

	private ViewGroup mMenu = null;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because LAYOUT_RECORDER is still 0 until the id is
		// looked up here.
		initID(this);
		// Window features have to be requested before setContentView, so this call cannot move
		// below it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 타이틀 바 없애기

		setContentView(LAYOUT_RECORDER);

		mMenu = (ViewGroup) findViewById(ID_MENU);
		Log.d("onScanCompleted", "voice::onCreate: ");
		// Child 0 holds the idle controls and child 1 the recording controls; exactly one is
		// visible at a time.
		mMenu.getChildAt(0).setVisibility(View.VISIBLE);
		mMenu.getChildAt(1).setVisibility(View.GONE);

		mName = (String) mParams.getParam("path");
		mfileName = (String) mParams.getParam("FileName");
		mOverwrite = (String) mParams.getParam("overwrite");

		mRecorder = new AudioRecorder(this, mName, mfileName, mOverwrite);

		findViewById(ID_START).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Keeps the returned path, which actionStop passes to the scanner and
					// onBackPressed uses to delete a cancelled recording.
					mFileName = mRecorder.start();
					mMenu.getChildAt(0).setVisibility(View.GONE);
					mMenu.getChildAt(1).setVisibility(View.VISIBLE);

				} catch (Exception e) {
					PLog.printTrace(e);
				}
			}
		});

		findViewById(ID_STOP).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					actionStop();
				} catch (IOException e) {
					PLog.printTrace(e);
				}
			}
		});

		findViewById(ID_CANCEL).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	private void actionStop() throws IOException {
		mRecorder.stop();
		// The scanner keeps its own copy of the path, so clearing mFileName on the next line does
		// not affect the scan.
		new MediaScanner(this, mFileName);
		mFileName = null;
		mMenu.getChildAt(0).setVisibility(View.VISIBLE);
		mMenu.getChildAt(1).setVisibility(View.GONE);
	}

	private void initID(Context ctx) {
		Resources resources = ctx.getResources();
		LAYOUT_RECORDER = resources.getIdentifier("addon_media_audiorecorder", "layout", ctx.getPackageName());
		ID_MENU = resources.getIdentifier("menu", "id", ctx.getPackageName());
		ID_START = resources.getIdentifier("start", "id", ctx.getPackageName());
		ID_STOP = resources.getIdentifier("stop", "id", ctx.getPackageName());
		ID_CANCEL = resources.getIdentifier("cancel", "id", ctx.getPackageName());
	}

	/**
	 * Takes the connection through connect, then onMediaScannerConnected, which starts scanFile,
	 * then onScanCompleted, which disconnects and delivers the result.
	 */
	class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

		private MediaScannerConnection mMediaScannerConnection;
		private String mPath;
		private Context mContext = null;

		public MediaScanner(Context context, String localzippath) {
			mPath = localzippath;
			mContext = context;
			mMediaScannerConnection = new MediaScannerConnection(context, this);
			mMediaScannerConnection.connect();
		}

		@Override
		public void onMediaScannerConnected() {
			mMediaScannerConnection.scanFile(mPath, null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			mMediaScannerConnection.disconnect();
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mContext, CommonLibUtil.getResourceString(mContext, "mp_addon_audiorecoder_save_complete"), Toast.LENGTH_SHORT).show();
				}
			});
			Log.d("onScanCompleted", "voice::path: " + path + "  uri:: " + uri);
		
			Intent returnIntent = new Intent();
			returnIntent.putExtra("TakeVoice_PATH", path);
			// A null URI is put as a null extra rather than causing a NullPointerException.
			returnIntent.putExtra("TakeVoice_URI", uri != null ? uri.toString() : null);
			((Activity) mContext).setResult(Activity.RESULT_OK, returnIntent);
			((Activity) mContext).finish();

		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (mRecorder.isRecording()) {
			try {
				mRecorder.stop();
				File file = new File(mFileName);
				// Drops the last character of g_strRecForNative, which is expected to be a
				// trailing separator, so the string compares equal to File.getPath. For "/r/" the
				// stop point becomes "/r", and a file "/r/a/b" is deleted first, then "/r/a" is
				// tried before the loop stops at "/r".
				String regDirRec = CommonLibHandler.getInstance().g_strRecForNative
						.substring(0,
								CommonLibHandler.getInstance().g_strRecForNative.length() - 1);
				while (!regDirRec.equals(file.getPath())) {
					file.delete();
					file = file.getParentFile();
				}
			} catch (IOException e) {
				PLog.printTrace(e);
			}
		}
		setResult(Activity.RESULT_CANCELED);
	}

	/**
	 * AbstractActivity requires these callbacks; this screen does no network or restore work, so
	 * each one is empty.
	 */
	@Override
	public void requestData(String url, String methodName, DataHandler mCallBackHanlder, NetReqOptions options) {

	}

	@Override
	public void responseData(int requestCode, String error, String responseObj, String method, NetReqOptions options) {

	}

	@Override
	public void handlingError(String receiveContext, String errorInfo, String method, String err, NetReqOptions options) {

	}

	@Override
	public void onApplicationWillTerminate() {

	}

	@Override
	public void onFinishedCaptureView() {

	}

	@Override
	public void onRestoreActivity(Parameters parameters) {

	}
}

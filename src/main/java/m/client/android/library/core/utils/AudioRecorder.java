package m.client.android.library.core.utils;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone into an AAC (.m4a) file in the voice folder
 * ({@code CommonLibHandler.g_strRecForNative}), under the given folder and file name.
 */
public class AudioRecorder {
	private final String mPath;
	private final String mFileName;
	private final String mOverwrite;
	private MediaRecorder mRecorder;
	private FileOutputStream mOut;

	/**
	 * overwrite "N" gives the file a new numbered name when one of that name exists; anything else
	 * (or null) writes over it.
	 */
	public AudioRecorder(Context context, String path, String fileName, String overwrite) {
		mPath = path == null ? "/" : path;
		mFileName = fileName == null ? "" : fileName;
		mOverwrite = overwrite == null ? "Y" : overwrite;
	}

	/** Starts recording; returns the path of the file being written. */
	public String start() throws IOException {
		String file = CommonLibUtil.getNameWithNumber(mPath, "VOICE", mFileName, true, mOverwrite);
		mOut = new FileOutputStream(file);
		boolean started = false;
		try {
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setOutputFile(mOut.getFD());
			mRecorder.prepare();
			mRecorder.start();
			started = true;
		} finally {
			if (!started) {
				if (mRecorder != null) {
					mRecorder.release();
					mRecorder = null;
				}
				mOut.close();
			}
		}
		return file;
	}

	/** Stops the recording and closes its file. */
	public void stop() throws IOException {
		if (mRecorder == null) {
			return;
		}
		try {
			mRecorder.stop();
		} finally {
			mRecorder.release();
			mRecorder = null;
			mOut.close();
		}
	}

	public boolean isRecording() {
		return mRecorder != null;
	}
}

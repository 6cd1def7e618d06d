/*
 * Decodes the source once into mBitmap; each rotate button replaces it with a turned copy, so save
 * writes the image as last rotated. Every exit but discard goes through finishWith, which returns
 * a JSON result carrying the status and the request's callback, plus either an error or the saved
 * file's path, alias and full path.
 */
package m.client.library.addon.media.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.PLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The image edit screen of wn2MediaCrop. The request (extra "req-json-object") names the image
 * ("source"), where to save it ("destination", the source when missing) and the page's "callback".
 * The image can be turned left and right; save writes it and returns the file's info (extra
 * "CROP_RESULT_OBJ"), discard returns nothing. A source that can't be read returns a FAIL status.
 */
public class CropImageActivity extends Activity {
	private JSONObject mRequest;
	private Bitmap mBitmap;
	private ImageView mImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(id("addon_media_crop_cropimage", "layout"));
		mImage = (ImageView) findViewById(id("image", "id"));
		// A missing extra, bad JSON, no "source" key or an unreadable file all leave mBitmap null
		// and end in FAIL below.
		try {
			mRequest = new JSONObject(getIntent().getStringExtra("req-json-object"));
			mBitmap = BitmapFactory.decodeFile(IOUtils.getRealPath(this, mRequest.getString("source")));
		} catch (Exception e) {
			PLog.printTrace(e);
		}
		if (mBitmap == null) {
			finishWith("FAIL", "File not found.", null);
			// Returning here keeps the buttons from being wired on a finishing screen.
			return;
		}
		mImage.setImageBitmap(mBitmap);

		findViewById(id("rotateLeft", "id")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rotate(-90);
			}
		});
		findViewById(id("rotateRight", "id")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				rotate(90);
			}
		});
		findViewById(id("discard", "id")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(id("save", "id")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
	}

	private int id(String name, String type) {
		return getResources().getIdentifier(name, type, getPackageName());
	}

	private void rotate(int degree) {
		Matrix matrix = new Matrix();
		matrix.setRotate(degree);
		// The matrix turns the copy and createBitmap sizes it to fit, so 800x600 becomes 600x800
		// after 90 degrees; true filters it.
		mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
		mImage.setImageBitmap(mBitmap);
	}

	private void save() {
		// Without "destination" the source file is overwritten.
		String dest = IOUtils.getRealPath(this, mRequest.optString("destination", mRequest.optString("source")));
		try {
			new File(dest).getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(dest);
			try {
				// A .png name is written as lossless PNG, anything else as JPEG at quality 100.
				boolean png = dest.toLowerCase().endsWith(".png");
				mBitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
			} finally {
				out.close();
			}
			finishWith("SUCCESS", null, dest);
		} catch (IOException e) {
			PLog.printTrace(e);
			finishWith("FAIL", e.getMessage(), null);
		}
	}

	private void finishWith(String status, String error, String dest) {
		JSONObject result = new JSONObject();
		try {
			result.put("status", status);
			// mRequest is null when the request JSON failed to parse, so the callback is empty
			// then.
			result.put("callback", mRequest == null ? "" : mRequest.optString("callback"));
			// A null error takes the file branch, which reads path, alias and full path from dest.
			if (error != null) {
				result.put("error", error);
			} else {
				result.put("path", IOUtils.getRelativePathFromFullpath(dest));
				result.put("alias", IOUtils.getSchemeFromFullpath(dest));
				result.put("source", dest);
			}
		} catch (JSONException e) {
			PLog.printTrace(e);
		}
		// RESULT_OK is used for FAIL too; the caller reads the status from the JSON.
		setResult(RESULT_OK, new Intent().putExtra("CROP_RESULT_OBJ", result.toString()));
		finish();
	}
}

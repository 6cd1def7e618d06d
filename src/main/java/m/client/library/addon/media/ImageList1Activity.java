/*
 * Loads each image or video row of the media store once in onCreate into parallel lists that the
 * grid adapter reads by position. Taps go to pick: in single mode it finishes at once, and in
 * multi mode it toggles the item in mPicked and redraws so the frames recolor. finishWithPicked
 * converts the picked URIs, in the order they were marked, into JSON info.
 */
package m.client.library.addon.media;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import m.client.android.library.core.utils.CommonLibUtil;

import org.json.JSONArray;

/**
 * The gallery picker of wn2MediaPicker: a grid, "columns" wide, of the media store's images (its
 * videos for mediaType "single_video"). A single pick returns at once; "multi_image" marks up to
 * "maxCount" items (0: any number) and returns them with the done button. The picked files go back
 * as extra "images", a JSON array of their info.
 */
public class ImageList1Activity extends Activity {
	/**
	 * Index i of mItems and mPaths is the same row, and a grid position indexes both.
	 */
	private final List<Uri> mItems = new ArrayList<Uri>();
	private final List<String> mPaths = new ArrayList<String>();
	private final List<Uri> mPicked = new ArrayList<Uri>();
	private boolean mVideo;
	private boolean mMulti;
	private int mMaxCount;
	private BaseAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		// Any other mediaType, or none, means a single image pick.
		mVideo = "single_video".equals(intent.getStringExtra("mediaType"));
		mMulti = "multi_image".equals(intent.getStringExtra("mediaType"));
		// A missing or non-numeric maxCount gives 0, meaning no limit.
		mMaxCount = number(intent.getStringExtra("maxCount"), 0);
		setContentView(id("activity_imagelist", "layout"));

		Uri base = mVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = getContentResolver().query(base,
				new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA }, null, null, null);
		// A null cursor leaves the grid empty.
		while (cursor != null && cursor.moveToNext()) {
			mItems.add(ContentUris.withAppendedId(base, cursor.getLong(0)));
			mPaths.add(cursor.getString(1));
		}
		if (cursor != null) {
			cursor.close();
		}

		GridView grid = (GridView) findViewById(id("grid", "id"));
		// Columns default to 3 when the extra is missing or not a number.
		grid.setNumColumns(number(intent.getStringExtra("columns"), 3));
		mAdapter = new Thumbnails();
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pick(mItems.get(position));
			}
		});
		View done = findViewById(id("done", "id"));
		done.setVisibility(mMulti ? View.VISIBLE : View.GONE);
		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishWithPicked();
			}
		});
	}

	/**
	 * getIdentifier returns 0 when no resource of that name exists in the app's package.
	 */
	private int id(String name, String type) {
		return getResources().getIdentifier(name, type, getPackageName());
	}

	private static int number(String value, int otherwise) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private void pick(Uri item) {
		if (!mMulti) {
			mPicked.add(item);
			finishWithPicked();
		} else if (!mPicked.remove(item) && (mMaxCount <= 0 || mPicked.size() < mMaxCount)) {
			mPicked.add(item);
		}
		mAdapter.notifyDataSetChanged();
	}

	private void finishWithPicked() {
		JSONArray images = new JSONArray();
		for (Uri item : mPicked) {
			// Only the first element of the array that getJSONdata returns is kept for each item.
			images.put(CommonLibUtil.getJSONdata(this, item, mVideo ? "MOVIE" : "PHOTO").opt(0));
		}
		// Done with nothing marked still returns RESULT_OK with an empty array.
		setResult(RESULT_OK, new Intent().putExtra("images", images.toString()));
		finish();
	}

	/** One cell an item: its picture, framed when it is marked. */
	private class Thumbnails extends BaseAdapter {
		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView cell = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(ImageList1Activity.this);
			cell.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, 240));
			cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at a quarter of each side to save memory; video cells get no picture.
			options.inSampleSize = 4;
			cell.setImageBitmap(mVideo ? null : BitmapFactory.decodeFile(mPaths.get(position), options));
			cell.setPadding(8, 8, 8, 8);
			// Blue for marked, grey otherwise; the padding lets this background show as a frame.
			cell.setBackgroundColor(mPicked.contains(mItems.get(position)) ? 0xFF1565C0 : 0xFF9E9E9E);
			return cell;
		}
	}
}

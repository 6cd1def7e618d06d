/*
 * Keeps a list of file paths whose index is used as the row id. Rows that were deleted stay as
 * null entries, so the ids of the other rows stay equal to their indices. query and delete both
 * choose rows through matches.
 */
package m.client.library.addon.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store for the tests (authority "media"): a scan adds a file and answers its
 * content URI; queries find files by id, by a "like" path prefix, or all; delete forgets them.
 */
public class MediaStoreProvider extends ContentProvider {
	private final List<String> paths = new ArrayList<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// The method name and the extras are ignored; every call records arg as a new path.
		paths.add(arg);
		Bundle answer = new Bundle();
		answer.putParcelable("android.intent.extra.STREAM",
				ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), paths.size() - 1));
		return answer;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (int id = 0; id < paths.size(); id++) {
			String path = paths.get(id);
			if (path != null && matches(uri, args, id, path)) {
				File file = new File(path);
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					switch (projection[i]) {
					case MediaStore.MediaColumns._ID: row[i] = id; break;
					case MediaStore.MediaColumns.DATA: row[i] = path; break;
					case MediaStore.MediaColumns.DISPLAY_NAME: row[i] = file.getName(); break;
					case MediaStore.MediaColumns.SIZE: row[i] = file.length(); break;
					// Any other requested column gets the file's last-modified time in seconds.
					default: row[i] = file.lastModified() / 1000;
					}
				}
				cursor.addRow(row);
			}
		}
		return cursor;
	}

	private boolean matches(Uri uri, String[] args, int id, String path) {
		if (args != null) {
			// Only args[0] is used, and the selection text is ignored. Removing "%" turns a "like"
			// pattern such as "/x/%" into the plain prefix "/x/".
			return path.startsWith(args[0].replace("%", ""));
		}
		String last = uri.getLastPathSegment();
		// A non-numeric last segment, such as "external" in a collection URI, matches every row; a
		// numeric one matches only that id.
		return !last.matches("[0-9]+") || last.equals(String.valueOf(id));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int count = 0;
		for (int id = 0; id < paths.size(); id++) {
			if (paths.get(id) != null && matches(uri, args, id, paths.get(id))) {
				// The entry is set to null instead of being removed, so later ids still equal
				// their indices.
				paths.set(id, null);
				count++;
			}
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
